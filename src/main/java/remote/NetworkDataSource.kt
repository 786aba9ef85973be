/*
 * A thin layer that hands meta requests to NetworkApi and returns the answer unchanged.
 */
package remote

import model.SdkInstance
import org.json.JSONObject

class NetworkDataSource(private val sdkInstance: SdkInstance, private val networkApi: NetworkApi) {
    fun fetchMeta(userInfo: JSONObject): JSONObject = networkApi.syncMeta(userInfo)
}
