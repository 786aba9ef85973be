/*
 * Stores text values by key in the KEY_VALUE_STORE table through DbAdapter, using EntityMapper so
 * that each value is encrypted on write and decrypted on read. Any value is stored as its
 * toString() text, together with the current time. put() chooses between update() and insert() by
 * calling get() first. get(), insert(), update() and put() catch every Throwable and log it at
 * level 1, so their failures never reach the caller; remove() has no such guard.
 */
package core.storage

import android.content.Context
import android.database.Cursor
import contract.KeyValueStoreContract
import database.DbAdapter
import entity.KeyValueEntity
import model.SdkInstance
import query.QueryParams
import query.WhereClause
import utils.TimeUtils

class KeyValueStore(
    private val context: Context,
    private val dbAdapter: DbAdapter,
    private val sdkInstance: SdkInstance,
) {
    private val tag = "Core_KeyValueStore"
    private val mapper = EntityMapper(context, sdkInstance)

    fun remove(key: String) {
        dbAdapter.delete(
            "KEY_VALUE_STORE",
            WhereClause(
                "key = ?",
                arrayOf(key),
            ),
        )
    }

    /**
     * Only the first matching row is read. Null is returned both when the key is absent and when
     * the query or decryption fails. The cursor is closed in finally on every path, including the
     * early return.
     */
    fun get(key: String): KeyValueEntity? {
        var cursor: Cursor? = null
        try {
            cursor = dbAdapter.query(
                "KEY_VALUE_STORE",
                QueryParams(
                    KeyValueStoreContract.getProjection(),
                    WhereClause(
                        "key = ? ",
                        arrayOf(key),
                    ),
                ),
            )

            if (cursor != null && cursor.moveToFirst()) {
                return mapper.keyValueFromCursor(cursor)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag get() : " }
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * No check is made for an existing key, so two calls with the same key leave two rows; put()
     * is the path that updates instead.
     */
    fun insert(
        key: String,
        value: Any,
    ) {
        try {
            val keyValueEntity = KeyValueEntity(
                -1L,
                key,
                value.toString(),
                TimeUtils.currentMillis(),
            )
            val data = mapper.keyValueValues(keyValueEntity)
            dbAdapter.insert(
                "KEY_VALUE_STORE",
                data,
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag insert() : " }
        }
    }

    // Updates the stored entry for the key if there is one, inserts a new entry otherwise.
    fun put(
        key: String,
        value: Any,
    ) {
        try {
            // get() swallows its own errors and returns null, so a failed lookup falls through to
            // insert().
            val entity = get(key)
            if (entity != null) {
                update(
                    KeyValueEntity(
                        entity.id,
                        key,
                        value.toString(),
                        TimeUtils.currentMillis(),
                    ),
                )
            } else {
                insert(key, value)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag put() : " }
        }
    }

    /**
     * Rows are matched by key, not by id, so every row with this key is overwritten. When the
     * entity's id is not -1L, that id is also written into _id.
     */
    fun update(
        keyValueEntity: KeyValueEntity,
    ) {
        try {
            val data = mapper.keyValueValues(keyValueEntity)
            dbAdapter.update(
                "KEY_VALUE_STORE",
                data,
                WhereClause(
                    "key = ? ",
                    arrayOf(keyValueEntity.key),
                ),
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag update() : " }
        }
    }
}
