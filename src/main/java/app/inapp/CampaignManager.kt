/*
 * Holds the campaign list that in-apps read: reset() copies it from the instance's repository, and
 * getTestInAppMeta picks from that held copy, so new campaigns show up only after a reset.
 */
package app.inapp

import android.content.Context
import model.SdkInstance
import org.json.JSONObject

/**
 * The campaigns of the last meta sync; reset() loads them again from the repository.
 */
internal class CampaignManager(private val context: Context, private val sdkInstance: SdkInstance) {
    /**
     * Empty until the first reset(), then replaced whole, never changed in place.
     */
    var campaigns: List<JSONObject> = emptyList()
        private set

    fun reset() {
        campaigns = InAppInstanceRegistry.getRepository(context, sdkInstance).getCampaigns()
    }
}

/**
 * The test campaign among the synced ones ({"campaign_id": id}), or null when there is none.
 */
internal fun getTestInAppMeta(sdkInstance: SdkInstance): JSONObject? =
    InAppInstanceRegistry.getCampaignManager(sdkInstance.context, sdkInstance).campaigns
        .firstOrNull { it.optBoolean("is_test") }
        ?.let { JSONObject().put("campaign_id", it.getString("campaign_id")) }
