/*
 * Session and campaign ids that AdAvailableNotifier posts as an ad_available signal.
 */
package com.greedygame.core.signals

class AdAvailableSignal(val sContext: String, val campaignId: String)
