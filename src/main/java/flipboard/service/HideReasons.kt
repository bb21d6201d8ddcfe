package flipboard.service

import flipboard.model.Magazine
import flipboard.model.UserService
import flipboard.model.UserState
import flipboard.toolbox.Observer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The user (uid "0" when anonymous): the services and magazines the server gave, and the state
 * that is synced to the server and kept in the userstate table.
 */
class HideReasons(uid: String?) {

    enum class SyncStatus { SYNC_SUCCEEDED, SYNC_FAILED }

    /** The user's account on one service. */
    class Account(val service: UserService) {
        fun userId() = service.userid
        override fun toString() = "${service.service}:${service.userid}"
    }

    val uid: String = uid ?: "0"
    val userId get() = uid
    var services: List<UserService> = emptyList()
        private set
    var readLaterServices: List<UserService> = emptyList()
        private set
    @Volatile private var magazineList: List<Magazine> = emptyList()
    val magazines get() = magazineList
    var lastForeground = 0L
        private set
    var lastMagazineRefresh = 0L
        private set
    private var state: UserState? = null
    private val observers = CopyOnWriteArrayList<Observer<HideReasons, SyncStatus, Any?>>()

    fun setServices(services: List<UserService>?, readLater: List<UserService>?) {
        this.services = services.orEmpty()
        readLaterServices = readLater.orEmpty()
    }

    /** Replaces the lists the server sent; a missing list keeps the current one. */
    fun updateServices(services: List<UserService>?, readLater: List<UserService>?) {
        services?.let { this.services = it }
        readLater?.let { readLaterServices = it }
    }

    fun setMagazines(magazines: List<Magazine>?) {
        magazineList = magazines.orEmpty()
    }

    fun updateMagazines(magazines: List<Magazine>?) {
        magazines?.let { magazineList = it }
    }

    /** Drops everything this user had: services, magazines and state. */
    @Synchronized
    fun clear() {
        setServices(null, null)
        setMagazines(null)
        state = UserState(uid)
    }

    fun addObserver(observer: Observer<HideReasons, SyncStatus, Any?>) {
        observers.add(observer)
    }

    fun removeObserver(observer: Observer<*, *, *>) {
        observers.remove(observer)
    }

    fun onSyncEnded(status: SyncStatus) {
        if (status == SyncStatus.SYNC_SUCCEEDED) {
            state().syncNeeded = false
            flush()
        }
        for (observer in observers) observer.result(this, status, null)
    }

    fun flush() = state().save()

    /** Read back from the userstate table. */
    fun needsSync() = UserState.load(uid).syncNeeded

    fun onForeground() {
        lastForeground = System.currentTimeMillis()
    }

    fun onNetworkConnected() {
        if (needsSync()) FlipboardManager.syncUser(this)
    }

    /** Fetches the user's magazines from the server; they replace the ones held. */
    fun refreshMagazines() {
        lastMagazineRefresh = System.currentTimeMillis()
        FlipboardManager.instance.getFlapClient().magazines(uid).subscribe({ setMagazines(it) },
                { FlipboardManager.instance.log.warning("magazines of %s not refreshed: %s", uid, it) })
    }

    @Synchronized
    fun state(): UserState = state ?: UserState.load(uid).also { state = it }

    fun getAccount(service: String): Account? = services.firstOrNull { it.service == service }?.let { Account(it) }

    fun updateAccount(account: Account?) {
        if (account != null) services = services.filter { it.service != account.service.service } + account.service
    }

    /** Another account signed in to [service]: what was muted through the old one goes. */
    fun onAccountChanged(service: String) {
        val s = state()
        if (s.data.mutedAuthors.removeAll { it.serviceName == service }) {
            s.syncNeeded = true
            flush()
        }
    }
}
