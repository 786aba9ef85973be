/*
 * Helpers that the in-app view engine calls while building and removing campaign views: they turn
 * style and position data into Android gravity, padding, margins, drawables, color state lists and
 * bitmaps, and they attach focus, key and click handling to views. Back-key handling runs from
 * handleBackPress to a key listener, which removes the in-app view from its parent and then calls
 * handleDismissForTV to drop the cached view and notify the controller. Clicks go through
 * setClickActions, which passes each action to an InAppDismisser built for the current activity.
 * On TV, sending the app to the background walks the cached campaign metadata and runs the same
 * removal and dismiss path for every campaign that has a cached view. The shared state is
 * InAppCache's view map and campaign-meta map, plus the controller that InAppInstanceRegistry
 * returns for the SDK instance.
 */
package inapp.view

import action.Action
import actiontype.ContentAction
import actiontype.FinishableAction
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import cache.InAppCache
import campaign.Border
import campaign.CampaignPayload
import campaign.HtmlPayload
import campaign.NudgePayload
import campaign.RgbaColor
import campaign.Spacing
import campaign.Widget
import com.moengage.inapp.internal.a_2
import com.moengage.inapp.internal.d_2
import coreutils.isTv
import coreutils.runOnMainThread
import enums.Alignment
import enums.DismissReason
import enums.Orientation
import enums.ViewAlignment
import exceptions.InAppPositionException
import app.inapp.InAppDismisser
import app.inapp.InAppInstanceRegistry
import inapp.createMeta
import inapp.dismissInApp
import inapp.removeNudge
import logging.Logger
import meta.InAppConfigMeta
import model.Dimensions
import model.SdkInstance
import placement.InAppPosition
import styles.ContainerStyle
import styles.NextFocusNavigation
import styles.Style
import styles.TextStyle
import units.transformToPx

private const val TAG = "InApp_8.8.0_ViewEngineUtils"

/**
 * Makes focusView take focus and listen for the back key so that back closes the in-app view.
 * Non-intrusive campaigns are left alone and keep no key handling. The rest runs on the main
 * thread because it changes view focus and listeners.
 */
internal fun handleBackPress(
    sdkInstance: SdkInstance,
    context: Context,
    focusView: View,
    inAppView: View,
    payload: HtmlPayload
) {
    sdkInstance.logger.log {
        "$TAG handleBackPress() : will set back press handling, inAppView.id: ${inAppView.id} " +
                "focusView.id: ${focusView.id}"
    }
    if (payload.campaignType == "NON_INTRUSIVE") {
        return
    }
    runOnMainThread {
        focusView.apply {
            // Focusable in touch mode is needed as well; otherwise requestFocus fails while the
            // device is in touch mode, and focusView would never receive key events.
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
        setOnKeyListener(context, sdkInstance, focusView, inAppView, payload)
    }
}

internal fun setOnKeyListener(
    context: Context,
    sdkInstance: SdkInstance,
    focusView: View,
    inAppView: View,
    payload: HtmlPayload
) {
    sdkInstance.logger.log { "$TAG setOnKeyListener() : " }
    // The listener is set on focusView, the view that took focus, but the view it removes is
    // inAppView.
    focusView.setOnKeyListener { _, keyCode, event ->
        handleKeyEvent(sdkInstance, payload, context, inAppView, keyCode, event)
    }
}

/**
 * Only the ACTION_DOWN event of the back key is consumed (it returns true). The matching ACTION_UP
 * and all other keys return false, so they reach the normal handling. A missing ContainerStyle or
 * a null parent makes a cast throw. That exception is logged, and the event is reported as not
 * consumed.
 */
private fun handleKeyEvent(
    sdkInstance: SdkInstance,
    payload: HtmlPayload,
    context: Context,
    inAppView: View,
    keyCode: Int,
    event: KeyEvent
): Boolean {
    try {
        sdkInstance.logger.log {
            "$TAG setOnKeyListener() : action: ${event.action} keyCode: $keyCode"
        }
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            sdkInstance.logger.log { "$TAG setOnKeyListener() : on back button pressed" }
            val containerStyle = payload.style.containerStyle as ContainerStyle

            containerStyle.animation?.let {
                // An exitAnimation of -1 means no exit animation is set, so the view is removed
                // with no animation attached.
                if (it.exitAnimation != -1) {
                    sdkInstance.logger.log { "$TAG setOnKeyListener() : animate exit" }
                    val animation: Animation = AnimationUtils.loadAnimation(context, it.exitAnimation)
                    // fillAfter keeps the view in its final animated state instead of snapping
                    // back once the animation ends.
                    animation.fillAfter = true
                    inAppView.animation = animation
                }
            }
            sdkInstance.logger.log { "$TAG setOnKeyListener() : removing view" }
            (inAppView.parent as ViewGroup).removeView(inAppView)
            // The view is removed before the dismissal is handled.
            handleDismissForTV(sdkInstance, createMeta(payload, sdkInstance))
            return true
        }
    } catch (exception: Throwable) {
        sdkInstance.logger.log(1, exception) { "$TAG setOnKeyListener() : " }
    }
    sdkInstance.logger.log { "$TAG setOnKeyListener() :" }
    return false
}

