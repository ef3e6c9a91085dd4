// Stand-in for the Facebook SDK 3 Session (outside SDK, not available here): a view of the current AccessToken; closing it clears that token.
package com.facebook;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session active;

    private final AccessToken token;
    private boolean closed;

    private Session(AccessToken token) {
        this.token = token;
    }

    public static synchronized Session getActiveSession() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current == null) {
            return null;
        }
        if (active == null || active.token != current) {
            active = new Session(current);
        }
        return active;
    }

    public boolean isOpened() {
        return !closed && token == AccessToken.getCurrentAccessToken();
    }

    public String getAccessToken() {
        return token.getToken();
    }

    public void closeAndClearTokenInformation() {
        closed = true;
        if (AccessToken.getCurrentAccessToken() == token) {
            AccessToken.setCurrentAccessToken(null);
        }
    }
}
