/*
 * Keeps a per-instance pause flag for identifier sync and sends identifiers through NetworkApi
 * when asked to sync immediately. The paused set is shared across threads, keyed by instance id,
 * and only pauseSync and scheduleSync change it.
 */
package sync

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import model.SdkInstance
import remote.NetworkApi
import storage.StorageProvider

enum class IdentifierSyncType { USER_IDENTIFIER_SET_OR_UPDATE }

/**
 * While an instance's sync is paused nothing of it is sent. scheduleSync lifts the pause and, when
 * immediate, sends the identifiers and batched earlier sets at once.
 */
object TrackingStateManager {
    private val pausedInstances = ConcurrentHashMap.newKeySet<String>()

    fun pauseSync(context: Context, sdkInstance: SdkInstance) {
        pausedInstances.add(sdkInstance.instanceMeta.instanceId)
    }

    fun isPaused(sdkInstance: SdkInstance): Boolean = sdkInstance.instanceMeta.instanceId in pausedInstances

    fun scheduleSync(context: Context, sdkInstance: SdkInstance, syncType: IdentifierSyncType, isImmediate: Boolean) {
        // The pause is lifted before the check, so a non-immediate call only unpauses.
        pausedInstances.remove(sdkInstance.instanceMeta.instanceId)
        if (!isImmediate) return
        try {
            NetworkApi(sdkInstance, StorageProvider.remoteStorage(context, sdkInstance)).syncIdentifiers(syncType)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "Core_TrackingStateManager scheduleSync() : " }
        }
    }
}
