/*
 * Failure callback for fillTracking: it logs the exception with the event id and rejects the
 * tracking deferred with it, so the failure reaches whoever awaits that promise.
 */
package ralvolin.app.data

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import java.util.ArrayList
import nl.komponents.kovenant.Deferred

internal class FillTrackingErrorHandler(
        private val id: Int,
        private val deferred: Deferred<ArrayList<LatLng>, Exception>
    ) : (Exception) -> Unit {

    override fun invoke(e: Exception) {
        Log.e(ExtremeEventDownloader.TAG, "fillTracking() - id $id:\t", e)
        deferred.reject(e)
    }
}
