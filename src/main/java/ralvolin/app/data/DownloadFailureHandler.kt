package ralvolin.app.data

import android.util.Log

import ralvolin.app.model.ExtremeEvent

import java.util.concurrent.CancellationException

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.FailedException

/**
 * Provides the result when an exception or error occurs during the download process
 */
internal class DownloadFailureHandler(private val id: Int, private val downloader: ExtremeEventDownloader, private val deferred: Deferred<ExtremeEvent, Exception>)
    : Function1<Exception,Unit> {
    override fun invoke(e: Exception) {
        Log.i(ExtremeEventDownloader.TAG,"Promises failed")
        // Cancellation-type exceptions are expected and logged at info level; anything else is
        // logged as an error with its stack trace.
        when (e) {
            //!                                       Happens when one of the promises are faulty or canceled
            is CancellationException, is InterruptedException, is FailedException -> Log.i(ExtremeEventDownloader.TAG,"downloadExtremeEvent() - id $id:\tcancelled")
            else -> Log.e(ExtremeEventDownloader.TAG,"downloadExtremeEvent() - id $id: Failed", e)
        }
        // Loading is cancelled before rejecting, so listeners on the deferred observe an
        // already-stopped downloader.
        downloader.cancelLoading()
        deferred.reject(e)
    }
}
