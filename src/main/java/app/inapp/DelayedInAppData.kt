/*
 * Pairs a campaign payload with the scheduled future of its delayed task.
 */
package app.inapp

import java.util.concurrent.ScheduledFuture

import campaign.CampaignPayload

internal data class DelayedInAppData(val payload: CampaignPayload, val scheduledFuture: ScheduledFuture<*>)
