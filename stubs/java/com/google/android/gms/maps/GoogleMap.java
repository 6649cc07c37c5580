/*
 * Stand-in for Google Maps' GoogleMap: the map of a MapView. Nothing is rendered (the MapView shows
 * a plain background); instead the map keeps everything added to it (markers, circles, ground
 * overlays, polylines, polygons, tile overlays, each in a live list until its remove()), the map
 * type, zoom preferences, my-location switch, UiSettings and the camera position, so code and
 * tests can read them back. Padding is accepted but not kept.
 * Camera updates take effect at once (the zoom kept within the zoom preferences); like a real move
 * ending, the animation callback's onFinish() and then the camera-idle listener run afterwards,
 * posted to the main looper. With no touch input here, clickMap, longClickMap and clickMarker
 * stand in for the user's gestures and call the listeners that were set.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /** @return true when the click was handled (the map's default behaviour is skipped) */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    private float minZoomPreference = 2f;
    private float maxZoomPreference = 21f;
    private boolean myLocationEnabled;

    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    // Objects on the map

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(this, options);
        groundOverlays.add(overlay);
        return overlay;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        return polygon;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public List<GroundOverlay> getGroundOverlays() {
        return groundOverlays;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }

    public List<TileOverlay> getTileOverlays() {
        return tileOverlays;
    }

    // Settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void setMinZoomPreference(float minZoomPreference) {
        this.minZoomPreference = minZoomPreference;
        if (maxZoomPreference < minZoomPreference) {
            maxZoomPreference = minZoomPreference;
        }
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = maxZoomPreference;
        if (minZoomPreference > maxZoomPreference) {
            minZoomPreference = maxZoomPreference;
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No permission check here; Google Maps throws SecurityException when the app lacks
        // location permission.
        this.myLocationEnabled = enabled;
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        applyCameraUpdate(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        applyCameraUpdate(update, null);
    }

    /**
     * durationMs is ignored here; Google Maps animates the move over that many milliseconds.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyCameraUpdate(update, callback);
    }

    private void applyCameraUpdate(CameraUpdate update, final CancelableCallback callback) {
        CameraPosition next = update.applyTo(cameraPosition);
        float zoom = Math.max(minZoomPreference, Math.min(maxZoomPreference, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFinish();
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    // Listeners and the gestures that trigger them

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.onCameraIdleListener = listener;
    }

    /** Stands in for the user tapping the map at latLng. */
    public void clickMap(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    /** Stands in for the user long-pressing the map at latLng. */
    public void longClickMap(LatLng latLng) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(latLng);
        }
    }

    /**
     * Stands in for the user tapping a marker.
     *
     * @return the listener's answer, or false when no listener is set
     */
    public boolean clickMarker(Marker marker) {
        if (onMarkerClickListener != null) {
            // A false answer gets no default handling here; Google Maps would then move the camera
            // to the marker and open its info window.
            return onMarkerClickListener.onMarkerClick(marker);
        }
        return false;
    }

    // Snapshot

    /** Draws the MapView into a Bitmap now and hands it to the callback, posted to the main looper. */
    public void snapshot(final SnapshotReadyCallback callback) {
        int width = Math.max(1, mapView.getWidth());
        int height = Math.max(1, mapView.getHeight());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
