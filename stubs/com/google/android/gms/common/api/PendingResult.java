// Stand-in for Play services' PendingResult (outside SDK, not available here): its result is worked out when it is read, by await() or by the callback it posts to the main thread (so after a connect() posted earlier).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R> {
    protected abstract R result();

    public R await() {
        return result();
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onResult(result());
            }
        });
    }
}
