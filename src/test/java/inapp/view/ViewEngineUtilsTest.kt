/*
 * Tests the view engine's in-app helpers on a Robolectric activity whose content is a FrameLayout
 * root. It covers back-key and click handling that dismiss a campaign, focus ids and
 * focus-dependent text styling, and the mapping of alignments and positions to gravities and
 * layout rules. It also covers margins and padding, colours and drawables, removal when the app
 * goes to the background, and action-list helpers. Views under test are attached to root, so a
 * removal shows as a null parent. cacheView puts a view and its campaign meta into InAppCache,
 * which the dismiss paths read and clear. points() reads the stored data points to see which
 * events were tracked.
 */
package inapp.view

import actiontype.ContentAction
import actiontype.FinishableAction
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity as G
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout as RL
import app.inapp.InAppInstanceRegistry
import cache.InAppCache
import campaign.*
import enums.Alignment.*
import enums.Orientation.*
import enums.ViewAlignment
import enums.ViewType
import exceptions.InAppPositionException
import inapp.createMeta
import model.Dimensions
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import placement.InAppPosition as P
import styles.*
import support.dataPoints
import support.newSdkInstance

@RunWith(RobolectricTestRunner::class)
class ViewEngineUtilsTest {
    private val sdk = newSdkInstance()
    private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = FrameLayout(act).also { act.setContentView(it) }
    /**
     * type chooses between the GENERAL and NON_INTRUSIVE handling that the tests below compare.
     */
    private fun html(id: String, type: String = "GENERAL") = HtmlPayload(id, type, InAppStyle(ContainerStyle(null)), P.BOTTOM)
    private fun attached() = FrameLayout(act).also { root.addView(it) }
    private fun rgba(r: Int) = RgbaColor(r, 0, 0, 1f)
    /**
     * Gives each data point's details as text, so a test can look for an event name and a campaign
     * id by substring.
     */
    private fun points() = dataPoints(sdk).map { it.toString() }

    @Test
    fun backPressRemovesAndDismissesHtmlInApp() {
        val inApp = cacheView("c1")
        val focus = View(act).also { inApp.addView(it) }
        handleBackPress(sdk, act, focus, inApp, html("c1"))
        // The listener consumes only a back key on ACTION_DOWN. An up event or another key passes
        // through with false and leaves the view attached.
        assertFalse(focus.dispatchKeyEvent(KeyEvent(ACTION_UP, KEYCODE_BACK)))
        assertFalse(focus.dispatchKeyEvent(KeyEvent(ACTION_DOWN, KEYCODE_A)))
        assertSame(root, inApp.parent)
        // Consuming the back press removes the view and drops the campaign from the meta map, the
        // view map and the handler's shown counts.
        assertTrue(focus.dispatchKeyEvent(KeyEvent(ACTION_DOWN, KEYCODE_BACK)))
        assertNull(inApp.parent)
        assertFalse("c1" in InAppCache.getCampaignMetaMap(sdk) || "c1" in InAppCache.getViewMap())
        assertNull(InAppInstanceRegistry.getHandler(sdk).shownCounts["c1"])

        val nudge = attached()
        val f2 = View(act).also { nudge.addView(it) }
        // For a NON_INTRUSIVE campaign the back press is not consumed, and the nudge stays
        // attached.
        handleBackPress(sdk, act, f2, nudge, html("c2", "NON_INTRUSIVE"))
        assertFalse(f2.dispatchKeyEvent(KeyEvent(ACTION_DOWN, KEYCODE_BACK)))
        assertSame(root, nudge.parent)
    }

    @Test
    fun clickActionsRunThroughDismisser() {
        val inApp = attached()
        val button = View(act).also { inApp.addView(it) }
        // The list holds a FinishableAction, so one click removes the container. It also stores an
        // INAPP_ACTION data point that names the campaign.
        setClickActions(sdk, button, listOf(ContentAction("x"), FinishableAction()), inApp, html("c3"))
        button.performClick()
        assertNull(inApp.parent)
        assertTrue(points().any { "INAPP_ACTION" in it && "c3" in it })
        val none = View(act)
        // A null action list sets no click listener at all.
        setClickActions(sdk, none, null, inApp, html("c4"))
        assertFalse(none.hasOnClickListeners())
    }

