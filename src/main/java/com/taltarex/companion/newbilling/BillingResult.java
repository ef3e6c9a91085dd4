/*
 * Pairs a billing response code with a readable message; code zero counts as success and any other
 * code as failure.
 */
package com.taltarex.companion.newbilling;

public class BillingResult {
    int responseCode;
    String message;

    public BillingResult(int response, String message) {
        responseCode = response;
        // A null or blank message is replaced by the code's description; otherwise the description
        // is appended, giving for example "Inventory refresh successful. (response: ...)".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.getResponseDescription(response);
        }
        else {
            this.message = message + " (response: " + BillingHelper.getResponseDescription(response) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
