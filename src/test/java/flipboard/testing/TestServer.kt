package flipboard.testing

import android.os.Looper
import flipboard.server.FlapServer
import flipboard.service.FlipboardManager
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Starts the server stand-in on a copy of its data folder and points the app's setting at it. */
fun startServer(): Pair<FlapServer, File> {
    val dir = Files.createTempDirectory("flap").toFile()
    File("stubs/flap-data").copyRecursively(dir)
    val server = FlapServer(dir).apply { start() }
    FlipboardManager.getSharedPrefs().edit().putString(FlipboardManager.SERVER_ENVIRONMENT_KEY, server.baseUrl).commit()
    FlipboardManager.instance.cachedEnvironment = null
    return server to dir
}

/** Runs the main looper until [done] holds, for at most 10 s. */
fun awaitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
