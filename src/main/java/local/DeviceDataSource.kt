/*
 * Stores and reads in-app sync state for InAppRepository under three fixed keys of the key-value
 * store.
 */
package local

import android.content.Context
import core.storage.KeyValueStore
import model.SdkInstance
import org.json.JSONArray
import org.json.JSONObject

private const val KEY_CAMPAIGNS = "inapp_campaigns"
private const val KEY_SYNC_INTERVAL = "inapp_sync_interval"
private const val KEY_LAST_SYNC_TIME = "inapp_last_sync_time"

/**
 * The in-app state kept in the instance's key-value store; an unset time or interval reads as 0.
 */
class DeviceDataSource(
    private val context: Context,
    private val keyValueStore: KeyValueStore,
    private val sdkInstance: SdkInstance,
) {
    fun storeCampaigns(campaigns: JSONArray) = keyValueStore.put(KEY_CAMPAIGNS, campaigns)

    fun getCampaigns(): List<JSONObject> {
        // A missing key reads as an empty array; each call parses the stored text again, so
        // callers get fresh objects and changing them leaves storage as it was.
        val campaigns = JSONArray(keyValueStore.get(KEY_CAMPAIGNS)?.value ?: "[]")
        return (0 until campaigns.length()).map { campaigns.getJSONObject(it) }
    }

    /**
     * Stored in milliseconds; InAppRepository converts the server's seconds before calling.
     */
    fun storeSyncInterval(millis: Long) = keyValueStore.put(KEY_SYNC_INTERVAL, millis)

    fun getSyncInterval(): Long = keyValueStore.get(KEY_SYNC_INTERVAL)?.value?.toLong() ?: 0L

    fun storeLastSyncTime(millis: Long) = keyValueStore.put(KEY_LAST_SYNC_TIME, millis)

    /**
     * Reads 0 when no sync was ever committed.
     */
    fun getLastSyncTime(): Long = keyValueStore.get(KEY_LAST_SYNC_TIME)?.value?.toLong() ?: 0L
}
