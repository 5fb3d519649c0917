/*
 * Calls MainActivity's WebAppInterface as the page would and checks where each call lands.
 * Settings go to the PrayerSettings preferences, and device and permission state come back as JSON
 * or booleans. Settings screens and links open as activities. Foreground OneSignal pushes are kept
 * in the notice history and signalled to the page. The history can be listed, trimmed and cleared.
 * A downloaded update that is not an APK signed like the app is refused.
 */
package com.zalmelio.prayer

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.webkit.WebView
import com.onesignal.OneSignal
import com.onesignal.core.internal.time.impl.Time
import com.onesignal.notifications.internal.Notification
import com.onesignal.notifications.internal.NotificationWillDisplayEvent
import com.onesignal.notifications.internal.lifecycle.INotificationLifecycleService
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The AndroidBridge calls, as Index.html makes them. */
@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A bridge on the application context, without an activity, is enough for most of these calls.
     */
    private val bridge = MainActivity.WebAppInterface(context)
    private val settings = context.getSharedPreferences("PrayerSettings", Context.MODE_PRIVATE)

    @Test
    fun settingsLandUnderTheKeysTheAppReads() {
        // For dhuhr this saves adhan off, iqaama on and a 10-minute delay, stored as
        // setting_delay_dhuhr.
        bridge.saveAdhanIqaamaSettings("dhuhr", false, true, 10)
        bridge.savePrayerDelay("asr", 5)
        bridge.saveAdhanReciter("madinah")
        // getExtraMinutes returns 15 before any auto-silent setting is saved, and the saved 20
        // afterwards.
        assertEquals(15, bridge.getExtraMinutes())
        bridge.saveAutoSilentPreferences(true, 20)

        // Flags are stored as "1" or "0" strings, the form AzaanReceiver reads for
        // setting_ad_<prayer>.
        assertEquals("0", settings.getString("setting_ad_dhuhr", null))
        assertEquals("1", settings.getString("setting_iq_dhuhr", null))
        assertEquals(10, settings.getInt("setting_delay_dhuhr", 0))
        assertEquals(5, settings.getInt("setting_delay_asr", 0))
        assertEquals("madinah", settings.getString("setting_adhan_reciter", null))
        assertTrue(bridge.getAutoSilentEnabled())
        assertEquals(20, bridge.getExtraMinutes())
    }

    @Test
    fun deviceStateAndItsSettings() {
        // The state JSON must have exactly these six keys, and canScheduleExact is false here.
        val state = JSONObject(bridge.getDeviceAudioState())
        val fields = listOf("mediaVolume", "alarmVolume", "ringerMode", "isDndActive", "isPowerSaveMode", "canScheduleExact")
        assertEquals(fields.toSet(), state.keys().asSequence().toSet())
        assertFalse(state.getBoolean("canScheduleExact"))

        // Once the shadows grant DND access and the battery optimisation exemption, both checks
        // must report true.
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        assertTrue(bridge.checkDndPermission() && bridge.isIgnoringBatteryOptimizations())
        // The install timestamp is the package's lastUpdateTime, returned as a string.
        assertEquals(context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString(), bridge.getAppInstallTimestamp())

        bridge.openDndSettings()
        bridge.openBatteryOptimizationSettings()
        bridge.openExternalUrl("https://example.org/")
        // Collects the actions of every started activity, in any order.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.action }.toSet()
        assertEquals(setOf(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Intent.ACTION_VIEW), started)
    }

    @Test
    fun aPushInTheForegroundIsKeptAndLightsTheBell() {
        // The full activity is started, so its WebView and its handling of foreground pushes are
        // in place.
        val activity = startMainActivity()
        // A minimal OneSignal payload: custom carries the notification id under i, with title and
        // alert as the text.
        val json = JSONObject().put("custom", JSONObject().put("i", "notice-1").toString())
            .put("title", "Eid").put("alert", "Eid prayer at 7:30")
        // The push goes through the OneSignal lifecycle service, as a foreground push would.
        // Idling the main looper then runs the work the activity posts.
        OneSignal.services.getService(INotificationLifecycleService::class.java)
            .externalNotificationWillShowInForeground(NotificationWillDisplayEvent(Notification(json, Time())))
        shadowOf(Looper.getMainLooper()).idle()

        val history = JSONArray(MainActivity.WebAppInterface(activity).getStoredNotifications())
        assertEquals("Eid", history.getJSONObject(0).getString("title"))
        assertEquals("Eid prayer at 7:30", history.getJSONObject(0).getString("body"))
        // The page must be told, through evaluated JavaScript, to light its bell.
        assertEquals("setBellStatus(true);", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript)
    }

    @Test
    fun theNoticeHistoryListsDeletesOneAndClears() {
        // Entries are listed newest first: Third, Second, First. Deleting index 1 removes Second.
        for (title in listOf("First", "Second", "Third")) MainActivity.saveNotificationToHistory(context, title, "body")
        bridge.deleteNotification(1)
        val titles = JSONArray(bridge.getStoredNotifications()).let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("title") } }
        assertEquals(listOf("Third", "First"), titles)

        bridge.clearStoredNotifications()
        // Clearing leaves an empty JSON array as text.
        assertEquals("[]", bridge.getStoredNotifications())
    }

    @Test
    fun aDownloadedUpdateNotSignedLikeTheAppIsRefusedAndDeleted() {
        // The update must be enqueued with DownloadManager. A non-APK file is then written where
        // the downloaded update is expected.
        bridge.downloadAndInstallApk("https://example.org/update.apk")
        val request = shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals("https://example.org/update.apk", shadowOf(request).uri.toString())
        val apk = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        apk.writeText("not an apk")

        fun complete(id: Long) {
            // Sends a completion broadcast for the given download id and runs the main looper, so
            // the registered receiver handles it.
            context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun listening() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.any { it.broadcastReceiver is DownloadCompleteReceiver }
        // A completion for an id other than the enqueued request's is ignored: the file stays and
        // the receiver keeps listening.
        complete(41)
        assertTrue(apk.exists() && listening())
        // The completion for id 0, the request just enqueued, makes the receiver check the file.
        // Since the file is not signed like the app, it must be deleted, the receiver must
        // unregister and no installer may start.
        complete(0)
        assertFalse(apk.exists() || listening())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
