/*
 * The example start, Robolectric as the device: runs the -Dcalls file (README).
 */
package com.dranedor.shoreleave

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.speech.RecognitionSupport
import android.speech.tts.Voice
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = startApp()
        var last: String? = null
        // Reads the file named by the calls property; each line that is not blank and does not
        // start with # is one step, and its line number, counted from 1, becomes the call id.
        File(System.getProperty("calls")).readLines().forEachIndexed { i, line ->
            if (line.isBlank() || line.startsWith("#")) return@forEachIndexed
            val rest = line.substringAfter(' ', "").trim()
            // The first word picks the step: !hear, !support and !voice inject recognizer or voice
            // events, and any other word is sent as a method, with the rest of the line as JSON
            // args, or {} when empty. A !voice line needs a name, a language tag and a network
            // flag, which is true only for "true" in any case; fewer words throw.
            when (val word = line.substringBefore(' ')) {
                "!hear" -> hear(rest)
                "!support" -> {
                    val o = JSONObject(rest)
                    // Reads the string array under key k, or an empty list when the key is absent.
                    val langs = { k: String -> o.optJSONArray(k)?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty() }
                    recognizer().triggerSupportResult(RecognitionSupport.Builder()
                        .setInstalledOnDeviceLanguages(langs("installed")).setPendingOnDeviceLanguages(langs("pending"))
                        .setSupportedOnDeviceLanguages(langs("supported")).build())
                }
                "!voice" -> rest.split(' ').let { (name, lang, network) ->
                    ShadowTextToSpeech.addVoice(Voice(name, Locale.forLanguageTag(lang), 300, 300, network.toBoolean(), setOf()))
                }
                else -> app.call("${i + 1}", word, rest.ifEmpty { "{}" })
            }
            // A reply is printed only when it differs from the last one, because lastReply keeps
            // returning the latest script after steps that send nothing.
            val reply = app.lastReply()
            if (reply != last) println(reply)
            last = reply
        }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // After the script, every scheduled alarm is fired, so each resulting notice title is
        // printed, followed by the last spoken text.
        alarms.scheduledAlarms.forEach { alarms.fireAlarm(it) }
        idle()
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .forEach { println("notice: ${it.extras.getString(Notification.EXTRA_TITLE)}") }
        println("spoken: ${shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText}")
    }
}
