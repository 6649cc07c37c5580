package ralvolin.app.data

import com.google.android.gms.maps.model.LatLng

/**
 * Object passed into the trackingCoordinatePromise to provide the results
 */
internal class TrackingCoordinatesHandler(private val downloader: ExtremeEventDownloader) : Function1<ArrayList<LatLng>, Unit> {
    /**
     * Hands the promise's coordinate list straight to the event creator; the list is stored, not
     * copied here.
     */
    override fun invoke(trackingCoordinates: ArrayList<LatLng>) { downloader.eventCreator.trackingCoordinates = trackingCoordinates }
}
