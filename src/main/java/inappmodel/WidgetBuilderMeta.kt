package inappmodel

import android.content.Context
import campaign.CampaignPayload
import model.Dimensions
import model.SdkInstance

// fromContentHeight: the dimensions the widgets' percentages refer to.
class ViewCreationMeta(val fromContentHeight: Dimensions)

class WidgetBuilderMeta(
    val context: Context,
    val sdkInstance: SdkInstance,
    val payload: CampaignPayload,
    val client: ViewCreationMeta,
    val viewEngineDensity: Float,
)
