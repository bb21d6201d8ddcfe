package flipboard.activities

import android.os.Bundle
import android.widget.TextView
import flipboard.app.R

/**
 * A section's screen; shows the section named by the extra "title".
 */
class SectionActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.text_screen)
        findViewById<TextView>(R.id.title)!!.text = intent.getStringExtra("title")
    }
}
