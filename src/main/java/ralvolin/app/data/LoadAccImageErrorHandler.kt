/*
 * Failure callback for loadAccImage: a FailedException is logged at debug level as a cancellation,
 * and any other exception is logged as an error with its stack trace. Either way, the deferred is
 * rejected with the original exception.
 */
package ralvolin.app.data

import android.graphics.Bitmap
import android.util.Log
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.FailedException

internal class LoadAccImageErrorHandler(
        private val id: Int,
        private val deferred: Deferred<Bitmap, Exception>
    ) : (Exception) -> Unit {

    override fun invoke(e: Exception) {
        if(e is FailedException) {
            Log.d(ExtremeEventDownloader.TAG, "loadAccImage() - id $id: Cancelled loading Acc image")
        } else {
            Log.e(ExtremeEventDownloader.TAG, "loadAccImage() - id $id: Unable to load Acc image", e)
        }

        deferred.reject(e)
    }
}
