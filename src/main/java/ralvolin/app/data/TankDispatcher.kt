/*
 * Dispatcher settings named Tank that allow one concurrent task, so callbacks run one at a time.
 */
package ralvolin.app.data

import nl.komponents.kovenant.DispatcherBuilder

internal object TankDispatcher : (DispatcherBuilder) -> Unit {

    override fun invoke(dispatcher: DispatcherBuilder) {
        dispatcher.name = "Tank"
        dispatcher.concurrentTasks = 1
    }
}
