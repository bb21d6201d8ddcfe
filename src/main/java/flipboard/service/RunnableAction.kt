package flipboard.service

internal object RunnableAction : e.c.b_2<Runnable> {

    override fun call(runnable: Runnable) {
        // Runs synchronously on the emitting thread.
        runnable.run()
    }
}