    @Test
    fun focusIdsAndFocusedTextSize() {
        val v = View(act)
        // Each id is 30000 plus its argument, so the arguments run up, right, down, left: 1 gives
        // 30001 for up and 4 gives 30004 for left.
        addNextFocusToTheView(sdk, v, NextFocusNavigation(1, 2, 3, 4))
        assertEquals(listOf(30001, 30002, 30003, 30004), listOf(v.nextFocusUpId, v.nextFocusRightId, v.nextFocusDownId, v.nextFocusLeftId))
        val style = TextStyle(Font("f", 10f, rgba(1)), focusedStyle = FocusedStyle(Font("f", 20f, rgba(2)), null, null))
        val widget = Widget(ViewType.TEXT, WidgetComponent(style), null)
        val b = Button(act)
        // Focus picks the focused font's size over the base font's: 20 while focused, then 10
        // again when focus is lost.
        updateTextSizeOnFocusChange(sdk, b, widget, true)
        assertEquals(20f, b.textSize, 0.01f)
        updateTextSizeOnFocusChange(sdk, b, widget, false)
        assertEquals(10f, b.textSize, 0.01f)
        // A focused style with a background but no font leaves the base size of 12 in force even
        // while focused.
        val noFont = TextStyle(Font("f", 12f, rgba(1)), focusedStyle = FocusedStyle(null, Background(rgba(3)), null))
        updateTextSizeOnFocusChange(sdk, b, Widget(ViewType.TEXT, WidgetComponent(noFont), null), true)
        assertEquals(12f, b.textSize, 0.01f)
    }

    @Test
    fun gravities() {
        // toGravity maps the entries in declaration order. The last entry has no gravity and gives
        // null.
        assertEquals(listOf(G.START, G.END, G.CENTER, G.TOP, G.BOTTOM, null), ViewAlignment.entries.map(::toGravity))
        val right = Style(containerAlignment = ViewAlignment.RIGHT)
        val fp = FrameLayout.LayoutParams(1, 1)
        applyFrameLayoutGravity(fp, HORIZONTAL, right)
        assertEquals(G.END, fp.gravity)
        // In horizontal orientation a style with no alignment leaves the gravity as it was: END
        // from the call before. Vertical orientation with a default style sets CENTER_HORIZONTAL.
        applyFrameLayoutGravity(fp, HORIZONTAL, Style())
        assertEquals(G.END, fp.gravity)
        applyFrameLayoutGravity(fp, VERTICAL, Style())
        assertEquals(G.CENTER_HORIZONTAL, fp.gravity)
        val lp = LinearLayout.LayoutParams(1, 1)
        applyLinearLayoutGravity(lp, HORIZONTAL, Style())
        // Horizontal with no alignment leaves -1, the unset gravity that LinearLayout.LayoutParams
        // starts with.
        assertEquals(-1, lp.gravity)
        applyLinearLayoutGravity(lp, HORIZONTAL, right)
        assertEquals(G.END, lp.gravity)
        applyLinearLayoutGravity(lp, VERTICAL, Style())
        assertEquals(G.CENTER_HORIZONTAL, lp.gravity)
        val ll = LinearLayout(act)
        // NONE on a container means centred horizontally at the top.
        setContainerGravity(ll, ViewAlignment.NONE)
        assertEquals(G.CENTER_HORIZONTAL or G.TOP, ll.gravity)
        // BOTTOM_RIGHT becomes END or BOTTOM. NONE has no gravity and throws
        // InAppPositionException, as it does for the HTML nudge variant.
        setLayoutGravityFromPosition(sdk, fp, P.BOTTOM_RIGHT)
        assertEquals(G.END or G.BOTTOM, fp.gravity)
        assertThrows(InAppPositionException::class.java) { setLayoutGravityFromPosition(sdk, fp, P.NONE) }
        // For an HTML nudge, TOP maps to the top-start corner, and BOTTOM maps to bottom-start
        // just like BOTTOM_LEFT.
        assertEquals(listOf(G.TOP or G.START, G.BOTTOM or G.START, G.BOTTOM or G.START, G.BOTTOM or G.END),
            listOf(P.TOP, P.BOTTOM, P.BOTTOM_LEFT, P.BOTTOM_RIGHT).map { getLayoutGravityFromPositionForHtmlNudge(sdk, it) })
        assertThrows(InAppPositionException::class.java) { getLayoutGravityFromPositionForHtmlNudge(sdk, P.NONE) }
    }

