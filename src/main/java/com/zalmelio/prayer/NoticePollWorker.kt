/*
 * Polls a configured address for a JSON notice and posts a high-priority notification only when
 * its message differs from the last one recorded. doWork reads the address from the NoticePrefs
 * store, fetches and parses the body, skips an empty message, and then hands the notice to
 * triggerNotification. That method sets up the channel, attaches a downloaded picture or expanded
 * text, and posts under one fixed id. Afterwards doWork records the message in the same store, and
 * any exception it catches asks WorkManager to retry.
 */
package com.zalmelio.prayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class NoticePollWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        private const val TAG = "NoticePollWorker"
    }

    /**
     * Returns success both when there is nothing new and after posting, and retry when the fetch,
     * the read or the JSON parse throws.
     */
    override fun doWork(): Result {
        try {
            val prefs = applicationContext.getSharedPreferences("NoticePrefs", Context.MODE_PRIVATE)
            // With no notice_url stored, getString returns the given default, so the !! holds.
            val urlStr = prefs.getString("notice_url", "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec")!!
            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            val response = StringBuilder()
            var line: String?
            try {
                // readLine drops line breaks, so lines are joined directly, which JSON parsing
                // tolerates because whitespace between tokens is optional.
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
            } finally {
                // Runs even when reading throws, and the exception still reaches the outer catch
                // and yields retry.
                reader.close()
                connection.disconnect()
            }

            val jsonResponse = JSONObject(response.toString())
            // optString returns the fallback for a missing key, e.g. {"message":"Hi"} gives title
            // "Notice" and imageUrl "".
            val title = jsonResponse.optString("title", "Notice")
            val message = jsonResponse.optString("message", "")
            val imageUrl = jsonResponse.optString("imageUrl", "")

            // An empty or absent message counts as no notice and leaves last_seen_message
            // untouched.
            if (message.isEmpty()) {
                return Result.success()
            }

            val lastSeen = prefs.getString("last_seen_message", "")

            // Deduplicates on message text alone, so a new title or image with the same message
            // posts nothing; the save follows posting, so a throw from triggerNotification skips
            // it and the next run tries again.
            if (message != lastSeen) {
                triggerNotification(title, message, imageUrl)
                val editor = prefs.edit()
                editor.putString("last_seen_message", message)
                editor.apply()
            }

            return Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Error in NoticePollWorker work execution", e)
            return Result.retry()
        }
    }

    private fun triggerNotification(title: String, message: String, imageUrl: String) {
        val context = applicationContext
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create notification channel for API level 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "notice_channel"
            val channelName = "Byndoor Prayer Notices"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, channelName, importance)
            notificationManager.createNotificationChannel(channel)
        }

        // The id must match the channel created above.
        val builder = NotificationCompat.Builder(context, "notice_channel")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        if (imageUrl.isNotEmpty()) {
            try {
                val url = URL(imageUrl)
                val connection = url.openConnection()
                val inputStream = connection.getInputStream()
                // A failed decode throws here and falls back to the text style
                val bitmap: Bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
            } catch (e: Exception) {
                Log.e(TAG, "Error downloading notification image", e)
                // Falls back to expanded text so the full message stays readable without the
                // picture.
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
            }
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        }

        val notificationManagerCompat = NotificationManagerCompat.from(context)
        try {
            // The fixed id 1001 makes each new notice replace one still shown; a SecurityException
            // is only logged, so doWork still records the message as seen.
            notificationManagerCompat.notify(1001, builder.build())
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException when notifying", e)
        }
    }
}
