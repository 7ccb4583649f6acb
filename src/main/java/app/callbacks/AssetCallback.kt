/*
 * Receives the AssetResult that downloadAssets reports for a batch of URLs.
 */
package app.callbacks

import app.download.AssetResult

interface AssetCallback {
    fun onResult(result: AssetResult)
}
