/*
 * Holds the app-wide services and state behind the static instance, which each new manager
 * replaces. AppConfig and ConfigSettingsManager compare against that instance to notice a new
 * manager and watch config.json again. The current user comes from the uid in the "state"
 * preferences, and setUser writes that uid back. The server base URL is resolved once from the
 * default preferences and cached until loadSettings clears it. The network manager, server client
 * and user database are built lazily, and work reaches the main thread through handler or RxJava's
 * main-thread scheduler.
 */
package flipboard.service

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.database.sqlite.SQLiteOpenHelper
import android.media.MediaPlayer
import android.os.Debug
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.webkit.CookieManager
import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.io.NetworkManager
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.toolbox.Environments
import flipboard.util.Log
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.PublishSubject
import java.io.File
import java.util.Collections
import java.util.Timer
import java.util.concurrent.TimeUnit

/**
 * The app-wide state and services: preferences, screen and device state, the network, the server
 * client, watched config files, event buses and the current user.
 */
class FlipboardManager(val application: Application, private val handler: Handler, private val uiThread: Thread) {

    enum class LoginResult { SUCCEEDED, FAILED }
    enum class Message { FLIPBOARD_ACCOUNT_LOGGED_IN }
    enum class AccountCreateResult { SUCCEEDED, FAILED_WITH_MESSAGE }
    enum class AccountEvent { FLIPBOARD_ACCOUNT_CREATED, FLIPBOARD_ACCOUNT_UPDATED }
    enum class AccountUpdateResult { SUCCEEDED, FAILED, FAILED_WITH_MESSAGE }
    enum class HomePageType { TOC, HOME_CAROUSEL }

    /** A bus of (event, argument) pairs. */
    class Bus {
        /**
         * Serialized so that posts from several threads reach subscribers one at a time; a
         * PublishSubject gives each subscriber only the events posted after it subscribed and
         * keeps none.
         */
        private val subject = PublishSubject.create<Pair<Any, Any?>>().toSerialized()
        fun post(event: Any, arg: Any?) = subject.onNext(event to arg)
        fun notifyObservers(message: Any, arg: Any?) = post(message, arg)
        fun events(): Observable<Pair<Any, Any?>> = subject.asObservable()
    }

    class Telemetry {
        val breadcrumbs: MutableList<String> = Collections.synchronizedList(ArrayList())
        /** The most recent API request URLs, oldest first. */
        val networkUrls: MutableList<String> = Collections.synchronizedList(ArrayList())

        fun trackNetworkUrl(url: String) {
            // The block holds the list's own lock across both the add and the trim, so no other
            // call on the list runs between them and the size stays at most 50: adding a 51st URL
            // removes the oldest one at index 0.
            synchronized(networkUrls) {
                networkUrls.add(url)
                if (networkUrls.size > 50) networkUrls.removeAt(0)
            }
        }
    }

    inner class CommentaryFetcher {
        /**
         * Asks for all ids in one request; the callback gets the decoded result, or the error's
         * message, or its toString when the message is null.
         */
        fun fetch(account: HideReasons, ids: List<*>, callback: FlapClient.Callback) {
            log.debug("fetching commentary of %s items for %s", ids.size, account.uid)
            getFlapClient().commentary(ids)
                    .subscribe({ callback.onSuccess(it) }, { callback.onError(it.message ?: it.toString()) })
        }
    }

    val app: Application = application
    val context: Context = application
    @JvmField val appContext: Context = application
    @JvmField val log: Log = Log.main
    val logger: Log = log
    /**
     * The true flag makes the timer's thread a daemon, so it does not keep the process alive.
     */
    @JvmField val timer = Timer("app-timer", true)
    @JvmField var displayWidth = 0
    @JvmField var displayHeight = 0
    @JvmField val cacheDir: Lazy<File> = lazy { File(context.cacheDir, "flcache").apply { mkdirs() } }

