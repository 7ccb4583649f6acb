/*
 * Shares one template preparation among all native-ad callers of the same ad. Builder.build looks
 * up templateBridges by the hash of ad.v and either adds the new callback to an existing bridge or
 * creates and registers a new one. prepareTemplate then acts on the state: INIT starts a v1 or v2
 * template job, PROCESSING leaves the caller queued, and FILL or FAIL answer every queued callback
 * and drop the bridge from the map. TemplateCallback takes the job's result, answers the queue and
 * moves to FILL. The bridge also serves the template code's asset lookups, downloads and releases
 * through AssetManager, and the map is cleared when GreedyGameAds calls its internal destroy
 * listeners.
 */
package app.nativead

import android.content.Context
import android.net.Uri
import app.callbacks.AdCallback
import app.callbacks.AssetBridge
import app.callbacks.AssetCallback
import app.callbacks.BuilderException
import app.callbacks.TemplateAssetBridge
import app.download.AssetRequest
import app.download.AssetResult
import app.factory.AdAssetFactory
import app.files.FileNameUtils
import app.lifecycle.DestroyListener
import app.logging.Logger
import app.mystique.MystiqueV2
import app.network.NetworkRequest.ContentCache
import app.state.TemplateState
import app.template.TemplateManager
import com.greedygame.core.GreedyGameAds
import com.greedygame.core.models.core.NativeMediatedAsset
import com.greedygame.core.network.model.responses.Ad
import com.greedygame.core.network.model.responses.Partner
import com.greedygame.core.network.model.responses.TemplateMeta
import java.io.File
import java.util.concurrent.ConcurrentHashMap

