// Stand-in for the wearable support library's WearableActivity (outside SDK, not available here): a plain Activity; no system drives ambient mode here, so enabling it and entering or leaving it do nothing more.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    public void setAmbientEnabled() {
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onExitAmbient() {
    }
}
