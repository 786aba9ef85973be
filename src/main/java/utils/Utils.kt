/*
 * Small helpers for the current time, the application context, the app version name and a lasting
 * device id.
 */
package utils

import android.content.Context
import java.util.UUID

object TimeUtils {
    fun currentMillis(): Long = System.currentTimeMillis()
}

fun Context.appContext(): Context = applicationContext

fun Context.appVersion(): String =
    packageManager.getPackageInfo(packageName, 0).versionName ?: ""

/**
 * A random id made on first use and kept in the app's private preferences.
 */
fun Context.deviceId(): String {
    val preferences = getSharedPreferences("sdk_device", Context.MODE_PRIVATE)
    return preferences.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("device_id", it).apply() }
}
