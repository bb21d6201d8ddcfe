/*
 * Application subclass that runs the whole process start-up in onCreate. It builds the
 * FlipboardManager, applies stored preferences and locale overrides, checks device capability and
 * tracks version changes. It configures analytics, performance and JSON libraries, and subscribes
 * long-lived listeners for flips, network, locale, app state, config changes and a periodic
 * reload. All of this runs while holding a shared lock; at the end, initialized is set and waiting
 * threads are woken, so other threads can block in waitForInitialization until the manager is
 * ready.
 */
package flipboard.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.DeadObjectException
import android.os.Handler
import android.os.SystemClock
import android.support.multidex.MultiDex
import android.util.Log
import android.webkit.WebView
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.facebook.FacebookSdk
import com.flipboard.serialization.JsonSerializerRegistry
import com.google.firebase.FirebaseApp
import com.google.firebase.crash.FirebaseCrash
import com.google.firebase.perf.FirebasePerformance
import flipboard.activities.SettingsFragment
import flipboard.app.flipping.FlipConfig
import flipboard.app.flipping.FlipEvents
import flipboard.experiment.ExperimentHelper
import flipboard.experiment.tests.FlippingBitmapsExperiment
import flipboard.json.JsonParser
import flipboard.model.TocSection
import flipboard.model.UserState
import flipboard.service.AppPreferences
import flipboard.service.CacheTrimAction
import flipboard.service.ConfigSettingListener
import flipboard.service.ConfigSettingsManager
import flipboard.service.DynamicStringsCallback
import flipboard.service.FlipStartedFilter
import flipboard.service.FlipboardManager
import flipboard.service.ForegroundBackgroundListener
import flipboard.service.JsonConverter
import flipboard.service.LocaleChangeReceiver
import flipboard.service.NetworkResumeAction
import flipboard.service.NetworkStateLogger
import flipboard.service.NetworkTypeFilter
import flipboard.service.OutOfMemoryHandler
import flipboard.service.ReloadAction
import flipboard.service.ResetStateAction
import flipboard.service.TraceStopRunnable
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.Environments
import flipboard.toolbox.HashUtil
import flipboard.toolbox.LayoutUtils
import flipboard.toolbox.RxUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageManager
import flipboard.util.CoreEntries
import flipboard.util.ExtraEntries
import flipboard.util.Logger
import rx.Observable
import rx.functions.Func0
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

open class FlipboardApplication : Application() {

    lateinit var manager: FlipboardManager

