/*
 * Runs inside Anko's doAsync to turn a Glide bitmap into a separate ARGB_8888 copy and resolve the
 * image promise with it.
 */
package ralvolin.app.data

import android.graphics.Bitmap

import nl.komponents.kovenant.Deferred

import org.jetbrains.anko.AnkoAsyncContext

/**
 * Copies the downloaded image into an immutable ARGB_8888 bitmap
 */
internal class ResourceCopyTask(private val resource : Bitmap, private val deferred : Deferred<Bitmap, Exception>) : Function1<AnkoAsyncContext<DownloadImageTarget>, Unit> {
    override fun invoke(context : AnkoAsyncContext<DownloadImageTarget>) {
        // Passing false makes the copy immutable.
        val fixedBmp = resource.copy(Bitmap.Config.ARGB_8888, false)
        deferred.resolve(fixedBmp)
    }
}
