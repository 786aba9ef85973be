/*
 * Level-filtered logging under the tag SDK; the message text is built only when its level passes
 * the filter.
 */
package logging

import android.util.Log

class IdentifierEntry(val name: String, val json: String)

/**
 * Writes through android.util.Log. Levels: 1 error, 2 warn, 3 info, 4 debug, 5 verbose; a message
 * is written only when its level is at most the configured one.
 */
class Logger(private val logLevel: Int) {

    fun log(
        level: Int = 5,
        throwable: Throwable? = null,
        logData: (() -> List<IdentifierEntry>)? = null,
        message: () -> String,
    ) {
        if (level > logLevel) return
        // Each entry is appended as " name: json"; for example, message "sync" with entry (uid,
        // "u1") gives "sync uid: u1".
        val text = message() + logData?.invoke().orEmpty().joinToString("") { " ${it.name}: ${it.json}" }
        // Levels 0 to 5 pick ASSERT through VERBOSE, and any other index falls back to VERBOSE.
        Log.println(PRIORITIES.getOrElse(level) { Log.VERBOSE }, TAG, text)
        throwable?.let { Log.println(Log.ERROR, TAG, Log.getStackTraceString(it)) }
    }

    companion object {
        private const val TAG = "SDK"
        private val PRIORITIES = intArrayOf(Log.ASSERT, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE)

        fun print(message: () -> String) {
            Log.v(TAG, message())
        }
    }
}
