/*
 * Checks that EntityMapper's methods that build ContentValues and its methods that read a Cursor
 * undo each other, for each stored entity type. Each test writes a row through the real database
 * adapter of a fresh SDK instance and reads it back. roundTrip inserts the values, queries the
 * listed columns with no filter, and hands the cursor, placed on its first row, to a reader. Each
 * call therefore expects the table to start empty. Each newSdkInstance gets a new instance id, and
 * the database file is named after that id.
 */
package core.storage

import android.content.ContentValues
import android.database.Cursor
import database.*
import entity.*
import model.DeviceAttribute
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import query.QueryParams
import security.DataEncryption
import storage.StorageProvider
import support.newSdkInstance

@RunWith(RobolectricTestRunner::class)
class EntityMapperTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val sdk = newSdkInstance()
    private val db = StorageProvider.dbAdapter(ctx, sdk)
    private val m = EntityMapper(ctx, sdk)

    /**
     * cols is split on bare commas, so the list must hold no spaces. Its order fixes the column
     * indexes the reader sees. The !! fails the test when the adapter's query gives null.
     */
    private fun <T> roundTrip(table: String, v: ContentValues, cols: String, read: (Cursor) -> T): T {
        db.insert(table, v)
        return db.query(table, QueryParams(cols.split(",").toTypedArray(), null))!!.use {
            it.moveToFirst()
            read(it)
        }
    }

    @Test
    fun entitiesReadBackEqual() {
        val a = AttributeEntity("n", "v", 5L, "string")
        assertEquals(a, roundTrip(TABLE_ATTRIBUTES, m.attributeValues(a), "_id,name,value,last_tracked_time,datatype", m::attributeFromCursor))
        val b = roundTrip(TABLE_BATCHES, m.batchValues(BatchEntity(7L, JSONObject("{\"a\":1}"), 2, "[\"x\"]")),
            "_id,batch_data,retry_count,retry_reason", m::batchFromCursor)
        // org.json's JSONObject does not compare by content, so the batch is checked field by
        // field and the payload through its text.
        assertEquals(listOf(7L, "{\"a\":1}", 2, "[\"x\"]"), listOf(b.id, b.payload.toString(), b.retryCount, b.retryReason))
        val p = DataPointEntity(8L, 9L, "d")
        assertEquals(p, roundTrip(TABLE_DATA_POINTS, m.dataPointValues(p), "_id,gtime,details", m::dataPointFromCursor))
        val d = DeviceAttribute("n", "v")
        assertEquals(d, roundTrip(TABLE_DEVICE_ATTRIBUTES, m.deviceAttributeValues(d), "_id,attribute_name,attribute_value", m::deviceAttributeFromCursor))
        val k = KeyValueEntity(3L, "k", "v", 4L)
        assertEquals(k, roundTrip(TABLE_KEY_VALUE_STORE, m.keyValueValues(k), "_id,key,value,timestamp", m::keyValueFromCursor))
    }

    @Test
    fun inboxStoresEncryptedMessageAndPlainColumns() {
        val e = InboxEntity(5L, "msg", 6L, 1, 7L, "t", "c")
        // The msg column is passed through DataEncryption.decrypt while the other columns are read
        // raw. Getting the original entity back shows that inboxValues encrypts only the message.
        val row = roundTrip(TABLE_INBOX, m.inboxValues(e), "_id,msg,gtime,msgclicked,msgttl,msg_tag,campaign_id") {
            InboxEntity(it.getLong(0), DataEncryption.decrypt(ctx, sdk, it.getString(1)), it.getLong(2), it.getInt(3), it.getLong(4), it.getString(5), it.getString(6))
        }
        assertEquals(e, row)
    }

    @Test
    fun unsavedIdComesFromDatabase() {
        // An id of -1 comes back as 1. This shows the mapper leaves _id for SQLite to assign, and
        // 1 is the first id an empty table hands out.
        val p = roundTrip(TABLE_DATA_POINTS, m.dataPointValues(DataPointEntity(-1L, 2L, "e")), "_id,gtime,details", m::dataPointFromCursor)
        assertEquals(DataPointEntity(1L, 2L, "e"), p)
    }

    @Test
    fun nullRetryReasonReadsAsEmptyList() {
        // retry_reason is forced to SQL NULL after mapping, so batchFromCursor must turn NULL into
        // the text "[]" rather than keep the empty string the entity was built with.
        val v = m.batchValues(BatchEntity(-1L, JSONObject(), 0, "")).apply { putNull("retry_reason") }
        val b = roundTrip(TABLE_BATCHES, v, "_id,batch_data,retry_count,retry_reason", m::batchFromCursor)
        assertEquals("[]", b.retryReason)
    }
}