// Grows each side of the container's padding by the given amount
internal fun addPaddingToContainer(padding: Int, containerLayout: RelativeLayout) {
    // A padding of zero leaves the container as it is. Otherwise the amount is added on top of
    // whatever padding the container already has, so calling this twice adds it twice.
    if (padding != 0) {
        val currentPadding = Spacing(
            containerLayout.paddingLeft,
            containerLayout.paddingRight,
            containerLayout.paddingTop,
            containerLayout.paddingBottom
        )
        containerLayout.setPadding(
            currentPadding.left + padding,
            currentPadding.top + padding,
            currentPadding.right + padding,
            currentPadding.bottom + padding
        )
    }
}

/**
 * Applies the focused font size when the button gains focus and goes back to the normal size when
 * it loses focus. Views that are not Button are ignored. The widget's style must be a TextStyle,
 * or the cast throws.
 */
internal fun updateTextSizeOnFocusChange(
    sdkInstance: SdkInstance,
    view: View,
    widget: Widget,
    hasFocus: Boolean

) {
    sdkInstance.logger.log { "$TAG updateTextSizeOnFocusChange() : hasFocus:$hasFocus" }
    // Only Button views change size; the focused size is used only when focused and a focused
    // style with a font exists.
    if (view is Button) {
        val style = widget.component.style as TextStyle
        var fontSize = style.font.size
        // If a focused style exists but has no font, the normal size is kept even while focused.
        if (hasFocus && style.focusedStyle?.font != null) {
            fontSize = style.focusedStyle.font.size
        }

        sdkInstance.logger.log { "$TAG updateTextSizeOnFocusChange() : size $fontSize" }
        // TextView.setTextSize(float) reads the value in scaled pixels (sp).
        view.setTextSize(fontSize)
    }
}

/**
 * A null action list attaches no click listener at all. An empty list still attaches a listener,
 * and that listener does nothing.
 */
internal fun setClickActions(
    sdkInstance: SdkInstance,
    view: View,
    actions: List<Action>?,
    inAppView: View,
    payload: HtmlPayload
) {
    sdkInstance.logger.log { "$TAG addAction() : will add action" }
    if (actions == null) {
        sdkInstance.logger.log { "$TAG addAction() : View does not have any actionType." }
        return
    }

    view.setOnClickListener {
        performActions(sdkInstance, actions, inAppView, payload)
    }
}

/**
 * Runs the actions in list order through one InAppDismisser. An exception from any action is
 * caught once around the loop, so the actions after it are skipped. If there is no current
 * activity, none of the actions run.
 */
