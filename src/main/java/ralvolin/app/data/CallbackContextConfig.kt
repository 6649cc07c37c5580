/*
 * Routes Kovenant callbacks through the one-task Tank dispatcher and prints any error raised in a
 * callback to standard error.
 */
package ralvolin.app.data

import nl.komponents.kovenant.MutableDispatcherContext

internal object CallbackContextConfig : (MutableDispatcherContext) -> Unit {

    override fun invoke(callbackContext: MutableDispatcherContext) {
        callbackContext.dispatcher(TankDispatcher)
        callbackContext.errorHandler = PrintStackTraceHandler
    }
}
