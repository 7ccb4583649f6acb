/*
 * Holds one Ad; the tests read the processed ad back from it on success.
 */
package app.nativead

import com.greedygame.core.network.model.responses.Ad

class AdContainer(val ad: Ad)