private fun performActions(
    sdkInstance: SdkInstance,
    actions: List<Action>,
    inAppView: View,
    payload: HtmlPayload
) {
    try {
        sdkInstance.logger.log {
            "$TAG onClick() : Will try to execute actionType: $actions"
        }
        val activity = d_2.g() ?: run {
            sdkInstance.logger.log { "$TAG onClick() : Activity is null, Returning" }
            return
        }
        val inAppDismisser = InAppDismisser(activity, sdkInstance)
        actions.forEach { action ->
            sdkInstance.logger.log {
                "$TAG onClick() : Will execute actionType: $action"
            }
            inAppDismisser.performAction(inAppView, action, payload)
        }
    } catch (exception: Throwable) {
        sdkInstance.logger.log(1, exception) { "$TAG onClick() : Error." }
    }
}

/**
 * Each direction gets the payload value plus the same fixed offset. For example, down = 2 sets
 * nextFocusDownId to 30002. The target views must carry ids with that same offset, or focus does
 * not move there.
 */
internal fun addNextFocusToTheView(sdkInstance: SdkInstance, view: View, nextFocusNavigation: NextFocusNavigation?) {
    sdkInstance.logger.log { "$TAG addNextFocusToTheView() : $nextFocusNavigation" }
    if (nextFocusNavigation == null) {
        sdkInstance.logger.log { "$TAG addNextFocusToTheView() : nextFocusNavigation is null" }
        return
    }

    view.nextFocusUpId = nextFocusNavigation.up + 30000
    view.nextFocusRightId = nextFocusNavigation.right + 30000
    view.nextFocusDownId = nextFocusNavigation.down + 30000
    view.nextFocusLeftId = nextFocusNavigation.left + 30000
    sdkInstance.logger.log { "$TAG addNextFocusToTheView() : next focus IDs on the view are set." }
}

/**
 * If the container alignment is NONE (toGravity gives null), a vertical parent centers the view
 * horizontally. A horizontal parent leaves whatever gravity the layout params already have.
 */
internal fun applyFrameLayoutGravity(layoutParams: FrameLayout.LayoutParams, parentOrientation: Orientation, inAppStyle: Style) {
    val gravity = toGravity(inAppStyle.containerAlignment)

    when {
        gravity != null -> {
            layoutParams.gravity = gravity
        }
        parentOrientation == Orientation.VERTICAL -> {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        }
    }
}

/**
 * Same rule as applyFrameLayoutGravity, applied to LinearLayout params.
 */
internal fun applyLinearLayoutGravity(layoutParams: LinearLayout.LayoutParams, parentOrientation: Orientation, inAppStyle: Style) {
    val gravity = toGravity(inAppStyle.containerAlignment)

    when {
        gravity != null -> {
            layoutParams.gravity = gravity
        }
        parentOrientation == Orientation.VERTICAL -> {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        }
    }
}

/**
 * NONE maps to null so that each caller can choose its own fallback instead of receiving a
 * gravity.
 */
internal fun toGravity(viewAlignment: ViewAlignment): Int? = when (viewAlignment) {
    ViewAlignment.LEFT -> Gravity.START
    ViewAlignment.RIGHT -> Gravity.END
    ViewAlignment.CENTER -> Gravity.CENTER
    ViewAlignment.TOP -> Gravity.TOP
    ViewAlignment.BOTTOM -> Gravity.BOTTOM
    ViewAlignment.NONE -> null
}


internal fun setContainerGravity(
    container: LinearLayout,
    viewAlignment: ViewAlignment
) {
    val gravity = toGravity(viewAlignment)

    Logger.print {
        "$TAG setContainerGravity(): viewAlignment: $viewAlignment, gravity: $gravity"
    }
    // A null gravity (NONE) falls back to horizontal centering of the container's children.
    container.gravity = gravity ?: Gravity.CENTER_HORIZONTAL
}

/**
 * For regular nudges, TOP and BOTTOM are centered horizontally, and the corner positions pin to
 * start or end. Any other position throws InAppPositionException, which
 * setLayoutGravityFromPosition passes on to its caller.
 */
