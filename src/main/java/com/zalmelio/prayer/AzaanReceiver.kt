/*
 * Handles a prayer alarm broadcast. Unless the page has switched that prayer's adhan off, it plays
 * the chosen reciter's adhan, vibrates in a fixed pattern and posts a high-priority notification
 * on azaan_channel_v2. Settings come from the PrayerSettings preferences. goAsync hands the
 * broadcast's pending result to the companion's playAdhanWithVibration, which finishes it when
 * playback completes or fails to start. A null pending result is allowed, and then nothing is
 * finished.
 */
package com.zalmelio.prayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Receives the prayer alarms: plays the adhan with vibration and notifies on MainActivity's channel. */
class AzaanReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An alarm without a prayer_name extra is dropped silently. The name is lower-cased to
        // build the preference keys, so "Maghrib" reads setting_ad_maghrib.
        val prayerName = intent.getStringExtra("prayer_name") ?: return
        val prayerKey = prayerName.lowercase()

        // The page saves "0" under setting_ad_<key> when the adhan of that prayer is switched off
        val prefs = context.getSharedPreferences("PrayerSettings", Context.MODE_PRIVATE)
        // A missing key defaults to "1", so the adhan plays unless "0" was stored. A silenced
        // prayer gets no sound, no vibration and no notification.
        if (prefs.getString("setting_ad_$prayerKey", "1") == "0") {
            return
        }

        // Keeps the receiver alive until the adhan has been played
        playAdhanWithVibration(context, prayerKey, goAsync())

        // The notification is posted right after playback starts, not after it ends. The channel
        // id must match the channel registered for the adhan.
        val builder = NotificationCompat.Builder(context, "azaan_channel_v2")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(prayerName)
            .setContentText("It is time for $prayerName prayer")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        try {
            // The prayer key's hash is used as the id, so a later alarm for the same prayer
            // replaces that prayer's notification instead of stacking.
            NotificationManagerCompat.from(context).notify(prayerKey.hashCode(), builder.build())
        } catch (e: SecurityException) {
            Log.e("AzaanReceiver", "SecurityException when notifying", e)
        }
    }

    companion object {
        fun playAdhanWithVibration(context: Context, prayerKey: String, pendingResult: PendingResult?) {
            val prefs = context.getSharedPreferences("PrayerSettings", Context.MODE_PRIVATE)
            // Any value other than "madinah", including a missing one, selects the Makkah
            // recording.
            val adhanRes = when (prefs.getString("setting_adhan_reciter", "makkah")) {
                "madinah" -> R.raw.adhan_madinah
                else -> R.raw.adhan_makkah
            }

            val player = MediaPlayer.create(context, adhanRes)
            // MediaPlayer.create returns null when the resource can't be prepared. The pending
            // result must still be finished here, or the broadcast would stay open.
            if (player == null) {
                Log.e("AzaanReceiver", "Could not play the adhan for $prayerKey")
                pendingResult?.finish()
                return
            }
            // Release and finish happen in the completion listener, so the receiver stays alive
            // for the whole recording.
            player.setOnCompletionListener {
                it.release()
                pendingResult?.finish()
            }
            player.start()

            // The waveform timings are in ms: no initial delay, then three 800 ms pulses with 400
            // ms pauses between them, 3,200 ms in all. Repeat index -1 plays the pattern once.
            val pattern = longArrayOf(0, 800, 400, 800, 400, 800)
            @Suppress("DEPRECATION")
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // API 26 and up take a VibrationEffect. Older devices use the deprecated array
            // overload with the same pattern.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(pattern, -1)
            }
        }
    }
}
