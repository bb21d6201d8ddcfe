/*
 * Shows the table of contents as the shared text layout titled with the contents string; the base
 * onCreate runs first and adds the screen to the live list.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.TextView
import flipboard.app.R

/**
 * The table of contents screen.
 */
class TOCActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.text_screen)
        findViewById<TextView>(R.id.title)!!.setText(R.string.contents)
    }
}
