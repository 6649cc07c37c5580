package ralvolin.app.data

/**
 * Object passed into the imagePromise if it fails to provide the result
 */
internal class ImagesCancelHandler(private val downloader: ExtremeEventDownloader) : Function1<Exception, Unit> {
    /**
     * Failure of the image promise cancels all loading.
     */
    override fun invoke(e: Exception) { downloader.cancelLoading() }
}
