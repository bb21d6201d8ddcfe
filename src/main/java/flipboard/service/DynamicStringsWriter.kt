package flipboard.service

import flipboard.json.JsonUtil
import java.io.File
import java.io.IOException

/** Writes [strings] to [file] as JSON on a thread of its own, through a ".tmp" sibling. */
class DynamicStringsWriter(private val strings: Map<String, *>?, private val file: File, threadName: String) : Thread(threadName) {
    override fun run() {
        try {
            val tmp = File("$file.tmp")
            tmp.writeText(JsonUtil.toJson(strings))
            if (!tmp.renameTo(file)) throw IOException("couldn't rename $tmp")
        } catch (e: IOException) {
            FlipboardManager.instance.log.warning("failed to write %s: %-E", file, e)
        }
    }
}
