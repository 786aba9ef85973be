/*
 * Each event gets a fresh attributes object unless one is passed in.
 */
package events

import org.json.JSONObject

class SdkEvent(val name: String, val attributes: JSONObject = JSONObject(), val testInAppMeta: JSONObject? = null)
