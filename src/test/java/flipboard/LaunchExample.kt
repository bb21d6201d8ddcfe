/*
 * Robolectric run that starts LaunchActivity against a local server from startServer and follows
 * the activity it launches. It builds that screen with the same intent and renders its decor view
 * into target/launch.png. The NATIVE graphics mode makes the drawing produce real pixels.
 */
package flipboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import flipboard.activities.LaunchActivity
import flipboard.testing.startServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Does the launcher's part: starts the app's first screen and saves a screenshot of it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchExample {
    @Test
    fun launch() {
        val (server, _) = startServer()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Robolectric records the started activity instead of launching it, so the test builds
        // that screen itself from the recorded intent.
        val intent = shadowOf(launch).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        println("Started screen: ${screen.javaClass.name}")
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect.
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
    }
}
