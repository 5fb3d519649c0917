/*
 * Shared fixtures for the app's Robolectric tests. One helper starts MainActivity through create,
 * start and resume, with a synchronous test WorkManager and a chosen exact-alarm permission.
 * Another reads one day's five prayer times from the bundled prayer_timetable XML as Asia/Kolkata
 * calendars. Tests compare what the app schedules or shows against these times.
 */
package com.zalmelio.prayer

import android.content.Context
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlarmManager
import org.xmlpull.v1.XmlPullParser

/** Starts MainActivity as Android would, with WorkManager set up as its startup provider does. */
fun startMainActivity(exactAlarmsGranted: Boolean = true): MainActivity {
    // WorkManager has to exist before the activity enqueues work. SynchronousExecutor runs its
    // internal tasks on the calling thread, so work states can be read right afterwards.
    WorkManagerTestInitHelper.initializeTestWorkManager(
        RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )
    // Decides whether the activity finds exact alarms allowed. With false, it takes the path that
    // asks for them instead of scheduling.
    ShadowAlarmManager.setCanScheduleExactAlarms(exactAlarmsGranted)
    return Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
}

val KOLKATA: TimeZone = TimeZone.getTimeZone("Asia/Kolkata")
val PRAYERS = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")

/** The timetable's five prayers of the given day, as instants in Asia/Kolkata. */
fun timetableDay(context: Context, day: Calendar): List<Calendar> {
    // The month is formatted in Kolkata time with English names, e.g. "March", to match the
    // timetable's month name attributes.
    val month = SimpleDateFormat("MMMM", Locale.ENGLISH).apply { timeZone = KOLKATA }.format(day.time)
    val parser = context.resources.getXml(R.xml.prayer_timetable)
    val times = mutableListOf<String>()
    var inDay = false
    var currentMonth = ""
    // Walks the start tags. A month tag sets the current month, a day tag turns collection on only
    // for the matching month and day number, and any other tag while collecting adds its text as a
    // time, in document order.
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType != XmlPullParser.START_TAG) continue
        when (parser.name) {
            "month" -> currentMonth = parser.getAttributeValue(null, "name")
            "day" -> inDay = currentMonth == month && parser.getAttributeValue(null, "number").toInt() == day.get(Calendar.DAY_OF_MONTH)
            else -> if (inDay) times.add(parser.nextText())
        }
    }
    // Each "HH:mm" text, e.g. "05:12", becomes a copy of day at 5:12:00.000 in day's own time
    // zone. The list index matches PRAYERS.
    return times.map { time ->
        (day.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, time.substringBefore(":").toInt())
            set(Calendar.MINUTE, time.substringAfter(":").toInt())
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }
}
