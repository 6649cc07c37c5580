package ralvolin.app.data

import android.util.Log

import com.google.gson.JsonObject

import nl.komponents.kovenant.Deferred

/**
 * Passed into the infoPromise if it fails to provide the result
 */
internal class FillEventInfoFailureHandler(private val deferred: Deferred<JsonObject,Exception>) : Function1<Exception,Unit> {
    override fun invoke(e: Exception) {
        // Logs before rejecting so the cause is recorded even if no one handles the rejection.
        Log.e(ExtremeEventDownloader.TAG,"fillEventInfo():\t", e)
        deferred.reject(e)
    }
}
