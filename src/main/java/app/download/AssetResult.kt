/*
 * Download outcome; AssetManager gives a message naming the URL on failure and null on success.
 */
package app.download

import app.assets.AssetStatus

class AssetResult(val status: AssetStatus, val message: String?)
