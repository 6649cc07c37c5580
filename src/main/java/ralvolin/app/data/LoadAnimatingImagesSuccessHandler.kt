/*
 * Success callback for loadAnimatingImages: it ignores the list it receives and resolves the
 * deferred with the bitmaps array supplied at construction.
 */
package ralvolin.app.data

import android.graphics.Bitmap
import android.util.Log
import nl.komponents.kovenant.Deferred

internal class LoadAnimatingImagesSuccessHandler(
        private val id : Int,
        private val deferred: Deferred<Array<Bitmap>, Exception>,
        private val bitmaps: Array<Bitmap>
    ) : (List<*>) -> Unit {

    override fun invoke(it: List<*>) {
        Log.d(ExtremeEventDownloader.TAG, "loadAnimatingImages() - id $id: deference resolved")
        deferred.resolve(bitmaps)
    }
}
