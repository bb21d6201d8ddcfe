package flipboard.toolbox

/** Told when [sender] changed, with a message and an extra value. */
interface ChangeObserver {
    fun onChanged(sender: Any?, message: Any?, extra: Any?)
}
