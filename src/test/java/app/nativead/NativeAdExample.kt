/*
 * Serves two small files from a temp folder, points the SDK's cache folder and server address at
 * them, runs one admob ad through the processor, then prints the outcome, the template's local
 * path and the first body posted to the server. The outcome arrives through a blocking queue
 * because success and failure are answered off the test thread.
 */
package app.nativead

import app.config.PartnerConfig
import app.units.UnitConfig
import com.greedygame.core.AppConfig
import com.greedygame.core.GreedyGameAds
import com.greedygame.core.models.core.NativeMediatedAsset
import com.greedygame.core.network.model.responses.Ad
import com.greedygame.core.network.model.responses.Partner
import com.greedygame.core.network.model.responses.TemplateMeta
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AdServer
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/** Runs one ad through the library as an app would: `mvn -B test -Dtest=NativeAdExample`. */
@RunWith(RobolectricTestRunner::class)
class NativeAdExample {
    @Test
    fun run() {
        val folder = Files.createTempDirectory("native-ad-example").toFile()
        folder.resolve("template.png").writeBytes(byteArrayOf(1, 2, 3))
        folder.resolve("icon.png").writeBytes(byteArrayOf(4, 5, 6))
        val server = AdServer(folder)
        GreedyGameAds.start()
        // These settings are set before processing starts; NetworkRequest reads serverUrl each
        // time it sends.
        AppConfig.u = folder.resolve("native").path
        AppConfig.serverUrl = server.url

        val ad = Ad("session-1", "campaign-1", Partner("placement-1", "admob"),
            TemplateMeta("v1", "${server.url}/template.png"), NativeMediatedAsset("${server.url}/icon.png"))
        val outcome = LinkedBlockingQueue<String>()
        AdProcessor.ProcessorBuilder(RuntimeEnvironment.getApplication()).apply {
            appConfig = AppConfig()
            partnerConfig = PartnerConfig()
            assetManager = AssetManager()
            unitConfig = UnitConfig()
            listener = object : AdListener {}
        }.build().apply {
            adContainer = AdContainer(ad)
            campaignBasePath = folder.resolve("campaign").path
            success = { outcome.add("success for ${it.ad.v}") }
            failure = { outcome.add("failure: $it") }
        }.createMediation()

        // poll waits up to 30 seconds and prints null if no answer comes in that time.
        println("Outcome: ${outcome.poll(30, SECONDS)}")
        println("Template image at: ${ad.B.w}")
        // Only the first post is printed; if no signal arrives within five seconds, null is
        // printed.
        println("Ad server received: ${server.posts.poll(5, SECONDS)}")
        GreedyGameAds.destroy()
        server.stop()
    }
}
