/*
 * Failure callback for loading one event's images. The exception is logged with the event id, at
 * info level when it is an InterruptedIOException and at error level otherwise, and the deferred
 * is rejected in both cases.
 */
package ralvolin.app.data

import android.graphics.Bitmap
import android.util.Log
import java.io.InterruptedIOException
import nl.komponents.kovenant.Deferred

internal class RejectImagesForEvent(
    private val id: Int,
    private val deferred: Deferred<Array<Bitmap?>, Exception>
) :
    (Exception) -> Unit {
    override fun invoke(e: Exception) {
        if (e is InterruptedIOException) { //if the task was cancelled
            Log.i(
                ExtremeEventDownloader.TAG,
                "loadImagesForEvent() - id $id:\t deference rejected due to cancellation."
            )
        } else {
            Log.e(ExtremeEventDownloader.TAG, "loadImagesForEvent() - id $id:\t deference rejected", e)
        }
        deferred.reject(e)
    }
}