private fun getLayoutGravityFromPosition(
    sdkInstance: SdkInstance,
    position: InAppPosition
): Int {
    sdkInstance.logger.log {
        "$TAG getLayoutGravityFromPosition(): will try to provide gravity for position: $position"
    }

    val gravity = when (position) {
        InAppPosition.TOP -> Gravity.CENTER_HORIZONTAL or Gravity.TOP
        InAppPosition.BOTTOM -> Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        InAppPosition.BOTTOM_LEFT -> Gravity.START or Gravity.BOTTOM
        InAppPosition.BOTTOM_RIGHT -> Gravity.END or Gravity.BOTTOM

        else -> throw InAppPositionException("Unsupported InApp position: $position")
    }

    sdkInstance.logger.log { "$TAG getLayoutGravityFromPosition(): layout gravity: $gravity" }
    return gravity
}

@Throws(InAppPositionException::class)
internal fun getLayoutGravityFromPositionForHtmlNudge(
    sdkInstance: SdkInstance,
    position: InAppPosition
): Int {
    sdkInstance.logger.log {
        "$TAG getLayoutGravityFromPositionForHtmlNudge(): will try to provide gravity for position: $position"
    }

    // Unlike the non-HTML mapping, TOP and BOTTOM here sit at the start edge instead of being
    // centered, and BOTTOM gives the same result as BOTTOM_LEFT.
    val gravity = when (position) {
        InAppPosition.TOP -> Gravity.TOP or Gravity.START
        InAppPosition.BOTTOM, InAppPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
        InAppPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.END

        else -> throw InAppPositionException("Unsupported InApp position: $position")
    }

    sdkInstance.logger.log { "$TAG getLayoutGravityFromPositionForHtmlNudge(): layout gravity: $gravity" }
    return gravity
}

/**
 * Draws the resource into a new ARGB_8888 bitmap of the drawable's intrinsic size. It returns null
 * when the resource gives no drawable or when any step throws. For example, a drawable with no
 * intrinsic size reports -1, and createBitmap rejects non-positive sizes.
 */
internal fun generateBitmapFromRes(
    sdkInstance: SdkInstance,
    context: Context,
    resId: Int
): Bitmap? {
    try {
        sdkInstance.logger.log {
            "$TAG generateBitmapFromRes(): will generate bitmap for resId: $resId"
        }
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null

        // The bounds must match the bitmap size before drawing, or the drawable paints at its old
        // bounds, or at none.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        drawable.draw(canvas)

        sdkInstance.logger.log {
            "$TAG generateBitmapFromRes(): generated bitmap for resId: $resId"
        }
        return bitmap
    } catch (exception: Throwable) {
        sdkInstance.logger.log(1, exception) {
            "$TAG generateBitmapFromRes() : "
        }
        return null
    }
}

/**
 * Passing true enables bilinear filtering, which smooths the result at the cost of speed.
 */
internal fun scaleBitmap(imageBitmap: Bitmap, bitmapDimension: Dimensions): Bitmap {
    return Bitmap.createScaledBitmap(
        imageBitmap,
        bitmapDimension.width,
        bitmapDimension.height,
        true
    )
}

internal fun getBorderDrawable(border: Border, screenDensity: Float): GradientDrawable {
    return applyBorder(border, GradientDrawable(), screenDensity)
}

/**
 * Radius and width come in density-independent units and are multiplied by screen density. For
 * example, a width of 2.0 at density 2.75 gives 5.5, which toInt truncates to a 5 px stroke. A
 * stroke is drawn only when a color is present and the width is non-zero. The drawable passed in
 * is changed in place and also returned.
 */
internal fun applyBorder(border: Border, drawable: GradientDrawable, screenDensity: Float): GradientDrawable {
    if (border.radius != 0.0) {
        drawable.cornerRadius = border.radius.toFloat() * screenDensity
    }

    if (border.color != null && border.width != 0.0) {
        val strokeWidth = border.width * screenDensity
        drawable.setStroke(strokeWidth.toInt(), getColorInt(border.color))
    }
    return drawable
}

internal fun getColorInt(color: RgbaColor): Int {
    // Alpha comes as a fraction and is scaled to 0 to 255 with rounding. For example, 0.5 gives
    // 128.0, which becomes 128, and 1.0 gives 255.5, which truncates to 255. Red, green and blue
    // are used as given.
    return Color.argb((color.alpha * 255.0f + 0.5f).toInt(), color.red, color.green, color.blue)
}

