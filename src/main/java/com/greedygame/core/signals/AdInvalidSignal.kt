/*
 * Session id, campaign id and reason that AdInvalidNotifier posts as ad_invalid.
 */
package com.greedygame.core.signals

class AdInvalidSignal(val sContext: String, val campaignId: String, val reason: String)
