/*
 * Builds the SQLiteOpenHelper for the per-user database, which holds four tables: magazines,
 * accounts, sections and userstate. A fresh install gets all tables at the current schema in
 * onCreate. An existing database goes through onUpgrade, which brings each known older version
 * forward by adding missing columns, creating the magazines table and dropping the old boards
 * table.
 */
package flipboard.service

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageLogger
import flipboard.util.Log

/**
 * Builds the SQLite open helper for the per-user database.
 */
internal class UserDbHelperFactory(private val manager: FlipboardManager) : () -> SQLiteOpenHelper {
    override fun invoke(): SQLiteOpenHelper {
        // One definition of the magazines table, shared by onCreate and every upgrade branch so
        // that both produce the same schema.
        val magazinesTable = "magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)"

        // The file name and schema version 10 are passed here. When a stored database has a lower
        // version, Android calls onUpgrade before the first use.
        return object : SQLiteOpenHelper(manager.app, "users-v6.db", null, 10) {
            /**
             * New databases are created directly at the latest schema, so they never go through
             * the upgrade steps.
             */
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE " + magazinesTable)
                db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")
                db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, descriptor BLOB)")
                db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // A Kotlin when does not fall through, so each branch repeats every later step
                // itself. For example, upgrading from 5 adds the descriptor columns, creates
                // magazines and drops boards. An old version below 4 matches no branch, and
                // nothing is changed.
                when (oldVersion) {
                    4 -> {
                        // Version 4 databases still lack metaData on both tables, so only this
                        // branch adds it.
                        db.execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB")
                        db.execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB")
                        Log.main.info("Added metaData BLOBs to accounts and sections")

                        db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                        Log.main.info("Added descriptor to sections")

                        db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                        Log.main.info("Added descriptor to accounts")

                        try {
                            // IF NOT EXISTS lets this step run even when the table is already
                            // there. A failure is logged and reported as an unwanted usage event
                            // instead of aborting, and the boards drop still follows.
                            db.execSQL("CREATE TABLE IF NOT EXISTS " + magazinesTable)
                            Log.main.info("Added magazines table")
                        } catch (e: SQLException) {
                            Log.main.error("Error adding the magazines table")
                            UsageLogger.log(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }

                    5 -> {
                        // From version 5, metaData already exists, so only the descriptor columns
                        // are added.
                        db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                        Log.main.info("Added descriptor to sections")

                        db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                        Log.main.info("Added descriptor to accounts")

                        try {
                            db.execSQL("CREATE TABLE IF NOT EXISTS " + magazinesTable)
                            Log.main.info("Added magazines table")
                        } catch (e: SQLException) {
                            Log.main.error("Error adding the magazines table")
                            UsageLogger.log(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }

                    6 -> {
                        // From version 6, sections already has descriptor, so only accounts gains
                        // it.
                        db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                        Log.main.info("Added descriptor to accounts")

                        try {
                            db.execSQL("CREATE TABLE IF NOT EXISTS " + magazinesTable)
                            Log.main.info("Added magazines table")
                        } catch (e: SQLException) {
                            Log.main.error("Error adding the magazines table")
                            UsageLogger.log(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }

                    7 -> {
                        try {
                            // From version 7, all columns are already present, and only the
                            // magazines table and the boards cleanup are left.
                            db.execSQL("CREATE TABLE IF NOT EXISTS " + magazinesTable)
                            Log.main.info("Added magazines table")
                        } catch (e: SQLException) {
                            Log.main.error("Error adding the magazines table")
                            UsageLogger.log(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                        }

                        db.execSQL("DROP TABLE IF EXISTS boards")
                    }

                    // Versions 8 and 9 only need the leftover boards table dropped.
                    8, 9 ->
                        db.execSQL("DROP TABLE IF EXISTS boards")

                }
            }
        }
    }
}