/**
 * Either argument may be null. With neither one, the result is an empty GradientDrawable with no
 * fill and no border.
 */
internal fun getContainerDrawable(
    color: RgbaColor?,
    border: Border?,
    screenDensity: Float
): GradientDrawable {

    val gradientDrawable = GradientDrawable()

    color?.let { gradientDrawable.setColor(getColorInt(it)) }

    border?.let {
        applyBorder(it, gradientDrawable, screenDensity)
    }

    return gradientDrawable
}

/**
 * Builds the states so that the focused entry, when present, comes before the catch-all empty
 * state. ColorStateList uses the first spec that matches, and an empty spec matches every state,
 * so the catch-all must come last. For example, with a focused font the result is states
 * [[focused], []] with colors [focused, normal]. Without one it collapses to [[]] with the single
 * normal color.
 */
internal fun getFontColorStateList(sdkInstance: SdkInstance, style: TextStyle): ColorStateList {
    sdkInstance.logger.log { "$TAG getFontColorStateList() : " }

    val colorList = arrayListOf<Int>()
    // -1 marks a state slot that has not been filled
    var states: Array<IntArray> = Array(2) { intArrayOf(-1) }

    if (style.focusedStyle?.font != null) {
        sdkInstance.logger.log { "$TAG getFontColorStateList() : adding color" }
        colorList.add(getColorInt(style.focusedStyle.font.activeColor))
        states[0] = intArrayOf(android.R.attr.state_focused)
    }

    states[1] = intArrayOf()
    colorList.add(getColorInt(style.font.activeColor))

    // Slot 0 still holds the -1 marker only when no focused font was added. Dropping that slot
    // keeps the states array the same length as the one-color list.
    if (states[0][0] == -1) {
        states = arrayOf(states[1])
    }

    return ColorStateList(states, colorList.toIntArray()).also {
        sdkInstance.logger.log { "$TAG getFontColorStateList() : states: ${states.contentToString()}" }
    }
}

/**
 * The ContentAction entries are updated in place and the same list is returned. Other action types
 * are left untouched.
 */
internal fun applyContentToActions(actions: List<Action>, content: String): List<Action> {
    actions.filterIsInstance<ContentAction>().forEach { action ->
        action.updateContent(content)
    }
    return actions
}

/**
 * All four margins, the top and bottom ones included, are converted against the parent's width.
 */
internal fun setMargin(layoutParams: LinearLayout.LayoutParams, style: Style, parentViewDimensions: Dimensions) {
    val margin = style.margin
    layoutParams.leftMargin = transformToPx(margin.left, parentViewDimensions.width)
    layoutParams.rightMargin = transformToPx(margin.right, parentViewDimensions.width)
    layoutParams.topMargin = transformToPx(margin.top, parentViewDimensions.width)
    layoutParams.bottomMargin = transformToPx(margin.bottom, parentViewDimensions.width)
}

/**
 * Using the background as the outline, with clipping on, crops the view's content to the
 * drawable's shape, such as rounded corners.
 */
internal fun setBackgroundWithOutline(view: View, drawable: Drawable) {
    view.background = drawable
    view.outlineProvider = ViewOutlineProvider.BACKGROUND
    view.clipToOutline = true
}

/**
 * The focused state is added before the default state because StateListDrawable picks the first
 * matching entry. If the style has no background, no default entry is added, and the view then
 * shows nothing in any state that is not focused.
 */
internal fun getStateListDrawable(sdkInstance: SdkInstance, screenDensity: Float, style: TextStyle): StateListDrawable {
    sdkInstance.logger.log { "$TAG getStateLisDrawable() : " }

    return StateListDrawable().apply {
        if (style.focusedStyle != null) {
            val color = style.focusedStyle.background?.activeColor

            val drawable = getContainerDrawable(
                color = color,
                border = style.focusedStyle.border,
                screenDensity = screenDensity
            )
            addState(intArrayOf(android.R.attr.state_focused), drawable)
        }

        if (style.background != null) {
            val stateDrawable = getContainerDrawable(
                color = style.background.activeColor,
                border = style.border,
                screenDensity = screenDensity
            )

            addState(intArrayOf(), stateDrawable)
        }
        sdkInstance.logger.log { "$TAG getStateLisDrawable() : completed" }
    }
}

