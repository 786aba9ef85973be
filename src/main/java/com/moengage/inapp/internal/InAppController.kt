/*
 * The per-instance entry point: it gives out the instance's InAppHandler and, on dismissal, stops
 * treating the campaign as on screen.
 */
package com.moengage.inapp.internal

import app.inapp.InAppInstanceRegistry
import cache.InAppCache
import enums.DismissReason
import meta.InAppConfigMeta
import model.SdkInstance
import repository.InAppHandler

class InAppController(private val sdkInstance: SdkInstance) {
    fun getInAppHandler(): InAppHandler = InAppInstanceRegistry.getHandler(sdkInstance)

    // The campaign is no longer on screen.
    fun onDismissed(inAppConfigMeta: InAppConfigMeta, reason: DismissReason) {
        // Logged at the default level 5, so it is written only when the config's logLevel is 5.
        sdkInstance.logger.log { "InApp_8.8.0_InAppController onDismissed() : ${inAppConfigMeta.campaignId} $reason" }
        InAppCache.getCampaignMetaMap(sdkInstance).remove(inAppConfigMeta.campaignId)
    }
}
