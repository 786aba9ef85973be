/*
 * Builds the rating view for an in-app widget, either a standard star bar or a custom bar whose
 * icons come from the component, and sizes, places and styles it from the widget's style and the
 * parent dimensions. createView picks the bar from viewType, sets star count and step, then
 * applies size, margins, gravity, border and outline. Only the custom bar gets a listener, which
 * routes each change to onRatingChanged; that method fills the rating-change action with the
 * chosen icon's click action and passes it, with inAppView and the payload, to an InAppDismisser.
 */
package app.inapp.widget

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar
import app.inapp.InAppDismisser
import com.moengage.inapp.internal.d_2
import com.moengage.inapp.internal.widgets.ratingbar.BaseRatingBar
import com.moengage.inapp.internal.widgets.ratingbar.MoECustomRatingBar
import com.moengage.inapp.internal.widgets.ratingbar.MoERatingBar
import model.Dimensions
import customrating.CustomRatingComponent
import dimension.DimensionUtils
import enums.Orientation
import enums.RatingIconType
import enums.ViewType
import campaign.Widget
import inappmodel.WidgetBuilderMeta
import styles.CustomRatingStyle
import styles.RatingStyle
import styles.Style
import inapp.view.applyBorder
import inapp.view.applyContentToActions
import inapp.view.applyLinearLayoutGravity
import inapp.view.getColorInt
import viewengine.getRatingChangeAction
import inapp.view.setBackgroundWithOutline

/**
 * inAppView is not drawn here; it is only handed to the dismisser when a custom rating triggers an
 * action.
 */
class RatingWidget(widgetBuilderMeta: WidgetBuilderMeta, val viewType: ViewType, val inAppView: View)
    : BaseWidget(widgetBuilderMeta) {
    private val logTag = "InApp_8.8.0_RatingWidget"

    fun createView(widget: Widget, parentOrientation: Orientation, toExclude: Dimensions): View {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$logTag create() : Will create rating widget: $widget, viewType: $viewType"
        }
        val ratingBar: BaseRatingBar
        val widgetStyle: Style
        val styleDimension: Dimensions
        // Each branch casts the component style to the subtype its bar needs, so a viewType that
        // does not match the style class throws ClassCastException.
        if (viewType == ViewType.RATING) {
            ratingBar = MoERatingBar(widgetBuilderMeta.context)
            widgetStyle = widget.component.style as RatingStyle
            ratingBar.numStars = widgetStyle.numberOfStars
            if (widgetStyle.isHalfStarEnabled) {
                // With half stars the rating moves in steps of 0.5, so five stars allow 0, 0.5,
                // 1.0 and so on up to 5.0.
                ratingBar.stepSize = 0.5f
            } else {
                ratingBar.stepSize = 1.0f
            }
            ratingBar.setColor(getColorInt(widgetStyle.progressColor))
            // Height is sizeRatio scaled by density and truncated, e.g. 30 × 2.625 = 78.75 becomes
            // 78 px.
            styleDimension = Dimensions(
                DimensionUtils.getWidgetStyleWidth(
                    widgetBuilderMeta.viewCreationMeta.parentDimensions, widgetStyle
                ).width,
                (widgetStyle.sizeRatio * widgetBuilderMeta.viewEngineDensity).toInt(),
            )
        } else {
            ratingBar = MoECustomRatingBar(widgetBuilderMeta.context, RatingIconType.STAR)
            widgetStyle = widget.component.style as CustomRatingStyle
            ratingBar.numStars = widgetStyle.numberOfStars
            // Whole steps keep every rating a whole number, so onRatingChanged can use
            // rating.toInt() as an exact key into ratingIcons.
            ratingBar.stepSize = 1.0f
            ratingBar.setRatingIcons((widget.component as CustomRatingComponent).ratingIcons)
            styleDimension = Dimensions(
                DimensionUtils.getWidgetStyleWidth(
                    widgetBuilderMeta.viewCreationMeta.parentDimensions, widgetStyle
                ).width,
                (widgetStyle.sizeRatio * widgetBuilderMeta.viewEngineDensity).toInt(),
            )
            attachRatingListener(ratingBar, widget)
        }
        // False lets the user change the rating rather than only see it.
        ratingBar.setIsIndicator(false)
        // Only non-intrusive campaigns give up the excluded width, e.g. 320 − 40 leaves 280 px;
        // other campaign types keep the full style width.
        if (widgetBuilderMeta.payload.campaignType == "NON_INTRUSIVE") {
            styleDimension.width -= toExclude.width
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$logTag create() : Campaign dimensions: $styleDimension"
        }
        val layoutParams = LinearLayout.LayoutParams(styleDimension.width, styleDimension.height)
        applyLinearLayoutGravity(layoutParams, parentOrientation, widgetStyle)
        val margin = DimensionUtils.getMargin(widgetBuilderMeta.viewCreationMeta.parentDimensions, widgetStyle.margin)
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom)
        ratingBar.layoutParams = layoutParams
        val background = GradientDrawable()
        widgetStyle.border?.let { border ->
            applyBorder(border, background, widgetBuilderMeta.viewEngineDensity)
        }
        setBackgroundWithOutline(ratingBar, background)
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create() : widget: $widget creation completed" }
        return ratingBar
    }

    /**
     * The listener ignores the fromUser flag, so rating changes made from code also reach
     * onRatingChanged.
     */
    fun attachRatingListener(customRatingBar: MoECustomRatingBar, widget: Widget) {
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag setOnCustomRatingBarChangeListener() : " }
        customRatingBar.setOnRatingBarChangeListener { ratingBar, rating, _ ->
            onRatingChanged(widget, ratingBar, rating)
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag setOnCustomRatingBarChangeListener() : completed" }
    }

    /**
     * Stops quietly when the widget has no rating-change action, no icon is mapped to the rating,
     * or d_2.g() returns null; any Throwable is logged instead of escaping the listener.
     */
    private fun onRatingChanged(widget: Widget, ratingBar: RatingBar, rating: Float) {
        try {
            widgetBuilderMeta.sdkInstance.logger.log {
                "$logTag setOnCustomRatingBarChangeListener() : onRatingChanged() : rating: $rating"
            }
            val action = getRatingChangeAction(widget.actions)
            if (action == null) {
                widgetBuilderMeta.sdkInstance.logger.log {
                    "$logTag setOnCustomRatingBarChangeListener() onRatingChanged() : rating change action is null."
                }
                return
            }
            val ratingIconMap = (widget.component as CustomRatingComponent).ratingIcons
            // A rating of 3.0 looks up key 3; a key missing from the map ends the handling with a
            // log line.
            val ratingIcon = ratingIconMap[rating.toInt()]
            if (ratingIcon == null) {
                widgetBuilderMeta.sdkInstance.logger.log(1) {
                    "$logTag setOnCustomRatingBarChangeListener() : Couldn't find rating icon for rating $rating"
                }
                return
            } else {
                // The icon's click action is applied to the action's list before the action
                // reaches the dismisser.
                applyContentToActions(action.actionList, ratingIcon.clickAction)
            }
            val activity = d_2.g()
            if (activity == null) {
                widgetBuilderMeta.sdkInstance.logger.log { "$logTag addAction() : Activity is null, Returning" }
                return
            }
            val inAppDismisser = InAppDismisser(activity, widgetBuilderMeta.sdkInstance)
            inAppDismisser.onActionPerformed(inAppView, action, widgetBuilderMeta.payload)
        } catch (t: Throwable) {
            widgetBuilderMeta.sdkInstance.logger.log(1, t) {
                " $logTag setOnCustomRatingBarChangeListener() : "
            }
        }
    }
}