    /**
     * Runs at construction, before attachBaseContext and onCreate, so UsageEvent can look up
     * UsageManager lazily from its first use.
     */
    init {
        UsageEvent.getUsageManager = Func0 { UsageManager.instance }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Lollipop and newer runtimes load secondary dex files natively; older ones need MultiDex
        // installed before any such class is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this)
        }
    }

    override fun onCreate() {
        // Every step up to initialized = true runs under lock, so a thread in
        // waitForInitialization stays blocked until setup finishes or its timeout ends.
        synchronized(lock) {
            LayoutUtils.checksEnabled = false
            Logger.init(this)
            // JSON types are registered before super.onCreate and before any settings are parsed.
            JsonParser.registerTypes(TocSection::class.java, UserState.Data::class.java, UserState.MutedAuthor::class.java)
            super.onCreate()
            manager = FlipboardManager(this, Handler(), Thread.currentThread())

            // This starts the startup timing: manager.startupTime is the span from here to just
            // before startupComplete is set.
            val startTime = SystemClock.elapsedRealtime()
            FacebookSdk.sdkInitialize(manager.application)
            Logger.configure()
            manager.libraryClient = com.f.a.a_2.a

            val appPrefs = AppPreferences.get()
            if (!appPrefs.contains(FlipboardManager.SERVER_ENVIRONMENT_KEY) && "store" != "internal" && "store" != "store") {
                val host = Environments.resolve(manager.environments, "store")
                appPrefs.edit().putString(FlipboardManager.SERVER_ENVIRONMENT_KEY, host).apply()
                manager.cachedEnvironment = null
            }

            val locale = AppPreferences.get().getString("locale_override", null)
            if (locale != null) {
                Logger.main.warning("overriding locale: %s", locale)

                // A "language_COUNTRY" override splits at the first underscore, so "pt_BR" gives
                // language "pt" and country "BR". Without an underscore, the country is the
                // upper-cased language, so "fr" gives "fr" and "FR".
                val i = locale.indexOf('_')
                val language: String
                val country: String
                if (i >= 0) {
                    language = locale.substring(0, i)
                    country = locale.substring(i + 1)
                } else {
                    language = locale
                    country = locale.toUpperCase()
                }
                val userLocale = Locale(language, country)
                // Both the JVM default and the base context resources are switched, so formatting
                // and resource lookup both use the override.
                Locale.setDefault(userLocale)
                val config = Configuration()
                config.locale = userLocale
                manager.application.baseContext.resources.updateConfiguration(config, manager.application.baseContext.resources.displayMetrics)
            }

            // The tracker pref is reset to 0 on every launch, just before loadSettings reads the
            // preferences.
            AppPreferences.get().edit().putInt("analytics_tracker", 0).apply()
            manager.loadSettings(AppPreferences.get())

            manager.updateDeviceState()

            if (manager.startupTaskEnabled) {
                // TraceStopRunnable runs 10000 ms after this point, and only when the startup task
                // is enabled.
                manager.postDelayed(10000L, TraceStopRunnable(manager))
            }

            if ("store" == "play-beta") {
                AppPreferences.get().edit().putBoolean(manager.betaPrefKey, true).apply()
            }

            // check screen size
            val config = manager.getResources().configuration
            // Only the SMALL size class marks the device as not capable; other sizes leave the
            // flag untouched.
            when (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_SMALL -> {
                    Logger.main.warning("screen size too small")
                    manager.isDeviceCapable = false
                }
            }

            // check heap size
            if (Runtime.getRuntime().maxMemory() < 32 * 1024 * 1024) {
                Logger.main.warning("heap size too small: %d mB", Runtime.getRuntime().maxMemory() / 1048576)
                manager.isDeviceCapable = false
            }

            manager.updateScreenMetrics()

            // Zero means the time was never recorded, so the first launch time is written once and
            // then kept.
            if (AppPreferences.get().getLong("firstLaunchTime", 0) == 0L) {
                AppPreferences.get().edit().putLong("firstLaunchTime", System.currentTimeMillis()).apply()
            }

            val metrics = manager.getResources().displayMetrics
            manager.screenWidth = metrics.widthPixels
            manager.screenHeight = metrics.heightPixels

            val version = FlipboardManager.getAppVersion()
            // A changed version string restarts currentVersionLaunchCount at 1. The stored
            // app_version_value is dropped only when the new parsed version is greater, so a
            // downgrade keeps it.
            if (version != AppPreferences.get().getString("lastLaunchedVersion", null)) {
                // app was updated to a new version
                FlipboardManager.getSharedPrefs().edit().putString("lastLaunchedVersion", version).putInt("currentVersionLaunchCount", 1).apply()

                val versionValue = FlipboardManager.parseVersion(version)
                val previousVersionValue = FlipboardManager.parseVersion(FlipboardManager.getSharedPrefs().getString("app_version_value", SettingsFragment.APP_VERSION_DEFAULT))
                if (versionValue > previousVersionValue) {
                    FlipboardManager.getSharedPrefs().edit().remove("app_version_value").apply()
                }
            }
            // The minor version is the app version plus a fixed numeric suffix; any change resets
            // update_alert_count to 0.
            val minorVersion = FlipboardManager.getAppVersion() + "." + 4234
            if (minorVersion != AppPreferences.get().getString("lastLaunchedMinorVersion", null)) {
                // app was updated to a new version including minor version
                FlipboardManager.getSharedPrefs().edit().putInt("update_alert_count", 0).putString("lastLaunchedMinorVersion", minorVersion).apply()
            }

            if (android.os.Build.VERSION.SDK_INT >= 21) {
                try {
                    // enableSlowWholeDocumentDraw must run before any WebView is created, so it is
                    // called during startup; any failure is only printed.
                    WebView.enableSlowWholeDocumentDraw()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            JsonSerializerRegistry.setJsonSerializer(JsonConverter())

            // Each flip-started event triggers a cache trim for the life of the process.
            FlipEvents.events()
                    .filter(FlipStartedFilter)
                    .subscribe(CacheTrimAction)

            manager.startupTime = SystemClock.elapsedRealtime() - startTime
            manager.startupComplete = true

            FlipConfig.outOfMemoryHandler = OutOfMemoryHandler

            Adjust.onCreate(AdjustConfig(manager.application, "YOUR_ADJUST_APP_TOKEN", "production"))
            manager.application.registerActivityLifecycleCallbacks(AppLifecycleCallbacks())

            // --- FIREBASE PERFORMANCE TRACKING INIT
            run firebasePerf@{
                // The firebasePerf label lets the early return leave only this block, so the rest
                // of onCreate still runs when FirebaseApp is not initialized.
                try {
                    val perf = FirebasePerformance.getInstance()
                    val trackWithFirebasePerf = ConfigSettingsManager.getConfigSetting().EnableFirebasePerformanceTracking
                    // it may throw if initialization is not called, so we catch it.
                    try {
                        FirebaseApp.getInstance()
                    } catch (e: IllegalStateException) {
                        return@firebasePerf
                    }

                    val context = FirebaseApp.getInstance().applicationContext
                    val prefs = context.getSharedPreferences("FirebasePerfSharedPrefs", Context.MODE_PRIVATE)
                    // When this check passes, the stored "isEnabled" flag and
                    // perf.performanceCollectionEnabled are left unchanged.
                    if (!FirebasePerformance.isPerformanceCollectionDeactivated(context)) {
                        // Both the private FirebasePerfSharedPrefs flag and the live collection
                        // switch follow the EnableFirebasePerformanceTracking config value.
                        prefs.edit().putBoolean("isEnabled", trackWithFirebasePerf).apply()
                        perf.performanceCollectionEnabled = trackWithFirebasePerf
                        if (trackWithFirebasePerf) {
                            Log.i("FirebasePerformance", "Firebase Performance is Enabled")
                        } else {
                            Log.i("FirebasePerformance", "Firebase Performance is Disabled")
                        }
                    } else {
                        Log.i("FirebasePerformance", "Firebase Performance is permanently disabled")
                    }
                } catch (e: DeadObjectException) {
                    e.printStackTrace()
                }
            }
            // --- END OF FIREBASE PERFORMANCE TRACKING INIT

            ExperimentHelper.initialize(FlipboardManager.getSharedPrefs())

            // Every connectivity change is logged, and only changes that pass NetworkTypeFilter
            // reach NetworkResumeAction.
            manager.getNetworkManager().connectivity.changes()
                    .doOnNext(NetworkStateLogger(manager))
                    .filter(NetworkTypeFilter)
                    .subscribe(NetworkResumeAction(manager))

            val state = manager.getStatePreferences()
            manager.udid = state.getString("udid", null)
            // When the state prefs hold no tuuid, a fresh random UUID is used.
            manager.tuuid = state.getString("tuuid", UUID.randomUUID().toString())

            // A udid equal to this fixed value is replaced by a hash of the device id and saved
            // back to the state prefs.
            if (manager.udid == "41e29575c7361b2924f701502ca6d932b45b9e51") {
                manager.udid = HashUtil.hash(LayoutUtils.getDeviceId(manager.getAppContext().applicationContext))
                state.edit().putString("udid", manager.udid).apply()
                Logger.main.warning("invalid udid detected, resetting to %s", manager.udid)
                FirebaseCrash.log("Invalid udid")
            }

            if (manager.udid == null) {
                // A missing udid is derived the same way, but this branch does not write it to the
                // state prefs.
                manager.udid = HashUtil.hash(LayoutUtils.getDeviceId(manager.getAppContext().applicationContext))
            }

            // Cache the current display metrics.
            LayoutUtils.displayMetrics = manager.getAppContext().resources.displayMetrics

            manager.loadConfigFile("dynamicStrings.json", DynamicStringsCallback(manager))

            // ReloadAction runs once a minute. The subscription is never unsubscribed, so it lasts
            // for the process.
            Observable.interval(1, TimeUnit.MINUTES)
                    .subscribe(ReloadAction(manager))

            // The empty observable completes at once, so ResetStateAction runs a single time, on
            // whatever scheduling RxUtil.schedule applies.
            RxUtil.schedule(Observable.empty<Any>()).doOnCompleted(ResetStateAction(manager)).subscribe()

            // Track locale changes.
            val localeChangeReceiver = LocaleChangeReceiver(manager)
            val localeChangeFilter = IntentFilter()
            localeChangeFilter.addAction(Intent.ACTION_LOCALE_CHANGED)
            // Registered on the application context, the receiver stays active for the life of the
            // process.
            manager.getAppContext().registerReceiver(localeChangeReceiver, localeChangeFilter)

            val screenFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF)
            screenFilter.addAction(Intent.ACTION_USER_PRESENT)
            // App foreground and background transitions are forwarded to
            // ForegroundBackgroundListener.
            AppStateHelper.stateChanges().subscribe(ForegroundBackgroundListener(manager))

            if (manager.knownEntryCount == 0) {
                // Only a zero count is replaced, with the core plus extra entry totals; 5 core and
                // 3 extra entries give 8.
                manager.knownEntryCount = CoreEntries.ENTRIES.size
                manager.knownEntryCount += ExtraEntries.ENTRIES.size
            }

            // The experiment overrides unloadFlippingBitmaps only when the device falls into a
            // group.
            FlippingBitmapsExperiment.currentGroup()?.let {
                FlipConfig.unloadFlippingBitmaps = it.unloadFlippingBitmaps
            }

            val configSettingsManager = ConfigSettingsManager.getInstance()
            configSettingsManager.observeChanges()
                    .doOnNext(ConfigSettingListener(manager))
                    .subscribe()

            // Setting the flag and notifying inside the lock wakes every thread waiting in
            // waitForInitialization.
            initialized = true
            lock.notifyAll()
        }
        // This runs after the lock is released; without a stored value, the default "0" is passed.
        ExperimentHelper.setFollowDiscoveryInsert(FlipboardManager.getSharedPrefs().getString("pref_key_follow_discovery_insert", "0"))
    }

    /**
     * Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK. The logged
     * RuntimeException records the caller's stack trace.
     */
    override fun startActivity(intent: Intent) {
        Logger.main.error(RuntimeException("Activity started from application context"))
        Logger.main.warning("Starting Activity from Application context, we probably don't want this. Adding FLAG_ACTIVITY_NEW_TASK so we don't crash")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        super.startActivity(intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Screen metrics and device state are recomputed on rotation and other configuration
        // changes.
        manager.updateScreenMetrics()
        manager.updateDeviceState()
    }

    companion object {

        /**
         * Monitor shared by onCreate and waitForInitialization; initialized is read and written
         * only while holding it.
         */
        private val lock = java.lang.Object()
        private var initialized = false

        /**
         * Returns at once if startup is done; otherwise it waits once, for up to 5000 ms. After a
         * timeout or an interruption it returns even though initialization may be unfinished.
         */
        @JvmStatic
        fun waitForInitialization() {
            synchronized(lock) {
                if (!initialized) {
                    try {
                        lock.wait(5000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }
}
