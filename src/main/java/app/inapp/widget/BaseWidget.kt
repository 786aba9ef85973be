package app.inapp.widget

import android.view.View
import campaign.WidgetComponent
import enums.Visibility
import inapp.view.addNextFocusToTheView
import inappmodel.WidgetBuilderMeta

open class BaseWidget(val sdkInstanceBuilderData: WidgetBuilderMeta) {

    // What every widget's view takes from its style: the next-focus navigation.
    fun applyCommonStyle(view: View, component: WidgetComponent) {
        addNextFocusToTheView(sdkInstanceBuilderData.sdkInstance, view, component.style.nextFocusNavigation)
    }
}

internal fun Visibility.toVisibility(): Int = when (this) {
    Visibility.VISIBLE -> View.VISIBLE
    Visibility.INVISIBLE -> View.INVISIBLE
    Visibility.GONE -> View.GONE
}