    var libraryClient: Any? = null
    val environments = mapOf("store" to "http://localhost:8765/")
    @Volatile var cachedEnvironment: String? = null
    val betaPrefKey = "pref_key_beta"
    var startupTaskEnabled = false
    var isDeviceCapable = true
    private var largeScreen = false
    var screenWidth = 0
    var screenHeight = 0
    var startupTime = 0L
    @Volatile var startupComplete = false
    var udid: String? = null
    var tuuid: String? = null
    @Volatile var dynamicStrings: Map<String, Any>? = null
    @Volatile var trendingSearches: List<*> = emptyList<Any>()
    val watchedFiles: MutableMap<String, WatchedFile> = Collections.synchronizedMap(HashMap())
    val eventSubject: PublishSubject<Any> = PublishSubject.create()
    val eventBus = Bus()
    val notifications = Bus()
    val telemetry = Telemetry()
    val commentaryFetcher = CommentaryFetcher()
    var currentSection: String? = null
    @Volatile private var current: Activity? = null
    val currentActivity: Activity? get() = current
    var foregroundStartTime = 0L
    @Volatile var foregroundSyncDone = false
    /** Screens started and not stopped, counted by AppLifecycleCallbacks. */
    var startedActivities = 0
    var lastMagazineFetch = 0L
    var limitAdTracking = false
    var navFrom: String? = null
    var audioPlayer: MediaPlayer? = null
    @Volatile var reloginShowing = false
    val toast: Lazy<Toast> = lazy { Toast.makeText(context, "", Toast.LENGTH_SHORT) }

    private val networkManagerLazy = lazy(NetworkManagerFactory(this))
    private val flapClientLazy = lazy { FlapClient() }
    val userDbHelper: SQLiteOpenHelper by lazy { UserDbHelperFactory(this)() }
    val systemFontsEnabled by lazy(SystemFontCheck)

    /** Stored in the default preferences; seeded at startup when 0. */
    var knownEntryCount: Int
        get() = getSharedPrefs().getInt("known_entry_count", 0)
        set(value) = getSharedPrefs().edit().putInt("known_entry_count", value).apply()

    /**
     * Kotlin runs initializers and init blocks in declaration order, so this runs before
     * currentUser's initializer, and code reached from later initializers already sees this
     * manager as instance.
     */
    init {
        instance = this
    }

    /**
     * HideReasons turns a missing uid into "0", the anonymous user; the user's state is read from
     * the database only when state() is first called.
     */
    @Volatile private var currentUser = HideReasons(getStatePreferences().getString("uid", null))
    val account: HideReasons get() = currentUser

    fun getAppContext(): Context = appContext
    fun getResources(): Resources = application.resources
    fun getAssetManager(): AssetManager = application.assets
    fun getNetworkManager(): NetworkManager = networkManagerLazy.value
    fun networkManager(): NetworkManager = networkManagerLazy.value
    val connectivity get() = networkManager().connectivity
    fun getFlapClient(): FlapClient = flapClientLazy.value
    fun getStatePreferences(): SharedPreferences = context.getSharedPreferences("state", Context.MODE_PRIVATE)

    /**
     * Example: with the cache empty and no stored environment, the key "store" goes through
     * Environments.resolve with environments, and the result is kept and returned until
     * loadSettings clears it.
     */
    fun serverBaseUrl(): String = cachedEnvironment
            ?: Environments.resolve(environments, getSharedPrefs().getString(SERVER_ENVIRONMENT_KEY, null) ?: "store").also { cachedEnvironment = it }

    fun loadSettings(prefs: SharedPreferences) {
        // Clearing the cache makes the next serverBaseUrl call read the environment preference
        // again, and FlapClient then builds a new API if the URL has changed.
        cachedEnvironment = null
        startupTaskEnabled = prefs.getBoolean("startup_trace", false)
        // TraceStopRunnable stops this trace once startup is over.
        if (startupTaskEnabled) Debug.startMethodTracing("startup")
    }

