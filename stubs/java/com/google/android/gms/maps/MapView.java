/*
 * Stand-in for Google Maps' MapView: a FrameLayout that shows a plain land-coloured background
 * instead of map tiles, and owns one GoogleMap. getMapAsync hands that map to the callback later,
 * posted to the main looper, never during the call. Once onDestroy has run, a pending hand-over
 * is dropped.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    /** The colour drawn in place of the map. */
    private static final int BACKGROUND_COLOR = 0xffe8e4d8;

    private final GoogleMap map = new GoogleMap(this);
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
    }

    /**
     * This and the other empty lifecycle calls below do nothing here, unlike Google Maps, where
     * they drive the map.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }
}
