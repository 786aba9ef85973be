/*
 * Everything a widget builder needs: context, instance, payload, parent size and screen density.
 */
package inappmodel

import android.content.Context
import campaign.CampaignPayload
import model.Dimensions
import model.SdkInstance

// parentDimensions: the dimensions the widgets' percentages refer to.
class ViewCreationMeta(val parentDimensions: Dimensions)

/**
 * The example passes displayMetrics.density as viewEngineDensity.
 */
class WidgetBuilderMeta(
    val context: Context,
    val sdkInstance: SdkInstance,
    val payload: CampaignPayload,
    val viewCreationMeta: ViewCreationMeta,
    val viewEngineDensity: Float,
)
