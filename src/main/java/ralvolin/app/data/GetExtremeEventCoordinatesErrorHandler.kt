/*
 * Failure callback for getExtremeEventCoordinates: it logs the exception and rejects the
 * coordinate-list deferred with it, and it carries no event id for the log.
 */
package ralvolin.app.data

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import nl.komponents.kovenant.Deferred

internal class GetExtremeEventCoordinatesErrorHandler(
        private val deferred: Deferred<List<LatLng>, Exception>
    ) : (Exception) -> Unit {

    override fun invoke(e: Exception) {
        Log.e(ExtremeEventDownloader.TAG, "getExtremeEventCoordinates():\t", e)
        deferred.reject(e)
    }
}
