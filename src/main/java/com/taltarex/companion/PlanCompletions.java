/*
 * Makes a prebuilt PlanCompletionIterator usable as an Iterable. iterator() returns that same
 * instance on every call, so a second for-each carries on from where the first one stopped.
 */
package com.taltarex.companion;

import java.util.Iterator;

class PlanCompletions implements Iterable<PlanCompletion> {

    final RunDatabase database;
    final PlanCompletionIterator iterator;

    PlanCompletions(RunDatabase database, PlanCompletionIterator iterator) {
        this.database = database;
        this.iterator = iterator;
    }

    @Override
    public Iterator<PlanCompletion> iterator() {
        return iterator;
    }
}
