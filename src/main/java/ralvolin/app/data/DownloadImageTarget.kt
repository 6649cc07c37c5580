/*
 * Bridges a Glide bitmap load into a Kovenant deferred: success resolves it with a copy made off
 * the calling thread, and failure rejects it.
 */
package ralvolin.app.data

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import nl.komponents.kovenant.Deferred

import org.jetbrains.anko.doAsync

/**
 * Helper class for Glide to assist with image downloading
 */
class DownloadImageTarget(private val deferred : Deferred<Bitmap, Exception>) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        doAsync(task = ResourceCopyTask(resource, deferred))
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        // Glide's error drawable is ignored, so callers get only a generic Exception.
        deferred.reject(Exception("Image download failed"))
    }
}
