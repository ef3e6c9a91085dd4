// Stand-in for the old Facebook SDK's AsyncFacebookRunner (outside SDK, not available here): only constructed by the app.
package com.facebook.android;

public class AsyncFacebookRunner {
    public AsyncFacebookRunner(Facebook facebook) {
    }
}
