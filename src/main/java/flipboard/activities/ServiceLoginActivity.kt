package flipboard.activities

import android.os.Bundle
import android.widget.TextView
import flipboard.app.R

/**
 * Sign-in screen of the service named by the extra "service".
 */
class ServiceLoginActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.text_screen)
        findViewById<TextView>(R.id.title)!!.text = getString(R.string.service_login_title, intent.getStringExtra("service"))
    }
}
