/*
 * Walks a cursor's rows and turns each one into a PlanCompletion through the database's
 * readCompletion. hasMore records whether the cursor is sitting on an unread row. The cursor is
 * closed as soon as no row is left, which means an empty result is closed right away in the
 * constructor.
 */
package com.taltarex.companion;

import android.database.Cursor;

import java.util.Iterator;

class PlanCompletionIterator implements Iterator<PlanCompletion> {

    final RunDatabase database;
    private final Cursor cursor;
    boolean hasMore;

    public PlanCompletionIterator(RunDatabase database, Cursor cursor) {
        this.database = database;
        this.cursor = cursor;
        hasMore = cursor.moveToFirst();
        if (!hasMore) cursor.close();
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public PlanCompletion next() {
        return nextCompletion();
    }

    public PlanCompletion nextCompletion() {
        PlanCompletion completion = database.readCompletion(cursor);
        // The cursor is advanced after the read, so hasMore always looks ahead to the next row.
        // The cursor closes right after the last row is read.
        hasMore = cursor.moveToNext();
        if (!hasMore) cursor.close();
        return completion;
    }

    @Override
    public void remove() {
    }
};
