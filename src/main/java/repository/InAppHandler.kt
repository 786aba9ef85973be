/*
 * Counts and screen sets only ever grow here; y() is the only call that empties anything.
 */
package repository

import android.content.Context
import app.inapp.DelayedInAppData
import app.inapp.DelayedTaskScheduler
import campaign.CampaignPayload
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import meta.InAppConfigMeta

/**
 * Per-instance display state: how often each campaign was shown, which campaigns were shown on
 * which screen, and the delayed in-app tasks that y() cancels.
 */
class InAppHandler {
    private val delayedInApps = CopyOnWriteArrayList<DelayedInAppData>()
    val shownCounts = ConcurrentHashMap<String, Int>()
    val shownOnScreen = ConcurrentHashMap<String, MutableSet<String>>()

    fun scheduleDelayedInApp(payload: CampaignPayload, delaySeconds: Long, task: Runnable) {
        delayedInApps.add(DelayedInAppData(payload, DelayedTaskScheduler.scheduleTask(delaySeconds, task)))
    }

    fun v(inAppConfigMeta: InAppConfigMeta, screenName: String, context: Context) {
        // The first show stores 1 and each later one adds 1, so three calls for welcome give 3.
        shownCounts.merge(inAppConfigMeta.campaignId, 1, Int::plus)
    }

    fun z(screenName: String, campaignId: String) {
        // Each screen has a set, so showing the same campaign twice on one screen records it once.
        shownOnScreen.computeIfAbsent(screenName) { ConcurrentHashMap.newKeySet() }.add(campaignId)
    }

    fun y() {
        // cancel(false) leaves an already started task running; clearing afterwards makes a second
        // y() do nothing.
        delayedInApps.forEach { it.scheduledFuture.cancel(false) }
        delayedInApps.clear()
    }
}
