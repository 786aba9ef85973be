/*
 * Helpers that build a campaign's meta, record a dismissal and drop a queued nudge.
 */
package inapp

import android.content.Context
import cache.InAppCache
import campaign.CampaignPayload
import components.InAppTracker
import events.SdkEvent
import meta.InAppConfigMeta
import model.SdkInstance
import org.json.JSONObject
import placement.InAppPosition

/**
 * Metas are data classes, so two built for the same campaign and instance are equal.
 */
fun createMeta(payload: CampaignPayload, sdkInstance: SdkInstance): InAppConfigMeta =
    InAppConfigMeta(sdkInstance.instanceMeta.instanceId, payload.campaignId)

// Records the dismissal with its reason.
fun dismissInApp(context: Context, sdkInstance: SdkInstance, inAppConfigMeta: InAppConfigMeta, reason: String) {
    val attributes = JSONObject().put("campaign_id", inAppConfigMeta.campaignId).put("reason", reason)
    InAppTracker.trackEvent(sdkInstance, SdkEvent("INAPP_DISMISSED", attributes))
}

fun removeNudge(sdkInstance: SdkInstance, position: InAppPosition, campaignId: String) {
    // Removes the first matching id; an unknown position or id changes nothing.
    InAppCache.getNudgeMap(sdkInstance)[position]?.remove(campaignId)
}
