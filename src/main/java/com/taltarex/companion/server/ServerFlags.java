/*
 * Holds one static, mutable flag that starts out true and is shared process-wide.
 */
package com.taltarex.companion.server;

public class ServerFlags {
	public static boolean enabled = true;
}
