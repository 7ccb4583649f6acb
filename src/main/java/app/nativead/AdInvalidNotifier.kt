/*
 * Posts an ad_invalid signal with session id, campaign id and reason to /signals; the post runs on
 * a background thread and its failure is only logged.
 */
package app.nativead

import app.network.NetworkRequest
import com.greedygame.core.signals.AdInvalidSignal
import org.json.JSONObject

class AdInvalidNotifier(private val signal: AdInvalidSignal) {
    fun send() {
        val body = JSONObject().put("signal", "ad_invalid").put("session_id", signal.sContext)
            .put("campaign_id", signal.campaignId).put("reason", signal.reason)
        NetworkRequest("/signals", body).send()
    }
}
