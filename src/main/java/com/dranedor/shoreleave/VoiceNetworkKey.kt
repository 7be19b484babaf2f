/*
 * Sort key for voices that says whether each voice needs a network connection, so false sorts
 * before true.
 */
package com.dranedor.shoreleave

import android.speech.tts.Voice

object VoiceNetworkKey : (Voice) -> Comparable<*> {
    override operator fun invoke(v: Voice) = v.isNetworkConnectionRequired
}
