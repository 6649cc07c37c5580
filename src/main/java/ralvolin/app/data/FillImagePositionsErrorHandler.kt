/*
 * Failure callback for a fillImagePositions promise: it logs the exception tagged with the event
 * id, then rejects the position-and-bounds deferred with that same exception.
 */
package ralvolin.app.data

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.combine.Tuple2

internal class FillImagePositionsErrorHandler(
        private val id: Int,
        private val deferred: Deferred<Tuple2<LatLng, LatLngBounds>, Exception>
    ) : (Exception) -> Unit {

    override fun invoke(e: Exception) {
        Log.e(ExtremeEventDownloader.TAG, "fillImagePositions() - id $id:\t", e)
        deferred.reject(e)
    }
}
