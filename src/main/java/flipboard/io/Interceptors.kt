package flipboard.io

import flipboard.service.FlipboardManager
import okhttp3.Interceptor

object Interceptors {
    /** Names the app and its version in each request's User-Agent. */
    fun create(): Interceptor {
        val agent = "${FlipboardManager.instance.appContext.packageName}/${FlipboardManager.getAppVersion()}"
        return Interceptor { it.proceed(it.request().newBuilder().header("User-Agent", agent).build()) }
    }
}
