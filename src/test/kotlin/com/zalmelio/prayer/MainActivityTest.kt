/*
 * Starts MainActivity under Robolectric and checks what it sets up. This covers the page and
 * JavaScript bridge in the WebView, the adhan channel, the two unique works, the alarms and a
 * persistent device id. It also covers the requests made when exact alarms are refused, and how
 * its WebChromeClient and download listener answer the page.
 */
package com.zalmelio.prayer

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reads every alarm the shadow AlarmManager holds, whichever component scheduled it.
     */
    private fun alarms(context: Context) = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test
    fun startOpensTheWebScreenAndSetsTheBackgroundJobsGoing() {
        val activity = startMainActivity()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        assertEquals("file:///android_asset/Index.html", webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("AndroidBridge") is MainActivity.WebAppInterface)
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("azaan_channel_v2"))
        for (name in listOf("ByndoorNoticePoll", "NativeAlarmSync")) {
            assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(activity).getWorkInfosForUniqueWork(name).get().single().state)
        }
        // Some alarms must be scheduled on start when exact alarms are allowed. How many depends
        // on the timetable and the current time.
        assertTrue(alarms(activity).isNotEmpty())

        val prefs = activity.getSharedPreferences("PrayerSettings", Context.MODE_PRIVATE)
        // The id must look like Device_ followed by six hex or dash characters. A second start
        // must keep it rather than generate a new one.
        val deviceId = prefs.getString("auto_device_id", null)!!
        assertTrue(deviceId, deviceId.matches(Regex("Device_[0-9a-f-]{6}")))
        startMainActivity()
        assertEquals(deviceId, prefs.getString("auto_device_id", null))
    }

    @Test
    fun startWithoutExactAlarmsAsksForThemAndForPermissions() {
        val activity = startMainActivity(exactAlarmsGranted = false)
        // Drains every activity the shadow recorded as started and keeps only the actions, so the
        // order of the two requests does not matter.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action }.toList()
        assertTrue(started.toString(), Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM in started)
        assertTrue(started.toString(), "android.content.pm.action.REQUEST_PERMISSIONS" in started)
        // Without the exact-alarm permission, nothing is scheduled.
        assertTrue(alarms(activity).isEmpty())
    }

    @Test
    fun pageDialogsDownloadsAndPermissionRequests() {
        val activity = startMainActivity()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The page's alert and confirm calls must appear as native dialogs carrying the page's
        // message.
        val chrome = shadowOf(webView).webChromeClient!!
        chrome.onJsAlert(webView, null, "Alarm set.", null)
        assertEquals("Alarm set.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        chrome.onJsConfirm(webView, null, "Delete all notices?", null)
        assertEquals("Delete all notices?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        for ((origin, granted) in listOf("file:///" to true, "https://example.org/" to false)) {
            var answer: Boolean? = null
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>?) { answer = true }
                override fun deny() { answer = false }
            })
            assertEquals(origin, granted, answer)
        }

        // Intents started during start-up are cleared, so the next started activity is the one the
        // download opens.
        shadowOf(activity).clearNextStartedActivities()
        // A download must be handed on as an ACTION_VIEW of the same URL.
        shadowOf(webView).downloadListener.onDownloadStart("https://example.org/t.pdf", "", "", "application/pdf", 1L)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/t.pdf", view.dataString)
    }
}
