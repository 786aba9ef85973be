/*
 * Custom rating model: rating values map to icons, and the component carries no text.
 */
package customrating

import campaign.WidgetComponent
import styles.Style

// clickAction is the content the icon's choice hands to the rating-change actions.
class RatingIcon(val clickAction: String)

class CustomRatingComponent(style: Style, val ratingIcons: Map<Int, RatingIcon>) : WidgetComponent(style)
