/*
 * Checked exception that carries a BillingResult. Every constructor leads to the one that uses the
 * result's message as the exception message and stores the result for getResult.
 */
package com.taltarex.companion.newbilling;

public class IabException extends Exception {

    BillingResult mResult;

    public IabException(BillingResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public IabException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public BillingResult getResult() {
        return mResult;
    }
}
