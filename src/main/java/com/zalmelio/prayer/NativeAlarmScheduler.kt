/*
 * Schedules alarm-clock broadcasts to AzaanReceiver for timetable prayers that fall within the
 * next 30 days. syncAlarms walks the bundled XML timetable, remembering the enclosing month and
 * day tags. It hands each prayer time to scheduleIfWithin30Days, which turns it into an
 * Asia/Kolkata timestamp and registers it. Each PendingIntent is keyed by day of year and prayer,
 * so repeated syncs replace matching alarms rather than adding duplicates.
 */
package com.zalmelio.prayer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import org.xmlpull.v1.XmlPullParser
import java.util.Calendar
import java.util.TimeZone

object NativeAlarmScheduler {

    fun syncAlarms(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // On Android 12 and later, nothing is scheduled unless exact alarms are permitted; the
        // sync simply returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            return
        }

        val tz = TimeZone.getTimeZone("Asia/Kolkata")
        val now = Calendar.getInstance(tz)
        
        val targetPrayers = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")

        val parser = context.resources.getXml(R.xml.prayer_timetable)
        try {
            var eventType = parser.eventType
            var currentMonth = ""
            var currentDay = -1

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    val name = parser.name.lowercase()
                    
                    if (name == "month") {
                        currentMonth = parser.getAttributeValue(null, "name")
                    } else if (name == "day") {
                        currentDay = parser.getAttributeValue(null, "number").toInt()
                    } else if (targetPrayers.contains(name)) {
                        // nextText reads the time and moves to the closing tag; any parse or
                        // number error stops the whole walk, and alarms already set stay in place.
                        val timeVal = parser.nextText()
                        scheduleIfWithin30Days(context, alarmManager, tz, currentMonth, currentDay, name, timeVal, now, targetPrayers)
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            Log.e("NativeScheduler", "Error parsing native XML", e)
        } finally {
            parser.close()
        }
    }

    private fun scheduleIfWithin30Days(
        context: Context, 
        alarmManager: AlarmManager, 
        tz: TimeZone, 
        monthStr: String, 
        day: Int, 
        prayerKey: String, 
        timeStr: String, 
        now: Calendar,
        targetPrayers: List<String>
    ) {
        val months = mapOf("January" to 0, "February" to 1, "March" to 2, "April" to 3, "May" to 4, "June" to 5,
                           "July" to 6, "August" to 7, "September" to 8, "October" to 9, "November" to 10, "December" to 11)
        // Month names outside this map are ignored.
        val targetMonth = months[monthStr] ?: return
        
        val timeParts = timeStr.trim().split(":")
        if (timeParts.size != 2) return
        
        // The year comes from the current date, so entries are dated in this year unless moved
        // below.
        val alarmCal = Calendar.getInstance(tz)
        alarmCal.set(Calendar.MONTH, targetMonth)
        alarmCal.set(Calendar.DAY_OF_MONTH, day)
        alarmCal.set(Calendar.HOUR_OF_DAY, timeParts[0].toInt())
        alarmCal.set(Calendar.MINUTE, timeParts[1].toInt())
        alarmCal.set(Calendar.SECOND, 0)
        alarmCal.set(Calendar.MILLISECOND, 0)

        // Months earlier than now move to next year, e.g. in December a January entry lands in the
        // following January; earlier days of the current month stay in the past and fail the diff
        // check.
        if (targetMonth < now.get(Calendar.MONTH)) {
            alarmCal.add(Calendar.YEAR, 1)
        }
        
        val triggerTime = alarmCal.timeInMillis
        val diff = triggerTime - now.timeInMillis
        // Integer division truncates, so 30 days and 23 hours still counts as 30 and passes.
        val daysDiff = (diff / (1000L * 60 * 60 * 24)).toInt()

        // Schedule only if it's in the future AND within the next 30 days
        if (diff > 0 && daysDiff <= 30) {
            val capitalizedName = prayerKey.replaceFirstChar { it.uppercase() }
            
            val alarmIntent = Intent(context, AzaanReceiver::class.java).apply {
                putExtra("prayer_name", capitalizedName)
            }

            // One request code per day of year and prayer
            val requestCode = alarmCal.get(Calendar.DAY_OF_YEAR) * 10 + targetPrayers.indexOf(prayerKey)
            
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
            )

            // The same PendingIntent serves as both the fired operation and the alarm-clock show
            // intent.
            val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerTime, pendingIntent)
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
            
            Log.d("NativeScheduler", "Success: Scheduled $capitalizedName alarm for $timeStr")
        }
    }
}
