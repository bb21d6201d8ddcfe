package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import rx.Observable
import rx.subjects.BehaviorSubject

/** The platform's connectivity, a pause switch for the background, and the HTTP client. */
class NetworkManager(
    private val prefs: SharedPreferences,
    private val logger: (String) -> Unit,
    interceptors: List<Interceptor>,
    networkInterceptors: List<Interceptor>,
    context: Context
) {
    /** Set by [pause], cleared by [resume]: no fetching while set. */
    @Volatile @JvmField var paused = false
    @JvmField val httpClient: OkHttpClient = OkHttpClient.Builder().also { b ->
        interceptors.forEach { b.addInterceptor(it) }
        networkInterceptors.forEach { b.addNetworkInterceptor(it) }
    }.build()
    val connectivity = Connectivity(context)

    fun isSyncEnabled() = prefs.getBoolean("sync_enabled", true)
    fun isConnected() = connectivity.isConnected()
    /** Connected; [paused] is checked apart, so that a watched file may fetch once while paused. */
    fun isOnline() = isConnected()
    fun isMobileConnection() = connectivity.type() == ConnectivityManager.TYPE_MOBILE
    fun isWifi() = connectivity.type() == ConnectivityManager.TYPE_WIFI

    fun pause() {
        paused = true
        logger("network paused")
    }

    fun resume() {
        paused = false
        logger("network resumed")
    }

    /** [changes] emits the current state, then each change the platform broadcasts. */
    class Connectivity(context: Context) {
        private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        private val states = BehaviorSubject.create(state())

        init {
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) = states.onNext(state())
            }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }

        fun changes(): Observable<NetworkState> = states.distinctUntilChanged()
        fun isConnected() = cm.activeNetworkInfo?.isConnected == true
        fun isAvailable() = cm.activeNetworkInfo?.isAvailable == true
        fun type() = cm.activeNetworkInfo?.type ?: -1

        private fun state(): NetworkState =
            if (isConnected()) NetworkConnected(type() == ConnectivityManager.TYPE_WIFI) else NetworkDisconnected
    }
}
