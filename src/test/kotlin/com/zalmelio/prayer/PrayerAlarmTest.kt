/*
 * Follows the alarm path end to end under Robolectric. It covers the sync worker setting alarm
 * clocks from the timetable, the bridge's scheduleAlarm, a fired alarm reaching AzaanReceiver, and
 * the reciter preview. Playback is simulated: every created player is recorded in players and
 * reports a 2-second duration. The tests can therefore follow a player from start to release by
 * advancing the main looper.
 */
package com.zalmelio.prayer

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.Vibrator
import androidx.work.testing.TestWorkerBuilder
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PrayerAlarmTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        // Each test starts with exact alarms allowed. The test that needs them refused turns them
        // off itself.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Every data source gets a 2,000 ms duration and no preparation delay, so playback
        // completes once the looper passes two seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        // Collects the shadow of each MediaPlayer the code creates, in creation order.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    @Test
    fun alarmSyncSetsAnAlarmClockForEachPrayerOfTheNext30Days() {
        // The worker runs on the test thread. Afterwards, every alarm it set is in the shadow
        // alarm manager.
        TestWorkerBuilder.from(context, AlarmSyncWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

        val now = System.currentTimeMillis()
        // Expected alarms come from the timetable for today and the next 31 days in Kolkata time.
        // Only instants after now and less than 31 days away are kept. Reading 32 days covers the
        // window's end whatever the time of day.
        val expected = (0..31).flatMap { offset ->
            val day = Calendar.getInstance(KOLKATA).apply { add(Calendar.DAY_OF_MONTH, offset) }
            timetableDay(context, day).mapIndexed { i, cal -> cal.timeInMillis to PRAYERS[i] }
        }.filter { it.first > now && it.first - now < Duration.ofDays(31).toMillis() }
        val alarms = shadowOf(alarmManager).scheduledAlarms.sortedBy { it.triggerAtMs }
        // Times must match exactly and in order, so a missing, extra or duplicate alarm fails the
        // test.
        assertEquals(expected.map { it.first }, alarms.map { it.triggerAtMs })
        alarms.forEachIndexed { i, alarm ->
            val intent = shadowOf(alarm.operation).savedIntent
            assertEquals(AzaanReceiver::class.java.name, intent.component!!.className)
            // The receiver gets the capitalised name, so "fajr" becomes "Fajr".
            assertEquals(expected[i].second.replaceFirstChar { it.uppercase() }, intent.getStringExtra("prayer_name"))
            // Each alarm must be an alarm clock whose info carries the same trigger time.
            assertEquals(alarm.triggerAtMs, alarm.alarmClockInfo!!.triggerTime)
        }
    }

    @Test
    fun scheduledAlarmPlaysTheAdhanVibratesAndNotifies() {
        val at = System.currentTimeMillis() + 60_000
        // Schedules a single alarm one minute ahead through the bridge.
        MainActivity.WebAppInterface(context).scheduleAlarm(at, "Maghrib", 7)
        val alarm = shadowOf(alarmManager).scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtMs)

        // Firing delivers the PendingIntent to AzaanReceiver. Idling the main looper runs the
        // receiver and starts playback.
        shadowOf(alarmManager).fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertTrue(shadowOf(context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("azaan_channel_v2", notification.channelId)

        // After three virtual seconds, the 2-second adhan has completed and the completion
        // listener has released the player, leaving it in END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }

    @Test
    fun alarmOfAPrayerWhoseAdhanIsOffStaysSilent() {
        // Turning Isha's adhan off stores "0" under setting_ad_isha. The fired alarm must then
        // return before creating a player or posting a notification.
        MainActivity.WebAppInterface(context).saveAdhanIqaamaSettings("isha", false, true, 10)
        MainActivity.WebAppInterface(context).scheduleAlarm(System.currentTimeMillis() + 60_000, "Isha", 8)
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(players.isEmpty())
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun scheduleAlarmWithoutExactAlarmsAsksForThem() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        MainActivity.WebAppInterface(context).scheduleAlarm(System.currentTimeMillis() + 60_000, "Fajr", 9)
        // Without the exact-alarm permission, nothing is scheduled and the exact-alarm settings
        // screen is opened instead.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm())
        assertEquals(
            android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action
        )
    }

    @Test
    fun previewPlaysTheChosenReciter() {
        val bridge = MainActivity.WebAppInterface(context)
        bridge.saveAdhanReciter("madinah")
        // The preview follows the reciter setting. "madinah" selects the adhan_madinah raw
        // resource, which is checked through its android.resource URI.
        bridge.playAudio("asr")

        val player = players.single()
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertEquals(DataSource.toDataSource("android.resource://${context.packageName}/${R.raw.adhan_madinah}"), player.dataSource)
    }
}
