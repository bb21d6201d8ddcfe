/*
 * Exercises re-login under Robolectric through two entry points: a ServiceReloginHandler whose
 * activity is pinned to a TOCActivity, and FlipboardManager.showReloginDialog. For facebook the
 * handler is expected to place a LoginFragment in the content view. For other services it starts
 * ServiceLoginActivity, but only while its activity is resumed. The dialog test walks the accept,
 * back, cancel and negative paths, hands ServiceLoginActivity's result back by hand, and checks
 * reloginShowing, whether the open section finishes and whether muted authors survive.
 */
package flipboard.service

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.LoginFragment
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.TOCActivity
import flipboard.app.R
import flipboard.model.UserService
import flipboard.model.UserState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ReloginTest {
    /**
     * A getter, so every use reads the singleton current at that moment.
     */
    private val m get() = FlipboardManager.instance
    /**
     * setup() takes the activity through create, start and resume, so each test gets a resumed
     * TOCActivity.
     */
    private fun toc() = Robolectric.buildActivity(TOCActivity::class.java).setup()
    private fun handler(a: FlipboardActivity) = object : ServiceReloginHandler() {
        override fun getActivity() = a
    }

    @Test
    fun facebookAddsLoginFragment() {
        val a = toc().get()
        val h = handler(a)
        h.showReloginDialog("facebook", "expired")
        // Runs what is queued on the main looper, including the pending fragment transaction,
        // before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val f = a.supportFragmentManager.findFragmentById(android.R.id.content) as LoginFragment
        val args = f.arguments!!
        assertEquals(LoginFragment.Action.RELOGIN_TO_FACEBOOK_SERVICE, args.getSerializable("fragmentAction"))
        assertEquals("expired", args.getSerializable("errorMessage"))
        assertTrue(args.getBoolean("requestingPublishPermissions"))
        assertSame(h, f.reloginHandler)
        assertEquals("expired", f.errorMessage)
    }

    @Test
    fun otherServiceStartsLoginWhileActive() {
        // The activity stays paused here and the first call must start nothing; after resume() the
        // same call must start the login.
        val c = toc().pause()
        handler(c.get()).showReloginDialog("twitter", "m")
        assertNull(shadowOf(c.get()).nextStartedActivity)
        handler(c.resume().get()).showReloginDialog("twitter", "m")
        val i = shadowOf(c.get()).nextStartedActivity
        assertEquals(ServiceLoginActivity::class.java.name, i.component!!.className)
        assertEquals("twitter", i.getStringExtra("service"))
        assertEquals("usageSocialLoginOriginRelogin", i.getStringExtra("extra_usage_login_opened_from"))
    }

    @Test
    fun reloginDialogCallbackResults() {
        val a = toc().get()
        val sec = Robolectric.buildActivity(SectionActivity::class.java).setup().get()
        val user = m.user()
        // One muted twitter author; it must survive a relogin to the same account id and be
        // cleared when the id changes.
        val muted = user.state().data.mutedAuthors.apply { add(UserState.MutedAuthor().apply { serviceName = "twitter" }) }
        fun account(id: String) = user.setServices(listOf(UserService().apply { service = "twitter"; userid = id }), null)
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        fun prompt(): AlertDialog {
            m.showReloginDialog(a, "twitter")
            idle()
            assertTrue(m.reloginShowing)
            return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        }
        // Each round sets the old account, accepts the dialog and expects request code 200 for
        // ServiceLoginActivity. It swaps to newId before that activity runs, signs in or backs
        // out, then passes the result on through receiveResult.
        fun relogin(signIn: Boolean, oldId: String, newId: String) {
            account(oldId)
            prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            val r = shadowOf(a).nextStartedActivityForResult
            assertEquals(200, r.requestCode)
            assertEquals(ServiceLoginActivity::class.java.name, r.intent.component!!.className)
            assertEquals("twitter", r.intent.getStringExtra("service"))
            assertTrue(r.intent.getBooleanExtra("viewSectionAfterSuccess", false))
            assertEquals("usageSocialLoginOriginRelogin", r.intent.getStringExtra("extra_usage_login_opened_from"))
            account(newId)
            val login = Robolectric.buildActivity(ServiceLoginActivity::class.java, r.intent).setup().get()
            if (signIn) login.findViewById<View>(R.id.sign_in)!!.performClick() else login.onBackPressed()
            assertTrue(login.isFinishing)
            shadowOf(a).receiveResult(r.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
            assertFalse(m.reloginShowing)
        }
        // Backing out leaves the section open; signing in again as id 1 finishes it but keeps the
        // muted author; signing in as id 2 empties the list.
        relogin(false, "1", "2")
        assertFalse(sec.isFinishing)
        relogin(true, "1", "1")
        assertTrue(sec.isFinishing)
        assertEquals(1, muted.size)
        relogin(true, "1", "2")
        assertEquals(0, muted.size)
        // A second request while a prompt is up must reuse that dialog rather than open another.
        val d = prompt()
        m.showReloginDialog(a, "twitter")
        idle()
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog())
        // Cancelling here, and the negative button below, must each clear reloginShowing.
        d.cancel()
        idle()
        assertFalse(m.reloginShowing)
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(m.reloginShowing)
    }
}
