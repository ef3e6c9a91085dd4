/*
 * Plain record bundling purchase and plan-completion arrays, an AuthInfo, and two further
 * settings.
 */
package com.taltarex.companion.server;

import com.taltarex.companion.PlanCompletion;

public class SyncUpdate {
    public PlanPurchase[] purchases;
    public PlanCompletion[] plans;
    public int uploadDb;
    public AuthInfo authInfo;
    public boolean debug;
}
