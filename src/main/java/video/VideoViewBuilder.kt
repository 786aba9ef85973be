/*
 * Builds the view for a video widget. It checks the component, points a VideoView at its URL and
 * wraps the VideoView in a FrameLayout. The FrameLayout's layout params size and align it inside a
 * LinearLayout parent. The width comes from the component style against the parent dimensions in
 * builderData.
 */
package video

import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.VideoView
import campaign.Widget
import campaign.WidgetComponent
import dimension.DimensionUtils
import enums.Orientation
import exceptions.VideoCreationException
import exceptions.WidgetCreationException
import inapp.view.applyLinearLayoutGravity
import inappmodel.WidgetBuilderMeta
import model.Dimensions
import styles.Style

class VideoComponent(style: Style, val videoUrl: String?) : WidgetComponent(style)

/**
 * A VideoView for the widget's video in a FrameLayout, as wide as the style less the excluded
 * width.
 */
class VideoViewBuilder(private val builderData: WidgetBuilderMeta, private val widget: Widget) {

    @Throws(WidgetCreationException::class, VideoCreationException::class)
    fun build(parentOrientation: Orientation, container: RelativeLayout, toExclude: Dimensions): View {
        // A component of another type raises WidgetCreationException, while a video component
        // without a URL raises VideoCreationException, so callers can tell the two cases apart.
        val component = widget.component as? VideoComponent
            ?: throw WidgetCreationException("Widget ${widget.type} is not a video")
        val videoUrl = component.videoUrl ?: throw VideoCreationException("Widget has no video")
        val dimensions = DimensionUtils.getWidgetStyleWidth(builderData.viewCreationMeta.parentDimensions, component.style)
        val videoView = VideoView(builderData.context)
        videoView.setVideoURI(Uri.parse(videoUrl))
        val layout = FrameLayout(builderData.context)
        // The video fills the frame's width and takes its own height.
        layout.addView(videoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // Only the width is reduced by toExclude; the height comes straight from the style
        // dimensions.
        val layoutParams = LinearLayout.LayoutParams(dimensions.width - toExclude.width, dimensions.height)
        // Gravity is set on the same params before they are attached to the frame.
        applyLinearLayoutGravity(layoutParams, parentOrientation, component.style)
        layout.layoutParams = layoutParams
        return layout
    }
}
