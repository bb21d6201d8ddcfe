/*
 * Broadcast receiver for locale changes. It drops the cached dynamic strings and reloads every
 * watched file while holding the watchedFiles lock. It then emits on eventSubject so observers can
 * refresh.
 */
package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LocaleChangeReceiver(private val manager: FlipboardManager) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        this.manager.log.debug("Received locale changed notification in FlipboardManager")
        // Cleared first so nothing keeps reading old-language strings until a reload sets them
        // again.
        this.manager.dynamicStrings = null
        synchronized(this.manager.watchedFiles) {
            // Iterate over a copy so reloading cannot disturb the iteration
            val i = this.manager.watchedFiles.toMap().entries.iterator()
            while (i.hasNext()) {
                i.next().value.reload()
            }
        }

        this.manager.eventSubject.onNext(Any())
    }
}
