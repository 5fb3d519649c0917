/*
 * Runs NoticePollWorker directly against a local notice server, started as a separate Java process
 * that serves files from a temporary directory. Each poll writes the JSON to serve, points the
 * worker at it through the notice_url preference and runs doWork on the test thread. The tests
 * check the notification with id 1001 on notice_channel, that a repeated message is not notified
 * again, empty messages, retries on HTTP errors and bad JSON, and the big picture style for an
 * image URL.
 */
package com.zalmelio.prayer

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestWorkerBuilder
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** NoticePollWorker against the stand-in notice server (stubs/NoticeServer.java) on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class NoticePollWorkerTest {
    companion object {
        /**
         * Shared by all tests: the server serves noticeFile and any other file placed in dir.
         */
        private val dir: File = Files.createTempDirectory("notices").toFile()
        private val noticeFile = File(dir, "notice.json")
        private lateinit var server: Process
        private lateinit var baseUrl: String

        @BeforeClass @JvmStatic
        fun startServer() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Started once per class with the single-file source launcher. Port 0 lets the server
            // pick a free port.
            server = ProcessBuilder(java, "stubs/NoticeServer.java", "0", noticeFile.path).start()
            // The server's first output line must contain "on " followed by the base URL. The URL
            // ends in a slash, since paths are appended to it directly. readLine blocks until that
            // line is written.
            baseUrl = server.inputStream.bufferedReader().readLine().substringAfter("on ")
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            // Stops the server process after the last test.
            server.destroy()
        }
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(notificationManager)

    private fun poll(notice: String, url: String = baseUrl): Result {
        noticeFile.writeText(notice)
        // commit rather than apply, so the stored URL is in place before the worker reads it on
        // the same thread.
        context.getSharedPreferences("NoticePrefs", Context.MODE_PRIVATE).edit().putString("notice_url", url).commit()
        // doWork is called directly, so the worker runs on the test thread and its Result is
        // returned as is.
        return TestWorkerBuilder.from(context, NoticePollWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()
    }

    @Test
    fun aNewMessageNotifiesOnceAndIsRemembered() {
        assertEquals(Result.success(), poll("""{"title":"Eid","message":"Eid prayer at 7:30"}"""))
        // The notice is posted under id 1001, with the message as its text.
        val posted = notifications.getNotification(1001)
        assertEquals("notice_channel", posted.channelId)
        assertEquals("Eid prayer at 7:30", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Eid prayer at 7:30", context.getSharedPreferences("NoticePrefs", Context.MODE_PRIVATE).getString("last_seen_message", null))

        // Clearing the shown notifications makes the next check count only new posts. The same
        // message under a new title must not be posted again.
        notificationManager.cancelAll()
        assertEquals(Result.success(), poll("""{"title":"Eid (again)","message":"Eid prayer at 7:30"}"""))
        assertEquals(0, notifications.size())
    }

    @Test
    fun anEmptyMessageSucceedsWithoutNotifying() {
        assertEquals(Result.success(), poll("""{"title":"Nothing","message":""}"""))
        assertEquals(0, notifications.size())
    }

    @Test
    fun httpErrorsAndBadJsonRetry() {
        // A missing file gives an HTTP error, and HTML gives a JSON parse failure. Both must ask
        // WorkManager to retry.
        assertEquals(Result.retry(), poll("""{"message":"x"}""", baseUrl + "missing.json"))
        assertEquals(Result.retry(), poll("<html>not json</html>"))
        assertEquals(0, notifications.size())
    }

    @Test
    fun anImageUrlGivesTheBigPictureStyle() {
        // The app's own drawable is copied into the served directory, so the worker downloads a
        // real PNG.
        File("src/main/res/drawable/ic_sun_glowing.png").copyTo(File(dir, "sun.png"), overwrite = true)
        poll("""{"title":"Jum'ah","message":"Khutbah at 12:45","imageUrl":"${baseUrl}sun.png"}""")
        // EXTRA_TEMPLATE holds the class name of the style the notification was built with.
        val template = notifications.getNotification(1001).extras.getString(Notification.EXTRA_TEMPLATE)
        assertEquals(Notification.BigPictureStyle::class.java.name, template)
    }
}
