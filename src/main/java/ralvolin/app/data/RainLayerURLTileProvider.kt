/*
 * Builds rain-overlay tile URLs for Google Maps. The UrlTileProvider base class asks for each
 * 256×256 tile by column, row and zoom. The path combines the constructor's hour count with those
 * values, with the row flipped.
 */
package ralvolin.app.data

import android.util.Log
import com.google.android.gms.maps.model.UrlTileProvider
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import kotlin.math.pow

class RainLayerURLTileProvider(
    private val hoursInPast: Int
) : UrlTileProvider(256, 256) {

    override fun getTileUrl(x: Int, y: Int, z: Int): URL {
        // For z=2 there are 4 rows, so y=0 becomes 3 and y=3 becomes 0.
        val adjustedY = 2.0.pow(z.toDouble()).toInt() - y - 1 //google maps has y=0 as the top tile, the tile server counts from the bottom
        val tile = String.format(
            Locale.US,
            "%dh/%d/%d/%d",
            hoursInPast,
            z,
            x,
            adjustedY
        )
        val urlStr = "https://tiles.example/app_gmaps/$tile.png"
        return try {
            URL(urlStr)
        } catch (e: MalformedURLException) {
            Log.e(TAG, "getTileUrl():\tUnable to get a tile url from x: $x, y: $y, z: $z", e)
            throw AssertionError(e)
        }
    }

    companion object {
        private const val TAG = "RainLayerURLTileProvider"
    }
}
