/*
 * Template data; a() exposes the private version, and the local path w can be reassigned.
 */
package com.greedygame.core.network.model.responses

/** [version] is "v1" or "v2", [s] the template URL, [w] its local path. */
class TemplateMeta(private val version: String = "", val s: String = "", var w: String = "") {
    fun a() = version
}
