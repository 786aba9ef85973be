/*
 * Device attributes as one JSON object; a repeated name keeps the last value.
 */
package device

import model.DeviceAttribute
import org.json.JSONObject

fun deviceIdentifiers(deviceAttributes: List<DeviceAttribute>): JSONObject =
    JSONObject().apply { deviceAttributes.forEach { put(it.name, it.value) } }
