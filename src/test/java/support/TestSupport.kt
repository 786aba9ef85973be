package support

import config.Config
import core.storage.EntityMapper
import database.TABLE_DATA_POINTS
import java.util.UUID
import model.InstanceMeta
import model.SdkInstance
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import query.QueryParams
import remote.IdentityConfig
import remote.RemoteConfig
import storage.StorageProvider

// A new instance id each time: the SDK's registries are static and outlive a test.
fun newSdkInstance(host: String = "http://localhost:1", identifiers: Set<String> = emptySet()): SdkInstance =
    SdkInstance(
        RuntimeEnvironment.getApplication(),
        InstanceMeta("app-" + UUID.randomUUID()),
        Config(host, logLevel = 5),
        RemoteConfig(IdentityConfig(identifiers)),
    )

// The details of the instance's data points, decrypted, in the order they were written.
fun dataPoints(sdk: SdkInstance): List<JSONObject> =
    StorageProvider.dbAdapter(sdk.context, sdk).query(TABLE_DATA_POINTS, QueryParams(arrayOf("_id", "gtime", "details"), null))!!
        .use { c -> generateSequence { if (c.moveToNext()) EntityMapper(sdk.context, sdk).dataPointFromCursor(c) else null }.toList() }
        .map { JSONObject(it.details) }
