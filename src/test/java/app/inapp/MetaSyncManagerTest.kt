/*
 * Robolectric tests for the in-app meta sync manager and InAppInstanceRegistry against a
 * StubServer. Callbacks append "ok" or "fail" to calls, and uids lists the uid of every meta
 * request the server received. Together they check when requestSync sends a request for each sync
 * type and user. They also check what a sync stores, how a request made during a sync is handled,
 * which failures record an event, and that the registry keeps one object of each kind per
 * instance.
 */
package app.inapp

import android.content.Context
import campaign.NudgePayload
import data.DataPayload
import data.UserDataWrapper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import local.DeviceDataSource
import model.SdkInstance
import model.SyncType
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import placement.InAppPosition
import server.StubServer
import storage.StorageProvider
import support.dataPoints
import support.newSdkInstance

@RunWith(RobolectricTestRunner::class)
class MetaSyncManagerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()
    private val ok: (Context) -> Unit = { calls += "ok" }
    private val fail: (Context) -> Unit = { calls += "fail" }

    /**
     * For "u1" the default identities are {"email":"u1@x"}; ids can be replaced or set to null.
     */
    private fun user(uid: String?, ids: Map<String, String>? = mapOf("email" to "$uid@x")) =
        UserDataWrapper(DataPayload(mapOf("uid" to uid, "identities" to ids)))

    private fun uids(server: StubServer, sdk: SdkInstance) =
        server.metaRequests(sdk.instanceMeta.instanceId).map { it.getString("uid") }

    /**
     * Only the data points named TEST_INAPP_META_SYNC_FAIL are counted.
     */
    private fun failEvents(sdk: SdkInstance) = dataPoints(sdk).filter { it.optString("name") == "TEST_INAPP_META_SYNC_FAIL" }

    @Test
    fun immediateSyncSendsUserStoresTimeAndResetsCampaigns() = StubServer().use { server ->
        val sdk = newSdkInstance(server.host)
        val campaigns = JSONArray().put(JSONObject().put("campaign_id", "c1"))
        server.registerApp(sdk.instanceMeta.instanceId, campaigns)
        val manager = InAppInstanceRegistry.getMetaSyncManager(sdk)
        // An immediate sync for a new user sends one request, runs ok, stores a sync time and
        // holds the campaigns the server answered with.
        manager.requestSync(ctx, SyncType.IMMEDIATE, user("u1"), ok, fail)
        assertEquals(listOf("u1"), uids(server, sdk))
        assertEquals(listOf("ok"), calls)
        assertTrue(InAppInstanceRegistry.getRepository(ctx, sdk).getLastSyncTime() > 0)
        val held = InAppInstanceRegistry.getCampaignManager(ctx, sdk).campaigns
        assertEquals(campaigns.toString(), JSONArray(held).toString())
        // The manager compares with the user of its last full fetch (from storage).
        StorageProvider.getUserStorage(ctx, sdk).run { setUniqueId("u1"); updateIdentifiers(mapOf("email" to "u1@x")) }
        manager.fetchUserIdentitiesAndSyncMeta(ctx, ok, fail)
        manager.requestSync(ctx, SyncType.IMMEDIATE, user("u1"), ok, fail)
        // The fetch and the repeated sync together add one more request, also for u1.
        assertEquals(listOf("u1", "u1"), uids(server, sdk))
    }

    @Test
    fun requestDuringSyncIsQueuedAndRunAfter() = StubServer().use { server ->
        val sdk = newSdkInstance(server.host)
        server.registerApp(sdk.instanceMeta.instanceId)
        val manager = InAppInstanceRegistry.getMetaSyncManager(sdk)
        var sentWhenQueued = -1
        // Inside the first ok callback a second sync for u2 is requested once, and sentWhenQueued
        // records how many requests had gone out at that moment.
        manager.requestSync(ctx, SyncType.IMMEDIATE, user("u1"), {
            calls += "ok"
            if (sentWhenQueued < 0) {
                manager.requestSync(it, SyncType.IMMEDIATE, user("u2"), ok, fail)
                sentWhenQueued = uids(server, sdk).size
            }
        }, fail)
        // Only u1's request had gone out when u2's was asked for, so it was held and sent
        // afterwards, also ending in ok.
        assertEquals(1, sentWhenQueued)
        assertEquals(listOf("u1", "u2"), uids(server, sdk))
        assertEquals(listOf("ok", "ok"), calls)
    }

    @Test
    fun otherSyncTypesFollowInterval() = StubServer().use { server ->
        val sdk = newSdkInstance(server.host)
        server.registerApp(sdk.instanceMeta.instanceId, syncIntervalSeconds = 900)
        val manager = InAppInstanceRegistry.getMetaSyncManager(sdk)
        // Two APP_OPEN syncs within the 900-second interval send a single request.
        manager.requestSync(ctx, SyncType.APP_OPEN, null, ok, fail)
        manager.requestSync(ctx, SyncType.APP_OPEN, null, ok, fail)
        assertEquals(1, server.metaRequests(sdk.instanceMeta.instanceId).size)
        // Moving the stored sync time back 901 seconds, just past the interval, lets the next
        // APP_OPEN sync go out.
        DeviceDataSource(ctx, StorageProvider.localStorage(ctx, sdk), sdk)
            .storeLastSyncTime(System.currentTimeMillis() - 901_000)
        manager.requestSync(ctx, SyncType.APP_OPEN, null, ok, fail)
        assertEquals(2, server.metaRequests(sdk.instanceMeta.instanceId).size)
        // After the reset the next sync goes out even though the last one was moments ago.
        manager.resetMetaSyncStatus()
        manager.requestSync(ctx, SyncType.APP_OPEN, null, ok, fail)
        assertEquals(3, server.metaRequests(sdk.instanceMeta.instanceId).size)
    }

    @Test
    fun apiErrorRecordsFailEventButDisabledAccountDoesNot() = StubServer().use { server ->
        val sdk = newSdkInstance(server.host)
        // This instance was never registered, so the sync fails: fail runs and one fail event is
        // recorded.
        InAppInstanceRegistry.getMetaSyncManager(sdk).requestSync(ctx, SyncType.IMMEDIATE, user("u1"), ok, fail)
        assertEquals(listOf("fail"), calls)
        assertEquals(1, failEvents(sdk).size)

        val off = newSdkInstance(server.host)
        server.registerApp(off.instanceMeta.instanceId)
        // A registered but disabled instance also runs fail, yet records no fail event.
        server.disableApp(off.instanceMeta.instanceId)
        InAppInstanceRegistry.getMetaSyncManager(off).requestSync(ctx, SyncType.IMMEDIATE, user("u1"), ok, fail)
        assertEquals(listOf("fail", "fail"), calls)
        assertEquals(0, failEvents(off).size)
    }

    @Test
    fun registryKeepsOneOfEachPerInstance() {
        val a = newSdkInstance()
        val b = newSdkInstance()
        val r = InAppInstanceRegistry
        // Each getter returns the same object for repeated calls with one instance, and a
        // different object for another instance.
        listOf<(SdkInstance) -> Any>(
            r::getHandler, r::getMetaSyncManager, r::getStorage, r::getSessionManager, r::getInAppController,
            { r.getRepository(ctx, it) }, { r.getCampaignManager(ctx, it) },
        ).forEach { get ->
            assertSame(get(a), get(a))
            assertNotSame(get(a), get(b))
        }
    }

    @Test
    fun delayedTaskRunsUnlessCancelled() {
        val handler = InAppInstanceRegistry.getHandler(newSdkInstance())
        val payload = NudgePayload("c1", "GENERAL", InAppPosition.TOP)
        val cancelled = CountDownLatch(1)
        val kept = CountDownLatch(1)
        // Both tasks use a one-millisecond delay, with handler.y() called between scheduling them.
        handler.scheduleDelayedInApp(payload, 1, Runnable { cancelled.countDown() })
        handler.y()
        handler.scheduleDelayedInApp(payload, 1, Runnable { kept.countDown() })
        // The second task runs within five seconds, while the first task's latch is never counted
        // down.
        assertTrue(kept.await(5, SECONDS))
        // One thread runs the tasks in time order, so the earlier one would have run by now.
        assertEquals(1, cancelled.count)
    }

    @Test
    fun rules() {
        val m = InAppInstanceRegistry.getMetaSyncManager(newSdkInstance())
        // With the last flag true, a sync is required only when the second time exceeds the first
        // by more than 500: 1500 − 1000 = 500 is not enough and 1501 − 1000 = 501 is; with the
        // flag false it is required even at zero elapsed time.
        assertFalse(m.isServerSyncRequired(1000, 1500, 500, true))
        assertTrue(m.isServerSyncRequired(1000, 1501, 500, true))
        assertTrue(m.isServerSyncRequired(1000, 1000, 500, false))
        m.resetMetaSyncStatus()
        // After resetMetaSyncStatus no sync is pending or completed.
        assertFalse(m.isSyncPending())
        assertFalse(m.hasSyncCompleted())
        val ids = mapOf("email" to "e")
        // Same uid and identities means no change; a different uid, a different identity value, or
        // null identities against an empty map all count as a change.
        assertFalse(m.identitiesChanged("u1", ids, user("u1", ids)))
        assertTrue(m.identitiesChanged("u2", ids, user("u1", ids)))
        assertTrue(m.identitiesChanged("u1", mapOf("email" to "f"), user("u1", ids)))
        assertTrue(m.identitiesChanged("u1", null, user("u1", emptyMap())))
    }
}
