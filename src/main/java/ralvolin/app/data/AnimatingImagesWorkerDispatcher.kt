/*
 * Builds a worker dispatcher that allows as many concurrent tasks as there are images, so image
 * downloads can run in parallel, and polls per AnimatingImagePollStrategy.
 */
package ralvolin.app.data

import nl.komponents.kovenant.DispatcherBuilder

internal class AnimatingImagesWorkerDispatcher(private val numImages : Int) : (DispatcherBuilder) -> Unit {

    override fun invoke(dispatcher: DispatcherBuilder) {
        dispatcher.name = "Images Dispatcher"
        dispatcher.concurrentTasks = numImages
        dispatcher.pollStrategy(AnimatingImagePollStrategy)
    }
}
