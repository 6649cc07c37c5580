package ralvolin.app.data

/**
 * Object passed into the imagePromise if it fails to provide the result
 */
internal class ImageFetchCancelHandler(private val downloader: ExtremeEventDownloader) : Function1<Exception,Unit> {
    /**
     * Image fetch failure cancels all loading without inspecting the exception.
     */
    override fun invoke(e: Exception) { downloader.cancelLoading() }
}
