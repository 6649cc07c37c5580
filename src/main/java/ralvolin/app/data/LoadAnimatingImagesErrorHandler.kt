/*
 * Failure callback for loadAnimatingImages: an InterruptedIOException counts as cancellation and
 * is logged at debug level without a trace, while other exceptions are logged as errors with one.
 * The bitmap-array deferred is rejected in every case.
 */
package ralvolin.app.data

import android.graphics.Bitmap
import android.util.Log
import java.io.InterruptedIOException
import nl.komponents.kovenant.Deferred

internal class LoadAnimatingImagesErrorHandler(
        private val id: Int,
        private val deferred: Deferred<Array<Bitmap>, Exception>
    ) : (Exception) -> Unit {

    override fun invoke(e: Exception) {
        if(e is InterruptedIOException){
            Log.d(ExtremeEventDownloader.TAG, "loadAnimatingImages() - id $id: deference rejected due to cancellation.")
        } else {
            Log.e(ExtremeEventDownloader.TAG, "loadAnimatingImages() - id $id: deference rejected", e)
        }

        deferred.reject(e)
    }
}
