/*
 * Keeps one instance and a list of destroy listeners in the companion, and reports crashes as JSON
 * posts to /crash.
 */
package com.greedygame.core

import app.lifecycle.DestroyListener
import app.network.NetworkRequest
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/** The SDK's entry: [INSTANCE] is set by [start] and cleared by [destroy]. */
class GreedyGameAds private constructor() {
    val c = CrashReporter()

    class CrashReporter {
        fun reportException(e: Throwable, fatal: Boolean, type: String, sessionId: String?) {
            val body = JSONObject().put("error", e.toString()).put("fatal", fatal)
                .put("type", type).put("session_id", sessionId)
            NetworkRequest("/crash", body).send()
        }
    }

    companion object {
        @Volatile
        var INSTANCE: GreedyGameAds? = null
            private set
        /**
         * Copy-on-write, so listeners may be added while destroy iterates over the list.
         */
        private val destroyListeners = CopyOnWriteArrayList<DestroyListener>()

        fun start(): GreedyGameAds = INSTANCE ?: GreedyGameAds().also { INSTANCE = it }

        fun destroy() {
            // INSTANCE is cleared before the listeners run, so they see no instance; listeners
            // stay registered and run again on every later destroy.
            INSTANCE = null
            destroyListeners.forEach { it.onDestroy() }
        }

        fun addInternalDestroyListener(listener: DestroyListener) {
            destroyListeners.add(listener)
        }
    }
}
