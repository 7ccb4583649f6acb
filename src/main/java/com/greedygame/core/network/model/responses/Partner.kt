package com.greedygame.core.network.model.responses

/** [w] is the placement id, [name] the partner network's name. */
class Partner(val w: String? = null, val name: String? = null)
