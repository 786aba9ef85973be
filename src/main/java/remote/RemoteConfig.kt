/*
 * Identifier names the app uses, such as uid and email, reached through RemoteConfig.
 */
package remote

class IdentityConfig(private val identifiers: Set<String>) {
    fun getIdentifiers(): Set<String> = identifiers
}

class RemoteConfig(private val identityConfig: IdentityConfig) {
    fun getIdentityConfig(): IdentityConfig = identityConfig
}

// Only SdkStorage names it.
class Event
