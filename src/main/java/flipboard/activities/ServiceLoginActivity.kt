package flipboard.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import flipboard.app.R

/**
 * Stand-in for the sign-in page of the service named by the extra "service" (the service's own
 * sign-in is not rebuilt here): "Sign in" ends it with RESULT_OK, back ends it cancelled.
 */
class ServiceLoginActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.service_login)
        findViewById<TextView>(R.id.title)!!.text = getString(R.string.service_login_title, intent.getStringExtra("service"))
        findViewById<View>(R.id.sign_in)!!.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
    }
}
