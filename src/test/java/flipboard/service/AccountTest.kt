/*
 * Tests login, account creation and account update flows. Each callback under test reports to cb
 * or login, which append (result, extra) pairs to got. Every notification and event-bus message
 * lands in events through the subscription in init. Tests compare these lists whole, so the number
 * and order of reports are checked as well as their values. Server-backed tests start the test
 * server first, so a sync writes users/<uid>.json into its directory.
 */
package flipboard.service

import android.net.ConnectivityManager
import flipboard.app.R
import flipboard.experiment.ExperimentHelper
import flipboard.io.ConfigSettingStore
import flipboard.json.JsonUtil
import flipboard.model.ConfigSetting
import flipboard.model.UserInfo
import flipboard.model.UserState
import flipboard.service.FlipboardManager.*
import flipboard.testing.awaitUntil
import flipboard.testing.startServer
import flipboard.toolbox.Observer
import flipboard.toolbox.ResultCallback
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.Observable
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    val m = FlipboardManager.instance
    /**
     * Pairs from both callbacks, in arrival order.
     */
    val got = ArrayList<Pair<Any?, Any?>>()
    val events = ArrayList<Pair<Any, Any?>>()
    val cb = object : ResultCallback {
        override fun onResult(s: Any?, r: Any?, x: Any?) { got += r to x }
    }
    val login = object : Observer<FlipboardManager, LoginResult, String?> {
        override fun result(sender: FlipboardManager, result: LoginResult, extra: String?) { got += result to extra }
    }

    init {
        // Merges both streams, so a test sees every message whichever bus sent it.
        Observable.merge(m.notifications.events(), m.eventBus.events()).subscribe { events += it }
    }

    /**
     * Minimal login answer: json("42") gives service "tw" with userid "t42" and one magazine
     * "m42".
     */
    fun json(uid: String) = """{"success":true,"userid":"$uid","myServices":[{"service":"tw","userid":"t$uid"}],"magazines":[{"remoteid":"m$uid"}]}"""
    fun parse(s: String) = JsonUtil.fromJson(s, UserInfo::class.java)
    fun str(id: Int) = m.app.getString(id)
    /**
     * Removes the active network, which switches some failures to offline messages.
     */
    fun offline() = shadowOf(m.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    fun tw() = m.account.getAccount("tw")!!.userId()

    @Test
    fun loginInstallsUserAndSyncs() {
        val dir = startServer().second
        LoginCallback(m, login).onSuccess(parse(json("42")))
        assertEquals("t42", tw())
        assertEquals("m42", m.user().magazines[0].remoteid)
        assertTrue(m.user().lastMagazineRefresh > 0)
        // The login result arrives asynchronously.
        awaitUntil { got.isNotEmpty() }
        // A successful sync must not report the login a second time, so got keeps one entry.
        m.user().onSyncEnded(HideReasons.SyncStatus.SYNC_SUCCEEDED)
        assertTrue(File(dir, "users/42.json").isFile)
        assertEquals(listOf(LoginResult.SUCCEEDED to null), got)
        assertEquals(listOf(Message.FLIPBOARD_ACCOUNT_LOGGED_IN), events.map { it.first })
    }

    @Test
    fun failedSyncStillLogsIn() {
        // The server is started and then stopped, so the sync request fails.
        startServer().first.stop()
        LoginCallback(m, login).onSuccess(parse(json("7")))
        // The added sync listener gives a second SUCCEEDED report; the failed sync adds no
        // failure.
        m.user().addObserver(AccountSyncListener(m, login))
        awaitUntil { got.size == 2 }
        m.user().onSyncEnded(HideReasons.SyncStatus.SYNC_FAILED)
        assertEquals(List(2) { LoginResult.SUCCEEDED to null }, got)
        assertEquals(List(2) { Message.FLIPBOARD_ACCOUNT_LOGGED_IN }, events.map { it.first })
    }

    @Test
    fun loginFailureMessages() {
        val c = LoginCallback(m, login)
        // In order: onFailure gives the under-construction message; 1102 with 3111 passes the
        // server text; 1107 gives generic unauthorized; 500 online asks to try later; 500 offline
        // gives the offline message.
        c.onFailure()
        c.onServerError(1102, 3111, "srv")
        c.onServerError(1107, 1, "x")
        c.onServerError(500, 3111, "x")
        offline()
        c.onServerError(500, 0, "x")
        assertEquals(listOf(str(R.string.under_construction_msg), "srv", str(R.string.generic_unauthorized_err_msg),
                str(R.string.please_try_again_later), str(R.string.fl_account_login_failed_offline_message)).map { LoginResult.FAILED to it }, got)
    }

    @Test
    fun accountCreated() {
        // Saved state for user 77 with a muted author; account creation must start from an empty
        // state.
        UserState("77").apply { data.mutedAuthors.add(UserState.MutedAuthor()) }.save()
        // The experiments map puts experiment "9" in group "2".
        val info = parse("""{"success":true,"experiments":{"9":2},"userInfo":${json("77")}}""")
        UserInfoSubscriber(m, cb).onNext(info)
        val a = m.account
        assertEquals("2", ExperimentHelper.getGroup("9"))
        assertEquals("t77", tw())
        assertEquals("m77", a.magazines[0].remoteid)
        assertTrue(a.state().data.mutedAuthors.isEmpty())
        assertEquals(listOf(AccountCreateResult.SUCCEEDED to info.userInfo), got)
        assertEquals(listOf(AccountEvent.FLIPBOARD_ACCOUNT_CREATED to a), events)
        // the same user keeps its account and what the answer leaves out
        UserInfoSubscriber(m, cb).onNext(parse("""{"success":true,"userid":"77","magazines":[]}"""))
        // The second answer keeps the same account object and the "tw" service, and replaces the
        // magazines with the empty list.
        assertSame(a, m.account)
        assertEquals("t77", tw())
        assertTrue(a.magazines.isEmpty())
    }

    @Test
    fun accountCreateFailures() {
        val s = UserInfoSubscriber(m, cb)
        // A null response, a failure without a message (reported as ""), a failure with
        // errormessage, and an IO error (network unavailable) each give one FAILED_WITH_MESSAGE.
        s.onNext(null)
        s.onNext(parse("""{"success":false}"""))
        s.onNext(parse("""{"success":false,"errormessage":"taken"}"""))
        s.onError(IOException())
        assertEquals(listOf("Unexpected null response from flap", "", "taken", str(R.string.network_not_available))
                .map { AccountCreateResult.FAILED_WITH_MESSAGE to it }, got)
        // The failures leave the account at uid "0".
        assertEquals("0", m.account.uid)
    }

    @Test
    fun accountUpdated() {
        // The service login and the update action each emit an UPDATED event, but only the login
        // reports to cb.
        ServiceLoginCallback(m, cb).onSuccess(parse(json("0")))
        AccountUpdateAction<Any>(m).call(parse("""{"magazines":[{"remoteid":"m2"}]}"""))
        assertEquals("t0", tw())
        assertEquals("m2", m.account.magazines[0].remoteid)
        assertEquals(listOf(AccountUpdateResult.SUCCEEDED to null), got)
        assertEquals(List(2) { AccountEvent.FLIPBOARD_ACCOUNT_UPDATED to m.account }, events)
    }

    @Test
    fun accountUpdateFailures() {
        val c = ServiceLoginCallback(m, cb)
        // Code 0 passes its text as FAILED_WITH_MESSAGE, code 5 online gives FAILED, and code 5
        // offline gives the network message.
        c.onFailure(0, 0, "a")
        c.onFailure(5, 0, "b")
        offline()
        c.onFailure(5, 0, "c")
        assertEquals(listOf(AccountUpdateResult.FAILED_WITH_MESSAGE to "a", AccountUpdateResult.FAILED to "b",
                AccountUpdateResult.FAILED_WITH_MESSAGE to str(R.string.network_not_available)), got)
    }

    @Test
    fun configChangeSyncsUserFirstWhenNeeded() {
        val dir = startServer().second
        var syncs = 0
        m.user().addObserver(object : Observer<HideReasons, HideReasons.SyncStatus, Any?> {
            override fun result(sender: HideReasons, result: HideReasons.SyncStatus, extra: Any?) { syncs++ }
        })
        for (needed in listOf(false, true)) { // each reaches the store through the server's config.json
            // syncNeeded is saved first, and the wait then requires the flag written beside it, so
            // each round finishes only after its new config is stored.
            m.user().state().apply { syncNeeded = needed }.save()
            File(dir, "static/config.json").writeText("""{"EnableFirebasePerformanceTracking":${!needed}}""")
            m.watchedFiles["config.json"]!!.forceRefresh()
            awaitUntil { ConfigSettingStore.current.EnableFirebasePerformanceTracking != needed }
        }
        awaitUntil { syncs > 0 }
        // Only the config arriving while a sync was needed triggers one, so exactly one sync runs.
        assertEquals(1, syncs)
        assertTrue(File(dir, "users/0.json").isFile)
        assertFalse(m.user().needsSync())
    }
}
