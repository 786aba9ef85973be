/*
 * Hands out shared storage objects per SDK instance id. They are cached in concurrent maps, so
 * every caller for one instance gets the same objects. The user storage is built on the same
 * adapter and key-value store that dbAdapter and localStorage return. The read helpers at the end
 * all go through that user storage.
 */
package storage

import android.content.Context
import core.storage.KeyValueStore
import database.DbAdapter
import java.util.concurrent.ConcurrentHashMap
import model.DeviceAttribute
import model.SdkInstance

/**
 * One database, key-value store and user storage per SDK instance id, made on first use.
 */
object StorageProvider {
    private val dbAdapters = ConcurrentHashMap<String, DbAdapter>()
    private val keyValueStores = ConcurrentHashMap<String, KeyValueStore>()
    private val userStorages = ConcurrentHashMap<String, UserStorage>()

    fun dbAdapter(context: Context, sdkInstance: SdkInstance): DbAdapter =
        dbAdapters.computeIfAbsent(sdkInstance.instanceMeta.instanceId) {
            // The application context is kept, so a cached adapter never holds on to an activity
            // passed in by a caller.
            DbAdapter(context.applicationContext, sdkInstance)
        }

    fun localStorage(context: Context, sdkInstance: SdkInstance): KeyValueStore =
        keyValueStores.computeIfAbsent(sdkInstance.instanceMeta.instanceId) {
            // It is built on the cached adapter, so the key-value store and direct database users
            // share one adapter per instance.
            KeyValueStore(context.applicationContext, dbAdapter(context, sdkInstance), sdkInstance)
        }

    fun getUserStorage(context: Context, sdkInstance: SdkInstance): UserStorage =
        userStorages.computeIfAbsent(sdkInstance.instanceMeta.instanceId) {
            // Both dependencies come from the caches above, creating them first if needed.
            UserStorage(context.applicationContext, sdkInstance, dbAdapter(context, sdkInstance), localStorage(context, sdkInstance))
        }

    // What goes to the server: the identifiers and their batches.
    fun remoteStorage(context: Context, sdkInstance: SdkInstance): UserStorage = getUserStorage(context, sdkInstance)

    /**
     * This is null until identifiers have been stored for the instance.
     */
    fun userIdentities(context: Context, sdkInstance: SdkInstance): Map<String, String>? =
        getUserStorage(context, sdkInstance).getStoredIdentifiers()

    fun userUid(context: Context, sdkInstance: SdkInstance): String? = getUserStorage(context, sdkInstance).getUniqueId()

    fun deviceAttributes(context: Context, sdkInstance: SdkInstance): List<DeviceAttribute> =
        getUserStorage(context, sdkInstance).getDeviceAttributes()
}
