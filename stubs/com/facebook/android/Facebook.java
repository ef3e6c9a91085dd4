// Stand-in for the old Facebook SDK's Facebook class (outside SDK, not available here): holds the app id; it starts no authorisation, so authorizeCallback has no pending request to finish.
package com.facebook.android;

import android.content.Intent;
import android.util.Log;

public class Facebook {
    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Log.d("Facebook", "No authorisation pending for " + appId + "; result " + requestCode + " ignored");
    }
}
