/*
 * Receives the parsed image center and bounds from the position promise and stores both on the
 * downloader's eventCreator.
 */
package ralvolin.app.data

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import nl.komponents.kovenant.combine.Tuple2

/**
 * Object passed into the imagePositionPromise to provide the result
 */
internal class ImagePositionHandler(private val downloader: ExtremeEventDownloader) : Function1<Tuple2<LatLng,LatLngBounds>,Unit> {
    override fun invoke(imagePosition: Tuple2<LatLng,LatLngBounds>) {
        // Destructures the Tuple2 as (center, bounds), the order in which ImagePositionParser
        // resolves it.
        val (center, bounds) = imagePosition
        downloader.eventCreator.imageCenter = center
        downloader.eventCreator.imageBounds = bounds
    }
}
