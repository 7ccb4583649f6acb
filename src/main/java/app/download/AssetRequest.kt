package app.download

import app.network.NetworkRequest.ContentCache

/** [directive] is the folder that the files are cached in. */
class AssetRequest(val urls: MutableList<String>, val directive: String, val cache: ContentCache)
