package app.identity

import android.content.Context
import attributes.AttributeMapping
import attributes.AttributeTypeUtils
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import logging.IdentifierEntry
import model.AttributeDataType
import model.SdkInstance
import model.UserAttribute
import storage.StorageProvider
import sync.IdentifierSyncType
import sync.TrackingStateManager
import tracking.IdentifierTracker

/**
 * Keeps the stored identifiers, the unique id and identifier sync in step for one sdkInstance;
 * failures are logged and not rethrown.
 */
internal class UserIdentityHandler(private val sdkInstance: SdkInstance) {
    private val tag = "Core_UserIdentityHandler"

    /**
     * Sets the identifiers of the user
     *
     * @param context The context of the application
     * @param identity A map of identifiers to be set (e.g., uid, email, mobile number, etc.)
     **/
    fun identifyUser(context: Context, identity: Map<String, String>) {
        // The identifiers go to the log as JSON at level 4.
        sdkInstance.logger.log(
            4,
            logData = { listOf(IdentifierEntry("identifiers", Json.encodeToString(identity))) }
        ) {
            "$tag identifyUser() : Identifying user with identifiers: "
        }

        // Uses the default no-op trackAttribute, so only identifiers are updated.
        updateIdentifier(context, identity)
    }



    /**
     * Handles tracking of a user identifier (alias) by updating the stored identification data.
     *
     * - Pauses SDK data tracking to ensure consistent state.
     * - Updates stored identifiers:
     *   - Copies existing identifiers with `uid` set to the alias and stores them.
     *   - Copies existing identifiers with `uid` set to the current uid and batches them.
     * - Sets the alias as the unique id.
     * - Schedules a sync to update the new state remotely.
     *
     * Logs actions for debugging and handles errors by logging exceptions.
     */
    fun onAliasTracked(context: Context, currentUid: String, alias: String) {
        try {
            sdkInstance.logger.log {
                "$tag onAliasTracked() : Current UID: $currentUid, Alias: $alias"
            }
            val userStorage = StorageProvider.getUserStorage(context = context, sdkInstance = sdkInstance)
            TrackingStateManager.pauseSync(context = context, sdkInstance = sdkInstance)

            // With nothing stored, the new set is just {uid: alias} and the batched set {uid:
            // currentUid}.
            val existingIdentity = userStorage.getStoredIdentifiers() ?: emptyMap()

            val updatedIdentity = mutableMapOf<String, String>().apply {
                putAll(existingIdentity)
                put("uid", alias)
            }
            val newDataMap= updatedIdentity.toMap()

            sdkInstance.logger.log {
                "$tag onAliasTracked() : Updated Identifiers: $newDataMap"
            }

            // Here the new set is stored before the previous one is batched, and the unique id is
            // switched to the alias only after both.
            userStorage.updateIdentifiers(newDataMap)

            val oldIdentity = mutableMapOf<String, String>().apply {
                putAll(existingIdentity)
                put("uid", currentUid)
            }
            val oldDataMap = oldIdentity.toMap()

            sdkInstance.logger.log { "$tag onAliasTracked() : Previous Identifiers: $oldDataMap" }

            // The batched copy carries currentUid, so the earlier identity stays recorded under
            // the old uid.
            userStorage.batchIdentifiers(oldDataMap)
            userStorage.setUniqueId(alias)

            TrackingStateManager.scheduleSync(
                context = context,
                sdkInstance = sdkInstance,
                syncType = IdentifierSyncType.USER_IDENTIFIER_SET_OR_UPDATE,
                isImmediate = true
            )
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) {
                "$tag onAliasTracked() : "
            }
        }
    }

    /**
     * Handles remote configuration updates by copying the stored unique id
     * to the stored identifiers under `uid`.
     *
     * - Only runs when `uid` is one of the configured identifiers.
     * - Ensures the unique id exists before proceeding.
     * - Avoids duplicates by checking if `uid` is already in the stored identifiers.
     * - Updates the identifiers with the unique id if not already present.
     *
     * Logs actions or skipped updates for debugging purposes.
     */
    fun onRemoteConfigUpdate(context: Context){
        try {
            sdkInstance.logger.log {
                "$tag onRemoteConfigUpdate() : "
            }

            // Nothing is copied unless the remote config lists identifiers and uid is one of them.
            if (sdkInstance.getRemoteConfig().getIdentityConfig().getIdentifiers().isEmpty()) {
                sdkInstance.logger.log {
                    "$tag onRemoteConfigUpdate() : No identifiers to update."
                }
                return
            }

            // Ensure uid is in the configured identifier list
            if (!sdkInstance.getRemoteConfig().getIdentityConfig().getIdentifiers().contains("uid")) {
                sdkInstance.logger.log {
                    "$tag onRemoteConfigUpdate() : uid is not an identifier, nothing to copy."
                }
                return
            }

            val userStorage = StorageProvider.getUserStorage(context = context, sdkInstance = sdkInstance)

            // Retrieve unique ID from storage
            val uniqueId = userStorage.getUniqueId()

            // An empty or missing unique id is never copied into the identifiers.
            if (!uniqueId.isNullOrEmpty()) {
                // Retrieve existing identifiers from storage
                val existingIdentifiers = userStorage.getStoredIdentifiers() ?: emptyMap()

                // If uid is not already in the identifiers, add it
                if (!existingIdentifiers.containsKey("uid")) {
                    val updatedIdentifiers = mutableMapOf<String, String>().apply {
                        putAll(existingIdentifiers)
                        put("uid", uniqueId)
                    }.toMap()
                    // With no stored identifiers this stores just {uid: uniqueId}; no sync is
                    // scheduled in this method.
                    userStorage.updateIdentifiers(updatedIdentifiers)
                } else {
                    sdkInstance.logger.log {
                        "$tag onRemoteConfigUpdate() : uid already present in stored identifiers, nothing to copy."
                    }
                }
            } else {
                sdkInstance.logger.log {
                    "$tag onRemoteConfigUpdate() : USER_ATTRIBUTE_UNIQUE_ID is null or blank, nothing to copy"
                }
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) {
                "$tag onRemoteConfigUpdate() : "
            }
        }
    }

    fun isIdentifierAttribute(attribute: UserAttribute): Boolean {
        // A User Attribute is an identifier if
        // 1. It is string value
        // 2. It belongs to list of identifiers
        val sdkIdentifiers = sdkInstance.getRemoteConfig().getIdentityConfig().getIdentifiers()

        // Non-string values are rejected before the name lookup.
        if (AttributeTypeUtils.getDataType(attribute.value) != AttributeDataType.STRING) {
            return false
        }

        // Names with no mapping are compared against the configured identifiers unchanged.
        val attributeName = AttributeMapping.getNameMapping()[attribute.name] ?: attribute.name
        return sdkIdentifiers.contains(attributeName)
    }


    /**
     * Handles the tracking of a user attribute by updating the identifiers with it,
     * using the mapped attribute name where one exists.
     *
     * @param context The context of the application.
     * @param attribute The user attribute being tracked.
     * @param trackAttribute The function callback that tracks the attribute.
     */

    fun onUserAttributeTracked(context: Context, attribute: UserAttribute,trackAttribute: () -> Unit){
         sdkInstance.logger.log {
            "$tag onUserAttributeTracked() : $attribute"
        }
        // The mapped name is used as the identifier key, so a mapped attribute is stored under its
        // mapped name.
        val attributeName = AttributeMapping.getNameMapping()[attribute.name] ?: attribute.name
        // The value is stored as its string form; trackAttribute runs inside updateIdentifier,
        // including when there is nothing to update.
        updateIdentifier(context, mapOf(attributeName to attribute.value.toString()), trackAttribute)

    }

    /**
     * Merges the non-blank incoming identifiers into the stored identifiers and schedules a sync
     * when anything changed.
     */
    fun updateIdentifier(context: Context, incomingIdentity: Map<String, String>, trackAttribute: () -> Unit = {}) {
        try {
            sdkInstance.logger.log { "$tag updateIdentifier() : incoming identifiers: $incomingIdentity" }

            val userStorage = StorageProvider.getUserStorage(context = context, sdkInstance = sdkInstance)
            // Get stored identifiers from local storage
            val storedIdentifiers = userStorage.getStoredIdentifiers()
            sdkInstance.logger.log(
                4,
                logData = { listOf(IdentifierEntry("storedIdentifiers", Json.encodeToString(storedIdentifiers))) }
            ) { "$tag updateIdentifier() : stored identifiers:$storedIdentifiers" }

            // Blank keys, then blank values, are dropped, so {"uid":"u1","email":" "} becomes
            // {"uid":"u1"}; only the remaining pairs can change storage.
            val filteredSdkKeys = incomingIdentity.filterKeys { key -> !key.isBlank() }
            val filteredAttributes = filteredSdkKeys.filterValues { value -> !value.isBlank() }

            // trackAttribute still runs when nothing usable is left, so the attribute is tracked
            // even though identifiers stay untouched.
            if (filteredAttributes.isEmpty()) {
                sdkInstance.logger.log { "$tag updateIdentifier() : No identifiers to update." }
                trackAttribute()
                return
            }

            if (storedIdentifiers == null) {
                sdkInstance.logger.log { "$tag updateIdentifier() : No identifiers set earlier." }
                // Sync is paused before any write and rescheduled immediately afterwards; if a
                // step in between throws, this method does not reach scheduleSync.
                TrackingStateManager.pauseSync(context = context, sdkInstance = sdkInstance)

                // First set: the filtered map becomes the stored identifiers as is, with nothing
                // batched.
                userStorage.updateIdentifiers(filteredAttributes)
                filteredAttributes["uid"]?.let { uid ->
                    userStorage.setUniqueId(uid)
                }
                trackAttribute()
                IdentifierTracker.onIdentifiersSet(sdkInstance, filteredAttributes)
                TrackingStateManager.scheduleSync(
                    context = context,
                    sdkInstance = sdkInstance,
                    isImmediate = true,
                    syncType = IdentifierSyncType.USER_IDENTIFIER_SET_OR_UPDATE
                )
            } else {
                // If there are already identifiers set, update or add the incoming ones
                val isPresent = filteredAttributes.all { it.value == storedIdentifiers[it.key] }
                if (isPresent) {
                    trackAttribute()
                    sdkInstance.logger.log {
                        "$tag updateIdentity() : All the set identities are already present, nothing to process"
                    }
                    return
                } else if (storedIdentifiers != filteredAttributes) {
                    sdkInstance.logger.log {
                        "$tag updateIdentity() : Identity will batch existing data and update identity."
                    }
                    TrackingStateManager.pauseSync(context = context, sdkInstance = sdkInstance)

                    // The current set is batched before it is overwritten, so the previous
                    // identity is kept alongside the new one.
                    userStorage.batchIdentifiers(storedIdentifiers)

                    // Incoming values are put last and win; keys not sent are kept, so stored
                    // {uid:a,email:x} with incoming {email:y} gives {uid:a,email:y}.
                    val updatedIdentifiers = mutableMapOf<String, String>().apply {
                        putAll(storedIdentifiers)
                        putAll(filteredAttributes)
                    }.toMap()

                    sdkInstance.logger.log(
                        4,
                        logData = { listOf(IdentifierEntry("updatedIdentifiers", Json.encodeToString(updatedIdentifiers))) }
                    ) {
                        "$tag updateIdentifier() : update identifiers:$updatedIdentifiers"
                    }
                    sdkInstance.logger.log {
                        "$tag updateIdentifier() : Merged identifiers: $updatedIdentifiers"
                    }
                    userStorage.updateIdentifiers(updatedIdentifiers)
                    // The unique id changes only when uid is among the incoming identifiers.
                    filteredAttributes["uid"]?.let { uid ->
                        userStorage.setUniqueId(uid)
                    }
                    // The attribute is tracked after the new identifiers are stored and before the
                    // sync is scheduled.
                    trackAttribute()
                    IdentifierTracker.onIdentifiersUpdated(sdkInstance, updatedIdentifiers, storedIdentifiers )
                    TrackingStateManager.scheduleSync(
                        context = context,
                        sdkInstance = sdkInstance,
                        isImmediate = true,
                        syncType = IdentifierSyncType.USER_IDENTIFIER_SET_OR_UPDATE
                    )
                }
            }

        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) {
                "$tag updateIdentifier() : "
            }
        }
    }

}
