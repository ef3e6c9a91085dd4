/*
 * Defines three plain constants, NORMAL, RUN and COOL, with no fields.
 */
package com.taltarex.companion;

public enum OpenMode {
	NORMAL,
	RUN,
	COOL;
}
