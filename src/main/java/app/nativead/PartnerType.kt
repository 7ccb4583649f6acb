/*
 * Matches a Partner's name to a constant ignoring case, so "admob" gives ADMOB; a null partner, a
 * null name or an unlisted name gives UNKNOWN.
 */
package app.nativead

import com.greedygame.core.network.model.responses.Partner

/** The partner networks; the SDK caches the native assets of ADMOB, FACEBOOK and S2S itself. */
enum class PartnerType {
    UNKNOWN, ADMOB, FACEBOOK, ADMOB_BANNER, APPLOVIN, UNITY, IRONSOURCE, VUNGLE, INMOBI, S2S;

    companion object {
        fun from(partner: Partner?) = values().firstOrNull { it.name.equals(partner?.name, true) } ?: UNKNOWN
    }
}
