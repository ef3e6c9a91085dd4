// Stand-in for the old Google Analytics tracker (outside SDK, not available here): records page views, events and transactions as hits, logs each one, and dispatch() logs and clears the queue.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only logs hits and keeps them in memory; unlike the real tracker, it sends nothing to Google
 * Analytics.
 */
public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalyticsTracker instance;

    private String accountId;
    private final List<String> pending = new ArrayList<String>();
    private final Map<Integer, String> customVars = new LinkedHashMap<Integer, String>();
    private final Map<String, Transaction> transactions = new LinkedHashMap<String, Transaction>();
    private final List<Item> items = new ArrayList<Item>();

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    public synchronized void start(String accountId, Context context) {
        this.accountId = accountId;
        Log.i(TAG, "start " + accountId + " for " + context.getPackageName());
    }

    /**
     * The dispatch period is ignored, so hits wait for an explicit dispatch() call, unlike the
     * real tracker, which dispatches on that period.
     */
    public synchronized void start(String accountId, int dispatchPeriod, Context context) {
        start(accountId, context);
    }

    public synchronized void stop() {
        Log.i(TAG, "stop " + accountId + ", " + pending.size() + " hits not dispatched");
        accountId = null;
    }

    public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
        customVars.put(index, name + "=" + value + " (scope " + scope + ")");
        return true;
    }

    public synchronized void trackPageView(String page) {
        record("pageview " + page);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        record("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public synchronized void addTransaction(Transaction transaction) {
        transactions.put(transaction.orderId, transaction);
    }

    public synchronized void addItem(Item item) {
        items.add(item);
    }

    public synchronized void trackTransactions() {
        for (Transaction transaction : transactions.values()) {
            record(transaction.toString());
            for (Item item : items) {
                if (item.orderId.equals(transaction.orderId)) {
                    record(item.toString());
                }
            }
        }
        transactions.clear();
        items.clear();
    }

    public synchronized boolean dispatch() {
        if (pending.isEmpty()) {
            return false;
        }
        Log.i(TAG, "dispatch " + pending.size() + " hits to " + accountId);
        // Queued hits are dropped here, not sent.
        pending.clear();
        return true;
    }

    private void record(String hit) {
        if (!customVars.isEmpty()) {
            hit += " vars=" + customVars.values();
        }
        pending.add(hit);
        Log.i(TAG, hit);
    }
}
