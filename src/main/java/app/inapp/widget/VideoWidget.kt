/*
 * Creates the video view for a widget by handing the parent orientation, primary container and
 * excluded width to VideoViewBuilder.
 */
package app.inapp.widget

import android.view.View
import android.widget.RelativeLayout
import model.Dimensions
import enums.Orientation
import exceptions.VideoCreationException
import exceptions.WidgetCreationException
import campaign.Widget
import inappmodel.WidgetBuilderMeta
import java.io.IOException
import video.VideoViewBuilder

class VideoWidget(widgetBuilderMeta: WidgetBuilderMeta, val primaryContainer: RelativeLayout) :
    BaseWidget(widgetBuilderMeta) {
    private val logTag = "InApp_8.8.0_VideoWidget"

    @Throws(IOException::class, WidgetCreationException::class, VideoCreationException::class)
    fun createVideoView(widget: Widget, parentOrientation: Orientation, toExclude: Dimensions): View {
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create(): will create video view" }
        // A new builder is made on each call and nothing is caught here, so any exception from
        // building reaches the caller.
        return VideoViewBuilder(widgetBuilderMeta, widget).build(parentOrientation, primaryContainer, toExclude)
    }
}
