/*
 * Process-wide in-memory store for in-app display state; the view map is shared by all instances,
 * while metas and nudge queues are kept apart by instance id.
 */
package cache

import android.view.View
import java.util.concurrent.ConcurrentHashMap
import meta.InAppConfigMeta
import model.SdkInstance
import placement.InAppPosition

/**
 * Views on screen by campaign id, and per instance the metas of campaigns on screen and the nudge
 * campaign ids queued at each position. Concurrent maps, so entries may be removed while iterating.
 */
object InAppCache {
    private val viewMap = ConcurrentHashMap<String, View>()
    private val campaignMetaMaps = ConcurrentHashMap<String, MutableMap<String, InAppConfigMeta>>()
    private val nudgeMaps = ConcurrentHashMap<String, MutableMap<InAppPosition, MutableList<String>>>()

    fun getViewMap(): MutableMap<String, View> = viewMap

    /**
     * Created empty on first ask, so callers always get a map they can change directly, and the
     * same instance id always gets the same map.
     */
    fun getCampaignMetaMap(sdkInstance: SdkInstance): MutableMap<String, InAppConfigMeta> =
        campaignMetaMaps.computeIfAbsent(sdkInstance.instanceMeta.instanceId) { ConcurrentHashMap() }

    fun getNudgeMap(sdkInstance: SdkInstance): MutableMap<InAppPosition, MutableList<String>> =
        nudgeMaps.computeIfAbsent(sdkInstance.instanceMeta.instanceId) { ConcurrentHashMap() }
}
