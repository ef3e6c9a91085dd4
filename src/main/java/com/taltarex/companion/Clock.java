/*
 * Supplies an elapsed time in milliseconds through one method.
 */
package com.taltarex.companion;

public interface Clock {
	long elapsedMillis();

}