    fun updateDeviceState() {
        // Masks the size bits out of screenLayout; the size constants rise with screen size, so
        // large and xlarge screens both count as large.
        largeScreen = (getResources().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    fun isLargeScreen() = largeScreen

    fun updateScreenMetrics() {
        val metrics = getResources().displayMetrics
        displayWidth = metrics.widthPixels
        displayHeight = metrics.heightPixels
    }

    fun getHomePageType(): HomePageType {
        val stored = getSharedPrefs().getString("home_page_type", null)
        return HomePageType.values().firstOrNull { it.name == stored } ?: HomePageType.TOC
    }

    fun post(r: Runnable) {
        handler.post(r)
    }

    fun postDelayed(ms: Long, r: Runnable) {
        // After ms milliseconds the runnable is emitted on the main-thread scheduler and handed to
        // RunnableAction there, instead of being posted through handler as post does.
        Observable.just(r).delay(ms, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(RunnableAction)
    }

    /**
     * On the UI thread the runnable runs at once, before this returns; from any other thread it is
     * queued on handler and runs later.
     */
    fun runOnUiThread(r: Runnable) = if (Thread.currentThread() === uiThread) r.run() else post(r)

    fun setCurrentActivity(activity: Activity?) {
        current = activity
    }

    fun foregroundContext(): Context = current ?: appContext

    fun user() = currentUser
    fun getHideReasons() = currentUser

    fun setUser(u: HideReasons) {
        currentUser = u
        getStatePreferences().edit().putString("uid", u.uid).apply()
    }

    /** Saves the current user's state, then makes [u] the user. */
    fun applyUser(u: HideReasons) {
        // The old user's state is saved before the switch, so it is written under the old uid.
        currentUser.flush()
        setUser(u)
    }

    fun watchFile(name: String, listener: WatchedFile.WatchedFileListener) {
        // getOrPut runs under the map's lock, so two callers naming the same file share one
        // WatchedFile and only one is created.
        val file = synchronized(watchedFiles) { watchedFiles.getOrPut(name) { WatchedFile(name) } }
        // The listener is added before refresh, so it can hear the result of the refresh this call
        // starts.
        file.addListener(listener)
        file.refresh()
    }

    fun loadConfigFile(name: String, listener: WatchedFile.WatchedFileListener) = watchFile(name, listener)

    /** Fetches every watched file that is stale. */
    fun reloadFeeds() = synchronized(watchedFiles) { watchedFiles.values.toList() }.forEach { it.refresh() }

    /** Runs after the backgrounded delay: pauses the network unless an activity started since. */
    fun refresh() = post(InvokeRunnable {
        // startedActivities is read when the posted block runs on handler's thread, not when
        // refresh is called, so a screen started in between keeps the network running.
        if (startedActivities == 0) {
            log.info("still in background, pausing network")
            networkManager().pause()
        }
    })

    /** Fetches the commentary of the given items and applies it to the cached items. */
    fun fetchActivities(ids: List<String>, callback: Flap.Callback) {
        // Only ids whose item is in FeedItemCache go into the map, but the request still asks for
        // every id.
        val items = HashMap<String, FeedItem>()
        for (id in ids) FeedItemCache[id]?.let { items[id] = it }
        val apply = CommentaryCallback(this, items, System.currentTimeMillis())
        commentaryFetcher.fetch(currentUser, ids, object : FlapClient.Callback {
            override fun onSuccess(response: Any?) {
                // apply receives the response before the caller's callback does, so the caller
                // hears only after apply has run.
                apply.onSuccess(response)
                callback.onSuccess(response)
            }

            override fun onError(errorMessage: String) {
                apply.onError(errorMessage)
                callback.onFailure(errorMessage)
            }
        })
    }

    fun clearSession(reason: String?) {
        log.info("clearing session: %s", reason)
        reloginShowing = false
        currentSection = null
        CookieManager.getInstance().removeSessionCookies(null)
    }

    /** Asks the user over [activity] to sign in to [service] again; does nothing while such a prompt shows. */
    fun showReloginDialog(activity: FlipboardActivity, service: String) {
        if (reloginShowing) return
        reloginShowing = true
        val dialog = AlertDialogFragment()
        dialog.setTitle(R.string.relogin_title)
        dialog.setMessage(R.string.relogin_message)
        dialog.setPositiveButton(R.string.ok_button)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.callback = ReloginDialogCallback(this, service, activity)
        dialog.show(activity.supportFragmentManager, "relogin")
    }

    fun onFragmentDestroyed(f: Fragment) = log.debug("fragment destroyed: %s", f.javaClass.simpleName)

    companion object {
        const val SERVER_ENVIRONMENT_KEY = "server_environment"
        const val FIRST_LAUNCH_DONE = "first_launch_done"

        // Set by the constructor's init block; reading it before any manager exists throws
        // UninitializedPropertyAccessException, and the private setter leaves no other way to set
        // it.
        @JvmStatic
        lateinit var instance: FlipboardManager
            private set

        /** The app's default preferences; AppPreferences and SharedPrefs hand out the same store. */
        @JvmStatic
        fun getSharedPrefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance.context)

        @JvmStatic
        fun getPrefs() = getSharedPrefs()

        /** Milliseconds after which a watched file counts as stale. */
        @JvmStatic
        fun getRefreshInterval() = getSharedPrefs().getLong("refresh_interval", 3600000L)

        @JvmStatic
        fun getAppVersion(): String = instance.context.run { packageManager.getPackageInfo(packageName, 0).versionName } ?: "1.0"

        /** "4.2.1" gives 4002001000: each of four parts is three digits of the number. */
        @JvmStatic
        fun parseVersion(version: String?): Long {
            val parts = version.orEmpty().split('.')
            // Each of four steps multiplies the sum by 1000 and adds one part's leading digits;
            // missing parts count as 0 and parts after the fourth are ignored. Example: "5.10b"
            // gives 5, then 10 with the b cut off, then 0 and 0, which makes 5010000000.
            return (0 until 4).fold(0L) { acc, i -> acc * 1000 + (parts.getOrNull(i)?.takeWhile { it.isDigit() }?.toLongOrNull() ?: 0L) }
        }

        /** True until the app has once gone to the background, for the anonymous user only. */
        @JvmStatic
        fun isFirstLaunch() = !instance.getStatePreferences().getBoolean(FIRST_LAUNCH_DONE, false) && instance.user().uid == "0"

        fun post(r: Runnable) = instance.post(r)

        /** Runs [fn] on a background thread after [ms] milliseconds. */
        fun runDelayed(ms: Long, fn: () -> Unit) {
            // Observable.timer runs on RxJava's computation scheduler when no scheduler is given;
            // map turns the tick into fn, which InvokeFunctionAction receives there.
            Observable.timer(ms, TimeUnit.MILLISECONDS).map { fn }.subscribe(InvokeFunctionAction)
        }

        /** Sends the user's state to the server; the user's observers hear how it ended. */
        fun syncUser(user: HideReasons): Observable<String> {
            // The state is turned into JSON when syncUser is called, so changes made while the
            // request is running are not sent.
            val sync = instance.getFlapClient().syncUserState(user.uid, JsonUtil.toJson(user.state()))
                    .observeOn(AndroidSchedulers.mainThread()).cache()
            // cache() lets this subscription and the caller's share one request, and it replays
            // the outcome to late subscribers; without it each subscriber would send the state
            // again. Both handlers run on the main thread.
            sync.subscribe({
                instance.foregroundSyncDone = true
                // On success, onSyncEnded clears syncNeeded and saves the state before it tells
                // the user's observers.
                user.onSyncEnded(HideReasons.SyncStatus.SYNC_SUCCEEDED)
            }, {
                instance.log.warning("sync failed: %-E", it)
                user.onSyncEnded(HideReasons.SyncStatus.SYNC_FAILED)
            })
            return sync
        }
    }
}
