/*
 * Stand-in for Google Maps' TileProvider: a source of map tiles for a TileOverlay. The renderer
 * that would ask it for tiles is not part of the stand-in, so it declares nothing.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
}
