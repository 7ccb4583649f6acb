/*
 * Callback that GreedyGameAds.destroy runs for each registered listener, after the instance is
 * cleared.
 */
package app.lifecycle

interface DestroyListener {
    fun onDestroy()
}
