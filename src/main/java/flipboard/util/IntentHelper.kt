/*
 * Builds an explicit intent that starts TOCActivity from the given context.
 */
package flipboard.util

import android.content.Context
import android.content.Intent
import flipboard.activities.TOCActivity

object IntentHelper {

    fun createTocIntent(context: Context): Intent = Intent(context, TOCActivity::class.java)
}
