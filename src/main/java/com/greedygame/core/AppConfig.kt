/*
 * Holds a PartnerConfig for each instance, plus process-wide settings that all instances share
 * through the companion.
 */
package com.greedygame.core

import app.config.PartnerConfig

class AppConfig(val c: PartnerConfig? = null) {
    companion object {
        /** The folder that native assets are cached in. */
        var u = ""

        /** The ad server's address, such as http://localhost:8080. */
        var serverUrl = ""
    }
}
