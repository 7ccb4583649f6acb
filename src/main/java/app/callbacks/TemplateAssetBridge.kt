/*
 * Receives an exception thrown while template images are written or processed.
 */
package app.callbacks

interface TemplateAssetBridge {
    fun onImageProcessError(e: Throwable)
}
