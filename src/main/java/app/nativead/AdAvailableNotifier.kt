/*
 * Posts an ad_available signal with session and campaign ids to /signals; send returns at once, as
 * NetworkRequest posts on another thread.
 */
package app.nativead

import app.network.NetworkRequest
import com.greedygame.core.signals.AdAvailableSignal
import org.json.JSONObject

class AdAvailableNotifier(private val signal: AdAvailableSignal) {
    fun send() {
        val body = JSONObject().put("signal", "ad_available")
            .put("session_id", signal.sContext).put("campaign_id", signal.campaignId)
        NetworkRequest("/signals", body).send()
    }
}
