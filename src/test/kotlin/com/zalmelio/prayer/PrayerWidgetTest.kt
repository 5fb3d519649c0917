/*
 * Checks the four widget sizes against the timetable. Each size must show the next prayer and its
 * time. The 4x2 also shows the prayer after it, with an icon chosen by the next prayer, and
 * Ramadan adds Tara'weeh after Isha. Widget data from the page, or a new start of the activity,
 * must update only the widgets that exist. upcoming builds the expected names and times and
 * renames Friday's second prayer to Jum'ah.
 */
package com.zalmelio.prayer

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrayerWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * Widget times are compared as text in this format, e.g. "4:05 PM" in Kolkata time.
     */
    private val timeFormat = SimpleDateFormat("h:mm a", Locale.ENGLISH).apply { timeZone = KOLKATA }

    /** The prayers to come today and tomorrow as the widget names them, from the timetable. */
    private fun upcoming(ramadan: Boolean): List<Pair<String, Calendar>> = (0..1).flatMap { offset ->
        val day = Calendar.getInstance(KOLKATA).apply { add(Calendar.DAY_OF_MONTH, offset) }
        // Reads today and tomorrow and keeps only entries later than now, so the first entry is
        // the next prayer even after Isha. Index 1 is Dhuhr, which is named Jum'ah on a Friday.
        timetableDay(context, day).flatMapIndexed { i, cal ->
            val name = if (i == 1 && day.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) "Jum'ah" else PRAYERS[i].replaceFirstChar { it.uppercase() }
            // Tara'weeh is expected 35 minutes after Isha, e.g. Isha at 19:45 gives 20:20, and
            // only when ramadan is true.
            val tarawih = (cal.clone() as Calendar).apply { add(Calendar.MINUTE, 35) }
            listOf(name to cal) + if (i == 4 && ramadan) listOf("Tara'weeh" to tarawih) else emptyList()
        }
    }.filter { it.second.timeInMillis > System.currentTimeMillis() }

    /**
     * Returns null when the layout has no view with that id, which lets the test fall back to the
     * split time views.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    @Test
    fun eachSizeShowsTheNextPrayerAndItsTime() {
        for ((provider, layout) in listOf(
            PrayerWidget2x1::class.java to R.layout.prayer_widget_2x1, PrayerWidget2x2::class.java to R.layout.prayer_widget_2x2,
            PrayerWidget4x1::class.java to R.layout.prayer_widget_4x1, PrayerWidget4x2::class.java to R.layout.prayer_widget_4x2,
        )) {
            val (name, time) = upcoming(ramadan = false).first()
            // createWidget runs the provider's update for a new widget, and getViewFor inflates
            // the views it set.
            val view = widgets.getViewFor(widgets.createWidget(provider, layout))
            assertEquals(name, view.text(R.id.widget_prayer_name))
            // Some layouts show the time in one text view, while others split the value and AM/PM.
            // The split form is joined with a space to compare with e.g. "4:05 PM".
            val shown = view.text(R.id.widget_prayer_time) ?: (view.text(R.id.widget_prayer_time_value) + " " + view.text(R.id.widget_prayer_time_ampm))
            assertEquals(provider.simpleName, timeFormat.format(time.time), shown)
        }
    }

    @Test
    fun ramadanAddsTaraweehAfterIshaAndTheIconFollowsTheNextPrayer() {
        // The Ramadan flag lives in PrayerWidgetPrefs and is committed before the widget is
        // created and reads it.
        context.getSharedPreferences("PrayerWidgetPrefs", Context.MODE_PRIVATE).edit().putBoolean("is_ramadan_active", true).commit()
        // The first two upcoming entries are the next and the following prayer. After Isha in
        // Ramadan, the following entry is Tara'weeh.
        val (next, following) = upcoming(ramadan = true)
        val view = widgets.getViewFor(widgets.createWidget(PrayerWidget4x2::class.java, R.layout.prayer_widget_4x2))
        assertEquals(next.first, view.text(R.id.widget_prayer_name))
        assertEquals(following.first, view.text(R.id.widget_following_name))
        assertEquals(timeFormat.format(following.second.time), view.text(R.id.widget_following_time_value) + " " + view.text(R.id.widget_following_time_ampm))
        // The expected icon is sunrise for Fajr and Maghrib, sun for the midday prayers, and moon
        // for the rest, including Isha and Tara'weeh.
        val icon = when (next.first) {
            "Fajr", "Maghrib" -> R.drawable.ic_sunrise_glowing
            "Dhuhr", "Jum'ah", "Asr" -> R.drawable.ic_sun_glowing
            else -> R.drawable.ic_moon_glowing
        }
        assertEquals(icon, shadowOf(view.findViewById<ImageView>(R.id.widget_prayer_icon).drawable).createdFromResId)
    }

    @Test
    fun widgetDataFromThePageAndTheAppsResumeUpdateTheWidgetsThatExist() {
        // Only a 4x1 widget exists, so updates must target just that provider and its id.
        val id = widgets.createWidget(PrayerWidget4x1::class.java, R.layout.prayer_widget_4x1)
        // Collects the update broadcasts, asserts that each carries exactly the existing widget
        // id, and returns the providers they were sent to.
        fun updates() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
            .filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
            .onEach { assertArrayEquals(intArrayOf(id), it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) }
            .map { it.component!!.className }

        // The page's data must land in PrayerWidgetPrefs, e.g. next_prayer_name Asr, followed by
        // one update broadcast.
        MainActivity.WebAppInterface(context).updateWidgetData("Asr", "4:05 PM", "Maghrib", "6:30 PM", "3:00 PM")
        assertEquals("Asr", context.getSharedPreferences("PrayerWidgetPrefs", Context.MODE_PRIVATE).getString("next_prayer_name", null))
        assertEquals(listOf(PrayerWidget4x1::class.java.name), updates())

        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents()
        // Starting the activity must send the same single update again.
        startMainActivity()
        assertEquals(listOf(PrayerWidget4x1::class.java.name), updates())
    }
}
