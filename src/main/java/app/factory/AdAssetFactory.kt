/*
 * Gives an Ad's native asset, or an empty one with null icon and image when it has none, and maps
 * a Partner to its PartnerType.
 */
package app.factory

import app.nativead.PartnerType
import com.greedygame.core.models.core.NativeMediatedAsset
import com.greedygame.core.network.model.responses.Ad
import com.greedygame.core.network.model.responses.Partner

object AdAssetFactory {
    fun createNativeAdAsset(ad: Ad) = ad.nativeContent ?: NativeMediatedAsset()

    fun mediationTypeOf(partner: Partner?) = PartnerType.from(partner)
}
