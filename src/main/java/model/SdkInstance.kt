/*
 * Bundles one instance's id, settings and logger; the log level is fixed when the instance is
 * built.
 */
package model

import android.content.Context
import com.moengage.inapp.internal.d_2
import config.Config
import logging.Logger
import remote.IdentityConfig
import remote.RemoteConfig

class InstanceMeta(val instanceId: String)

/**
 * One SDK instance: its id, settings, remote config and logger. Creating it registers the
 * activity lifecycle callbacks that track the current activity.
 */
class SdkInstance(
    context: Context,
    val instanceMeta: InstanceMeta,
    private val config: Config,
    private val remoteConfig: RemoteConfig = RemoteConfig(IdentityConfig(emptySet())),
) {
    /**
     * The application context, so keeping an instance never keeps an activity alive.
     */
    val context: Context = context.applicationContext
    val logger = Logger(config.logLevel)

    init {
        // d_2 ignores repeat registrations for the same application, so several instances register
        // only once.
        d_2.register(this.context)
    }

    fun config(): Config = config

    fun getRemoteConfig(): RemoteConfig = remoteConfig
}
