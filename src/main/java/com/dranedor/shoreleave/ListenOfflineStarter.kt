/*
 * Defers activity.startListening(id, lang, 0, false) until invoked, fixing the two extra arguments
 * at 0 and false.
 */
package com.dranedor.shoreleave

class ListenOfflineStarter(
    private val activity: MainActivity,
    private val id: String,
    private val lang: String,
) : () -> Unit {
    override operator fun invoke() = activity.startListening(id, lang, 0, false)
}
