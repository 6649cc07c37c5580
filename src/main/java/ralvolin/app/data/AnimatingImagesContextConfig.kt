/*
 * Sets up a Kovenant context whose worker dispatcher runs one task per image and whose callbacks
 * use the single-task Tank dispatcher.
 */
package ralvolin.app.data

import nl.komponents.kovenant.MutableContext

internal class AnimatingImagesContextConfig(private val numImages : Int) : (MutableContext) -> Unit {

    override fun invoke(context: MutableContext) {
        context.workerContext.dispatcher(AnimatingImagesWorkerDispatcher(numImages))
        context.callbackContext(CallbackContextConfig)
    }
}
