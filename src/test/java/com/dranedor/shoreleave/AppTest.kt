package com.dranedor.shoreleave

import android.os.Bundle
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = startApp()

    @Test
    fun licenseInTrialAndRefusedAfterIt() {
        val l = app.ask("license")
        assertTrue(l.getString("device").matches(Regex("[2-9A-HJ-NP-Z]{4}-[2-9A-HJ-NP-Z]{4}")))
        assertEquals(13, l.getInt("trial"))
        assertEquals("bad_key", app.ask("activate", """{"name":"A","key":"20991231.AAAA"}""").getString("error"))
        app.getSharedPreferences("license", 0).edit().putLong("first", System.currentTimeMillis() - 15 * 86_400_000L).commit()
        assertEquals("license", app.ask("models").getString("error"))
        assertEquals(0, app.ask("license").getInt("trial"))
    }

    @Test
    fun licenseCoreRules() {
        val sig = "A".repeat(86)
        for (key in listOf("20991231.$sig", "LIFETIME.$sig", "2099123.$sig", "20991231")) {
            assertNull(LicenseCore.verify("Ann", key, "ABCD-EFGH"))
        }
        val now = System.currentTimeMillis()
        assertTrue(LicenseCore.expired("20000101", now))
        assertTrue(!LicenseCore.expired("LIFETIME", now) && !LicenseCore.expired(java.text.SimpleDateFormat("yyyyMMdd").format(now), now))
        assertEquals(5L, LicenseCore.earliestStart(10, listOf(0, 7, 5, 11)))
        assertEquals(10L, LicenseCore.earliestStart(10, listOf(0, 11)))
    }

    @Test
    fun translationJobs() {
        assertEquals("""{"error":"model_missing","missing":["ja"]}""",
            app.ask("translate", """{"from":"en","to":"ja","text":"hi"}""").toString())
        app.ask("download", """{"lang":"ja"}""")
        assertEquals("[ja] hi", app.ask("translate", """{"from":"en","to":"ja","text":"hi"}""").getString("text"))
        assertEquals("[\"ja\"]", app.ask("models").getJSONArray("langs").toString())
        app.ask("deleteModel", """{"lang":"ja"}""")
        assertEquals("[]", app.ask("models").getJSONArray("langs").toString())
        assertEquals("de", app.ask("identify", """{"text":"Wo ist der Hafen? Wir müssen um sechs Uhr an Bord sein."}""").getString("lang"))
    }

    @Test
    fun listenRetriesBusyAndReportsOtherErrors() {
        val latest = { shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()) }
        app.call("a", "listen", """{"lang":"en"}""")
        idle()
        latest().triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("ahoy")) })
        assertEquals("ahoy", app.answer().getString("text"))
        app.call("b", "listen", """{"lang":"en","offline":true}""")
        repeat(3) { idle(); latest().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY) }
        assertEquals("listen:8", app.answer().getString("error"))
    }

    @Test
    fun speechSupportStates() {
        val support = RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("en_GB"))
            .setSupportedOnDeviceLanguages(listOf("de-DE")).build()
        for ((args, state) in listOf("en-US" to "installed", "de-AT" to "available", "fr" to "unsupported")) {
            app.call("s", "speechSupport", """{"lang":"$args"}""")
            idle()
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportResult(support)
            assertEquals(state, app.answer().getString("state"))
        }
        app.call("s", "speechSupport", """{"lang":"en"}""")
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("unknown", app.answer().getString("state"))
    }
}
