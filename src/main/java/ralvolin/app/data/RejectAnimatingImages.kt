package ralvolin.app.data

import android.graphics.Bitmap
import nl.komponents.kovenant.Deferred

/**
 * Rejection callback for the animation-image deferred; passes the exception through unchanged.
 */
internal class RejectAnimatingImages(private val deferred: Deferred<Array<Bitmap?>, Exception>) : (java.lang.Exception) -> Unit {
    override fun invoke(p1: java.lang.Exception) {
        deferred.reject(p1)
    }
}
