/*
 * Shared base for widget builders holding the builder meta, plus the mapping from the campaign
 * Visibility enum to Android View constants.
 */
package app.inapp.widget

import android.view.View
import android.widget.TextView
import campaign.WidgetComponent
import enums.Visibility
import inapp.view.addNextFocusToTheView
import inappmodel.WidgetBuilderMeta

open class BaseWidget(val widgetBuilderMeta: WidgetBuilderMeta) {

    // What every widget's view takes from its component: a text view's text, and the next-focus
    // navigation.
    fun applyCommonStyle(view: View, component: WidgetComponent) {
        // Other view types keep their text untouched; a null content leaves a text view showing
        // nothing.
        if (view is TextView) view.text = component.content
        addNextFocusToTheView(widgetBuilderMeta.sdkInstance, view, component.style.nextFocusNavigation)
    }
}

internal fun Visibility.toVisibility(): Int = when (this) {
    Visibility.VISIBLE -> View.VISIBLE
    Visibility.INVISIBLE -> View.INVISIBLE
    Visibility.GONE -> View.GONE
}
