/*
 * Builds a styled TextView for an in-app text widget: font size, colour list and an optional
 * bundled font, width from the parent less the excluded width, wrapped height, padding, margins,
 * background colour and border, alignment, visibility and a line limit. When the style sets start
 * focus, the finished view is passed to updateStartFocusView so the caller can record it.
 */
package app.inapp.widget

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import model.Dimensions
import dimension.DimensionUtils
import enums.Orientation
import enums.ViewType
import campaign.Widget
import inappmodel.WidgetBuilderMeta
import styles.TextStyle
import inapp.view.applyBorder
import inapp.view.applyLinearLayoutGravity
import inapp.view.getColorInt
import inapp.view.getFontColorStateList
import inapp.view.setBackgroundWithOutline
import inapp.view.toGravity

class TextWidget(widgetBuilderMeta: WidgetBuilderMeta, val updateStartFocusView: (View) -> Unit) :
    BaseWidget(widgetBuilderMeta) {
    private val logTag = "InApp_8.8.0_TextWidget"

    @SuppressLint("DiscouragedApi")
    fun createTextView(
        widget: Widget, parentOrientation: Orientation, toExclude: Dimensions
    ): TextView {
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create() : Will create text widget: $widget" }
        val textView = TextView(widgetBuilderMeta.context)
        applyCommonStyle(textView, widget.component)
        val widgetStyle = widget.component.style as TextStyle
        textView.textSize = widgetStyle.font.size
        textView.setTextColor(getFontColorStateList(widgetBuilderMeta.sdkInstance, widgetStyle))
        // getIdentifier returns 0 when no font resource in the app package matches fontFamily, so
        // the check keeps the default typeface in that case.
        val fontId: Int = widgetBuilderMeta.context.resources
            .getIdentifier(widgetStyle.font.fontFamily, "font", widgetBuilderMeta.context.packageName)
        if (fontId > 0) {
            textView.typeface = ResourcesCompat.getFont(widgetBuilderMeta.context, fontId)
        }
        val dimensions =
            DimensionUtils.getWidgetStyleWidth(widgetBuilderMeta.viewCreationMeta.parentDimensions, widget.component.style)
        // Unlike the rating widget, the excluded width is subtracted for every campaign type, e.g.
        // 360 − 24 = 336 px.
        dimensions.width = dimensions.width - toExclude.width
        widgetBuilderMeta.sdkInstance.logger.log {
            "$logTag createTextView() : Campaign Dimension: $dimensions"
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$logTag createTextView() : toExclude: $toExclude"
        }
        // Height always wraps the text, whatever height the style calculation gave.
        dimensions.height = LinearLayout.LayoutParams.WRAP_CONTENT
        val padding = DimensionUtils.getPadding(widgetStyle.padding, widgetBuilderMeta.viewCreationMeta.parentDimensions)
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag createTextView() : Padding: $padding" }
        textView.setPadding(padding.left, padding.top, padding.right, padding.bottom)
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag createTextView() : Final Dimensions: $dimensions" }
        val layoutParams = LinearLayout.LayoutParams(dimensions.width, dimensions.height)
        applyLinearLayoutGravity(layoutParams, parentOrientation, widgetStyle)
        val margin = DimensionUtils.getMargin(widgetBuilderMeta.viewCreationMeta.parentDimensions, widgetStyle.margin)
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom)
        textView.layoutParams = layoutParams
        val background = GradientDrawable()
        // Colour is set only when activeColor is non-null; the border is drawn onto the same
        // drawable, so both end up in one outlined background.
        widgetStyle.background?.takeUnless { it.activeColor == null }
            ?.let { background.setColor(getColorInt(it.activeColor!!)) }
        widgetStyle.border?.let { applyBorder(it, background, widgetBuilderMeta.viewEngineDensity) }
        setBackgroundWithOutline(textView, background)
        val gravity = toGravity(widgetStyle.alignment)
        // A mapped alignment is combined with CENTER; without one, text is centred unless the
        // campaign is non-intrusive and the widget is not FEEDBACK_TEXT, in which case the
        // TextView's default gravity stays.
        if (gravity != null) {
            textView.gravity = Gravity.CENTER or gravity
        } else if (widgetBuilderMeta.payload.campaignType != "NON_INTRUSIVE" ||
            widget.type == ViewType.FEEDBACK_TEXT
        ) {
            textView.gravity = Gravity.CENTER
        }
        textView.visibility = widgetStyle.visibility.toVisibility()
        // -1 means no limit; any other value caps the line count and ends overflowing text with an
        // ellipsis.
        if (widgetStyle.maxLines != -1) {
            textView.maxLines = widgetStyle.maxLines
            textView.ellipsize = TextUtils.TruncateAt.END
        }
        widgetStyle.startFocus?.let {
            updateStartFocusView(textView)
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create() : widget: $widget creation completed" }
        return textView
    }
}
