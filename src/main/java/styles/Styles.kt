/*
 * Plain style data for in-app widgets, with every field a read-only val. Style holds the layout
 * fields all widgets share. TextStyle, RatingStyle and CustomRatingStyle take those fields as
 * constructor parameters and pass them up. Spacing that is not given is the shared NO_SPACING.
 */
package styles

import campaign.Border
import campaign.RgbaColor
import campaign.Spacing
import enums.ViewAlignment
import enums.Visibility

private val NO_SPACING = Spacing(0, 0, 0, 0)

/**
 * width and margins are percentages of the parent's width.
 */
open class Style(
    val width: Double = 100.0,
    val margin: Spacing = NO_SPACING,
    val containerAlignment: ViewAlignment = ViewAlignment.NONE,
    val border: Border? = null,
    val nextFocusNavigation: NextFocusNavigation? = null,
)

// size in sp.
class Font(val fontFamily: String, val size: Float, val activeColor: RgbaColor)

/**
 * A null color leaves the background unset.
 */
class Background(val activeColor: RgbaColor?)

class FocusedStyle(val font: Font?, val background: Background?, val border: Border?)

class NextFocusNavigation(val up: Int, val right: Int, val down: Int, val left: Int)

/**
 * The last five parameters are not TextStyle properties of their own; they are only passed to
 * Style and read through its fields.
 */
class TextStyle(
    val font: Font,
    val background: Background? = null,
    val focusedStyle: FocusedStyle? = null,
    val alignment: ViewAlignment = ViewAlignment.NONE,
    val padding: Spacing = NO_SPACING,
    val visibility: Visibility = Visibility.VISIBLE,
    val maxLines: Int = -1,
    val startFocus: Boolean? = null,
    width: Double = 100.0,
    margin: Spacing = NO_SPACING,
    containerAlignment: ViewAlignment = ViewAlignment.NONE,
    border: Border? = null,
    nextFocusNavigation: NextFocusNavigation? = null,
) : Style(width, margin, containerAlignment, border, nextFocusNavigation)

// exitAnimation is an animation resource id, -1 for none.
class InAppAnimation(val exitAnimation: Int)

/**
 * No arguments reach Style here, so a container always has width 100, zero margin, no border and
 * no focus navigation.
 */
class ContainerStyle(val animation: InAppAnimation?) : Style()

class InAppStyle(val containerStyle: Style)

// sizeRatio is the bar's height in dp.
class RatingStyle(
    val numberOfStars: Int,
    val isHalfStarEnabled: Boolean,
    val progressColor: RgbaColor,
    val sizeRatio: Float,
    width: Double = 100.0,
    margin: Spacing = NO_SPACING,
    containerAlignment: ViewAlignment = ViewAlignment.NONE,
    border: Border? = null,
) : Style(width, margin, containerAlignment, border)

/**
 * Like RatingStyle, this leaves nextFocusNavigation null and has no color or half-star setting.
 */
class CustomRatingStyle(
    val numberOfStars: Int,
    val sizeRatio: Float,
    width: Double = 100.0,
    margin: Spacing = NO_SPACING,
    containerAlignment: ViewAlignment = ViewAlignment.NONE,
    border: Border? = null,
) : Style(width, margin, containerAlignment, border)
