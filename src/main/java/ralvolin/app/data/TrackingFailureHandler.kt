package ralvolin.app.data

/**
 * Object passed into the trackingCoordinatePromise if it fails to provide the results
 */
internal class TrackingFailureHandler(private val downloader: ExtremeEventDownloader) : Function1<Exception,Unit> {
    /**
     * Any failure aborts the whole load; the exception itself is ignored.
     */
    override fun invoke(e: Exception) { downloader.cancelLoading() }
}
