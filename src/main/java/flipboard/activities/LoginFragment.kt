/*
 * Shows a sign-in page whose title is an error message, taken from the errorMessage field when set
 * and otherwise from the "errorMessage" argument.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.service.ServiceReloginHandler

/**
 * Sign-in page shown over the activity's content; shows the error that asked for it.
 */
class LoginFragment : BaseFragment() {

    enum class Action {
        RELOGIN_TO_FACEBOOK_SERVICE
    }

    @JvmField
    var reloginHandler: ServiceReloginHandler? = null

    @JvmField
    var errorMessage: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.text_screen, container, false)
        // A field set before the view is made wins over the argument; with neither, the title text
        // is null and the view shows nothing.
        view.findViewById<TextView>(R.id.title)!!.text = errorMessage ?: arguments?.getString("errorMessage")
        return view
    }
}
