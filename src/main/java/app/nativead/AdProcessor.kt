/*
 * Drives one ad from mediation through template preparation and reports whether it is available or
 * failed. createMediation checks the partner placement, builds a MediationBase wired back to this
 * processor, registers it in MediationStore and loads it. The mediation's native-asset callback
 * then either reports the ad available at once or, for some partner types, caches the asset's
 * files and hands off to TemplateManagerBridge. The bridge's AdCallback answers arrive in
 * onSuccess or onFailure. adContainer, success, failure and campaignBasePath are lateinit and must
 * be set before createMediation, since every path reads the ad from adContainer and reports
 * through success or failure.
 */
package app.nativead

import android.content.Context
import app.assets.AssetStatus
import app.callbacks.AdCallback
import app.config.PartnerConfig
import app.download.AssetRequest
import app.download.AssetResult
import app.logging.Logger
import app.network.NetworkRequest.ContentCache
import app.units.UnitConfig
import com.greedygame.core.AppConfig
import com.greedygame.core.models.core.NativeMediatedAsset
import com.greedygame.core.network.model.responses.Ad
import com.greedygame.core.signals.AdAvailableSignal
import com.greedygame.core.signals.AdInvalidSignal

internal class AdProcessor private constructor(builder: ProcessorBuilder) : AdCallback,
    MediationListener {
    lateinit var campaignBasePath: String
    private val context = builder.context
    lateinit var adContainer: AdContainer
    private val appConfig = builder.appConfig!!
    private val partnerConfig = builder.partnerConfig!!
    private val assetManager = builder.assetManager!!
    private val mediationStore: MediationStore = MediationStore.instance
    private val listener: AdListener = builder.listener!!

    private val unitConfig: UnitConfig = builder.unitConfig!!
    lateinit var success: ((AdContainer) -> Unit)
    lateinit var failure: ((String) -> Unit)

    private fun getAd(): Ad {
        return adContainer.ad
    }

    private fun notifyAdAvailable(ad: Ad) {
        Logger.log(TAG, "Ad processed: ${ad.v}")
        // A missing ad.s or ad.v becomes fixed placeholder text, so the signal always gets
        // non-null ids.
        val campaignId = ad.s ?: "null_campaign_id"
        val sessionId = ad.v ?: "null_session_id"

        val adAvailableSignal = AdAvailableSignal(
            sContext = sessionId,
            campaignId = campaignId,
        )
        // The signal goes out before the success handler receives the same adContainer.
        AdAvailableNotifier(adAvailableSignal).send()
        success(adContainer)
    }

    private fun notifyAdFailed(reason: String) {
        // An empty reason, as TemplateManagerBridge sends from its FAIL state, is replaced only in
        // the signal; the log and the failure handler still get the original string.
        val signalReason = if (reason.isNotEmpty()) {
            reason
        } else {
            "Campaign Unavailable"
        }
        Logger.log(TAG, "[ERROR] ${getAd().v} Ad processing error: ${reason}")
        val campaignId = getAd().s ?: "null"
        val sessionId = getAd().v ?: "null"

        val adInvalidSignal = AdInvalidSignal(
            sContext = sessionId,
            campaignId = campaignId,
            reason = signalReason
        )
        AdInvalidNotifier(adInvalidSignal).send()
        failure(reason)
    }

    fun createMediation() {
        // A null ad.y, or a null or empty w, fails the ad at once without building any mediation.
        val placementId = getAd().y?.w
        if (placementId.isNullOrEmpty()) {
            notifyAdFailed("Placment id is either empty or null")
            return
        }
        val builder = MediationBase.Builder(context).apply {
            adContainer = this@AdProcessor.adContainer
            getAd().y?.let { adPartner ->
                partner = adPartner
            }
            config = appConfig
            partnerConfig = appConfig.c
            basePath = AppConfig.u
            assetManager = this@AdProcessor.assetManager
            mediationListener = this@AdProcessor
            adListener = this@AdProcessor.listener
            unitConfig = this@AdProcessor.unitConfig
        }
        // build may return null, in which case nothing is stored or loaded and neither success nor
        // failure is called from here.
        val mediation: MediationBase? = builder.build()
        val ad = getAd()

        mediation?.let {
            // putIfAbsent keeps the first mediation stored under the same ad.v, but load still
            // runs on this newly built one.
            mediationStore.mediations.putIfAbsent(ad.v ?: "", it)
        }
        mediation?.load()
    }

    override fun onNativeAssetReady(asset: NativeMediatedAsset) {
        // Only these partner types cache their native assets before the template is prepared
        when (PartnerType.from(getAd().y)) {
            // These three types reach the callbacks only later, through downloadAssets,
            // prepareTemplate and the bridge's onSuccess or onFailure; every other type is
            // reported available right away.
            PartnerType.ADMOB, PartnerType.FACEBOOK, PartnerType.S2S -> downloadAssets(asset)
            else -> notifyAdAvailable(getAd())
        }
    }

    /**
     * Reached from TemplateManagerBridge once its template is ready, including when it fell back
     * to the default template.
     */
    override fun onSuccess() {
        notifyAdAvailable(getAd())
    }

    override fun onFailure(error: String) {
        notifyAdFailed(error)
    }

    override fun onMediationFailed(reason: String) {
        notifyAdFailed(reason)
    }

    /**
     * Every field starts null and build checks nothing, so an unset field fails through the !!
     * reads in the AdProcessor constructor.
     */
    internal class ProcessorBuilder(val context: Context) {
        var appConfig: AppConfig? = null
        var partnerConfig: PartnerConfig? = null
        var assetManager: AssetManager? = null
        var unitConfig: UnitConfig? = null
        var listener: AdListener? = null

        fun build(): AdProcessor = AdProcessor(this)
    }

    companion object {
        private val TAG = "AdProcessor"

        /**
         * Joins an existing TemplateManagerBridge for this ad or creates one, always with the
         * processor as a callback; Builder.build throws BuilderException when ad.y is null.
         */
        internal fun prepareTemplate(processor: AdProcessor, asset: NativeMediatedAsset) {
            Logger.log(
                TAG,
                "Processing Native Ads hashcode: ${asset.hashCode()} ${processor.getAd().v}"
            )

            val ad = processor.getAd()
            TemplateManagerBridge.Builder(processor.context).apply {
                assetManager = processor.assetManager
                this.ad = ad
                partner = ad.y
                basePath = processor.campaignBasePath
                this.asset = asset
                callback = processor
            }.build().prepareTemplate()
        }
    }

    private fun downloadAssets(asset: NativeMediatedAsset) {
        Logger.log(TAG, "Downloading native assets for ${getAd().v}")
        val request = AssetRequest(asset.a(), AppConfig.u, ContentCache.IMMEDIATE)
        assetManager.cacheAssets(request, object : AssetManager.AssetResponder {
            override fun onResult(result: AssetResult) {
                // Both outcomes continue to prepareTemplate, so a failed cache is only logged and
                // the template is still prepared.
                if (result.status == AssetStatus.SUCCESS) {
                    Logger.log(TAG, "Asset cache success ${getAd().v}")
                } else {
                    Logger.log(TAG, "Asset cache failed: ${result.message} ${getAd().v}")
                }
                prepareTemplate(this@AdProcessor, asset)
            }
        })
    }
}
