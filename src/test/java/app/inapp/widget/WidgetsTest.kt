/*
 * Robolectric tests that build text, rating, custom rating and video widget views in a real
 * activity and check how they take their styles. meta gives every widget a 400 by 800 parent, so
 * width, margin and padding percentages are taken of 400. Custom rating and video tests exclude no
 * width, while the text and star tests exclude 20 and 40.
 */
package app.inapp.widget

import actiontype.ContentAction
import actiontype.FinishableAction
import actiontype.RatingChangeAction
import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import campaign.CampaignPayload
import campaign.RgbaColor
import campaign.Spacing
import campaign.Widget
import campaign.WidgetComponent
import customrating.CustomRatingComponent
import customrating.RatingIcon
import enums.Orientation
import enums.ViewAlignment
import enums.ViewType
import exceptions.VideoCreationException
import exceptions.WidgetCreationException
import inappmodel.ViewCreationMeta
import inappmodel.WidgetBuilderMeta
import model.Dimensions
import model.SdkInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import styles.CustomRatingStyle
import styles.Font
import styles.RatingStyle
import styles.Style
import styles.TextStyle
import support.dataPoints
import support.newSdkInstance
import video.VideoComponent

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val sdk: SdkInstance = newSdkInstance()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val red = RgbaColor(200, 10, 20, 1f)
    private val none = Dimensions(0, 0)

    private fun meta(type: String = "POP_UP") =
        WidgetBuilderMeta(activity, sdk, object : CampaignPayload("c1", type) {}, ViewCreationMeta(Dimensions(400, 800)), 2f)

    private fun rows() = dataPoints(sdk)

    @Test
    fun textViewTakesStyle() {
        val style = TextStyle(
            Font("no_such_font", 14f, red), alignment = ViewAlignment.LEFT, padding = Spacing(5, 10, 0, 0),
            maxLines = 2, width = 50.0, margin = Spacing(0, 0, 10, 5),
        )
        // The 20 excluded width is taken off the styled width.
        val tv = TextWidget(meta()) {}.createTextView(
            Widget(ViewType.TEXT, WidgetComponent(style), null), Orientation.VERTICAL, Dimensions(20, 0),
        )
        assertEquals(14f, tv.textSize, 0.01f)
        // The color's alpha of 1f becomes 255, with red, green and blue unchanged.
        assertEquals(Color.argb(255, 200, 10, 20), tv.textColors.defaultColor)
        // Padding percentages of the 400 parent width: 5 gives 20 on the left and 10 gives 40 on
        // the right.
        assertEquals(listOf(20, 40, 0, 0), listOf(tv.paddingLeft, tv.paddingRight, tv.paddingTop, tv.paddingBottom))
        val lp = tv.layoutParams as LinearLayout.LayoutParams
        // Width is 50% of 400, 200, less the 20 excluded, giving 180; a top margin of 10% is 40
        // and a bottom margin of 5% is 20.
        assertEquals(listOf(180, 40, 20), listOf(lp.width, lp.topMargin, lp.bottomMargin))
        // LEFT alignment becomes start gravity combined with center.
        assertEquals(Gravity.CENTER or Gravity.START, tv.gravity)
        assertEquals(2, tv.maxLines)
        // A line limit also sets end ellipsizing.
        assertEquals(TextUtils.TruncateAt.END, tv.ellipsize)
        // An unknown font family leaves the default typeface of a plain TextView.
        assertEquals(TextView(activity).typeface, tv.typeface)
    }

    @Test
    fun starBarTakesStyleAndNonIntrusiveExcludesWidth() {
        val w = Widget(ViewType.RATING, WidgetComponent(RatingStyle(4, true, red, 20f, width = 75.0)), null)
        val bar = RatingWidget(meta("NON_INTRUSIVE"), ViewType.RATING, FrameLayout(activity))
            .createView(w, Orientation.VERTICAL, Dimensions(40, 0)) as RatingBar
        assertEquals(4, bar.numStars)
        // Half stars enabled gives a step of 0.5.
        assertEquals(0.5f, bar.stepSize, 0f)
        assertEquals(Color.argb(255, 200, 10, 20), bar.progressTintList!!.defaultColor)
        // Width is 75% of 400, 300, less the 40 excluded for a NON_INTRUSIVE campaign, giving 260;
        // the height of 40 is twice the style's sizeRatio of 20.
        assertEquals(Dimensions(260, 40), Dimensions(bar.layoutParams.width, bar.layoutParams.height))
        val other = RatingWidget(meta(), ViewType.RATING, FrameLayout(activity)).createView(w, Orientation.VERTICAL, Dimensions(40, 0))
        // A POP_UP campaign keeps the full 300, ignoring the excluded width.
        assertEquals(300, other.layoutParams.width)
    }

    @Test
    fun customBarRunsIconActionOnRatingChange() {
        val content = ContentAction("none")
        val widget = Widget(
            ViewType.CUSTOM_RATING,
            CustomRatingComponent(CustomRatingStyle(5, 20f), mapOf(1 to RatingIcon("one"), 3 to RatingIcon("three"))),
            listOf(RatingChangeAction(listOf(content, FinishableAction()))),
        )
        val parent = FrameLayout(activity)
        val inAppView = FrameLayout(activity).also { parent.addView(it) }
        val bar = RatingWidget(meta(), ViewType.CUSTOM_RATING, inAppView)
            .createView(widget, Orientation.VERTICAL, none) as RatingBar
        // Rating 2 has no icon, so the content is untouched, no data point is written and the
        // in-app view stays attached.
        bar.rating = 2f
        assertEquals("none", content.content)
        assertTrue(rows().isEmpty())
        assertSame(parent, inAppView.parent)
        // Rating 3 has an icon, so its content is set on the action and an INAPP_ACTION data point
        // records it.
        bar.rating = 3f
        assertEquals("three", content.content)
        val row = rows().single()
        assertEquals("INAPP_ACTION", row.getString("name"))
        assertEquals("three", row.getJSONObject("attributes").getString("content"))
        // After that action the in-app view has been removed from its parent.
        assertNull(inAppView.parent)
    }

    @Test
    fun videoViewHoldsWidgetVideo() {
        val widget = Widget(ViewType.VIDEO, VideoComponent(Style(), "file:///clip.mp4"), null)
        val view = VideoWidget(meta(), RelativeLayout(activity)).createVideoView(widget, Orientation.VERTICAL, none)
        val video = (view as FrameLayout).getChildAt(0) as VideoView
        // The VideoView inside the frame points at the component's URL.
        assertEquals("file:///clip.mp4", shadowOf(video).videoURIString)
    }

    @Test
    fun videoViewErrors() {
        fun make(c: WidgetComponent) =
            runCatching { VideoWidget(meta(), RelativeLayout(activity)).createVideoView(Widget(ViewType.VIDEO, c, null), Orientation.VERTICAL, none) }
                .exceptionOrNull()
        // A null URL gives a VideoCreationException, and a component that is not a VideoComponent
        // gives a WidgetCreationException.
        assertTrue(make(VideoComponent(Style(), null)) is VideoCreationException)
        assertTrue(make(WidgetComponent(Style())) is WidgetCreationException)
    }
}
