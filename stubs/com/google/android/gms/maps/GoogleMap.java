// Stand-in for Google Maps' GoogleMap (outside SDK, not available here): keeps the polylines added and the last camera bounds; renders nothing. Its MapView marks it loaded once attached to a window.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraUpdate camera;
    private OnMapLoadedCallback loadedCallback;
    private boolean loaded;

    GoogleMap() {
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded) {
            notifyLoaded();
        }
    }

    /** The polylines added so far, in order. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** The bounds of the last camera move, or null before any. */
    public LatLngBounds getCameraBounds() {
        return camera == null ? null : camera.getBounds();
    }

    void markLoaded() {
        if (!loaded) {
            loaded = true;
            notifyLoaded();
        }
    }

    private void notifyLoaded() {
        final OnMapLoadedCallback callback = loadedCallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }
}
