/*
 * Declares an empty package-private class with no members.
 */
package com.taltarex.companion.music;

class PlayerStub {
}
