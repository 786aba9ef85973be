package app.inapp

import android.content.Context

import components.InAppTracker

import data.UserDataWrapper

import device.deviceIdentifiers

import events.SdkEvent

import exceptions.AccountDisabledException
import exceptions.ApiException

import identity.Identifiers

import mappers.identifiers
import mappers.identifiersFromUserData

import model.SyncType

import model.SdkInstance

import storage.StorageProvider

import utils.appVersion
import utils.TimeUtils.currentMillis
import utils.deviceId

/**
 * Tracks meta sync state for one SDK instance and queues immediate sync requests that arrive while
 * a sync is running.
 */
internal class MetaSyncManager(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_8.8.0_MetaSyncManager"
    private val lock = Any()
    var isInitialized: Boolean = false
        private set
    private var syncCompleted = false
    private var isSyncInProgress: Boolean = false
    private var userUid: String? = null
    /**
     * Starts empty, but resetMetaSyncStatus sets it to null, so after a reset identitiesChanged
     * compares against null.
     */
    private var userIdentities: Map<String, String>? = emptyMap()
    /**
     * Queued immediate requests, taken first-in-first-out by triggerPendingSync.
     */
    private val pendingImmediateSyncs = mutableListOf<UserDataWrapper>()

    /**
     * Fetches user identity from storage and syncs Meta data to the server.
     */
    fun fetchUserIdentitiesAndSyncMeta(
        context: Context,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit
    ) {
        sdkInstance.logger.log(4) { "$tag fetchUserIdentitiesAndSyncMeta():" }

        userIdentities = StorageProvider.userIdentities(context, sdkInstance)
        userUid = StorageProvider.userUid(context, sdkInstance)
        sdkInstance.logger.log(4) {
            "$tag fetchUserIdentitiesAndSyncMeta(): user identity: $userIdentities, uid: $userUid"
        }
        val identities = identifiers(userUid, userIdentities, null)
        syncMeta(context, identities, onMetaSyncSuccess, onMetaSyncFailed)
    }

    /**
     * Returns true if meta sync has been initialised but not yet completed.
     */
    fun isSyncPending(): Boolean = isInitialized && !syncCompleted

    /**
     * Returns true if meta sync has been initialised and completed.
     */
    fun hasSyncCompleted(): Boolean = isInitialized && syncCompleted

    /**
     * Checks whether a server sync is required based on the last sync time.
     */
    fun isServerSyncRequired(
        lastSyncTime: Long,
        currentTime: Long,
        syncInterval: Long,
        isSyncCompleted: Boolean
    ): Boolean {
        sdkInstance.logger.log(4) { "$tag isServerSyncRequired(): " }
        // An incomplete sync always forces a new one. Example: last sync 1000, interval 500, now
        // 1600 gives 1500 < 1600, so a sync is required. At now 1500 it is not, because the
        // comparison is strict.
        return !isSyncCompleted || lastSyncTime + syncInterval < currentTime
    }

    /**
     * Sets InApp sync status to starting state.
     */
    fun resetMetaSyncStatus() {
        sdkInstance.logger.log { "$tag resetMetaSyncStatus() : Reset InApp Meta sync status" }
        // After this, isSyncPending and hasSyncCompleted both return false until
        // triggerPendingSync sets isInitialized again.
        isInitialized = false
        syncCompleted = false
        userUid = null
        userIdentities = null
    }

    /**
     * Compares the given UID and user identities with the current user data to check for changes.
     */
    fun identitiesChanged(
        uid: String?,
        identities: Map<String, String>?,
        userData: UserDataWrapper?
    ): Boolean {
        val currentIdentities: Map<String, String>? =
            userData?.payload?.getMap("identities")

        val currentUid = userData?.payload?.getString("uid")

        // Any difference in uid or in identity map contents counts as a change, including null
        // against an empty map.
        return currentUid != uid || currentIdentities != identities
    }

    /**
     * Syncs User meta data to server.
     */
    fun syncMeta(
        context: Context,
        identifiers: Identifiers,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit
    ) {
        try {
            sdkInstance.logger.log { "$tag syncMeta() :  identifiers: $identifiers " }
            // Set before the network calls so that requestSync queues later immediate requests
            // instead of starting them.
            isSyncInProgress = true
            with(context) {
                // Fetch repository to sync meta and perform network calls for sync
                InAppInstanceRegistry.getRepository(this, sdkInstance).let { repository ->
                    repository.updateUserInfo(
                        deviceId(),
                        appVersion(),
                        deviceIdentifiers(StorageProvider.deviceAttributes(this, sdkInstance)),
                        identifiers
                    )
                    repository.flush()
                    repository.commit()
                }
                // Reached only if the repository calls did not throw. Any exception skips the
                // campaign reset and goes to the failure path.
                InAppInstanceRegistry.getCampaignManager(this, sdkInstance).reset()
            }
            // Set before the callback, but isInitialized is only set in the finally step. On a
            // first run, hasSyncCompleted is therefore still false inside onMetaSyncSuccess.
            syncCompleted = true
            // invokes on successful completion of sync
            onMetaSyncSuccess(context)

        } catch (tr: Throwable) {
            // Only API failures emit the test in-app failure event. A disabled account is logged
            // without the throwable.
            if (tr is ApiException) {
                sdkInstance.logger.log(1, tr) { "$tag syncMeta() : Meta Sync API Failed" }
                InAppTracker.trackEvent(
                    sdkInstance,
                    SdkEvent("TEST_INAPP_META_SYNC_FAIL", testInAppMeta = getTestInAppMeta(sdkInstance))
                )
            } else if (tr is AccountDisabledException) {
                sdkInstance.logger.log(1) { "$tag syncMeta() : Account or SDK Disabled." }
            } else {
                sdkInstance.logger.log(1, tr) { "$tag syncMeta() : " }
            }
            syncCompleted = false
            // invokes on failure
            onMetaSyncFailed(context)
        } finally {
            // trigger pending meta sync queue (in case of multiple sync requests)
            triggerPendingSync(context, SyncType.IMMEDIATE, onMetaSyncSuccess, onMetaSyncFailed)
        }
    }

    /**
     * Requests sync based on the type and data provided.
     */
    fun requestSync(
        context: Context,
        syncType: SyncType,
        userData: UserDataWrapper?,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit
    ) {
        // The lock is held for the whole sync, network calls included, so concurrent requests wait
        // here.
        synchronized(lock) {
            sdkInstance.logger.log { "$tag syncMeta() : $userData, syncType: $syncType" }
            // Only immediate requests that carry user data compare identities. Every other request
            // falls back to the interval check.
            if (syncType == SyncType.IMMEDIATE && userData != null) {
                if (isSyncInProgress) {
                    sdkInstance.logger.log(4) {
                        "$tag syncMeta(): Sync already in progress, adding to pendingImmediateSyncs"
                    }
                    pendingImmediateSyncs.add(userData)
                    sdkInstance.logger.log(4) {
                        "$tag syncMeta(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}"
                    }
                    return@synchronized
                }
                // Compares against the uid and identities loaded by the last full fetch, not those
                // of earlier immediate syncs.
                when (identitiesChanged(userUid, userIdentities, userData)) {
                    // Unchanged identities skip the network but still go through
                    // triggerPendingSync, which drains the queue or ends the cycle.
                    false -> {
                        sdkInstance.logger.log(4) {
                            "$tag syncMeta(): user identifiers are unchanged, cancelling sync with $syncType"
                        }
                        // Cancel the current sync as user identifiers are unchanged
                        triggerPendingSync(context, syncType, onMetaSyncSuccess, onMetaSyncFailed)
                    }

                    true -> syncMeta(
                        context,
                        identifiersFromUserData(userData),
                        onMetaSyncSuccess,
                        onMetaSyncFailed
                    )
                }
            } else {
                sdkInstance.logger.log { "$tag syncMeta() : will try syncing meta" }
                val repository = InAppInstanceRegistry.getRepository(context, sdkInstance)
                // Passes hasSyncCompleted, so a sync that never completed or was reset always
                // passes this check.
                if (isServerSyncRequired(
                        repository.getLastSyncTime(),
                        currentMillis(),
                        repository.getSyncInterval(),
                        hasSyncCompleted()
                    )
                ) {
                    fetchUserIdentitiesAndSyncMeta(context, onMetaSyncSuccess, onMetaSyncFailed)
                }
            }
        }
    }

    /**
     * Triggers the next pending sync if available, otherwise marks the sync as finished.
     * It is recursive (calling syncMeta recursively)
     */
    fun triggerPendingSync(
        context: Context,
        syncType: SyncType,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit
    ) {
        try {
            sdkInstance.logger.log {
                "$tag triggerPendingSync(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}"
            }
            // Takes one request per call and hands it to requestSync. An empty queue ends the
            // cycle instead.
            if (pendingImmediateSyncs.isNotEmpty()) {
                // Pick first syncObject and remove from list
                val syncObject = pendingImmediateSyncs.removeAt(0)
                // Cleared first, or requestSync would queue the request again instead of running it.
                isSyncInProgress = false
                requestSync(context, syncType, syncObject, onMetaSyncSuccess, onMetaSyncFailed)
            } else {
                // This is the only place that sets isInitialized, so a cycle counts as initialised
                // only once the queue is empty.
                isSyncInProgress = false
                isInitialized = true
            }
        } catch (tr: Throwable) {
            sdkInstance.logger.log(1, tr) { "$tag triggerPendingSync(): " }
        }
    }
}
