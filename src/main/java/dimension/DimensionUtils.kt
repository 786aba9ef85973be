/*
 * Turns style sizes and spacing into pixel values through transformToPx, always measured against
 * the parent's width.
 */
package dimension

import android.widget.LinearLayout
import campaign.Spacing
import model.Dimensions
import styles.Style
import units.transformToPx

/**
 * Style percentages in pixels against the parent's width.
 */
object DimensionUtils {
    // The style's width; the height wraps the content.
    fun getWidgetStyleWidth(parent: Dimensions, style: Style): Dimensions =
        Dimensions(transformToPx(style.width, parent.width), LinearLayout.LayoutParams.WRAP_CONTENT)

    /**
     * getPadding takes its two arguments the other way round.
     */
    fun getMargin(parent: Dimensions, margin: Spacing): Spacing = toPx(margin, parent)

    fun getPadding(padding: Spacing, parent: Dimensions): Spacing = toPx(padding, parent)

    /**
     * Top and bottom also use the parent's width, not its height, so vertical spacing scales with
     * width.
     */
    private fun toPx(spacing: Spacing, parent: Dimensions) = Spacing(
        transformToPx(spacing.left, parent.width),
        transformToPx(spacing.right, parent.width),
        transformToPx(spacing.top, parent.width),
        transformToPx(spacing.bottom, parent.width),
    )
}
