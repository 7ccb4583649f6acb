/*
 * Downloads a request's URLs into its folder and maps each URL to its file; the lookups and
 * release below work only for URLs that a download has already saved.
 */
package app.nativead

import android.net.Uri
import app.assets.AssetStatus
import app.download.AssetRequest
import app.download.AssetResult
import app.files.FileNameUtils
import app.network.NetworkRequest.ContentCache
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Caches assets in files; IMMEDIATE requests run on a thread of their own, HIGH ones in a queue. */
class AssetManager {
    interface AssetResponder {
        fun onResult(result: AssetResult)
    }

    /**
     * Maps URL to cached file; it is concurrent because download threads write it while callers
     * read it.
     */
    private val files = ConcurrentHashMap<String, File>()
    /**
     * One worker thread, so queued HIGH requests run one at a time in submission order.
     */
    private val queue = Executors.newSingleThreadExecutor()

    /** Tries each failed URL [retries] more times, then answers once. */
    fun cacheAssets(request: AssetRequest, responder: AssetResponder, retries: Int = 0) {
        val work = Runnable { responder.onResult(download(request, retries)) }
        if (request.cache == ContentCache.IMMEDIATE) Thread(work).start() else queue.execute(work)
    }

    private fun download(request: AssetRequest, retries: Int): AssetResult {
        File(request.directive).mkdirs()
        for (url in request.urls) {
            val file = File(request.directive, FileNameUtils.toFileName(url))
            // The range 0..retries gives retries+1 attempts, and any stops at the first success;
            // for example, retries 2 tries at most three times.
            val saved = (0..retries).any {
                runCatching { URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } } }.isSuccess
            }
            // Stops at the first URL that fails; URLs saved before it stay in the map and on disk.
            if (!saved) return AssetResult(AssetStatus.FAILURE, "Could not download $url")
            files[url] = file
        }
        return AssetResult(AssetStatus.SUCCESS, null)
    }

    /**
     * getValue throws NoSuchElementException for a URL never cached or already released.
     */
    fun getAssetUri(url: String): Uri = Uri.fromFile(files.getValue(url))

    fun readAsset(url: String) = files.getValue(url).readBytes()

    fun releaseAssets(urls: List<String>) {
        urls.forEach { files.remove(it)?.delete() }
    }
}
