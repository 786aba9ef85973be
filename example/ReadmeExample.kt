// The README's example: the library used as an app would, with Robolectric as the Android host and
// the server stand-in from stubs/ on a loopback port. Run: mvn -B -q test -Dtest=ReadmeExample
import android.app.Activity
import app.identity.UserIdentityHandler
import app.inapp.InAppInstanceRegistry
import app.inapp.widget.TextWidget
import campaign.NudgePayload
import campaign.RgbaColor
import campaign.Widget
import campaign.WidgetComponent
import config.Config
import data.DataPayload
import data.UserDataWrapper
import enums.Orientation
import enums.ViewType
import inappmodel.ViewCreationMeta
import inappmodel.WidgetBuilderMeta
import model.Dimensions
import model.InstanceMeta
import model.SdkInstance
import model.SyncType
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import placement.InAppPosition
import remote.IdentityConfig
import remote.RemoteConfig
import server.StubServer
import storage.StorageProvider
import styles.Font
import styles.TextStyle

/**
 * Robolectric supplies working Android classes, so the library runs on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // use closes the server when the block ends, even if a step throws.
        StubServer().use { server ->
            val appId = "example-app"
            // One campaign, welcome; InAppRepository.commit turns the 600-second interval into
            // 600000 ms.
            server.registerApp(appId, JSONArray().put(JSONObject().put("campaign_id", "welcome")), syncIntervalSeconds = 600)
            // IdentityConfig names uid and email; creating the instance registers the activity
            // lifecycle callbacks on app.
            val sdk = SdkInstance(app, InstanceMeta(appId), Config(server.host), RemoteConfig(IdentityConfig(setOf("uid", "email"))))

            val identity = UserIdentityHandler(sdk)
            // mobile is blank and is not among IdentityConfig's names, unlike uid and email.
            identity.identifyUser(app, mapOf("uid" to "user-1", "email" to "user@example.com", "mobile" to " "))
            identity.onAliasTracked(app, "user-1", "user-2")
            println("Stored identifiers: ${StorageProvider.userIdentities(app, sdk)}, unique id: ${StorageProvider.userUid(app, sdk)}")
            server.identifierRequests(appId).forEach { println("Server received identifiers: ${it.getJSONObject("identifiers")}") }
            server.acceptedBatches(appId).forEach { println("Server took batch: $it") }

            // Stays "not run" unless requestSync calls one of the two callbacks before it returns.
            var result = "not run"
            val userData = UserDataWrapper(DataPayload(mapOf("uid" to "user-2")))
            // The sync uses user-2, the second id passed to onAliasTracked.
            InAppInstanceRegistry.getMetaSyncManager(sdk)
                .requestSync(app, SyncType.IMMEDIATE, userData, { result = "success" }, { result = "failed" })
            // campaigns is whatever CampaignManager's last reset() loaded, and is empty if none
            // has run.
            println("Meta sync: $result, campaigns: ${InAppInstanceRegistry.getCampaignManager(app, sdk).campaigns}")
            server.metaRequests(appId).forEach { println("Server received meta request for uid ${it.getString("uid")}") }

            // setup() creates, starts and resumes the activity, so d_2 holds it as the current
            // one.
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // A parent of 1080 by 1920 is what the text widget's sizes are taken against.
            val builderMeta = WidgetBuilderMeta(
                activity, sdk, NudgePayload("welcome", "GENERAL", InAppPosition.TOP),
                ViewCreationMeta(Dimensions(1080, 1920)), activity.resources.displayMetrics.density,
            )
            // A 16f font, a near-black opaque color and at most two lines.
            val style = TextStyle(Font("sans-serif", 16f, RgbaColor(20, 20, 20, 1f)), maxLines = 2)
            val widget = Widget(ViewType.TEXT, WidgetComponent(style, "Welcome back!"), null)
            val textView = TextWidget(builderMeta) {}.createTextView(widget, Orientation.VERTICAL, Dimensions(0, 0))
            // textSize and the layout width are reported in pixels.
            println("Text widget: \"${textView.text}\", ${textView.textSize}px, width ${textView.layoutParams.width}px")
        }
    }
}