internal class TemplateManagerBridge private constructor(builder: Builder) :
        AssetBridge, TemplateAssetBridge {

    private val context: Context = builder.context!!
    private val assetManager = builder.assetManager!!
    private val asset = builder.asset!!
    private val ad = builder.ad!!
    private val nativeAdAsset = AdAssetFactory.createNativeAdAsset(ad)
    /**
     * Every callback is kept under the first asset's hash, including those Builder.build adds for
     * later callers whatever their own asset, so one list holds the whole queue.
     */
    private val callbacksByAsset = ConcurrentHashMap<Int, MutableList<AdCallback>>()
    @Volatile
    private var state = TemplateState.INIT
    private val basePath = builder.basePath!!
    private val partner = builder.partner!!

    init {
        // The first caller's callback seeds the list; later callers are appended by Builder.build.
        callbacksByAsset[asset.hashCode()] = mutableListOf(builder.callback!!)
    }

    /**
     * Shares the bridge's monitor with Builder.build and TemplateCallback.onSuccess, so no
     * callback is added while the queue is being answered or the state changed.
     */
    @Synchronized
    fun prepareTemplate() {
        Logger.log("TMBridg", "Preparing Template ${ad.v} with state $state")
        when (state) {
            TemplateState.INIT -> {
                // Set before the job starts, so later callers reaching prepareTemplate fall to the
                // else branch and wait for TemplateCallback to answer them.
                state = TemplateState.PROCESSING
                val meta = ad.B
                when (meta.a()) {
                    "v1" -> {
                        Logger.log("TMBridg", "Preparing V1 template for ${ad.v}")
                        // Example: basePath "/c", meta.s "t" and ad.v "9" give "/c" + separator +
                        // toFileName("t9") + ".png"; the path is also written back into meta.w.
                        val templatePath =
                            basePath + File.separator + FileNameUtils.toFileName(meta.s + ad.v) + ".png"
                        meta.w = templatePath
                        val templateManager = TemplateManager.Builder(context).apply {
                            assetInterface = this@TemplateManagerBridge
                            errorListener = this@TemplateManagerBridge
                            unitPathMap = hashMapOf(templatePath to meta.s)
                            nativeAdAsset = this@TemplateManagerBridge.nativeAdAsset
                            listener = TemplateCallback()
                        }.build()
                        // Returns early, so the bridge stays in templateBridges until a later
                        // prepareTemplate in FILL or FAIL removes it.
                        templateManager!!.downloadTemplate()
                        return
                    }
                    "v2" -> {
                        Logger.log("TMBridg", "Preparing V2 template for ${ad.v}")
                        val mediationType = AdAssetFactory.mediationTypeOf(partner)
                        val mystique = MystiqueV2.instance
                        // MystiqueV2 is one shared instance, initialised again for each v2
                        // template with this bridge as its asset source and a fresh
                        // TemplateCallback.
                        mystique.init(
                            context,
                            this,
                            nativeAdAsset,
                            TemplateCallback(),
                            ad.B.s,
                            mediationType
                        )
                        mystique.prepareTemplate()
                        return
                    }
                    else -> {
                        // An unknown version is the only path to FAIL; the bridge stays
                        // registered, so a later caller for the same ad gets onFailure with an
                        // empty reason.
                        state = TemplateState.FAIL
                        callbacksByAsset[asset.hashCode()]?.forEach {
                            Logger.log("TMBridg", "Template prep failed ${ad.v}")
                            it.onFailure("Template version received is invalid")
                        }
                        callbacksByAsset[asset.hashCode()]?.clear()
                        return
                    }
                }
            }
            TemplateState.FILL -> {
                // A caller that joins after the result is answered here at once.
                callbacksByAsset[asset.hashCode()]?.forEach {
                    it.onSuccess()
                }
                callbacksByAsset[asset.hashCode()]?.clear()
            }
            TemplateState.FAIL -> {
                callbacksByAsset[asset.hashCode()]?.forEach {
                    it.onFailure("")
                }
                callbacksByAsset[asset.hashCode()]?.clear()
            }
            else -> return
        }
        // Only the FILL and FAIL branches get here; the next Builder.build for the same ad then
        // creates a fresh bridge in INIT.
        templateBridges.remove(ad.v.hashCode())
    }

    internal inner class TemplateCallback : AdCallback {
        override fun onSuccess() {
            Logger.log("TMBridg", "Template prep successful ${ad.v}")

            // Held so that Builder.build adds no caller between these answers and FILL.
            synchronized(this@TemplateManagerBridge) {
                callbacksByAsset[asset.hashCode()]?.forEach {
                    it.onSuccess()
                }
                callbacksByAsset[asset.hashCode()]?.clear()
                state = TemplateState.FILL
            }
        }

        override fun onFailure(error: String) {
            Logger.log(
                    "TMBridg",
                    "Template prep failed ${ad.v} $error . Switching to default template"
            )

            // A failed template is replaced by an empty TemplateMeta and reported as success, so
            // template errors never reach the callers as failures.
            ad.B = TemplateMeta()
            onSuccess()
        }
    }

    class Builder(val context: Context?) {
        var asset: NativeMediatedAsset? = null
        var assetManager: AssetManager? = null
        var callback: AdCallback? = null
        var ad: Ad? = null
        var basePath: String? = null
        var partner: Partner? = null

        fun build(): TemplateManagerBridge {
            // Only context and partner are checked; a missing asset, assetManager, ad or basePath
            // fails at the constructor's !! reads when a new bridge is made, and a missing
            // callback fails on either path.
            if (context == null || partner == null) {
                Logger.log("TMBridg", "Need all the objects to construct the object")
                throw BuilderException()
            }
            // A null ad.v hashes to 0, so every ad without one maps to the same key.
            val existing = templateBridges[ad?.v.hashCode()]
            return if (existing != null) {
                Logger.log("TMBridg", "TemplateManagerBridge already created for ${ad?.v}")
                // Locking the existing bridge keeps this add from interleaving with
                // prepareTemplate or TemplateCallback.onSuccess answering the queue.
                synchronized(existing) { existing.callbacksByAsset[existing.asset.hashCode()]?.add(callback!!) }
                existing
            } else {
                Logger.log("TMBridg", "TemplateManagerBridge newly created for ${ad?.v}")
                val bridge = TemplateManagerBridge(this)
                templateBridges[ad?.v.hashCode()] = bridge
                bridge
            }
        }
    }

    /**
     * Adapts the template code's AssetCallback to the responder interface AssetManager expects.
     */
    private class ForwardingAssetCallback(private val callback: AssetCallback) :
        AssetManager.AssetResponder {
        override fun onResult(result: AssetResult) {
            callback.onResult(result)
        }
    }

    override fun getAssetUri(url: String): Uri {
        return assetManager.getAssetUri(url)
    }

    override fun readAsset(url: String): ByteArray {
        return assetManager.readAsset(url)
    }

    override fun downloadAssets(
        urls: List<String>,
        directive: String,
        callback: AssetCallback
    ) {
        // Template assets are requested with ContentCache.HIGH, while AdProcessor caches native
        // assets with IMMEDIATE.
        val request = AssetRequest(urls.toMutableList(), directive, ContentCache.HIGH)
        assetManager.cacheAssets(request, ForwardingAssetCallback(callback), 1)
    }

    override fun releaseAssets(urls: List<String>) {
        assetManager.releaseAssets(urls)
    }

    override fun onImageProcessError(e: Throwable) {
        // Nothing is reported when GreedyGameAds.INSTANCE or its c is null, because of the safe
        // calls.
        GreedyGameAds.INSTANCE?.c?.reportException(e, false, "imageprocess", ad.v)
    }

    companion object : DestroyListener {
        /**
         * Shared by every bridge: Builder.build adds, prepareTemplate removes after answering, and
         * onDestroy clears.
         */
        private val templateBridges = mutableMapOf<Int, TemplateManagerBridge>()

        init {
            // Registered once, when the companion object is first initialised.
            GreedyGameAds.addInternalDestroyListener(this)
        }

        override fun onDestroy() {
            templateBridges.clear()
        }
    }
}
