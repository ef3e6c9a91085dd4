// Stand-in for Play services' ResultCallback (outside SDK, not available here).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
