package flipboard.service

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.os.Looper
import flipboard.activities.FlipboardActivity
import flipboard.activities.LoginFragment
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.TOCActivity
import flipboard.gui.dialog.AlertDialogFragment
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

@RunWith(RobolectricTestRunner::class)
class ReloginTest {
    private val m get() = FlipboardManager.instance
    private fun toc() = Robolectric.buildActivity(TOCActivity::class.java).setup()
    private fun handler(a: FlipboardActivity) = object : ServiceReloginHandler() {
        override fun getActivity() = a
    }

    @Test
    fun facebookAddsLoginFragment() {
        val a = toc().get()
        val h = handler(a)
        h.showReloginDialog("facebook", "expired")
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
        val muted = user.state().data.mutedAuthors.apply { add(UserState.MutedAuthor().apply { serviceName = "twitter" }) }
        fun account(id: String) = user.setServices(listOf(UserService().apply { service = "twitter"; userid = id }), null)
        val cb = ReloginDialogCallback(m, "twitter", a)
        val d = AlertDialogFragment()
        fun relogin(code: Int, oldId: String, newId: String) {
            account(oldId)
            m.reloginShowing = true
            cb.doPositiveClickAction(d)
            val r = shadowOf(a).nextStartedActivityForResult
            assertEquals(200, r.requestCode)
            assertEquals(ServiceLoginActivity::class.java.name, r.intent.component!!.className)
            assertEquals("twitter", r.intent.getStringExtra("service"))
            assertTrue(r.intent.getBooleanExtra("viewSectionAfterSuccess", false))
            assertEquals("usageSocialLoginOriginRelogin", r.intent.getStringExtra("extra_usage_login_opened_from"))
            account(newId)
            shadowOf(a).receiveResult(r.intent, code, null)
            assertFalse(m.reloginShowing)
        }
        relogin(RESULT_CANCELED, "1", "2")
        assertFalse(sec.isFinishing)
        relogin(RESULT_OK, "1", "1")
        assertTrue(sec.isFinishing)
        assertEquals(1, muted.size)
        relogin(RESULT_OK, "1", "2")
        assertEquals(0, muted.size)
        m.reloginShowing = true
        cb.onCancel(d)
        assertFalse(m.reloginShowing)
        m.reloginShowing = true
        cb.doNegativeClickAction(d)
        assertFalse(m.reloginShowing)
    }
}
