/*
 * Checks the user database helper. A fresh database must be version 10 with four tables, and
 * databases built by hand at each version from 3 to 9 must upgrade to the expected shape.
 * UserState rows must be saved once per uid.
 */
package flipboard.service

import android.database.sqlite.SQLiteDatabase
import flipboard.model.UserState
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserDbTest {
    val m = FlipboardManager.instance
    val h = m.userDbHelper

    /**
     * Maps each table name to its column set. Names come from sqlite_master, minus any with an
     * underscore such as android_metadata; columns come from an unfiltered query's cursor.
     */
    fun schema(db: SQLiteDatabase) = db.query("sqlite_master", arrayOf("name"), "type = ?", arrayOf("table"), null, null, null).use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.filter { '_' !in it }.toList()
    }.associateWith { t -> db.query(t, null, null, null, null, null, null).use { it.columnNames.toSet() } }

    @Test
    fun newAndUpgradedDatabases() {
        val fresh = schema(h.writableDatabase)
        assertEquals(10, h.writableDatabase.version)
        assertEquals(setOf("magazines", "accounts", "sections", "userstate"), fresh.keys)
        // Each round closes the helper and deletes its file, so the hand-built database at version
        // v is what the helper opens next.
        for (v in 3..9) {
            h.close()
            m.app.deleteDatabase("users-v6.db")
            // the schema of version v: columns and tables the upgrade steps add are left out
            val old = fresh.filterKeys { it != "magazines" || v > 7 }.mapValues { (t, cols) ->
                cols.filter { c -> c != "metaData" || v > 4 }.filter { c -> c != "descriptor" || t == "magazines" || v > 6 || t == "sections" && v > 5 }
            } + ("boards" to listOf("id"))
            SQLiteDatabase.openOrCreateDatabase(m.app.getDatabasePath("users-v6.db"), null).use { db ->
                old.forEach { (t, cols) -> db.execSQL("CREATE TABLE $t(${cols.joinToString()})") }
                db.version = v
            }
            assertEquals("from $v", if (v < 4) old.mapValues { it.value.toSet() } else fresh, schema(h.writableDatabase))
        }
    }

    @Test
    fun stateSavedPerUser() {
        val s = HideReasons("5").state()
        s.data.mutedAuthors.add(UserState.MutedAuthor().apply { authorID = "a" })
        s.syncNeeded = true
        s.save()
        // Saving twice must still leave one row for uid 5, checked at the end.
        s.save()
        UserState("6").save()
        assertTrue(HideReasons("5").needsSync())
        assertFalse(HideReasons("6").needsSync())
        assertEquals("a", UserState.load("5").data.mutedAuthors[0].authorID)
        assertEquals(1, h.readableDatabase.query("userstate", null, "uid = ?", arrayOf("5"), null, null, null).use { it.count })
    }
}
