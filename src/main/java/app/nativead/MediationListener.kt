/*
 * Receives the outcome of MediationBase.load: a native asset, or a failure reason.
 */
package app.nativead

import com.greedygame.core.models.core.NativeMediatedAsset

interface MediationListener {
    fun onNativeAssetReady(asset: NativeMediatedAsset)

    fun onMediationFailed(reason: String)
}
