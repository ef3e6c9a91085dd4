// Stand-in for the old Facebook SDK's AsyncFacebookRunner (outside SDK, not available here): only constructed by the app.
package com.facebook.android;

public class AsyncFacebookRunner {
    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }
}
