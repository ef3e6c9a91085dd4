// Stand-in for the MyFitnessPal SDK's MfpAuthListener (outside SDK, not available here): outcome of an authorisation.
package com.myfitnesspal.android.sdk;

import android.os.Bundle;

public interface MfpAuthListener {
    void onComplete(Bundle userData);

    void onMfpError(MfpAuthError error);

    void onError(MfpWebError error);

    void onCancel(Bundle cancelUserData);
}
