/*
 * Turns identifier changes into data point rows in the instance's database. Both IdentifierTracker
 * methods build an attributes object and hand it to trackDataPoint. trackDataPoint wraps the
 * object with the event name, stamps the current time and inserts the row through the shared
 * adapter.
 */
package tracking

import core.storage.EntityMapper
import database.TABLE_DATA_POINTS
import entity.DataPointEntity
import model.SdkInstance
import org.json.JSONObject
import storage.StorageProvider
import utils.TimeUtils

/**
 * Records an event as a data point row: details are {"name": name, "attributes": attributes}.
 */
fun trackDataPoint(sdkInstance: SdkInstance, name: String, attributes: JSONObject) {
    val details = JSONObject().put("name", name).put("attributes", attributes)
    val dataPoint = DataPointEntity(-1L, TimeUtils.currentMillis(), details.toString())
    StorageProvider.dbAdapter(sdkInstance.context, sdkInstance)
        .insert(TABLE_DATA_POINTS, EntityMapper(sdkInstance.context, sdkInstance).dataPointValues(dataPoint))
}

object IdentifierTracker {
    fun onIdentifiersSet(sdkInstance: SdkInstance, identifiers: Map<String, String>) {
        trackDataPoint(sdkInstance, "USER_IDENTIFIERS_SET", JSONObject().put("identifiers", JSONObject(identifiers)))
    }

    fun onIdentifiersUpdated(sdkInstance: SdkInstance, identifiers: Map<String, String>, previous: Map<String, String>) {
        trackDataPoint(
            sdkInstance,
            "USER_IDENTIFIERS_UPDATED",
            JSONObject().put("identifiers", JSONObject(identifiers)).put("previous_identifiers", JSONObject(previous)),
        )
    }
}
