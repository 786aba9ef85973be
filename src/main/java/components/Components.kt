/*
 * In-app helpers that hold an instance; InAppTracker turns SdkEvents into data points.
 */
package components

import events.SdkEvent
import model.SdkInstance
import tracking.trackDataPoint

internal class InAppStorage(private val sdkInstance: SdkInstance)

internal class SessionManager(private val sdkInstance: SdkInstance)

internal object InAppTracker {
    // Recorded as a data point; the test in-app meta, when there is one, goes with the attributes.
    fun trackEvent(sdkInstance: SdkInstance, event: SdkEvent) {
        val attributes = event.attributes
        // Written into the event's own attributes object, so the key stays on it if the event is
        // reused.
        event.testInAppMeta?.let { attributes.put("test_inapp_meta", it) }
        trackDataPoint(sdkInstance, event.name, attributes)
    }
}
