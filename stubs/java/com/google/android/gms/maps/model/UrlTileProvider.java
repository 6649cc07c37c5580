/*
 * Stand-in for Google Maps' UrlTileProvider: a TileProvider that names the image URL of each tile
 * (x, y, zoom) of the given pixel size. Nothing here fetches the tiles.
 */
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    /**
     * Width and height are ignored here, unlike Google Maps, which uses them as the pixel size of
     * each tile.
     */
    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
