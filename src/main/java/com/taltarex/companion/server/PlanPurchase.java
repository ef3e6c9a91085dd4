/*
 * Serializable record of one plan purchase, built either empty for field-by-field filling or in
 * one call with all five values.
 */
package com.taltarex.companion.server;

import java.io.Serializable;

public class PlanPurchase implements Serializable {
    public String productCode;
    public String auth;
    public String auth2;
    public int source;
    /**
     * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = -4223030595541042911L;
    public String transactionId;

    public PlanPurchase() {
    }

    public PlanPurchase(String productCode, String auth, String auth2,
                        int source, String transactionId) {
        this.productCode = productCode;
        this.auth = auth;
        this.auth2 = auth2;
        this.source = source;
        this.transactionId = transactionId;
    }
}
