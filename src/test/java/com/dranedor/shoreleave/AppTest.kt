/*
 * Runs MainActivity under Robolectric and drives it through the same call and onReply bridge the
 * page uses, checking license gating, translation, speech, voices, notices and alarms. Each test
 * gets a fresh activity from startApp with record-audio and notification permissions already
 * granted, so withPermission runs its action at once. ask sends one call and parses the last
 * reply; tests that inject recognizer events use call, idle and answer separately, because the
 * reply arrives only after the event.
 */
package com.dranedor.shoreleave

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import android.speech.tts.Voice
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = startApp()

    @Test
    fun licenseInTrialAndRefusedAfterIt() {
        val l = app.ask("license")
        assertTrue(l.getString("device").matches(Regex("[2-9A-HJ-NP-Z]{4}-[2-9A-HJ-NP-Z]{4}")))
        // Just after install, the start is the install time, which leaves slightly under 14 days;
        // whole-day division rounds this down to 13.
        assertEquals(13, l.getInt("trial"))
        // The test expects this short key to fail verification.
        assertEquals("bad_key", app.ask("activate", """{"name":"A","key":"20991231.AAAA"}""").getString("error"))
        // Moving the stored start 15 days back puts the trial end a day in the past, and
        // earliestStart keeps this earlier value. After that, the gate refuses models and trial
        // reports 0.
        app.getSharedPreferences("license", 0).edit().putLong("first", System.currentTimeMillis() - 15 * 86_400_000L).commit()
        assertEquals("license", app.ask("models").getString("error"))
        assertEquals(0, app.ask("license").getInt("trial"))
    }

    @Test
    fun licenseCoreRules() {
        val sig = "A".repeat(86)
        // Each key must fail for this name and device: a date with a dummy 86-character signature,
        // LIFETIME with it, a seven-digit date, and a date with no signature.
        for (key in listOf("20991231.$sig", "LIFETIME.$sig", "2099123.$sig", "20991231")) {
            assertNull(LicenseCore.verify("Ann", key, "ABCD-EFGH"))
        }
        val now = System.currentTimeMillis()
        assertTrue(LicenseCore.expired("20000101", now))
        // LIFETIME and today's date both count as not expired, so a dated key stays valid through
        // its last day.
        assertTrue(!LicenseCore.expired("LIFETIME", now) && !LicenseCore.expired(java.text.SimpleDateFormat("yyyyMMdd").format(now), now))
        // Values of 0 and values after now (10) are skipped: here 5 is the smallest left, and with
        // none left the result is now.
        assertEquals(5L, LicenseCore.earliestStart(10, listOf(0, 7, 5, 11)))
        assertEquals(10L, LicenseCore.earliestStart(10, listOf(0, 11)))
    }

    @Test
    fun translationJobs() {
        val hi = """{"from":"en","to":"ja","text":"hi"}"""
        // Before ja is downloaded, the reply is the model_missing error naming only ja.
        assertEquals("""{"error":"model_missing","missing":["ja"]}""", app.ask("translate", hi).toString())
        app.ask("download", """{"lang":"ja"}""")
        // The translation stub marks its output with the target tag instead of translating.
        assertEquals("[ja] hi", app.ask("translate", hi).getString("text"))
        assertEquals("[\"ja\"]", app.ask("models").getJSONArray("langs").toString())
        app.ask("deleteModel", """{"lang":"ja"}""")
        assertEquals("[]", app.ask("models").getJSONArray("langs").toString())
        assertEquals("en", app.ask("identify", """{"text":"Where is the harbour? We sail at six."}""").getString("lang"))
        assertEquals("de", app.ask("identify", """{"text":"Wo ist der Hafen? Wir fahren um sechs."}""").getString("lang"))
    }

    @Test
    fun listenRetriesBusyAndReportsOtherErrors() {
        val busy = SpeechRecognizer.ERROR_RECOGNIZER_BUSY
        app.call("a", "listen", """{"lang":"en"}""")
        idle()
        // The first busy error makes startListening retry with a new recognizer, so the later
        // result still answers call a.
        recognizer().triggerOnError(busy)
        idle()
        hear("ahoy")
        assertEquals("ahoy", app.answer().getString("text"))
        app.call("b", "listen", """{"lang":"en","offline":true}""")
        // Three busy errors in a row use up attempts 0 to 2, so the third is replied as listen:8.
        repeat(3) { idle(); recognizer().triggerOnError(busy) }
        assertEquals("listen:8", app.answer().getString("error"))
        app.call("c", "listen", """{"lang":"en"}""")
        idle()
        // A no-match error (7) is replied at once, with no retry.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("listen:7", app.answer().getString("error"))
    }

    @Test
    fun speechSupportStates() {
        val support = RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("en_GB"))
            .setSupportedOnDeviceLanguages(listOf("de-DE")).build()
        // Each args string closes the quote of lang itself, and for de can add a download flag, so
        // the call receives well-formed JSON.
        val state = { args: String, device: () -> Unit ->
            app.call("s", "speechSupport", """{"lang":"$args}""")
            idle()
            device()
            app.answer().getString("state")
        }
        for ((args, s) in listOf("en-US\"" to "installed", "de-AT\"" to "available", "de\",\"download\":true" to "started", "fr\"" to "unsupported")) {
            // Matching goes by language only: en-US counts as installed through en_GB, and de-AT
            // as available through de-DE.
            assertEquals(s, state(args) { recognizer().triggerSupportResult(support) })
        }
        assertEquals("unsupported", state("de\"") { recognizer().triggerSupportError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED) })
        // With no answer from the recognizer, advancing the main looper by 3 s fires the timer set
        // in speechSupport.
        assertEquals("unknown", state("en\"") { ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS) })
    }

    @Test
    fun voicesOfflineFirstThenByNameAndSpeak() {
        for ((name, network) in listOf("b" to false, "c" to true, "a" to true, "d" to false)) {
            ShadowTextToSpeech.addVoice(Voice(name, Locale.UK, 300, 300, network, setOf()))
        }
        val v = app.ask("voices").getJSONArray("voices")
        // Offline voices b and d come first, then network voices a and c, each group ordered by
        // name, giving bdac.
        assertEquals("bdac", List(4) { v.getJSONObject(it).getString("name") }.joinToString(""))
        assertTrue(app.ask("speak", """{"text":"Ahoy","voice":"c"}""").getBoolean("ok"))
        assertEquals("Ahoy", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun noticesAndAlarms() {
        val notices = app.getSystemService(NotificationManager::class.java)!!
        assertTrue(app.ask("notify", """{"tag":"${"t".repeat(50)}","title":"T","body":"B"}""").getBoolean("ok"))
        val n = notices.activeNotifications.single()
        val text = n.notification.extras.run { getString(Notification.EXTRA_TITLE) + getString(Notification.EXTRA_TEXT) }
        // A 50-character tag is expected back cut to 40 characters.
        assertEquals("t".repeat(40) + "TB", n.tag + text)
        app.ask("setAlarms", """{"alarms":[{"at":5000,"tag":"a","title":"Boat"},{"at":9000,"tag":"b"}]}""")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Alarms are expected at their at times, in the order given.
        assertEquals(listOf(5000L, 9000L), alarms.scheduledAlarms.map { it.triggerAtMs })
        // Firing the first alarm runs AlarmReceiver, which posts the notice tagged a with its
        // title.
        alarms.fireAlarm(alarms.scheduledAlarms[0])
        idle()
        assertEquals("Boat", notices.activeNotifications.single { it.tag == "a" }.notification.extras.getString(Notification.EXTRA_TITLE))
        shadowOf(notices).setNotificationsEnabled(false)
        // Once notifications are disabled, nothing is posted and notify answers ok false, even
        // with empty args.
        assertEquals(false, app.ask("notify", "{}").getBoolean("ok"))
    }
}
