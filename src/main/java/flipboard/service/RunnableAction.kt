/*
 * Rx action that runs each Runnable it receives directly on the calling thread.
 */
package flipboard.service

internal object RunnableAction : rx.functions.Action1<Runnable> {

    override fun call(runnable: Runnable) {
        runnable.run()
    }
}
