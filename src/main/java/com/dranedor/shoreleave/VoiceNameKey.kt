/*
 * Key function returning a voice's name, usable for comparing voices.
 */
package com.dranedor.shoreleave

import android.speech.tts.Voice

object VoiceNameKey : (Voice) -> Comparable<*>? {
    override operator fun invoke(v: Voice): Comparable<*>? = v.name
}
