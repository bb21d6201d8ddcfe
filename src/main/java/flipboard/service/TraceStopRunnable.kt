/*
 * Runnable that stops Android method tracing and shows a long toast saying the trace is done.
 */
package flipboard.service

import android.os.Debug
import android.widget.Toast

class TraceStopRunnable(private val manager: FlipboardManager) : Runnable {

    override fun run() {
        Debug.stopMethodTracing()
        Toast.makeText(manager.context, "Trace done!", Toast.LENGTH_LONG).show()
    }
}
