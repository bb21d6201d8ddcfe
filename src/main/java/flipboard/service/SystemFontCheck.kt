/*
 * Decides whether to use the system font. Below API 21 it does so only for the default locale's
 * language when the config lists languages, and for every language when the list is null. At API
 * 21 and above it never does.
 */
package flipboard.service

import android.os.Build

import java.util.Locale

internal object SystemFontCheck : () -> Boolean {
    override fun invoke(): Boolean {
        if (Build.VERSION.SDK_INT < 21) {
            val systemFontLanguages = AppConfig.get().SystemFontLanguages
            if (systemFontLanguages != null) {
                return systemFontLanguages.contains(Locale.getDefault().language)
            }
            return true
        }
        return false
    }
}
