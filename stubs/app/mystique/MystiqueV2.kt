/*
 * Stand-in for the v2 template renderer: it fetches the template and the ad's assets through the
 * bridge and answers the callback; it draws nothing.
 */
package app.mystique

import android.content.Context
import app.assets.AssetStatus
import app.callbacks.AdCallback
import app.callbacks.AssetBridge
import app.callbacks.AssetCallback
import app.download.AssetResult
import app.nativead.PartnerType
import com.greedygame.core.models.core.NativeMediatedAsset
import java.io.File

class MystiqueV2 private constructor() {
    private var prepare = {}

    fun init(
        context: Context,
        bridge: AssetBridge,
        nativeAdAsset: NativeMediatedAsset,
        callback: AdCallback,
        templateUrl: String,
        mediationType: PartnerType
    ) {
        val urls = listOf(templateUrl) + nativeAdAsset.a()
        prepare = {
            bridge.downloadAssets(urls, File(context.cacheDir, "mystique").path, object : AssetCallback {
                override fun onResult(result: AssetResult) {
                    if (result.status == AssetStatus.SUCCESS) callback.onSuccess()
                    else callback.onFailure(result.message ?: "")
                }
            })
        }
    }

    fun prepareTemplate() = prepare()

    companion object {
        val instance = MystiqueV2()
    }
}
