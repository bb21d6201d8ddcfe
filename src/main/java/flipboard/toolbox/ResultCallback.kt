package flipboard.toolbox

/** Receives the result of an operation from [sender]. */
interface ResultCallback {
    fun onResult(sender: Any?, result: Any?, extra: Any?)
}