    @Test
    fun marginsRulesAndPadding() {
        val lp = LinearLayout.LayoutParams(1, 1)
        // Every margin is a percentage of the width: 10, 20, 30 and 40 percent of 200 give 20, 40,
        // 60 and 80. The height of 1000 plays no part.
        setMargin(lp, Style(margin = Spacing(10, 20, 30, 40)), Dimensions(200, 1000))
        assertEquals(listOf(20, 40, 60, 80), listOf(lp.leftMargin, lp.rightMargin, lp.topMargin, lp.bottomMargin))
        // Each alignment maps to the RelativeLayout verbs it must set, and NONE sets none.
        mapOf(TOP_LEFT to listOf(RL.ALIGN_PARENT_LEFT, RL.ALIGN_PARENT_TOP), BOTTOM_RIGHT to listOf(RL.ALIGN_PARENT_RIGHT, RL.ALIGN_PARENT_BOTTOM),
            CENTER to listOf(RL.CENTER_HORIZONTAL, RL.CENTER_VERTICAL), NONE to listOf()).forEach { (a, rules) ->
            val v = View(act).apply { layoutParams = RL.LayoutParams(1, 1) }
            alignContainer(sdk, v, a)
            // A rule constant is an index into rules, so the indexes of non-zero entries list
            // exactly the verbs set. withIndex yields them in ascending order, which is why each
            // expected list is sorted.
            val set = (v.layoutParams as RL.LayoutParams).rules.withIndex().filter { it.value != 0 }.map { it.index }
            assertEquals(rules, set)
        }
        val rl = RL(act).apply { setPadding(1, 2, 3, 4) }
        // Padding is added to what is already there on every side: 1, 2, 3 and 4 plus 5 give 6, 7,
        // 8 and 9.
        addPaddingToContainer(5, rl)
        assertEquals(listOf(6, 7, 8, 9), listOf(rl.paddingLeft, rl.paddingTop, rl.paddingRight, rl.paddingBottom))
    }

    @Test
    fun coloursAndDrawables() {
        // Alpha is a fraction scaled to 0–255: 0.5 times 255 is 127.5, and 128 is expected, so the
        // value is rounded.
        assertEquals(Color.argb(128, 1, 2, 3), getColorInt(RgbaColor(1, 2, 3, 0.5f)))
        // Radius and stroke width are multiplied by the density argument: 8 times 2 gives a radius
        // of 16, and 1.5 times 2 gives a stroke of 3.
        val d = applyBorder(Border(rgba(255), 1.5, 8.0), GradientDrawable(), 2f)
        assertEquals(16f, d.cornerRadius, 0f)
        assertEquals(3, shadowOf(d).strokeWidth)
        // A border with no colour sets no stroke, so the width stays 0.
        assertEquals(0, shadowOf(applyBorder(Border(null, 1.5, 0.0), GradientDrawable(), 2f)).strokeWidth)
        // With no border the container drawable is just filled with the given colour.
        val c = getContainerDrawable(rgba(9), null, 1f)
        assertEquals(getColorInt(rgba(9)), c.color!!.defaultColor)

        val style = TextStyle(Font("f", 10f, rgba(1)), Background(rgba(3)), FocusedStyle(Font("f", 20f, rgba(2)), Background(rgba(4)), null))
        // StateListDrawable takes the first state set that matches, and the default set matches
        // every state. The focused background must therefore be state 0, ahead of the default at
        // state 1.
        val sl = getStateListDrawable(sdk, 1f, style)
        assertArrayEquals(intArrayOf(android.R.attr.state_focused), sl.getStateSet(0))
        assertEquals(getColorInt(rgba(4)), (sl.getStateDrawable(0) as GradientDrawable).color!!.defaultColor)
        assertEquals(getColorInt(rgba(3)), (sl.getStateDrawable(1) as GradientDrawable).color!!.defaultColor)
        val focused = intArrayOf(android.R.attr.state_focused)
        // The font colours come from the focused font while focused and from the base font
        // otherwise. With no focused style, both states give the base colour.
        val csl = getFontColorStateList(sdk, style)
        assertEquals(getColorInt(rgba(2)), csl.getColorForState(focused, 0))
        assertEquals(getColorInt(rgba(1)), csl.getColorForState(intArrayOf(), 0))
        assertEquals(getColorInt(rgba(1)), getFontColorStateList(sdk, TextStyle(Font("f", 10f, rgba(1)))).getColorForState(focused, 0))

        // A framework drawable gives a bitmap. An id with no resource behind it gives null rather
        // than an exception.
        assertNotNull(generateBitmapFromRes(sdk, act, android.R.drawable.ic_delete))
        assertNull(generateBitmapFromRes(sdk, act, 0x7f0fffff))
    }

