/*
 * One shared, thread-safe map of mediations; the tests look them up by ad session id.
 */
package app.nativead

import java.util.concurrent.ConcurrentHashMap

class MediationStore private constructor() {
    val mediations = ConcurrentHashMap<String, MediationBase>()

    companion object {
        val instance = MediationStore()
    }
}
