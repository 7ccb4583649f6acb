/*
 * Derives cache file names: the same string always gives the same 32 lowercase hex character name.
 */
package app.files

import java.security.MessageDigest

object FileNameUtils {
    /** The hex MD5 of [s]. */
    fun toFileName(s: String) =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
