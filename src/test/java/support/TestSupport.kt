package support

import config.Config
import java.util.UUID
import model.InstanceMeta
import model.SdkInstance
import org.robolectric.RuntimeEnvironment
import remote.IdentityConfig
import remote.RemoteConfig

// A new instance id each time: the SDK's registries are static and outlive a test.
fun newSdkInstance(host: String = "http://localhost:1", identifiers: Set<String> = emptySet()): SdkInstance =
    SdkInstance(
        RuntimeEnvironment.getApplication(),
        InstanceMeta("app-" + UUID.randomUUID()),
        Config(host, logLevel = 5),
        RemoteConfig(IdentityConfig(identifiers)),
    )