internal fun setLayoutGravityFromPosition(
    sdkInstance: SdkInstance,
    layoutParams: FrameLayout.LayoutParams,
    inAppPosition: InAppPosition
) {
    layoutParams.gravity = getLayoutGravityFromPosition(sdkInstance, inAppPosition)
}

/**
 * Calls the in-app handler's v with the config meta and context, and then its z with the campaign
 * id. Both calls get the result of d_2.j(), and they run in that order.
 */
fun showCampaign(sdkInstance: SdkInstance, inAppConfigMeta: InAppConfigMeta, context: Context) {
    val inAppHandler = InAppInstanceRegistry.getInAppController(sdkInstance)
        .getInAppHandler()
    inAppHandler.v(
        inAppConfigMeta,
        d_2.j(),
        context,
    )
    inAppHandler.z(
        d_2.j(),
        inAppConfigMeta.campaignId
    )
}

/**
 * For handling View Dismissing
 */
internal fun handleDismissForTV(
    sdkInstance: SdkInstance,
    inAppConfigMeta: InAppConfigMeta
) {
    try {
        sdkInstance.logger.log { "$TAG handleDismissForTV() : " }
        val inAppHandler =
            InAppInstanceRegistry.getInAppController(sdkInstance).getInAppHandler()

        sdkInstance.logger.log { "$TAG handleDismissForTV() : handle dismiss" }

        d_2.A(false)
        a_2.a().f()
        //  Remove the inAppView from Cache
        InAppCache.getViewMap().remove(inAppConfigMeta.campaignId)

        InAppInstanceRegistry.getInAppController(sdkInstance)
            .onDismissed(inAppConfigMeta, DismissReason.DISMISS)

        sdkInstance.logger.log { "$TAG handleDismissForTV() : removing runnables" }
        inAppHandler.y()
    } catch (exception: Throwable) {
        sdkInstance.logger.log { "$TAG handleDismissForTV() : " }
    }
}

/**
 * The view must already have RelativeLayout.LayoutParams, or the cast throws, and nothing here
 * catches it. Rules are added on top of any existing ones, so calling it again with a different
 * alignment can leave conflicting rules. Alignments not listed add nothing.
 */
