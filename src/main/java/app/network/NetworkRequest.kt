/*
 * Sends a POST of a JSON body to AppConfig.serverUrl plus the path on a new thread. send therefore
 * never blocks the caller or returns a result, and the response code or exception is only logged.
 */
package app.network

import app.logging.Logger
import com.greedygame.core.AppConfig
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Posts [body] as JSON to [path] on the ad server, off the calling thread. */
class NetworkRequest(private val path: String, private val body: JSONObject) {
    /** A request's priority. */
    enum class ContentCache { IMMEDIATE, HIGH }

    fun send() {
        thread {
            try {
                // serverUrl is read when the thread runs, so it must be set before send is called.
                val connection = URL(AppConfig.serverUrl + path).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                // Reading responseCode sends the request and waits for the server's answer.
                Logger.log("NetworkRequest", "POST $path: ${connection.responseCode}")
                connection.disconnect()
            } catch (e: Exception) {
                Logger.log("NetworkRequest", "POST $path failed: $e")
            }
        }
    }
}
