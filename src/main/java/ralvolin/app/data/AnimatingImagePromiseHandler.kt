package ralvolin.app.data

import android.graphics.Bitmap

internal class AnimatingImagePromiseHandler(
        private val bitmaps : Array<Bitmap>,
        private val index : Int,
        private val downloader: ExtremeEventDownloader,
        private val numImages : Int
    ) : (Bitmap) -> Unit {

    /**
     * Stores each image at its own slot index so order holds despite parallel loading; progress gets
     * an equal share per image.
     */
    override fun invoke(bmp: Bitmap) {
        bitmaps[index] = bmp
        downloader.fragmentPanel.updateProgress(downloader.allImagesProgressVal/numImages)
    }
}
