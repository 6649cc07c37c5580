package ralvolin.app.data

/**
 * Object passed into the imagePositionPromise if it fails to provide the result
 */
internal class ImagePositionCancelHandler(private val downloader: ExtremeEventDownloader) : Function1<Exception,Unit> {
    /**
     * A failed position promise cancels all loading; the exception is dropped.
     */
    override fun invoke(e: Exception) { downloader.cancelLoading() }
}
