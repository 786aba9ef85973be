/*
 * Small Android helpers for detecting the device type and running work on the main thread.
 */
package coreutils

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper

fun isTv(context: Context): Boolean =
    context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

// Runs at once on the main thread, otherwise posts to it.
fun runOnMainThread(block: () -> Unit) {
    // A posted block runs later, so the caller cannot count on it having run when this returns.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}
