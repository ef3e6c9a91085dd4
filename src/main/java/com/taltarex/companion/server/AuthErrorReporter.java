/*
 * Runnable that delivers an auth error to the owner's callback when run, so that reportError can
 * post the call onto the owner's Handler thread.
 */
package com.taltarex.companion.server;

class AuthErrorReporter implements Runnable {
    final ServerAuthenticator owner;
    final Throwable error;

    AuthErrorReporter(ServerAuthenticator serverAuthenticator, Throwable err) {
        owner = serverAuthenticator;
        error = err;
    }

    @Override
    public void run() {
        owner.callback.onError(error);
    }
}
