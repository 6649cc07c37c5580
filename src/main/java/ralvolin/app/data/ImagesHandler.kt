package ralvolin.app.data

import android.graphics.Bitmap

/**
 * Object passed into the imagePromise to provide the result
 */
internal class ImagesHandler(private val downloader: ExtremeEventDownloader) : Function1<Array<Bitmap?>,Unit> {
    /**
     * The array may hold null entries; they are passed on unchanged.
     */
    override fun invoke(images: Array<Bitmap?>) { downloader.eventCreator.images = images }
}
