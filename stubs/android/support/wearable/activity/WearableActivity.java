// Stand-in for the wearable support library's WearableActivity (outside SDK, not available here): a plain Activity that records whether ambient mode is enabled; no system drives ambient mode here.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    private boolean ambientEnabled;
    private boolean ambient;

    public void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        ambient = ambientEnabled;
    }

    public void onExitAmbient() {
        ambient = false;
    }
}
