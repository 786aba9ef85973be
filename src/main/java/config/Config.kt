/*
 * Instance settings; by default in-apps are on and Logger writes up to info.
 */
package config

class InAppConfig(val isEnabled: Boolean = true)

/**
 * host is the server's base address, such as http://127.0.0.1:8080; logLevel as in Logger.
 */
class Config(val host: String, val logLevel: Int = 3, val inApp: InAppConfig = InAppConfig())
