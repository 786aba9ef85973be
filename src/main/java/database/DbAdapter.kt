/*
 * Per-instance SQLite storage: the schema runs once, when an instance's database file is first
 * made, and query, insert, update and delete go straight to the platform database with a
 * WhereClause split into selection and arguments.
 */
package database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import model.SdkInstance
import query.QueryParams
import query.WhereClause

const val TABLE_KEY_VALUE_STORE = "KEY_VALUE_STORE"
const val TABLE_ATTRIBUTES = "ATTRIBUTE_CACHE"
const val TABLE_BATCHES = "BATCH_DATA"
const val TABLE_DATA_POINTS = "DATA_POINTS"
const val TABLE_DEVICE_ATTRIBUTES = "DEVICE_ATTRIBUTES"
const val TABLE_INBOX = "INBOX"

/**
 * These statements reach only new database files: with the version fixed at 1, onCreate runs once
 * per file and onUpgrade never runs.
 */
private val SCHEMA = listOf(
    "CREATE TABLE $TABLE_KEY_VALUE_STORE (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT, timestamp INTEGER)",
    "CREATE TABLE $TABLE_ATTRIBUTES (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT, last_tracked_time INTEGER, datatype TEXT)",
    "CREATE TABLE $TABLE_BATCHES (_id INTEGER PRIMARY KEY AUTOINCREMENT, batch_data TEXT, retry_count INTEGER, retry_reason TEXT)",
    "CREATE TABLE $TABLE_DATA_POINTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, gtime INTEGER, details TEXT)",
    "CREATE TABLE $TABLE_DEVICE_ATTRIBUTES (_id INTEGER PRIMARY KEY AUTOINCREMENT, attribute_name TEXT, attribute_value TEXT)",
    "CREATE TABLE $TABLE_INBOX (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT, gtime INTEGER, msgclicked INTEGER, msgttl INTEGER, msg_tag TEXT, campaign_id TEXT)",
)

/**
 * The SDK instance's own SQLite database, one file per instance id.
 */
class DbAdapter(context: Context, sdkInstance: SdkInstance) {
    // Example: instance id example-app gives sdk_example-app.db; the file is opened on the first
    // read or write.
    private val helper = object : SQLiteOpenHelper(context, "sdk_${sdkInstance.instanceMeta.instanceId}.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            SCHEMA.forEach { db.execSQL(it) }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    // No grouping, having or ordering, so rows come back in the order SQLite chooses; a null
    // whereClause selects every row.
    fun query(table: String, queryParams: QueryParams): Cursor? = helper.readableDatabase.query(
        table,
        queryParams.projection,
        queryParams.whereClause?.selection,
        queryParams.whereClause?.args,
        null,
        null,
        null,
    )

    // Returns the new row id, or -1 when the insert fails.
    fun insert(table: String, values: ContentValues): Long = helper.writableDatabase.insert(table, null, values)

    fun update(table: String, values: ContentValues, whereClause: WhereClause?): Int =
        helper.writableDatabase.update(table, values, whereClause?.selection, whereClause?.args)

    // As with update, a null whereClause removes every row; returns the number of rows deleted.
    fun delete(table: String, whereClause: WhereClause?): Int =
        helper.writableDatabase.delete(table, whereClause?.selection, whereClause?.args)
}
