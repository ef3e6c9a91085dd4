package com.taltarex.companion.server;

public class ServerConfig {
	/**
	 * Public and non-final, so any code can flip this at runtime.
	 */
	public static boolean enabled = true;
}
