/*
 * Success callback for loadAccImage: it resolves the bitmap deferred first, then logs the success
 * and advances the panel's progress by the acc image share.
 */
package ralvolin.app.data

import android.graphics.Bitmap
import android.util.Log
import nl.komponents.kovenant.Deferred

internal class LoadAccImageSuccessHandler(
        private val deferred: Deferred<Bitmap, Exception>,
        private val id: Int,
        private val downloader: ExtremeEventDownloader
    ) : (Bitmap) -> Unit {

    override fun invoke(image: Bitmap) {
        deferred.resolve(image)
        Log.d(ExtremeEventDownloader.TAG, "loadAccImage() - id $id: Promise succeeded")
        downloader.fragmentPanel.updateProgress(downloader.accProgressVal)
    }
}
