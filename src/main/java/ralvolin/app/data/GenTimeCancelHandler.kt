package ralvolin.app.data

/**
 * Passed into the genTimePromise if it fails to provide the result
 */
internal class GenTimeCancelHandler(private val downloader: ExtremeEventDownloader) : Function1<Exception,Unit> {
    /**
     * Failure of the generation-time promise cancels all loading.
     */
    override fun invoke(e: Exception) { downloader.cancelLoading() }
}
