/*
 * Defines the storage contract that the rest of the SDK reads and writes persistent state through.
 * Most members come in get/set or is/set pairs for single values, such as tokens, ids, flags,
 * intervals, times and counts. Others insert, list, update, delete or clear rows of batches, data
 * points, inbox messages, attributes, device attributes and events. Several clear* methods empty
 * one kind of data each, while clearData() and resetState() cover broader resets whose scope is up
 * to the implementation. Nullable return types mark values that may not have been stored yet.
 */
package core.storage

import config.Config
import entity.AttributeEntity
import entity.BatchEntity
import entity.DataPointEntity
import entity.InboxEntity
import exception.SdkException
import identity.Identity
import listener.Listener
import model.Campaign
import model.DeviceAttribute
import model.DeviceState
import model.InAppState
import model.SdkInstance
import model.SessionInfo
import network.Network
import org.json.JSONException
import org.json.JSONObject
import remote.Event
import remote.RemoteConfig

interface SdkStorage {
    fun getConfig(): Config

    fun setAdTracking(status: Boolean)

    fun setAuthToken(token: String)

    fun getDeviceState(): DeviceState

    fun getLogLevel(): Int

    fun getAuthToken(): String?

    fun insertBatch(batch: BatchEntity): Long

    fun deleteBatch(batch: BatchEntity): Int

    fun insertDataPoints(dataPoints: List<DataPointEntity>): Long

    fun getPushId(): String?

    fun setLogLevel(level: Int)

    fun getKeySet(): Set<String>

    fun insertInboxMessage(inboxEntity: InboxEntity): Long

    fun setPushId(pushId: String)

    fun clearCachedData()

    fun setDebugEnabled(enabled: Boolean)

    fun clearBatches()

    /**
     * Building the default parameters may throw JSONException, so callers must handle a failed
     * JSON build.
     */
    @Throws(JSONException::class)
    fun getDefaultParams(sdkInstance: SdkInstance): JSONObject

    fun setLastSyncTime(time: Long)

    fun getSettings(): Map<String, String>

    fun getVersionCode(): Int

    fun clearDataPoints()

    fun getRegistrationId(): String?

    fun clearAttributes()

    fun getLastSyncTime(): Long

    fun getGaid(): String?

    fun isAdTracking(): Boolean

    fun setRegistrationId(token: String)

    fun isDebugEnabled(): Boolean

    fun setVersionCode(value: Int)

    fun getSessionCount(): Int

    fun setInboxEnabled(status: Boolean)

    fun clearDeviceAttributes()

    /**
     * Returns null when no device attribute with this name is available.
     */
    fun getDeviceAttribute(name: String): DeviceAttribute?

    fun isInboxEnabled(): Boolean

    fun setSyncInterval(seconds: Long)

    fun setSettings(settings: Map<String, String>)

    fun getSyncInterval(): Long

    fun setGaid(gaid: String)

    fun setLocationEnabled(status: Boolean)

    fun saveAttribute(attributeEntity: AttributeEntity)

    fun setOptedOut(status: Boolean)

    fun clearInboxMessages()

    fun setPingInterval(ping: Long)

    fun setTrackingEnabled(status: Boolean)

    /**
     * Building the Campaign can fail with JSONException.
     */
    @Throws(JSONException::class)
    fun getCampaign(): Campaign

    fun getInAppState(): InAppState?

    fun setFirstLaunchTime(time: Long)

    fun setDeviceAttribute(deviceAttribute: DeviceAttribute)

    fun clearData()

    /**
     * Combines the given device state, in-app state and SDK instance into one JSON object. A JSON
     * error surfaces as JSONException.
     */
    @Throws(JSONException::class)
    fun getStatePayload(
        deviceState: DeviceState,
        inAppState: InAppState,
        sdkInstance: SdkInstance,
    ): JSONObject

    fun getSessionInfo(): SessionInfo?

    @Throws(SdkException::class, JSONException::class)
    fun getRemoteConfig(): RemoteConfig

    fun updateAttribute(attributeEntity: AttributeEntity)

    fun isLocationEnabled(): Boolean

    fun clearKeyValues()

    fun setListener(listener: Listener)

    /**
     * Unlike setAttributes(), this takes a single key and value, both as text.
     */
    fun putPair(
        key: String,
        value: String,
    )

    fun getUserId(): String?

    fun clearEvents()

    fun setUserName(name: String)

    fun isOptedOut(): Boolean

    fun clearPushTokens()

    fun setSyncToken(token: String)

    /**
     * The limit caps how many stored batches are returned in one call; getDataPoints takes the
     * same kind of cap.
     */
    fun getBatches(limit: Int): List<BatchEntity>

    fun getDataPoints(limit: Int): List<DataPointEntity>

    fun getListener(): Listener?

    fun getAttributeEntity(name: String): AttributeEntity?

    fun isTrackingEnabled(): Boolean

    fun getUserName(): String?

    fun saveEvents(events: List<Event>)

    fun clearSession()

    fun isUserTracked(): Boolean

    fun getPingInterval(): Long

    fun setUserTracked(status: Boolean)

    /**
     * Pairs with getKeySet(), and replaces the stored set with the given values.
     */
    fun setKeySet(values: Set<String>)

    fun clearSyncToken()

    fun setAttributes(attributes: Map<String, String>)

    fun updateBatch(batch: BatchEntity): Int

    fun getSyncToken(): String?

    fun getIdentity(): Identity?

    fun insertDataPoint(dataPoint: DataPointEntity): Long

    fun getEvents(): List<Event>

    fun getEmail(): String?

    fun setConfig(config: Config)

    fun getFirstLaunchTime(): Long

    fun getNetwork(): Network?

    fun getUpdateTime(): Long

    fun getInstanceId(): String?

    fun markFirstLaunch(isFirstLaunch: Boolean)

    fun setUpdateTime(time: Long)

    fun isFirstLaunch(): Boolean

    fun getHost(): String?

    fun setSessionInfo(session: SessionInfo)

    /**
     * Pairs with getSessionCount(), which reads back the stored count.
     */
    fun setSessionCount(count: Int)

    fun getCreateTime(): Long

    fun setIdentity(identity: Identity)

    fun getAttributes(): Map<String, String>

    /**
     * Separate from clearData() and the clear* methods; what each one removes is decided by the
     * implementation.
     */
    fun resetState()
}
