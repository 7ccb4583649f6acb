/*
 * Lets template code download URLs into a folder, then read each one's file URI or bytes, and
 * finally release them.
 */
package app.callbacks

import android.net.Uri

interface AssetBridge {
    fun getAssetUri(url: String): Uri

    fun readAsset(url: String): ByteArray

    fun downloadAssets(urls: List<String>, directive: String, callback: AssetCallback)

    fun releaseAssets(urls: List<String>)
}
