/*
 * Turns in-app actions into effects: removing the view and reporting the dismissal to the
 * instance's controller, or recording an INAPP_ACTION event, with rating-change lists unpacked
 * member by member.
 */
package app.inapp

import action.Action
import actiontype.ContentAction
import actiontype.FinishableAction
import actiontype.RatingChangeAction
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import campaign.CampaignPayload
import components.InAppTracker
import enums.DismissReason
import events.SdkEvent
import inapp.createMeta
import model.SdkInstance
import org.json.JSONObject

/**
 * Runs in-app actions on the activity's UI thread: a FinishableAction removes the in-app view and
 * reports the dismissal, a ContentAction is recorded with its content.
 */
class InAppDismisser(private val activity: Activity, private val sdkInstance: SdkInstance) {

    fun performAction(inAppView: View, action: Action, payload: CampaignPayload) {
        // View removal is posted to the UI thread because Android views may only be changed there;
        // any other type, including a RatingChangeAction passed directly or nested in a list, is
        // only logged at warn level 2.
        when (action) {
            is FinishableAction -> activity.runOnUiThread {
                (inAppView.parent as? ViewGroup)?.removeView(inAppView)
                // Reported even when the view had no ViewGroup parent and nothing was removed; the
                // controller then drops the campaign's on-screen meta.
                InAppInstanceRegistry.getInAppController(sdkInstance)
                    .onDismissed(createMeta(payload, sdkInstance), DismissReason.DISMISS)
            }
            is ContentAction -> InAppTracker.trackEvent(
                sdkInstance,
                SdkEvent("INAPP_ACTION", JSONObject().put("campaign_id", payload.campaignId).put("content", action.content)),
            )
            else -> sdkInstance.logger.log(2) { "InApp_8.8.0_InAppDismisser performAction() : unknown action $action" }
        }
    }

    // Runs the rating-change action's list in order.
    fun onActionPerformed(inAppView: View, action: RatingChangeAction, payload: CampaignPayload) {
        // Example: [ContentAction("5"), FinishableAction] records the content at once, then posts
        // the removal to the UI thread.
        action.actionList.forEach { performAction(inAppView, it, payload) }
    }
}