    /**
     * Attaches a view and puts it, with its campaign meta, into InAppCache under the same id. That
     * is the state the dismiss and background paths look up.
     */
    private fun cacheView(id: String): FrameLayout {
        val v = attached()
        InAppCache.getViewMap()[id] = v
        InAppCache.getCampaignMetaMap(sdk)[id] = createMeta(html(id), sdk)
        return v
    }

    /**
     * The television qualifier runs this test in TV mode. There, going to the background removes
     * every cached in-app view, drops its meta and tracks INAPP_DISMISSED.
     */
    @Test
    @Config(qualifiers = "television")
    fun onTvBackgroundRemovesViewsAndDismisses() {
        val v = cacheView("t1")
        removeViewOnAppBackgroundIfRequired(act, sdk)
        assertNull(v.parent)
        assertFalse("t1" in InAppCache.getCampaignMetaMap(sdk))
        assertTrue(points().any { "INAPP_DISMISSED" in it && "t1" in it })
        val imm = act.getSystemService(InputMethodManager::class.java)!!
        // hideSoftKeyBoard closes the input that was shown on root.
        imm.showSoftInput(root, 0)
        hideSoftKeyBoard(sdk, root)
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun offTvBackgroundKeepsViewsAndNudgeCacheRemoval() {
        // Off TV the same call leaves the view attached and its meta cached.
        val v = cacheView("p1")
        removeViewOnAppBackgroundIfRequired(act, sdk)
        assertSame(root, v.parent)
        assertTrue("p1" in InAppCache.getCampaignMetaMap(sdk))

        val list = mutableListOf("n1", "h1", "g1", "x1")
        InAppCache.getNudgeMap(sdk)[P.BOTTOM] = list
        // Only NON_INTRUSIVE payloads of NudgePayload or HtmlPayload class leave the position's
        // list. A GENERAL nudge, and a NON_INTRUSIVE payload of another class, stay. The list is
        // changed in place, so the map must hold a mutable list.
        listOf(NudgePayload("n1", "NON_INTRUSIVE", P.BOTTOM), html("h1", "NON_INTRUSIVE"), NudgePayload("g1", "GENERAL", P.BOTTOM),
            object : CampaignPayload("x1", "NON_INTRUSIVE") {}).forEach { removeNonIntrusiveNudgeFromCache(sdk, it) }
        assertEquals(listOf("g1", "x1"), list)
    }

    @Test
    fun firstFinishableAndContent() {
        val c = ContentAction("a")
        val f = FinishableAction()
        // findFirstActionOfType gives the first FinishableAction, and null for a null list or a
        // list without one.
        assertNull(findFirstActionOfType(null))
        assertNull(findFirstActionOfType(listOf(c)))
        assertSame(f, findFirstActionOfType(listOf(c, f, FinishableAction())))
        val list = listOf(c, f)
        // The content is set on the ContentAction objects themselves, and the same list instance
        // is returned.
        assertSame(list, applyContentToActions(list, "b"))
        assertEquals("b", c.content)
    }
}
