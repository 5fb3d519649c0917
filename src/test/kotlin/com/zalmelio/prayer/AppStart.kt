/*
 * Runs the app start under Robolectric and prints the loaded page, the states of the two unique
 * works, and up to five scheduled alarms with their prayer names, for a person to read.
 */
package com.zalmelio.prayer

import android.app.AlarmManager
import android.webkit.WebView
import androidx.work.WorkManager
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android would (`mvn -q test -Dtest=AppStart`) and prints what it set going; asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = startMainActivity()
        println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        for (name in listOf("ByndoorNoticePoll", "NativeAlarmSync")) {
            println("Work $name: " + WorkManager.getInstance(activity).getWorkInfosForUniqueWork(name).get().map { it.state })
        }
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
        println("Alarm clocks scheduled: ${alarms.size}, the first ones:")
        // Alarm times print in the JVM's default zone. The prayer name is read from the intent
        // saved in each alarm's PendingIntent.
        alarms.take(5).forEach { println("  ${Date(it.triggerAtMs)} " + shadowOf(it.operation).savedIntent.getStringExtra("prayer_name")) }
    }
}
