package flipboard.model

import android.content.ContentValues
import flipboard.json.JsonUtil
import flipboard.service.FlipboardManager

/**
 * What the user chose that is synced to the server. Its JSON is kept, with the uid and whether a
 * sync is needed, in the userstate table.
 */
class UserState(@Transient var uid: String = "0") {
    @Transient var syncNeeded = false
    var data = Data()

    class Data {
        var mutedAuthors: MutableList<MutedAuthor> = ArrayList()
    }

    class MutedAuthor {
        var serviceName: String? = null
        var authorID: String? = null
    }

    fun save() {
        val values = ContentValues()
        values.put("uid", uid)
        values.put("state", JsonUtil.toJson(this).toByteArray())
        values.put("syncNeeded", if (syncNeeded) 1 else 0)
        val db = FlipboardManager.instance.userDbHelper.writableDatabase
        if (db.update("userstate", values, "uid = ?", arrayOf(uid)) == 0) db.insert("userstate", null, values)
    }

    companion object {
        /** The stored state of [uid], or a new one. */
        @JvmStatic
        fun load(uid: String): UserState {
            val db = FlipboardManager.instance.userDbHelper.readableDatabase
            db.query("userstate", arrayOf("state", "syncNeeded"), "uid = ?", arrayOf(uid), null, null, null).use { c ->
                val state = if (c.moveToFirst()) JsonUtil.fromJson(String(c.getBlob(0)), UserState::class.java) else UserState()
                state.uid = uid
                state.syncNeeded = c.count > 0 && c.getInt(1) != 0
                return state
            }
        }
    }
}
