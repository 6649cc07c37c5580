package ralvolin.app.data

import android.util.Log

import nl.komponents.kovenant.Deferred

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * Provides the result from plainTextPromise when fillGenTime() is called
 */
internal class GenTimeParseHandler(private val id: Int, private val deferred: Deferred<DateTime,Exception>, private val downloader: ExtremeEventDownloader) : Function1<String,Unit> {
    override fun invoke(data: String) {
        val formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss z")

        val time : DateTime
        try {
            // The response carries no zone, so GMT is appended to match the trailing "z" in the
            // pattern.
            // One hour is added to the GMT time, then shown in the device zone; e.g. "2020-01-01
            // 10:00:00" becomes 11:00 GMT before conversion.
            time = formatter.parseDateTime(data.trim() + " GMT").plusHours(1).withZone(DateTimeZone.getDefault())
        } catch (e : Exception) {
            // Parse errors are logged as errors; any other exception type is logged with wtf.
            when (e) {
                is IllegalArgumentException -> Log.e(ExtremeEventDownloader.TAG," fillGenTime() - id $id: Unable to parse getGenerationTime's response", e)
                is UnsupportedOperationException -> Log.e(ExtremeEventDownloader.TAG," fillGenTime() - id $id: Unable to parse getGenerationTime's response", e)
                else -> Log.wtf(ExtremeEventDownloader.TAG," fillGenTime() - id $id: Unable to parse getGenerationTime's response", e)
            }
            // Rejects and returns, so progress is never updated for a failed parse.
            deferred.reject(e)
            return
        }
        Log.d(ExtremeEventDownloader.TAG," fillGenTime() - id $id: Promise succeeded")
        // Progress is advanced only after a successful parse, before resolving.
        downloader.fragmentPanel.updateProgress(downloader.genTimeProgressVal)
        deferred.resolve(time)
    }
}
