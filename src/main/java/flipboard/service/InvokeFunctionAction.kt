package flipboard.service

internal object InvokeFunctionAction : e.c.b_2<() -> Any?> {

    override fun call(function: () -> Any?) {
        // Runs on the emitting thread, and the result is discarded.
        function.invoke()
    }
}
