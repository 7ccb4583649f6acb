/*
 * Fetches every URL in unitPathMap through the bridge into the folder of the first path, copies
 * each cached file's bytes to its target path, releases the cached assets and answers the listener
 * once. Keys of the map are local paths and values are URLs. The builder is the only way to
 * construct one, and it returns null unless all its parts are set, including nativeAdAsset, which
 * is only checked.
 */
package app.template

import android.content.Context
import app.assets.AssetStatus
import app.callbacks.AdCallback
import app.callbacks.AssetBridge
import app.callbacks.AssetCallback
import app.callbacks.TemplateAssetBridge
import app.download.AssetResult
import com.greedygame.core.models.core.NativeMediatedAsset
import java.io.File

/** Downloads a v1 template's images and writes each to its local path in [unitPathMap]. */
class TemplateManager private constructor(
    private val assetInterface: AssetBridge,
    private val errorListener: TemplateAssetBridge,
    private val unitPathMap: Map<String, String>,
    private val listener: AdCallback
) {
    fun downloadTemplate() {
        val urls = unitPathMap.values.toList()
        // An empty map makes first() throw NoSuchElementException.
        val folder = File(unitPathMap.keys.first()).parent
        assetInterface.downloadAssets(urls, folder, object : AssetCallback {
            override fun onResult(result: AssetResult) {
                if (result.status != AssetStatus.SUCCESS) {
                    listener.onFailure(result.message ?: "Template download failed")
                    return
                }
                try {
                    // Writing stops at the first exception, so earlier paths may already hold
                    // their bytes.
                    unitPathMap.forEach { (path, url) -> File(path).writeBytes(assetInterface.readAsset(url)) }
                } catch (e: Exception) {
                    errorListener.onImageProcessError(e)
                    listener.onFailure(e.toString())
                    return
                } finally {
                    // finally runs both after the writes succeed and after the catch returns, so
                    // the cached assets are released before the listener hears either outcome.
                    assetInterface.releaseAssets(urls)
                }
                listener.onSuccess()
            }
        })
    }

    class Builder(val context: Context) {
        var assetInterface: AssetBridge? = null
        var errorListener: TemplateAssetBridge? = null
        var unitPathMap: Map<String, String>? = null
        var nativeAdAsset: NativeMediatedAsset? = null
        var listener: AdCallback? = null

        /** Null while a part is missing. */
        fun build(): TemplateManager? {
            if (nativeAdAsset == null) return null
            return TemplateManager(
                assetInterface ?: return null,
                errorListener ?: return null,
                unitPathMap ?: return null,
                listener ?: return null
            )
        }
    }
}
