/*
 * Robolectric tests for UserIdentityHandler against a StubServer. They check how identifying a
 * user, aliasing, remote config and identifier attributes change stored identifiers, the unique
 * id, batches, data points and identifier requests. Each test uses a new instance from
 * newSdkInstance, so its StorageProvider storage starts empty. withStub registers the instance
 * with the server before running the block and closes the server afterwards.
 */
package app.identity

import model.SdkInstance
import model.UserAttribute
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StubServer
import storage.StorageProvider
import support.dataPoints
import support.newSdkInstance
import sync.IdentifierSyncType
import sync.TrackingStateManager

@RunWith(RobolectricTestRunner::class)
class UserIdentityHandlerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun users(sdk: SdkInstance) = StorageProvider.getUserStorage(ctx, sdk)

    /**
     * Reads a JSON object of strings into a map, so assertEquals compares contents regardless of
     * key order.
     */
    private fun JSONObject.asMap() = keys().asSequence().associateWith { getString(it) }

    private fun withStub(identifiers: Set<String> = emptySet(), block: (StubServer, SdkInstance) -> Unit) =
        StubServer().use { server ->
            val sdk = newSdkInstance(server.host, identifiers)
            server.registerApp(sdk.instanceMeta.instanceId)
            block(server, sdk)
        }

    @Test
    fun identifyUserStoresSendsAndBatchesEarlierSet() = withStub { server, sdk ->
        val handler = UserIdentityHandler(sdk)
        val id = sdk.instanceMeta.instanceId
        val first = mapOf("uid" to "u1", "email" to "a@b")
        // The blank mobile value is dropped, so the stored and sent identifiers equal first, and
        // the uid u1 becomes the unique id.
        handler.identifyUser(ctx, first + ("mobile" to " "))
        assertEquals(first, users(sdk).getStoredIdentifiers())
        assertEquals("u1", users(sdk).getUniqueId())
        assertEquals(first, server.identifierRequests(id).single().getJSONObject("identifiers").asMap())

        // A partial map merges into the stored one: email changes and uid stays u1.
        handler.identifyUser(ctx, mapOf("email" to "c@d"))
        val second = mapOf("uid" to "u1", "email" to "c@d")
        assertEquals(second, users(sdk).getStoredIdentifiers())
        val request = server.identifierRequests(id)[1]
        assertEquals(second, request.getJSONObject("identifiers").asMap())
        // The second request carries the earlier set as its first batch, and no batch row is left
        // afterwards.
        assertEquals(first, request.getJSONArray("batches").getJSONObject(0).getJSONObject("identifiers").asMap())
        assertTrue(users(sdk).getBatches().isEmpty())
        val points = dataPoints(sdk)
        // Each change adds one data point: a SET for the first call and an UPDATED for the second,
        // which carries the identifiers it set.
        assertEquals(listOf("USER_IDENTIFIERS_SET", "USER_IDENTIFIERS_UPDATED"), points.map { it.getString("name") })
        assertEquals(first, points[0].getJSONObject("attributes").getJSONObject("identifiers").asMap())

        // Blank key and blank value: nothing is left, so nothing changes or is sent.
        handler.identifyUser(ctx, mapOf(" " to "x", "email" to " "))
        assertEquals(second, users(sdk).getStoredIdentifiers())
        assertEquals(2, server.identifierRequests(id).size)
        assertEquals(2, dataPoints(sdk).size)
    }

    @Test
    fun aliasStoresAliasAndBatchesCurrentUid() = withStub { server, sdk ->
        users(sdk).updateIdentifiers(mapOf("email" to "a@b"))
        // Aliasing u1 to u2 stores u2 as both uid and unique id, and the one request batches the
        // earlier set with the old uid u1 added to the email.
        UserIdentityHandler(sdk).onAliasTracked(ctx, "u1", "u2")
        assertEquals(mapOf("email" to "a@b", "uid" to "u2"), users(sdk).getStoredIdentifiers())
        assertEquals("u2", users(sdk).getUniqueId())
        val batches = server.identifierRequests(sdk.instanceMeta.instanceId).single().getJSONArray("batches")
        assertEquals(1, batches.length())
        assertEquals(mapOf("email" to "a@b", "uid" to "u1"), batches.getJSONObject(0).getJSONObject("identifiers").asMap())
        assertTrue(users(sdk).getBatches().isEmpty())
    }

    @Test
    fun remoteConfigCopiesUniqueIdOnlyWhenUidIsAnIdentifier() {
        // Each pair is the instance's identifier names and the map expected afterwards: the unique
        // id u1 appears as uid only when uid is among the names.
        for ((identifiers, expected) in listOf(
            setOf("uid", "email") to mapOf("email" to "a@b", "uid" to "u1"),
            setOf("email") to mapOf("email" to "a@b"),
        )) {
            // No stub server is used here, because only local storage is checked.
            val sdk = newSdkInstance(identifiers = identifiers)
            users(sdk).setUniqueId("u1")
            users(sdk).updateIdentifiers(mapOf("email" to "a@b"))
            UserIdentityHandler(sdk).onRemoteConfigUpdate(ctx)
            assertEquals(expected, users(sdk).getStoredIdentifiers())
        }
    }

    @Test
    fun userAttributeIdentifierIsStoredUnderMappedName() = withStub(setOf("email")) { server, sdk ->
        val handler = UserIdentityHandler(sdk)
        assertTrue(handler.isIdentifierAttribute(UserAttribute("USER_ATTRIBUTE_USER_EMAIL", "a@b")))
        // The same attribute with a non-string value is not treated as an identifier.
        assertFalse(handler.isIdentifierAttribute(UserAttribute("USER_ATTRIBUTE_USER_EMAIL", 5)))
        var tracked = 0
        // The callback runs once, the value is stored under email, and one identifier request goes
        // out.
        handler.onUserAttributeTracked(ctx, UserAttribute("USER_ATTRIBUTE_USER_EMAIL", "a@b")) { tracked++ }
        assertEquals(1, tracked)
        assertEquals(mapOf("email" to "a@b"), users(sdk).getStoredIdentifiers())
        assertEquals(1, server.identifierRequests(sdk.instanceMeta.instanceId).size)
    }

    @Test
    fun presentOrBlankIdentifierOnlyTracksAttribute() = withStub { server, sdk ->
        val handler = UserIdentityHandler(sdk)
        handler.identifyUser(ctx, mapOf("uid" to "u1"))
        var tracked = 0
        // Repeating the current uid and sending a blank one both run the callback but change
        // nothing, so the single request and data point come from identifyUser.
        handler.onUserAttributeTracked(ctx, UserAttribute("USER_ATTRIBUTE_UNIQUE_ID", "u1")) { tracked++ }
        handler.onUserAttributeTracked(ctx, UserAttribute("USER_ATTRIBUTE_UNIQUE_ID", " ")) { tracked++ }
        assertEquals(2, tracked)
        assertEquals(mapOf("uid" to "u1"), users(sdk).getStoredIdentifiers())
        assertEquals(1, server.identifierRequests(sdk.instanceMeta.instanceId).size)
        assertEquals(1, dataPoints(sdk).size)
    }

    @Test
    fun syncPausedUntilScheduled() = withStub { server, sdk ->
        TrackingStateManager.pauseSync(ctx, sdk)
        assertTrue(TrackingStateManager.isPaused(sdk))
        // A non-immediate schedule clears the pause without sending any request.
        TrackingStateManager.scheduleSync(ctx, sdk, IdentifierSyncType.USER_IDENTIFIER_SET_OR_UPDATE, false)
        assertFalse(TrackingStateManager.isPaused(sdk))
        assertTrue(server.identifierRequests(sdk.instanceMeta.instanceId).isEmpty())
    }
}
