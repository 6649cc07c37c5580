package ralvolin.app.data

import org.joda.time.DateTime

/**
 * Object passed into the genTimePromise to provide the result
 */
internal class GenTimeHandler(private val downloader: ExtremeEventDownloader) : Function1<DateTime, Unit> {
    /**
     * Passes the parsed generation time unchanged to the event creator.
     */
    override fun invoke(genTime: DateTime) { downloader.eventCreator.dateGenerated = genTime }
}
