/*
 * Creates the object that loads an ad's native content for its partner. For an unknown partner
 * name the builder returns null; otherwise it returns a NativeContentMediation, whose load answers
 * the listener with the ad's native asset or with a failure.
 */
package app.nativead

import android.content.Context
import app.config.PartnerConfig
import app.units.UnitConfig
import com.greedygame.core.AppConfig
import com.greedygame.core.network.model.responses.Ad
import com.greedygame.core.network.model.responses.Partner

abstract class MediationBase {
    abstract fun load()

    /**
     * build reads only partner, adContainer and mediationListener; for a known partner the last
     * two must be set, or !! throws NullPointerException.
     */
    class Builder(val context: Context) {
        var adContainer: AdContainer? = null
        var partner: Partner? = null
        var config: AppConfig? = null
        var partnerConfig: PartnerConfig? = null
        var basePath: String? = null
        var assetManager: AssetManager? = null
        var mediationListener: MediationListener? = null
        var adListener: AdListener? = null
        var unitConfig: UnitConfig? = null

        /** Null for the unknown partner type. */
        fun build(): MediationBase? = if (PartnerType.from(partner) == PartnerType.UNKNOWN) null
        else NativeContentMediation(adContainer!!.ad, mediationListener!!)
    }
}

/**
 * Stands in for every partner network, whose SDK is not here: it hands on the native content that
 * came with the ad.
 */
private class NativeContentMediation(private val ad: Ad, private val listener: MediationListener) :
    MediationBase() {
    override fun load() {
        val asset = ad.nativeContent
        // ad.v is the session id, so a failure names it, for example "No native content for m3".
        if (asset == null) listener.onMediationFailed("No native content for ${ad.v}")
        else listener.onNativeAssetReady(asset)
    }
}
