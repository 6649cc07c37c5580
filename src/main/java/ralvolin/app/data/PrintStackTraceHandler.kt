/*
 * Error handler that writes an exception's stack trace to standard error.
 */
package ralvolin.app.data

internal object PrintStackTraceHandler : (Exception) -> Unit {

    override fun invoke(e: Exception) {
        e.printStackTrace(System.err)
    }
}
