/*
 * Converts the storage entities (batches, attributes, data points, device attributes, inbox
 * messages and key-value pairs) into ContentValues for writing, and turns Cursor rows back into
 * entities. Each *Values method passes exactly one field through DataEncryption.encrypt, and each
 * *FromCursor method passes the matching column through DataEncryption.decrypt, both using the
 * same context and sdkInstance. The readers take columns by position, so the caller's query
 * projection must list them in the order each reader expects. An id of -1L on an entity is treated
 * as having no id, so no _id is written for it.
 */
package core.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import entity.AttributeEntity
import entity.BatchEntity
import entity.DataPointEntity
import entity.InboxEntity
import entity.KeyValueEntity
import model.DeviceAttribute
import model.SdkInstance
import org.json.JSONException
import org.json.JSONObject
import security.DataEncryption

class EntityMapper(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) {
    /**
     * Reads the columns in the order id, encrypted batch text, retry count, retry reason. The
     * decrypted text is parsed as JSON, so text that is not valid JSON throws JSONException to the
     * caller.
     */
    @Throws(JSONException::class)
    fun batchFromCursor(cursor: Cursor): BatchEntity {
        val id = cursor.getLong(0)
        val batchData = cursor.getString(1)
        val decryptedData = DataEncryption.decrypt(context, sdkInstance, batchData)
        val json = JSONObject(decryptedData)
        val retryCount = cursor.getInt(2)
        // A NULL retry_reason column becomes "[]", the text of an empty JSON array, so callers
        // never get null here.
        val retryReason = cursor.getString(3) ?: "[]"

        return BatchEntity(id, json, retryCount, retryReason)
    }

    fun attributeFromCursor(cursor: Cursor): AttributeEntity {
        // Reading starts at column 1, so column 0 is skipped, and the entity carries no id.
        val name = cursor.getString(1)
        val value = cursor.getString(2)
        val decryptedValue = DataEncryption.decrypt(
            context,
            sdkInstance,
            value,
        )
        val lastTime = cursor.getLong(3)
        val datatype = cursor.getString(4)

        return AttributeEntity(
            name,
            decryptedValue,
            lastTime,
            datatype,
        )
    }

    /**
     * Only the value is encrypted; the name, timestamp and datatype go in as given.
     */
    fun attributeValues(attributeEntity: AttributeEntity): ContentValues {
        val data = ContentValues()
        data.put("name", attributeEntity.name)
        data.put(
            "value",
            DataEncryption.encrypt(
                context,
                sdkInstance,
                attributeEntity.value,
            ),
        )
        data.put("last_tracked_time", attributeEntity.lastTrackedTime)
        data.put("datatype", attributeEntity.dataType)
        return data
    }

    fun batchValues(batchEntity: BatchEntity): ContentValues {
        val data = ContentValues()
        // The _id is omitted only for the -1L marker. Any other id, for example 42, is written as
        // _id=42.
        if (batchEntity.id != -1L) {
            data.put("_id", batchEntity.id)
        }

        val encryptedData = DataEncryption.encrypt(
            context,
            sdkInstance,
            batchEntity.payload.toString(),
        )
        data.put("batch_data", encryptedData)
        data.put("retry_count", batchEntity.retryCount)
        data.put("retry_reason", batchEntity.retryReason)
        return data
    }

    fun dataPointValues(dataPoint: DataPointEntity): ContentValues {
        val data = ContentValues()
        if (dataPoint.id != -1L) {
            data.put("_id", dataPoint.id)
        }
        // The time goes in as a plain number under gtime, while details is encrypted.
        data.put("gtime", dataPoint.time)
        data.put(
            "details",
            DataEncryption.encrypt(
                context,
                sdkInstance,
                dataPoint.details,
            ),
        )
        return data
    }

    fun deviceAttributeValues(deviceAttribute: DeviceAttribute): ContentValues {
        val data = ContentValues()
        data.put("attribute_name", deviceAttribute.name)
        data.put(
            "attribute_value",
            DataEncryption.encrypt(
                context,
                sdkInstance,
                deviceAttribute.value,
            ),
        )
        return data
    }

    fun inboxValues(inboxEntity: InboxEntity): ContentValues {
        val data = ContentValues()
        // The same -1L rule as batchValues applies. After that, only msg is encrypted; the time,
        // clicked flag, ttl, tag and campaign id are stored as given.
        if (inboxEntity.id != -1L) {
            data.put("_id", inboxEntity.id)
        }
        data.put(
            "msg",
            DataEncryption.encrypt(
                context,
                sdkInstance,
                inboxEntity.message,
            ),
        )
        data.put("gtime", inboxEntity.time)
        data.put("msgclicked", inboxEntity.clicked)
        data.put("msgttl", inboxEntity.ttl)
        data.put("msg_tag", inboxEntity.tag)
        data.put("campaign_id", inboxEntity.campaignId)
        return data
    }

    fun keyValueValues(entity: KeyValueEntity): ContentValues {
        val data = ContentValues()
        // Pairs with keyValueFromCursor: key and timestamp stay plain, and value is encrypted.
        if (entity.id != -1L) {
            data.put("_id", entity.id)
        }
        data.put("key", entity.key)
        data.put("value", DataEncryption.encrypt(context, sdkInstance, entity.value))
        data.put("timestamp", entity.timestamp)
        return data
    }

    fun dataPointFromCursor(cursor: Cursor): DataPointEntity {
        // Expects id, time and encrypted details at columns 0, 1 and 2.
        val id = cursor.getLong(0)
        val time = cursor.getLong(1)
        val details = cursor.getString(2)
        val decryptedData = DataEncryption.decrypt(
            context,
            sdkInstance,
            details,
        )
        return DataPointEntity(id, time, decryptedData)
    }

    fun deviceAttributeFromCursor(cursor: Cursor): DeviceAttribute {
        // Like attributeFromCursor, this starts at column 1: name at 1, encrypted value at 2.
        val name = cursor.getString(1)
        val value = cursor.getString(2)
        val decryptedValue = DataEncryption.decrypt(
            context,
            sdkInstance,
            value,
        )
        return DeviceAttribute(name, decryptedValue)
    }

    fun keyValueFromCursor(cursor: Cursor): KeyValueEntity {
        // Expects id, key, encrypted value and timestamp at columns 0 to 3, matching the fields
        // keyValueValues writes.
        val id = cursor.getLong(0)
        val key = cursor.getString(1)
        val value = cursor.getString(2)
        val decryptedValue = DataEncryption.decrypt(context, sdkInstance, value)
        val timestamp = cursor.getLong(3)
        return KeyValueEntity(id, key, decryptedValue, timestamp)
    }
}
