/*
 * Rx action that calls the given function and discards its result.
 */
package flipboard.service

internal object InvokeFunctionAction : rx.functions.Action1<() -> Any?> {

    override fun call(function: () -> Any?) {
        function.invoke()
    }
}
