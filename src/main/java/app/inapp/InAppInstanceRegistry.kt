/*
 * Keeps one lazily created object per SDK instance id for each in-app component: handler,
 * controller, meta sync manager, storage, repository, session manager and campaign manager. Each
 * getter reads its map first; only on a miss does it take a lock, check again, then create and
 * store the object, so calls for the same id share one object per map. Nothing in this object
 * removes entries, so a cached object stays for the registry's lifetime. The getters have no
 * required order.
 */
package app.inapp

import android.content.Context

import com.moengage.inapp.internal.InAppController

import components.InAppStorage
import components.SessionManager

import local.DeviceDataSource

import remote.NetworkApi
import remote.NetworkDataSource

import repository.InAppHandler
import repository.InAppRepository

import model.SdkInstance

import storage.StorageProvider

import utils.appContext

internal object InAppInstanceRegistry {
    /**
     * Public, so code outside this object can read and change it directly.
     */
    val handlers = mutableMapOf<String, InAppHandler>()
    val inAppControllers = mutableMapOf<String, InAppController>()
    private val repositories = mutableMapOf<String, InAppRepository>()
    private val storages = mutableMapOf<String, InAppStorage>()
    private val sessionManagers = mutableMapOf<String, SessionManager>()
    private val campaignManagers = mutableMapOf<String, CampaignManager>()
    private val metaSyncManagers = mutableMapOf<String, MetaSyncManager>()

    fun getHandler(sdkInstance: SdkInstance): InAppHandler {
        val instanceId = sdkInstance.instanceMeta.instanceId
        // The second lookup inside the lock covers another thread having stored a handler between
        // the first read and taking the lock.
        return handlers[instanceId] ?: synchronized(handlers) {
            handlers[instanceId] ?: InAppHandler().also { handlers[instanceId] = it }
        }
    }

    fun getInAppController(sdkInstance: SdkInstance): InAppController {
        val instanceId = sdkInstance.instanceMeta.instanceId
        return inAppControllers[instanceId] ?: synchronized(inAppControllers) {
            inAppControllers[instanceId] ?: InAppController(sdkInstance).also {
                inAppControllers[instanceId] = it
            }
        }
    }

    fun getMetaSyncManager(sdkInstance: SdkInstance): MetaSyncManager {
        val instanceId = sdkInstance.instanceMeta.instanceId
        return metaSyncManagers[instanceId] ?: synchronized(metaSyncManagers) {
            metaSyncManagers[instanceId] ?: MetaSyncManager(sdkInstance).also {
                metaSyncManagers[instanceId] = it
            }
        }
    }

    fun getStorage(sdkInstance: SdkInstance): InAppStorage {
        val instanceId = sdkInstance.instanceMeta.instanceId
        // Locks on the registry class rather than the map, so creating a storage waits on
        // getSessionManager's creations but not on the other getters.
        return storages[instanceId] ?: synchronized(InAppInstanceRegistry::class.java) {
            storages[instanceId] ?: InAppStorage(sdkInstance).also {
                storages[instanceId] = it
            }
        }
    }

    fun getRepository(context: Context, sdkInstance: SdkInstance): InAppRepository {
        // Worked out before the cache lookup, so it runs on hits too; the data sources get this
        // value rather than the passed context.
        val appContext = context.appContext()
        val instanceId = sdkInstance.instanceMeta.instanceId
        return repositories[instanceId] ?: synchronized(repositories) {
            // For example, the first call for id "a" builds the device and network data sources
            // from that instance's local and remote storage; a later call with another SdkInstance
            // whose id is also "a" returns this same repository, still bound to the first
            // SdkInstance.
            repositories[instanceId] ?: InAppRepository(
                DeviceDataSource(
                    appContext,
                    StorageProvider.localStorage(appContext, sdkInstance),
                    sdkInstance
                ),
                NetworkDataSource(
                    sdkInstance,
                    NetworkApi(
                        sdkInstance,
                        StorageProvider.remoteStorage(appContext, sdkInstance)
                    )
                ),
                sdkInstance
            ).also {
                repositories[instanceId] = it
            }
        }
    }

    fun getSessionManager(sdkInstance: SdkInstance): SessionManager {
        val instanceId = sdkInstance.instanceMeta.instanceId
        return sessionManagers[instanceId] ?: synchronized(InAppInstanceRegistry::class.java) {
            sessionManagers[instanceId] ?: SessionManager(sdkInstance).also {
                sessionManagers[instanceId] = it
            }
        }
    }

    fun getCampaignManager(context: Context, sdkInstance: SdkInstance): CampaignManager {
        val instanceId = sdkInstance.instanceMeta.instanceId
        return campaignManagers[instanceId] ?: synchronized(campaignManagers) {
            // The campaign manager receives the context exactly as passed, unlike the repository.
            campaignManagers[instanceId] ?: CampaignManager(context, sdkInstance).also {
                campaignManagers[instanceId] = it
            }
        }
    }
}
