package com.greedygame.core.network.model.responses

import com.greedygame.core.models.core.NativeMediatedAsset

/** [v] is the session id, [s] the campaign id, [y] the partner, [B] the template. */
class Ad(
    val v: String? = null,
    val s: String? = null,
    val y: Partner? = null,
    var B: TemplateMeta = TemplateMeta(),
    val nativeContent: NativeMediatedAsset? = null
)
