/*
 * Callback that receives the access token from a successful Facebook login through
 * FacebookLoginHelper.
 */
package com.taltarex.companion;

import com.facebook.AccessToken;

public interface TokenListener {
    public void onTokenReceived(AccessToken accessToken);
}
