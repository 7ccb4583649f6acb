/*
 * Receives the end of template work: onSuccess, or onFailure with a reason text.
 */
package app.callbacks

interface AdCallback {
    fun onSuccess()

    fun onFailure(error: String)
}
