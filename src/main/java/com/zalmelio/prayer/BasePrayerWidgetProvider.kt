/*
 * Renders a home-screen widget showing the upcoming prayer, its time, the prayer after it and how
 * much of the current interval has elapsed. On each update it reads today's and tomorrow's times
 * from the bundled XML timetable. It then builds an ordered list of today's and tomorrow's prayer
 * moments in the Asia/Kolkata zone and picks the first one still ahead of now. The same computed
 * texts, icon, progress and colors are then pushed to every widget id passed in. Subclasses only
 * choose the layout resource.
 */
package com.zalmelio.prayer

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import org.xmlpull.v1.XmlPullParser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * layoutId is the only thing a subclass supplies, and every instance fills the same view ids into
 * it.
 */
open class BasePrayerWidgetProvider(private val layoutId: Int) : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Ramadan mode is a stored flag that defaults to false; when it is set, a Tara'weeh entry
        // follows each Isha.
        val isRamadan = context.getSharedPreferences("PrayerWidgetPrefs", Context.MODE_PRIVATE)
            .getBoolean("is_ramadan_active", false)

        val tz = TimeZone.getTimeZone("Asia/Kolkata")
        val now = Calendar.getInstance(tz)

        val months = arrayOf("January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December")
        val currentMonth = months[now.get(Calendar.MONTH)]
        val currentDay = now.get(Calendar.DAY_OF_MONTH)

        // Tomorrow is found by calendar addition, so month and year rollover are handled, e.g. 31
        // December yields 1 January of the next year.
        val tomorrow = Calendar.getInstance(tz).apply { add(Calendar.DAY_OF_MONTH, 1) }
        val tomorrowMonth = months[tomorrow.get(Calendar.MONTH)]
        val tomorrowDay = tomorrow.get(Calendar.DAY_OF_MONTH)

        val prayerNames = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")
        val prayerDisplayNames = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")
        var nextPrayer = "Fajr"

        // These maps go from lowercase prayer key to the hour:minute text found in the timetable;
        // a prayer absent from the file simply has no entry.
        val todayTimes = mutableMapOf<String, String>()
        val tomorrowTimes = mutableMapOf<String, String>()

        try {
            val parser = context.resources.getXml(R.xml.prayer_timetable)
            var eventType = parser.eventType
            var parsingMonth = ""
            var parsingDay = -1

            // The walk keeps the latest month name and day number seen, so each prayer tag is
            // attributed to its enclosing day; an error on any step ends the walk and keeps
            // whatever was collected.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                try {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            val name = parser.name.lowercase()
                            if (name == "month") parsingMonth = parser.getAttributeValue(null, "name")
                            else if (name == "day") parsingDay = parser.getAttributeValue(null, "number").toInt()
                            else if (prayerNames.contains(name)) {
                                val t = parser.nextText()
                                // Matching compares month names as exact strings, so the XML must
                                // spell them as the months array does.
                                if (parsingMonth == currentMonth && parsingDay == currentDay) todayTimes[name] = t
                                else if (parsingMonth == tomorrowMonth && parsingDay == tomorrowDay) tomorrowTimes[name] = t
                            }
                        }
                    }
                    eventType = parser.next()
                } catch (e: Exception) { break }
            }
            parser.close()
        } catch (e: Exception) { }

        // Events are appended today first, then tomorrow, in prayer order, which lets indexOfFirst
        // below find the next one; the list holds 10 entries, or 12 in Ramadan mode.
        val events = mutableListOf<Pair<String, Calendar>>()
        for (i in prayerNames.indices) {
            val name = prayerNames[i]
            // The Friday check uses the weekday of the day being built, so today's and tomorrow's
            // Dhuhr are relabeled Jum'ah independently.
            val displayName = if (name == "dhuhr" && now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) "Jum'ah" else prayerDisplayNames[i]
            val cal = getCalFor(tz, now.get(Calendar.YEAR), now.get(Calendar.MONTH), currentDay, todayTimes[name])
            events.add(Pair(displayName, cal))
            // Tara'weeh is placed 35 minutes after that day's Isha, e.g. Isha at 19:50 gives
            // 20:25.
            if (name == "isha" && isRamadan) {
                val tarawih = cal.clone() as Calendar
                tarawih.add(Calendar.MINUTE, 35)
                events.add(Pair("Tara'weeh", tarawih))
            }
        }
        for (i in prayerNames.indices) {
            val name = prayerNames[i]
            val tCal = getCalFor(tz, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrowDay, tomorrowTimes[name])
            val tName = if (name == "dhuhr" && tomorrow.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) "Jum'ah" else prayerDisplayNames[i]
            events.add(Pair(tName, tCal))
            if (name == "isha" && isRamadan) {
                val tTarawih = tCal.clone() as Calendar
                tTarawih.add(Calendar.MINUTE, 35)
                events.add(Pair("Tara'weeh", tTarawih))
            }
        }

        val timeFmt = SimpleDateFormat("h:mm a", Locale.ENGLISH).apply { timeZone = tz }
        val nowMs = now.timeInMillis
        // This picks the first event strictly after now; a prayer with no time sits at midnight of
        // its day, so a missing entry for today is already past and gets skipped.
        val nextIndex = events.indexOfFirst { it.second.timeInMillis > nowMs }

        // These fallbacks apply only when no event lies ahead, leaving the name Fajr with a
        // following label of Sunrise.
        var startTime = nowMs - 3600000L // default 1 hr ago
        var endTime = nowMs + 3600000L
        var nextTime = nowMs + 7200000L
        var nextName = "Sunrise"

        if (nextIndex != -1) {
            nextPrayer = events[nextIndex].first
            endTime = events[nextIndex].second.timeInMillis
            // The previous event marks the start of the current interval; at index 0 the start
            // stays one hour before now.
            if (nextIndex > 0) startTime = events[nextIndex - 1].second.timeInMillis
            // When the next event is the last in the list, the following slot keeps its defaults.
            if (nextIndex + 1 < events.size) {
                nextName = events[nextIndex + 1].first
                nextTime = events[nextIndex + 1].second.timeInMillis
            }
        }

        val nextTimeStr = timeFmt.format(Date(endTime))
        val nextSecondStr = timeFmt.format(Date(nextTime))

        // Each formatted time is split into number and meridiem for the two-part views, e.g. "5:42
        // AM" becomes 5:42 and AM.
        val (nextTimeVal, nextTimeAmpm) = splitTime(nextTimeStr)
        val (nextSecondVal, nextSecondAmpm) = splitTime(nextSecondStr)

        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, layoutId)

            // Each view update is wrapped on its own, so a failure in one call does not skip the
            // rest.
            try { views.setTextViewText(R.id.widget_prayer_name, nextPrayer) } catch (e: Exception) {}
            try { views.setTextViewText(R.id.widget_following_name, nextName) } catch (e: Exception) {}
            try { views.setTextViewText(R.id.widget_prayer_time_value, nextTimeVal) } catch (e: Exception) {}
            try { views.setTextViewText(R.id.widget_prayer_time_ampm, nextTimeAmpm) } catch (e: Exception) {}
            try { views.setTextViewText(R.id.widget_following_time_value, nextSecondVal) } catch (e: Exception) {}
            try { views.setTextViewText(R.id.widget_following_time_ampm, nextSecondAmpm) } catch (e: Exception) {}
            
            val nextText = "$nextName $nextSecondStr"
            try { views.setTextViewText(R.id.widget_following_time, nextText) } catch (e: Exception) {}
            try { views.setTextViewText(R.id.widget_prayer_time, nextTimeStr) } catch (e: Exception) {}

            // The icon is chosen from the lowercased display name; Isha, Tara'weeh and any other
            // label fall through to the moon icon.
            val iconRes = when (nextPrayer.lowercase()) {
                "fajr"    -> R.drawable.ic_sunrise_glowing
                "asr"     -> R.drawable.ic_sun_glowing
                "maghrib" -> R.drawable.ic_sunrise_glowing
                "jum'ah"  -> R.drawable.ic_sun_glowing
                "dhuhr"   -> R.drawable.ic_sun_glowing
                else      -> R.drawable.ic_moon_glowing
            }
            try { views.setImageViewResource(R.id.widget_prayer_icon, iconRes) } catch (e: Exception) {}

            val timeDiff = endTime - startTime
            // Progress is the elapsed share of the interval, e.g. a start of 13:00, an end of
            // 16:00 and now at 14:30 give 50; a zero or negative span shows 0.
            val progress = if (timeDiff > 0) (((nowMs - startTime).toFloat() / timeDiff.toFloat()) * 100f).toInt().coerceIn(0, 100) else 0
            try { views.setProgressBar(R.id.widget_progress_bar, 100, progress, false) } catch (e: Exception) {}

            // Night mode in the current configuration picks white text and otherwise the fixed
            // color value; the same color also tints the icon below.
            val isDark = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
            val textColor = if (isDark) Color.WHITE else 0xFF0F172A.toInt()

            try {
                views.setTextColor(R.id.widget_prayer_name, textColor)
                views.setTextColor(R.id.widget_current_time_value, textColor)
                views.setTextColor(R.id.widget_current_time_ampm, textColor)
                views.setTextColor(R.id.widget_prayer_time_value, textColor)
                views.setTextColor(R.id.widget_prayer_time_ampm, textColor)
                views.setTextColor(R.id.widget_following_time, textColor)
                views.setTextColor(R.id.widget_following_name, textColor)
                views.setTextColor(R.id.widget_following_time_value, textColor)
                views.setTextColor(R.id.widget_following_time_ampm, textColor)
                views.setTextColor(R.id.widget_brand, textColor)
                views.setTextColor(R.id.widget_next_label, textColor)
            } catch (e: Exception) {}

            try { views.setInt(R.id.widget_prayer_icon, "setColorFilter", textColor) } catch (e: Exception) {}

            // Request code 0 with UPDATE_CURRENT means all widget instances share one
            // PendingIntent opening MainActivity, attached only to the prayer name view.
            val pendingIntent = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            try { views.setOnClickPendingIntent(R.id.widget_prayer_name, pendingIntent) } catch (e: Exception) {}

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Builds a calendar for the given date with seconds cleared; text like 17:05 sets hour 17 and
     * minute 5, a null time gives midnight, and text that does not split into two parts keeps the
     * current clock hour and minute.
     */
    private fun getCalFor(tz: TimeZone, year: Int, month: Int, day: Int, t: String?): Calendar {
        val cal = Calendar.getInstance(tz)
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.DAY_OF_MONTH, day)
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        if (t != null) {
            val p = t.split(":")
            if (p.size == 2) {
                cal.set(Calendar.HOUR_OF_DAY, p[0].toInt()); cal.set(Calendar.MINUTE, p[1].toInt())
            }
        } else {
            cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
        }
        return cal
    }

    /**
     * Uppercases the text and splits it on spaces; input without a space returns the whole text
     * with an empty suffix.
     */
    private fun splitTime(timeStr: String): Pair<String, String> {
        val trimmed = timeStr.trim().uppercase()
        val parts = trimmed.split(" ")
        return if (parts.size >= 2) {
            Pair(parts[0], parts[1])
        } else {
            Pair(trimmed, "")
        }
    }
}
