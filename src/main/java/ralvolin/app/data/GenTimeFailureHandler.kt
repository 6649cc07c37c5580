package ralvolin.app.data

import android.util.Log

import nl.komponents.kovenant.Deferred

import org.joda.time.DateTime

/**
 * Passed into the genTimePromise if it fails to provide the result
 */
internal class GenTimeFailureHandler(private val id: Int, private val deferred: Deferred<DateTime,Exception>) : Function1<Exception,Unit> {
    override fun invoke(e: Exception) {
        // Logs the failure, then rejects so dependents of the deferred fail too.
        Log.e(ExtremeEventDownloader.TAG,"fillGenTime() - id $id:\t", e)
        deferred.reject(e)
    }
}
