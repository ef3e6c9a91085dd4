/*
 * Declares one completion hook that takes no argument and returns nothing.
 */
package com.taltarex.companion;

interface Callback {
	void onComplete();
}
