package com.taltarex.util;

/**
 * Raised when two locations can't give a distance or a pace.
 */
public class PaceWatcherException extends Exception {

    public PaceWatcherException(String message) {
        super(message);
    }
}