internal fun alignContainer(sdkInstance: SdkInstance, view: View, alignment: Alignment) {
    sdkInstance.logger.log { "$TAG alignContainer() : alignment: $alignment" }
    val params = view.layoutParams as RelativeLayout.LayoutParams

    when (alignment) {
        Alignment.TOP_LEFT -> {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        Alignment.TOP_RIGHT -> {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        Alignment.BOTTOM_LEFT -> {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        Alignment.BOTTOM_RIGHT -> {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        Alignment.CENTER -> {
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        }
        else -> {
        }
    }
    // Setting the layout params again makes the view request a new layout so the new rules take
    // effect.
    view.layoutParams = params
}

/**
 * Acts only when in-app is enabled and the device is a TV. It also requires the current activity's
 * class name to match the in-app activity name exactly; a subclass would not match. finish() is
 * posted to the main thread, and then this call polls until the activity is finishing or d_2
 * reports a different current activity.
 */
internal fun dismissMoEngageActivityIfNeeded(sdkInstance: SdkInstance, context: Context) {
    if (!sdkInstance.config().inApp.isEnabled || !isTv(context)) {
        return
    }
    val activity = d_2.g()
    if (activity == null) {
        sdkInstance.logger.log { "$TAG dismissMoEngageActivityIfNeeded() : " }
        return
    }
    if (activity::class.java.name != "com.moengage.inapp.internal.activity.MoEInAppActivity") {
        return
    }
    //if current activity is MoEInAppActivity then finish it
    sdkInstance.logger.log { "$TAG dismissMoEngageActivityIfNeeded() : Finishing MoEngage Activity" }
    runOnMainThread {
        activity.finish()
    }
    // wait till the activity is finishing or another activity has replaced it; on the main thread
    // finish() has already run, and in the background no other activity comes
    var activityName: String?
    do {
        activityName = d_2.i()
    } while (!activity.isFinishing && (d_2.g() == null || activityName == null ||
        activityName == "com.moengage.inapp.internal.activity.MoEInAppActivity")
    )
}

/**
 * Only non-intrusive campaigns with an HTML or nudge payload are removed. Other payload types
 * return without any change.
 */
internal fun removeNonIntrusiveNudgeFromCache(sdkInstance: SdkInstance, campaignPayload: CampaignPayload) {
    sdkInstance.logger.log { "$TAG removeNonIntrusiveNudgeFromCache() : " }
    if (campaignPayload.campaignType != "NON_INTRUSIVE") {
        return
    }
    val inAppPosition: InAppPosition = when (campaignPayload) {
        is HtmlPayload -> campaignPayload.position
        is NudgePayload -> campaignPayload.position
        else -> return
    }
    removeNudge(sdkInstance, inAppPosition, campaignPayload.campaignId)
}

/**
 * Does nothing outside TV. For each campaign in the cached meta map that has a cached view, it
 * removes the view from its parent on the main thread, runs handleDismissForTV and dismissInApp
 * with the app_background reason, and then closes the in-app activity if needed. Campaigns without
 * a cached view are skipped.
 */
internal fun removeViewOnAppBackgroundIfRequired(context: Context, sdkInstance: SdkInstance) {
    sdkInstance.logger.log { "$TAG removeViewOnAppBackgroundIfRequired() : " }
    if (!isTv(context)) {
        sdkInstance.logger.log { "$TAG removeViewOnAppBackgroundIfRequired() : platform type is not tv" }
        return
    }

    val inAppConfigMetaMap = InAppCache.getCampaignMetaMap(sdkInstance)
    for ((campaignId, inAppMeta) in inAppConfigMetaMap) {
        sdkInstance.logger.log { "$TAG removeViewOnAppBackgroundIfRequired() : removing $campaignId" }

        val inAppView = InAppCache.getViewMap()[campaignId] ?: continue

        // The view reference is captured in this local value. The removal still finds the view
        // even though handleDismissForTV drops it from the view map before the posted block may
        // run.
        runOnMainThread {
            (inAppView.parent as ViewGroup).removeView(inAppView)
        }

        handleDismissForTV(sdkInstance, inAppMeta)

        dismissInApp(
            context,
            sdkInstance,
            inAppMeta,
            "app_background",
        )

        sdkInstance.logger.log { "$TAG removeViewOnAppBackgroundIfRequired() : view removed for $campaignId" }
        dismissMoEngageActivityIfNeeded(sdkInstance, context)
    }
}

/**
 * Util to evaluate and hide soft keyboard if visible.
 */
internal fun hideSoftKeyBoard(sdkInstance: SdkInstance, view: View?) {
    // Hides the keyboard only on TV, using the given view's window token. A null view or a non-TV
    // device returns early, and failures are logged without a stack trace.
    try {
        sdkInstance.logger.log { "$TAG hideSoftKeyBoard() : " }
        if (view == null) {
            sdkInstance.logger.log { "$TAG hideSoftKeyBoard() : None of the view is in the focus" }
            return
        }

        if (!isTv(view.context)) {
            sdkInstance.logger.log { "$TAG hideSoftKeyBoard() : Not a TV platform, keyboard hiding not required" }
            return
        }

        val inputMethodManager =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    } catch (exception: Throwable) {
        sdkInstance.logger.log { "$TAG hideSoftKeyBoard() : " }
    }
}

/**
 * Returns the first FinishableAction in list order. A null list, an empty list or a list with no
 * such action gives null.
 */
internal fun findFirstActionOfType(actions: List<Action>?): FinishableAction? {
    actions ?: return null
    return actions.filterIsInstance<FinishableAction>().getOrNull(index = 0)
}
