/*
 * Native ad content with optional icon and image URLs; a() lists the ones that are set, icon
 * first.
 */
package com.greedygame.core.models.core

class NativeMediatedAsset(val icon: String? = null, val image: String? = null) {
    /** The URLs that are set. */
    fun a() = listOfNotNull(icon, image).toMutableList()
}
