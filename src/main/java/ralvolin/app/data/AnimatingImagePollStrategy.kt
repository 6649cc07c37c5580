/*
 * Worker polling first yields for up to 1000 polls, then sleeps 10 ms per poll for up to 100
 * polls.
 */
package ralvolin.app.data

import nl.komponents.kovenant.PollStrategyBuilder

internal object AnimatingImagePollStrategy : (PollStrategyBuilder) -> Unit {

    override fun invoke(pollStrategy: PollStrategyBuilder) {
        pollStrategy.yielding(1000)
        pollStrategy.sleeping(100, 10L)
    }
}
