/*
 * Callback that rejects the wrapped Kovenant deferred with whatever exception it receives.
 */
package ralvolin.app.data

import android.graphics.Bitmap
import nl.komponents.kovenant.Deferred

internal class RejectAnimatingImages(private val deferred: Deferred<Array<Bitmap?>, Exception>) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        deferred.reject(e)
    }
}
