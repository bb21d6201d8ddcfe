package flipboard.service

import android.os.Debug
import android.widget.Toast

class TraceStopRunnable(private val manager: FlipboardManager) : Runnable {

    override fun run() {
        Debug.stopMethodTracing()
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(manager.context, "Trace done!", 1).show()
    }
}
