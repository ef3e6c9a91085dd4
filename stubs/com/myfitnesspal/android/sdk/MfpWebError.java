// Stand-in for the MyFitnessPal SDK's MfpWebError (outside SDK, not available here): an authorisation page that failed.
package com.myfitnesspal.android.sdk;

public class MfpWebError extends Exception {
    public MfpWebError(String message) {
        super(message);
    }
}
