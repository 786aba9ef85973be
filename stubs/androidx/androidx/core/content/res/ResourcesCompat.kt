// Stand-in for androidx.core's ResourcesCompat (not served by the registries here): only the
// member this project calls, handing on to the framework.
package androidx.core.content.res

import android.content.Context
import android.graphics.Typeface

object ResourcesCompat {
    /**
     * Calls Resources.getFont, which needs API 26; androidx's ResourcesCompat also loads fonts
     * below that level.
     */
    @JvmStatic
    fun getFont(context: Context, id: Int): Typeface? = context.resources.getFont(id)
}
