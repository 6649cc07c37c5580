/*
 * Stand-in for Google Maps' TileOverlay: a tiled layer on a GoogleMap, made by
 * GoogleMap.addTileOverlay. It stays in its map's getTileOverlays() list until remove() is called.
 * There is no tile cache here, so clearTileCache() does nothing.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    private final GoogleMap map;
    private final TileProvider tileProvider;
    private boolean visible = true;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        this.tileProvider = options.getTileProvider();
    }

    public void remove() {
        if (map != null) {
            map.getTileOverlays().remove(this);
        }
    }

    public void clearTileCache() {
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
