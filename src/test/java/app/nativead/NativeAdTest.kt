/*
 * Runs the native ad path against a local AdServer. Each test builds a processor for one ad, then
 * reads its answers from the answers queue and its signals from the server's posts queue. Success
 * answers are AdContainers and failures are reason strings. Every test starts with fresh served
 * files, a fresh cache folder and a started SDK, and stop destroys the SDK afterwards.
 */
package app.nativead

import android.net.Uri
import app.assets.AssetStatus
import app.callbacks.AssetCallback
import app.config.PartnerConfig
import app.download.AssetResult
import app.files.FileNameUtils
import app.units.UnitConfig
import com.greedygame.core.AppConfig
import com.greedygame.core.GreedyGameAds
import com.greedygame.core.models.core.NativeMediatedAsset
import com.greedygame.core.network.model.responses.Ad
import com.greedygame.core.network.model.responses.Partner
import com.greedygame.core.network.model.responses.TemplateMeta
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AdServer
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    @get:Rule
    val temp = TemporaryFolder()
    private lateinit var server: AdServer
    private val assets = AssetManager()
    /**
     * Holds both success and failure answers, hence the type Any.
     */
    private val answers = LinkedBlockingQueue<Any>()
    private val image = byteArrayOf(1, 2, 3)

    @Before
    fun start() {
        val served = temp.newFolder("served")
        File(served, "t.png").writeBytes(image)
        File(served, "icon.png").writeBytes(image)
        server = AdServer(served)
        AppConfig.serverUrl = server.url
        AppConfig.u = temp.newFolder("native").path
        GreedyGameAds.start()
    }

    @After
    fun stop() {
        GreedyGameAds.destroy()
        server.stop()
    }

    /**
     * Builds an ad served by the local server; the session id v tells answers, mediations and
     * template paths apart, and a null placement or icon leaves that part out.
     */
    private fun ad(v: String, partner: String = "admob", version: String = "v1", template: String = "t.png",
                   placement: String? = "p1", icon: String? = "icon.png") =
        Ad(v, "c1", Partner(placement, partner), TemplateMeta(version, "${server.url}/$template"),
            icon?.let { NativeMediatedAsset("${server.url}/$it") })

    private fun process(ad: Ad) = AdProcessor.ProcessorBuilder(RuntimeEnvironment.getApplication()).apply {
        appConfig = AppConfig()
        partnerConfig = PartnerConfig()
        assetManager = assets
        unitConfig = UnitConfig()
        listener = object : AdListener {}
    }.build().apply {
        adContainer = AdContainer(ad)
        campaignBasePath = temp.root.path
        success = { answers.add(it) }
        failure = { answers.add(it) }
    }

    /**
     * Goes straight to template preparation with an empty native asset, skipping mediation.
     */
    private fun prepare(ad: Ad) = AdProcessor.prepareTemplate(process(ad), NativeMediatedAsset())

    /**
     * Waits up to ten seconds; null means nothing was answered in time.
     */
    private fun answer() = answers.poll(10, SECONDS)

    /**
     * Skips posts until one contains text, and fails if ten seconds pass with no post.
     */
    private fun posted(text: String): String {
        while (true) {
            val body = server.posts.poll(10, SECONDS) ?: throw AssertionError("nothing posted with $text")
            if (text in body) return body
        }
    }

    @Test
    fun mediationHandsNativeContentBackAndOtherTypesAreAvailableAtOnce() {
        // unity is not among the types that PartnerType's comment lists as cached, and the empty
        // path shows that no template was prepared.
        val ad = ad("m1", partner = "unity")
        process(ad).createMediation()
        assertSame(ad, (answer() as AdContainer).ad)
        assertTrue(MediationStore.instance.mediations.containsKey("m1"))
        assertTrue("\"campaign_id\":\"c1\"" in posted("ad_available"))
        assertEquals("", ad.B.w)
    }

    @Test
    fun adWithoutPlacementIdFails() {
        // A missing placement id should fail, post ad_invalid, and keep the ad out of
        // MediationStore.
        process(ad("m2", placement = null)).createMediation()
        assertEquals("Placment id is either empty or null", answer())
        assertTrue("Placment id" in posted("ad_invalid"))
        assertFalse(MediationStore.instance.mediations.containsKey("m2"))
    }

    @Test
    fun mediationFailureIsSignalledAndAnswered() {
        // No icon gives a null nativeContent, so load reports a failure naming session m3.
        process(ad("m3", icon = null)).createMediation()
        assertEquals("No native content for m3", answer())
        // Calling onFailure directly should pass the empty reason through unchanged and post
        // Campaign Unavailable.
        process(ad("m4")).onFailure("")
        assertEquals("", answer())
        posted("Campaign Unavailable")
    }

    @Test
    fun cachedTypesCacheAssetsThenPrepareV1Template() {
        // For the cached type s2s, the icon is expected in AppConfig.u under the MD5 name of its
        // URL, and the v1 template under the MD5 of the URL plus the session id, with .png
        // appended, in campaignBasePath.
        val ad = ad("m5", partner = "s2s")
        process(ad).createMediation()
        assertSame(ad, (answer() as AdContainer).ad)
        val iconFile = File(AppConfig.u, FileNameUtils.toFileName("${server.url}/icon.png"))
        assertArrayEquals(image, iconFile.readBytes())
        val path = temp.root.path + File.separator + FileNameUtils.toFileName("${server.url}/t.png" + "m5") + ".png"
        assertEquals(path, ad.B.w)
        assertArrayEquals(image, File(path).readBytes())

        // A facebook ad whose icon is missing on the server still succeeds and gets its template
        // file.
        val uncached = ad("m6", partner = "facebook", icon = "missing.png")
        process(uncached).createMediation()
        assertSame(uncached, (answer() as AdContainer).ad)
        assertTrue(File(uncached.B.w).isFile)
    }

    @Test
    fun v2TemplateIsPreparedThroughMystique() {
        // A v2 template goes through the MystiqueV2 stub, which answers success once the template
        // and icon download.
        val ad = ad("m7", version = "v2")
        prepare(ad)
        assertSame(ad, (answer() as AdContainer).ad)
        assertEquals("v2", ad.B.a())
    }

    @Test
    fun unknownTemplateVersionFails() {
        // The first time, an unknown version fails with a fixed message; the same session id again
        // is expected to answer an empty string.
        prepare(ad("m8", version = "v9"))
        assertEquals("Template version received is invalid", answer())
        prepare(ad("m8", version = "v9"))
        assertEquals("", answer())
    }

    @Test
    fun failedTemplateIsReplacedWithDefault() {
        // A template URL that the server lacks should still succeed, with the version and local
        // path reset to empty.
        val ad = ad("m9", template = "missing.png")
        prepare(ad)
        assertSame(ad, (answer() as AdContainer).ad)
        assertEquals("", ad.B.a())
        assertEquals("", ad.B.w)
    }

    @Test
    fun oneBridgePerAdUntilItIsFilled() {
        // Every prepare for session m10 should answer. The third is polled without waiting, so its
        // answer must already be queued when prepare returns.
        prepare(ad("m10"))
        prepare(ad("m10"))
        assertSame((answer() as AdContainer).ad.v, (answer() as AdContainer).ad.v)
        prepare(ad("m10"))
        assertTrue(answers.poll() is AdContainer)
        val later = ad("m10")
        prepare(later)
        assertTrue(answer() is AdContainer)
        assertTrue(File(later.B.w).isFile)
    }

    /**
     * Sets ad first, because partner and callback read it back.
     */
    private fun bridge(v: String) = TemplateManagerBridge.Builder(RuntimeEnvironment.getApplication()).apply {
        ad = ad(v)
        partner = ad!!.y
        assetManager = assets
        basePath = temp.root.path
        asset = NativeMediatedAsset()
        callback = process(ad!!)
    }.build()

    @Test
    fun assetBridgeCachesReadsAndReleasesThroughAssetManager() {
        val bridge = bridge("m11")
        val results = LinkedBlockingQueue<AssetResult>()
        val callback = object : AssetCallback {
            override fun onResult(result: AssetResult) {
                results.add(result)
            }
        }
        val url = "${server.url}/icon.png"
        // The file is named by the MD5 of the URL inside the given folder, which the checks below
        // rebuild.
        bridge.downloadAssets(listOf(url), temp.root.path + "/bridge", callback)
        assertEquals(AssetStatus.SUCCESS, results.poll(10, SECONDS)!!.status)
        val file = File(temp.root.path + "/bridge", FileNameUtils.toFileName(url))
        assertEquals(Uri.fromFile(file), bridge.getAssetUri(url))
        assertArrayEquals(image, bridge.readAsset(url))
        bridge.releaseAssets(listOf(url))
        assertFalse(file.exists())

        // The server answers 404 for this URL, so the download fails with a message naming it.
        bridge.downloadAssets(listOf("${server.url}/missing.png"), temp.root.path, callback)
        val failed = results.poll(10, SECONDS)!!
        assertEquals(AssetStatus.FAILURE, failed.status)
        assertTrue("missing.png" in failed.message!!)
    }

    @Test
    fun imageProcessErrorIsReported() {
        bridge("m12").onImageProcessError(IllegalStateException("bad image"))
        assertTrue("bad image" in posted("imageprocess"))
    }

    @Test
    fun destroyEmptiesBridgeRegistry() {
        val bridge = bridge("m13")
        // The same session id gives the same bridge until destroy, after which a new one is built.
        assertSame(bridge, bridge("m13"))
        GreedyGameAds.destroy()
        assertNotSame(bridge, bridge("m13"))
    }
}
