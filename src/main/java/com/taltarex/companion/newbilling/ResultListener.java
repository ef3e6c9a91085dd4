/*
 * Callback that receives only a BillingResult when a billing operation finishes.
 */
package com.taltarex.companion.newbilling;

public interface ResultListener {
    public void onResult(BillingResult result);
}
