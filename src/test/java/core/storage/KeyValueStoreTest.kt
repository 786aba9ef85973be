/*
 * Exercises the SDK's key-value store against its SQLite table. rows() looks past the store by
 * reading _id and the raw value column of every row through the database adapter. The tests show
 * three things: a second put of a key overwrites its row rather than adding one, values are kept
 * encrypted, and get gives null instead of throwing once the table is gone.
 */
package core.storage

import android.database.sqlite.SQLiteDatabase
import database.TABLE_KEY_VALUE_STORE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import query.QueryParams
import security.DataEncryption
import storage.StorageProvider
import support.newSdkInstance

@RunWith(RobolectricTestRunner::class)
class KeyValueStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val sdk = newSdkInstance()
    private val store = StorageProvider.localStorage(ctx, sdk)

    private fun rows(): List<Pair<Long, String>> =
        StorageProvider.dbAdapter(ctx, sdk).query(TABLE_KEY_VALUE_STORE, QueryParams(arrayOf("_id", "value"), null))!!.use {
            // generateSequence stops at the first null, so the cursor is walked until moveToNext
            // returns false.
            generateSequence { if (it.moveToNext()) it.getLong(0) to it.getString(1) else null }.toList()
        }

    @Test
    fun putUpdatesSameRowAndRemoveDeletes() {
        store.put("k", "v1")
        val first = store.get("k")!!
        assertEquals("v1", first.value)
        // Putting the Int 2 reads back as "2", so values are kept as text.
        store.put("k", 2)
        assertEquals("2", store.get("k")!!.value)
        // After the update there is still exactly one row, and it keeps the id from the first put.
        assertEquals(first.id, rows().single().first)
        store.remove("k")
        assertNull(store.get("k"))
        assertEquals(0, rows().size)
    }

    @Test
    fun valueIsStoredEncrypted() {
        store.put("k", "plain")
        val raw = rows().single().second
        assertNotEquals("plain", raw)
        assertEquals("plain", DataEncryption.decrypt(ctx, sdk, raw))
    }

    @Test
    fun getGivesNullWhenQueryFails() {
        store.put("k", "v")
        // The store's database file is named after the instance id. Dropping the table underneath
        // the store makes its next query fail.
        val path = ctx.getDatabasePath("sdk_${sdk.instanceMeta.instanceId}.db").path
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("DROP TABLE $TABLE_KEY_VALUE_STORE")
        }
        assertNull(store.get("k"))
    }
}
