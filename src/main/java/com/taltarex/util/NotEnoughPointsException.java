package com.taltarex.util;

/**
 * Fewer locations than a pace needs.
 */
public class NotEnoughPointsException extends PaceWatcherException {

    public NotEnoughPointsException() {
        super("Not enough points");
    }
}
