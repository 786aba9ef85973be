/*
 * A meta sync runs as updateUserInfo, then flush, then commit; flush holds the server's answer in
 * memory until commit writes it through DeviceDataSource, and reads of campaigns and sync times go
 * straight to storage.
 */
package repository

import identity.Identifiers
import local.DeviceDataSource
import model.SdkInstance
import org.json.JSONObject
import remote.NetworkDataSource
import utils.TimeUtils

/**
 * updateUserInfo keeps the user info for the next meta request, flush sends it, commit stores what
 * the server answered: campaigns, sync interval (seconds in the answer, milliseconds here) and the
 * sync time.
 */
class InAppRepository(
    private val deviceDataSource: DeviceDataSource,
    private val networkDataSource: NetworkDataSource,
    private val sdkInstance: SdkInstance,
) {
    private var userInfo = JSONObject()
    private var metaResponse: JSONObject? = null

    fun updateUserInfo(deviceId: String, appVersion: String, deviceIdentifiers: JSONObject, identifiers: Identifiers) {
        // Replaces all earlier info; JSONObject.put with a null value drops the key, so a missing
        // uid, identities map or anonymous id is left out of the request.
        userInfo = JSONObject()
            .put("device_id", deviceId)
            .put("app_version", appVersion)
            .put("device_identifiers", deviceIdentifiers)
            .put("uid", identifiers.uid)
            .put("identities", identifiers.identities?.let { JSONObject(it) })
            .put("anonymous_id", identifiers.anonymousId)
    }

    fun flush() {
        sdkInstance.logger.log { "InApp_8.8.0_InAppRepository flush() : $userInfo" }
        // If fetchMeta throws, the held answer stays as it was.
        metaResponse = networkDataSource.fetchMeta(userInfo)
    }

    fun commit() {
        val response = metaResponse ?: return
        deviceDataSource.storeCampaigns(response.getJSONArray("campaigns"))
        // Example: sync_interval 600 is stored as 600000.
        deviceDataSource.storeSyncInterval(response.getLong("sync_interval") * 1000)
        deviceDataSource.storeLastSyncTime(TimeUtils.currentMillis())
        // Cleared, so a second commit without a new flush writes nothing.
        metaResponse = null
    }

    fun getLastSyncTime(): Long = deviceDataSource.getLastSyncTime()

    fun getSyncInterval(): Long = deviceDataSource.getSyncInterval()

    fun getCampaigns(): List<JSONObject> = deviceDataSource.getCampaigns()
}
