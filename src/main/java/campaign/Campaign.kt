/*
 * The data model of a campaign as the in-app code receives it: payloads keyed by campaign id, and
 * widgets made of a type, a styled component and optional actions.
 */
package campaign

import action.Action
import enums.ViewType
import placement.InAppPosition
import styles.InAppStyle
import styles.Style

/**
 * campaignId is the key used in caches, dismissal metas and tracked events.
 */
abstract class CampaignPayload(val campaignId: String, val campaignType: String)

class HtmlPayload(
    campaignId: String,
    campaignType: String,
    val style: InAppStyle,
    val position: InAppPosition,
) : CampaignPayload(campaignId, campaignType)

class NudgePayload(campaignId: String, campaignType: String, val position: InAppPosition) :
    CampaignPayload(campaignId, campaignType)

// Width and radius in dp.
data class Border(val color: RgbaColor?, val width: Double, val radius: Double)

// Red, green and blue 0..255; alpha 0..1.
data class RgbaColor(val red: Int, val green: Int, val blue: Int, val alpha: Float)

data class Spacing(val left: Int, val right: Int, val top: Int, val bottom: Int)

// content is the text a text widget shows.
open class WidgetComponent(val style: Style, val content: String? = null)

/**
 * actions may be null, as for the example's text widget.
 */
class Widget(val type: ViewType, val component: WidgetComponent, val actions: List<Action>?)
