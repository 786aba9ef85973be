/*
 * Reads and writes one user's identity data for an SDK instance. Current identifiers live as a
 * JSON map in the key-value store, and the unique id is a row in the attributes table. Earlier
 * identifier sets are kept as batch rows until deleted, and device attributes have their own
 * table. EntityMapper turns entities into row values and cursors back into entities. Every table
 * read goes through queryAll, which gives an empty list when the query returns no cursor.
 */
package storage

import android.content.Context
import android.database.Cursor
import core.storage.EntityMapper
import core.storage.KeyValueStore
import database.DbAdapter
import database.TABLE_ATTRIBUTES
import database.TABLE_BATCHES
import database.TABLE_DEVICE_ATTRIBUTES
import entity.AttributeEntity
import entity.BatchEntity
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import model.DeviceAttribute
import model.SdkInstance
import org.json.JSONObject
import query.QueryParams
import query.WhereClause
import utils.TimeUtils

private const val KEY_IDENTIFIERS = "user_identifiers"
private const val UNIQUE_ID = "USER_ATTRIBUTE_UNIQUE_ID"

/**
 * The user's identifiers (JSON in the key-value store), unique id (an attribute row), batched
 * earlier identifier sets (batch rows) and device attributes.
 */
class UserStorage(
    context: Context,
    sdkInstance: SdkInstance,
    private val dbAdapter: DbAdapter,
    private val keyValueStore: KeyValueStore,
) {
    private val mapper = EntityMapper(context, sdkInstance)

    /**
     * This is null when nothing has been stored yet; the stored text must be a JSON object of
     * strings to decode.
     */
    fun getStoredIdentifiers(): Map<String, String>? =
        keyValueStore.get(KEY_IDENTIFIERS)?.let { Json.decodeFromString<Map<String, String>>(it.value) }

    fun updateIdentifiers(identifiers: Map<String, String>) {
        keyValueStore.put(KEY_IDENTIFIERS, Json.encodeToString(identifiers))
    }

    fun batchIdentifiers(identifiers: Map<String, String>) {
        // A set such as {"uid":"u1"} is stored as {"identifiers":{"uid":"u1"}}, with retry count 0
        // and an empty reason list.
        val payload = JSONObject().put("identifiers", JSONObject(identifiers))
        dbAdapter.insert(TABLE_BATCHES, mapper.batchValues(BatchEntity(-1L, payload, 0, "[]")))
    }

    fun getBatches(): List<BatchEntity> =
        queryAll(TABLE_BATCHES, arrayOf("_id", "batch_data", "retry_count", "retry_reason"), null, mapper::batchFromCursor)

    fun deleteBatch(batch: BatchEntity) {
        // Only the row whose id equals the batch's id is removed; with no such row nothing is
        // deleted.
        dbAdapter.delete(TABLE_BATCHES, WhereClause("_id = ?", arrayOf(batch.id.toString())))
    }

    fun getUniqueId(): String? = queryAll(
        TABLE_ATTRIBUTES,
        arrayOf("_id", "name", "value", "last_tracked_time", "datatype"),
        WhereClause("name = ?", arrayOf(UNIQUE_ID)),
        mapper::attributeFromCursor,
    ).firstOrNull()?.value

    fun setUniqueId(uid: String) {
        val values = mapper.attributeValues(AttributeEntity(UNIQUE_ID, uid, TimeUtils.currentMillis(), "string"))
        val where = WhereClause("name = ?", arrayOf(UNIQUE_ID))
        // It updates first and inserts only when no row matched, so repeated calls rewrite the
        // existing unique-id row with a new time.
        if (dbAdapter.update(TABLE_ATTRIBUTES, values, where) == 0) {
            dbAdapter.insert(TABLE_ATTRIBUTES, values)
        }
    }

    fun getDeviceAttributes(): List<DeviceAttribute> = queryAll(
        TABLE_DEVICE_ATTRIBUTES,
        arrayOf("_id", "attribute_name", "attribute_value"),
        null,
        mapper::deviceAttributeFromCursor,
    )

    private fun <T> queryAll(
        table: String,
        projection: Array<String>,
        whereClause: WhereClause?,
        map: (Cursor) -> T,
    ): List<T> = dbAdapter.query(table, QueryParams(projection, whereClause))?.use { cursor ->
        generateSequence { if (cursor.moveToNext()) map(cursor) else null }.toList()
    } ?: emptyList()
}
