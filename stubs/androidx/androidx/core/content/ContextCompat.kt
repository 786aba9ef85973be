// Stand-in for androidx.core's ContextCompat (not served by the registries here): only the
// member this project calls, handing on to the framework.
package androidx.core.content

import android.content.Context
import android.graphics.drawable.Drawable

object ContextCompat {
    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)
}
