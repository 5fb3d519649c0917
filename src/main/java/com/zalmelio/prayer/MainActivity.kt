/*
 * Hosts a prayer-time web page in a WebView and connects it to native Android features: push
 * notifications, runtime permissions, home-screen widgets, alarm-clock broadcasts and APK updates.
 * onCreate runs the setup in order. It applies insets, creates the notification channel, starts
 * OneSignal and tags it with a persisted random device id, then configures the WebView. After that
 * it loads the bundled page and enqueues two unique periodic WorkManager jobs. The page calls
 * WebAppInterface methods, which write settings into the "PrayerSettings", "PrayerWidgetPrefs" and
 * "NotificationHistory" SharedPreferences files. Notification history is a JSON array string; the
 * foreground push listener and the bridge both edit it while holding the companion object's
 * monitor.
 */
package com.zalmelio.prayer

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Request code attached to the runtime permission dialog that
     * checkAndRequestRequiredPermissions launches.
     */
    private val permissionRequestCode = 1001

    /**
     * Replaces the base context with one whose font scale is fixed at 1.0 before the activity
     * attaches, so native views ignore the system font-size setting. Together with textZoom = 100
     * on the WebView, a device font scale of 1.3 still renders text at its designed size.
     */
    override fun attachBaseContext(newBase: Context) {
        val config = android.content.res.Configuration(newBase.resources.configuration)
        config.fontScale = 1.0f
        val context = newBase.createConfigurationContext(config)
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Set edge-to-edge layout padding to avoid status bar overlapping
        val rootView = findViewById<WebView>(R.id.webView).parent as android.view.View
        // Only the status-bar top inset becomes padding on the WebView's parent, so the bottom and
        // side paddings stay 0. Returning the insets unconsumed leaves them available to child
        // views.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            v.setPadding(0, systemBars.top, 0, 0)
            insets
        }

        // Create notification channels
        createNotificationChannel()

        // Initialize OneSignal
        OneSignal.Debug.logLevel = LogLevel.VERBOSE
        // Initialization has to come before the User.addTag call and the Notifications listener
        // below, because both use the OneSignal singletons.
        OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID")

        // Background initialization on the IO dispatcher
        CoroutineScope(Dispatchers.IO).launch {
            requestNotificationPermission()
        }

        // --- AUTOMATIC DEVICE ID TAGGING ---
        val prefs = getSharedPreferences("PrayerSettings", Context.MODE_PRIVATE)
        // The id is generated once and persisted, so the same tag is sent on every launch. A
        // stored empty string counts as missing and is replaced.
        var deviceId = prefs.getString("auto_device_id", null)
        if (deviceId.isNullOrEmpty()) {
            // The first hyphen of a random UUID is at index 8, so the first six characters are hex
            // digits. That gives 16^6 possible suffixes, for example Device_a1b2c3.
            val uuid = java.util.UUID.randomUUID().toString().substring(0, 6)
            deviceId = "Device_$uuid"
            prefs.edit().putString("auto_device_id", deviceId).apply()
        }
        // A tagging failure is only logged, and startup continues.
        try {
            OneSignal.User.addTag("device_id", deviceId!!)
        } catch (e: Exception) {
            Log.e("MainActivity", "Error setting auto device tag", e)
        }
        // ------------------------------------

        // Request Exact Alarm settings (Android 12+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            if (!alarmManager.canScheduleExactAlarms()) {
                Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                    data = Uri.parse("package:$packageName")
                    startActivity(this)
                }
            }
        }

        // Request required permissions (Location, Microphone)
        checkAndRequestRequiredPermissions()

        // Setup WebView DownloadListener to open downloads in an external app
        val webView = findViewById<WebView>(R.id.webView)
        // Any download the page starts is handed to whatever app handles ACTION_VIEW for its URL.
        // The user agent, disposition, MIME type and length are not used.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }

        // Intercept notifications shown while the app is in the foreground
        OneSignal.Notifications.addForegroundLifecycleListener(object : com.onesignal.notifications.INotificationLifecycleListener {
            // Called for a push that arrives while the app is in the foreground. The entry is
            // recorded in history before the page is told to show its bell indicator.
            override fun onWillDisplay(event: com.onesignal.notifications.INotificationWillDisplayEvent) {
                val notification = event.notification
                val title = notification.title ?: "Notice"
                val body = notification.body ?: ""

                // Save to local history
                saveNotificationToHistory(this@MainActivity, title, body)

                // Flash the bell indicator in the web app active screen
                runOnUiThread {
                    // evaluateJavascript must run on the UI thread, and this callback is not
                    // guaranteed to arrive there. setBellStatus must exist as a global function in
                    // the loaded page, or the call has no effect.
                    webView.evaluateJavascript("setBellStatus(true);", null)
                }
            }
        })

        // Completely disable all native long-press, touch-vibration, and selection highlight menus on Android WebView
        webView.isLongClickable = false
        webView.isHapticFeedbackEnabled = false
        // Returning true consumes the long press, so the WebView never starts text selection or
        // its action mode. Clearing the context menu on the next line is a second guard.
        webView.setOnLongClickListener { true }
        webView.setOnCreateContextMenuListener { menu, view, menuInfo -> menu.clear() }

        // Setup WebView client and settings
        val webSettings: WebSettings = webView.settings
        // The colour fills the view before Index.html finishes loading.
        webView.setBackgroundColor(Color.parseColor("#f7f3ea")) // Smooth cream instantly behind WebView
        // JavaScript is required for the AndroidBridge calls. DOM storage enables the page's
        // localStorage. Geolocation requests from the page are answered by
        // onGeolocationPermissionsShowPrompt below.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setGeolocationEnabled(true)
        // Prevent system font scaling on WebView
        webSettings.textZoom = 100
        // Show vertical scrollbar if content exceeds screen height on small devices
        webView.isVerticalScrollBarEnabled = true

        // Add Javascript interface for Android Bridge
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidBridge")

        // Keep navigation inside the WebView
        webView.webViewClient = WebViewClient()
        // Both WebViewClient and WebChromeClient are set. Without a WebViewClient, link navigation
        // would leave the WebView, and without this chrome client, page permission requests and JS
        // dialogs would go unanswered.
        webView.webChromeClient = object : WebChromeClient() {
            // grant and deny are called on the UI thread. A request whose origin has the file
            // scheme, meaning the bundled asset page, gets every resource it asked for. Any other
            // origin is denied, and a null request gets nothing.
            override fun onPermissionRequest(request: android.webkit.PermissionRequest?) {
                runOnUiThread {
                    // Only the app's own page (file:///android_asset) may use the camera or microphone
                    if (request?.origin?.scheme == "file") request.grant(request.resources) else request?.deny()
                }
            }
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: android.webkit.GeolocationPermissions.Callback?
            ) {
                // Grant geolocation to the page
                if (callback != null) {
                    // Arguments are (origin, allow = true, retain = false). Because the answer is
                    // not remembered, the WebView calls this prompt again for later requests.
                    callback.invoke(origin, true, false)
                }
            }

            // Bypass Chrome's "This page says" alert dialogs on Android
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                // Returning true tells the WebView the alert is handled here. The page's alert()
                // call blocks until result.confirm() runs, so the dialog is non-cancelable:
                // dismissing it another way would never resolve the result.
                AlertDialog.Builder(view?.context)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .setCancelable(false)
                    .create()
                    .show()
                return true
            }

            // OK resolves the page's confirm() to true and Cancel to false. Making the dialog
            // non-cancelable ensures one of the two always runs.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                AlertDialog.Builder(view?.context)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                    .setCancelable(false)
                    .create()
                    .show()
                return true
            }
        }

        // Load Index.html from assets folder
        webView.loadUrl("file:///android_asset/Index.html")
        
        // --- WORKMANAGER BACKGROUND POLLING SETUP (Once Activity Starts) ---
        val constraints = androidx.work.Constraints.Builder()
            .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
            .build()

        // Fifteen minutes is the shortest repeat interval WorkManager accepts for periodic work.
        // The network constraint holds each run back until the device is connected.
        val periodicWorkRequest = androidx.work.PeriodicWorkRequestBuilder<NoticePollWorker>(15, java.util.concurrent.TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        // With KEEP, a job already enqueued under this unique name is left untouched, so running
        // onCreate on every launch does not reset its schedule.
        androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "ByndoorNoticePoll",
            androidx.work.ExistingPeriodicWorkPolicy.KEEP,
            periodicWorkRequest
        )
        
        // Sync Native Scheduled Alarms on startup
        NativeAlarmScheduler.syncAlarms(this)
        
        // Schedule weekly background AlarmSyncWorker
        val syncWork = androidx.work.PeriodicWorkRequestBuilder<AlarmSyncWorker>(7, java.util.concurrent.TimeUnit.DAYS).build()
        // Weekly alarm re-sync, also KEEP, with no network constraint. It complements the
        // syncAlarms calls made on startup and in onResume.
        androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "NativeAlarmSync",
            androidx.work.ExistingPeriodicWorkPolicy.KEEP,
            syncWork
        )
        // ------------------------------------------------------------------
    }

    /**
     * Runs on every return to the foreground, so widgets and alarms pick up changes made while the
     * app was away.
     */
    override fun onResume() {
        super.onResume()
        refreshAllWidgets()
        // Also sync alarms on resume
        NativeAlarmScheduler.syncAlarms(this)
    }

    /**
     * Android calls this only for configuration changes the manifest declares as handled by the
     * activity. Other changes recreate the activity and go through onCreate instead.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        refreshAllWidgets()
    }

    /**
     * For each of the four widget provider classes, sends an explicit ACTION_APPWIDGET_UPDATE
     * broadcast carrying the ids of that provider's placed widgets. A class with no placed widgets
     * gets no broadcast. updateWidgetData has the same loop, so a new widget size must be added to
     * both lists.
     */
    private fun refreshAllWidgets() {
        val context = applicationContext
        val widgetClasses = arrayOf(
            PrayerWidget4x2::class.java,
            PrayerWidget4x1::class.java,
            PrayerWidget2x2::class.java,
            PrayerWidget2x1::class.java
        )

        for (widgetClass in widgetClasses) {
            val intent = Intent(context, widgetClass).apply {
                action = android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE
            }
            val ids = android.appwidget.AppWidgetManager.getInstance(context).getAppWidgetIds(
                android.content.ComponentName(context, widgetClass)
            )
            if (ids.isNotEmpty()) {
                intent.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                context.sendBroadcast(intent)
            }
        }
    }

    /**
     * Collects only the permissions not yet granted among fine location, coarse location and
     * microphone. It shows one system dialog for them, or nothing when all three are already
     * granted.
     */
    private fun checkAndRequestRequiredPermissions() {
        val permissionsToRequest = mutableListOf<String>()

        val locPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val locCoarsePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        val micPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)

        if (locPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (locCoarsePermission != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (micPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO)
        }

        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), permissionRequestCode)
        }
    }

    /**
     * Channels exist only on API 26+, so older versions skip this. Once a channel is created, the
     * app cannot change its sound or importance. Calling create again with the same id only
     * updates the name and description, so changing those behaviours requires a new channel id.
     */
    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = "Azaan Notifications"
            val descriptionText = "Channel for Zalmelio Prayer Time alerts"
            val importance = android.app.NotificationManager.IMPORTANCE_HIGH
            val channel = android.app.NotificationChannel("azaan_channel_v2", name, importance).apply {
                description = descriptionText
                setSound(null, null) // Sound will be played programmatically
                enableVibration(false) // Vibration handled programmatically
            }
            val notificationManager = getSystemService(android.app.NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    // Javascript interface class made accessible to the WebView
    class WebAppInterface(private val mContext: Context) {

        @JavascriptInterface
        fun savePrayerDelay(prayerKey: String, delay: Int) {
            val prefs = mContext.getSharedPreferences("PrayerSettings", Context.MODE_PRIVATE)
            prefs.edit()
                .putInt("setting_delay_$prayerKey", delay)
                .apply()
        }

        /**
         * Writes the same two keys that getAutoSilentEnabled and getExtraMinutes read. apply()
         * commits in memory immediately and writes to disk asynchronously.
         */
        @JavascriptInterface
        fun saveAutoSilentPreferences(enabled: Boolean, extraMinutes: Int) {
            val prefs = mContext.getSharedPreferences("PrayerSettings", Context.MODE_PRIVATE)
            prefs.edit()
                .putBoolean("auto_silent_enabled", enabled)
                .putInt("extra_minutes", extraMinutes)
                .apply()
        }

        /**
         * Stores the five strings exactly as the page sends them, with no parsing, and then pushes
         * an update broadcast to every placed widget.
         */
        @JavascriptInterface
        fun updateWidgetData(prayerName: String, prayerTime: String, followingName: String, followingTime: String, currentTime: String) {
            val prefs = mContext.getSharedPreferences("PrayerWidgetPrefs", Context.MODE_PRIVATE)
            prefs.edit()
                .putString("next_prayer_name", prayerName)
                .putString("next_prayer_time", prayerTime)
                .putString("following_prayer_name", followingName)
                .putString("following_prayer_time", followingTime)
                .putString("current_time", currentTime)
                .apply()

            // Trigger refresh of all active app widgets
            val widgetClasses = arrayOf(
                PrayerWidget4x2::class.java,
                PrayerWidget4x1::class.java,
                PrayerWidget2x2::class.java,
                PrayerWidget2x1::class.java
            )
            for (widgetClass in widgetClasses) {
                val intent = Intent(mContext, widgetClass).apply {
                    action = android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE
                }
                val ids = android.appwidget.AppWidgetManager.getInstance(mContext).getAppWidgetIds(
                    android.content.ComponentName(mContext, widgetClass)
                )
                if (ids.isNotEmpty()) {
                    intent.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    mContext.sendBroadcast(intent)
                }
            }
        }

        /**
         * Reports whether the user has given this app notification-policy (Do Not Disturb) access
         * in system settings.
         */
        @JavascriptInterface
        fun checkDndPermission(): Boolean {
            val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            return notificationManager.isNotificationPolicyAccessGranted
        }

        /**
         * Despite the name, returns lastUpdateTime: milliseconds since the epoch of the most
         * recent install or update, as a decimal string. Returns "0" if the lookup throws.
         */
        @JavascriptInterface
        fun getAppInstallTimestamp(): String {
            return try {
                val pm = mContext.packageManager
                val packageInfo = pm.getPackageInfo(mContext.packageName, 0)
                packageInfo.lastUpdateTime.toString()
            } catch (e: Exception) {
                "0"
            }
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK lets startActivity work from any Context held in mContext, not
         * only an activity.
         */
        @JavascriptInterface
        fun openDndSettings() {
            val intent = Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            mContext.startActivity(intent)
        }

        /**
         * An unparseable URL or a missing handler app is only logged. downloadAndInstallApk also
         * uses this method as its fallback.
         */
        @JavascriptInterface
        fun openExternalUrl(url: String) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                mContext.startActivity(intent)
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Error opening external URL", e)
            }
        }

        /**
         * True when the user has exempted this package from battery optimization.
         */
        @JavascriptInterface
        fun isIgnoringBatteryOptimizations(): Boolean {
            val powerManager = mContext.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            return powerManager.isIgnoringBatteryOptimizations(mContext.packageName)
        }

        /**
         * Opens the system list of battery-optimization exemptions rather than a per-app request.
         * A failure to open it is logged.
         */
        @JavascriptInterface
        fun openBatteryOptimizationSettings() {
            try {
                val intent = Intent().apply {
                    action = android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                mContext.startActivity(intent)
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Error opening battery settings", e)
            }
        }

        /**
         * Stores the page's chosen reciter string unchanged under setting_adhan_reciter.
         */
        @JavascriptInterface
        fun saveAdhanReciter(reciter: String) {
            val prefs = mContext.getSharedPreferences("PrayerSettings", Context.MODE_PRIVATE)
            prefs.edit().putString("setting_adhan_reciter", reciter).apply()
        }

        /**
         * Deleting any earlier update.apk first means apkFile, which the completion receiver gets,
         * cannot point to a file left over from a previous download. If anything in the setup
         * throws, the URL is opened in an external app instead.
         */
        @JavascriptInterface
        fun downloadAndInstallApk(url: String) {
            try {
                val downloadDir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                val apkFile = File(downloadDir, "update.apk")
                if (apkFile.exists()) {
                    apkFile.delete()
                }

                val request = DownloadManager.Request(Uri.parse(url))
                    .setTitle("Byndoor Prayer Update")
                    .setDescription("Downloading latest version in background...")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, "update.apk")

                val downloadManager = mContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // DownloadManager assigns this id to the download. The id, this interface and
                // apkFile are passed to DownloadCompleteReceiver, which is registered on the
                // application context so the registration is not tied to this activity.
                val downloadId = downloadManager.enqueue(request)

                // Register background broadcast receiver to trigger installation automatically
                val completeReceiver = DownloadCompleteReceiver(downloadId, this, apkFile)
                val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                androidx.core.content.ContextCompat.registerReceiver(
                    mContext.applicationContext,
                    completeReceiver,
                    filter,
                    androidx.core.content.ContextCompat.RECEIVER_EXPORTED
                )
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Background download failed, falling back to browser", e)
                openExternalUrl(url)
            }
        }

        /**
         * The file is passed to the system installer only if hasMatchingSignature accepts it;
         * otherwise it is deleted. The FileProvider authority "<package>.fileprovider" must match
         * the provider declared for this app. The read-URI grant lets the installer open the
         * content URI.
         */
        internal fun installApk(context: Context, file: File) {
            try {
                if (!hasMatchingSignature(context, file)) {
                    Log.w("WebAppInterface", "Downloaded APK is not signed like the installed app; not installing")
                    file.delete()
                    return
                }
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Error launching APK installer", e)
            }
        }

        @Suppress("DEPRECATION")
        private fun hasMatchingSignature(context: Context, file: File): Boolean {
            if (!file.exists()) return false
            val pm = context.packageManager
            return try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
                    if (archive.packageName != context.packageName) return false
                    val info = archive.signingInfo ?: return false
                    if (info.hasMultipleSigners()) {
                        val signers = info.apkContentsSigners ?: return false
                        signers.isNotEmpty() && signers.all {
                            pm.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                        }
                    } else {
                        val history = info.signingCertificateHistory ?: return false
                        history.any {
                            pm.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                        }
                    }
                } else {
                    val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES) ?: return false
                    if (archive.packageName != context.packageName) return false
                    val archiveSigs = archive.signatures ?: return false
                    val installedSigs = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures ?: return false
                    archiveSigs.isNotEmpty() && archiveSigs.toSet() == installedSigs.toSet()
                }
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Error reading APK signature", e)
                false
            }
        }

        @JavascriptInterface
        fun getAutoSilentEnabled(): Boolean {
            val prefs = mContext.getSharedPreferences("PrayerSettings", Context.MODE_PRIVATE)
            return prefs.getBoolean("auto_silent_enabled", false)
        }

        @JavascriptInterface
        fun getExtraMinutes(): Int {
            val prefs = mContext.getSharedPreferences("PrayerSettings", Context.MODE_PRIVATE)
            return prefs.getInt("extra_minutes", 15)
        }

        @JavascriptInterface
        fun saveAdhanIqaamaSettings(prayerKey: String, adhanEnabled: Boolean, iqaamaEnabled: Boolean, delay: Int) {
            val prefs = mContext.getSharedPreferences("PrayerSettings", Context.MODE_PRIVATE)
            prefs.edit()
                .putString("setting_ad_$prayerKey", if (adhanEnabled) "1" else "0")
                .putString("setting_iq_$prayerKey", if (iqaamaEnabled) "1" else "0")
                .putInt("setting_delay_$prayerKey", delay)
                .apply()
        }

        @JavascriptInterface
        fun playAudio(prayerKey: String?) {
            try {
                // Play the Adhan natively
                AzaanReceiver.playAdhanWithVibration(mContext, prayerKey ?: "fajr", null)
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Error playing audio", e)
            }
        }

        @JavascriptInterface
        fun scheduleAlarm(epochTimeMs: Long, prayerName: String, requestCode: Int) {
            val alarmManager = mContext.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            val intent = Intent(mContext, AzaanReceiver::class.java).apply {
                putExtra("prayer_name", prayerName)
            }
            val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            } else {
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
            }
            val pendingIntent = android.app.PendingIntent.getBroadcast(
                mContext,
                requestCode,
                intent,
                flags
            )
            try {
                // Check if we have permission to schedule exact alarms on Android 12+ (API 31+)
                val canScheduleExact = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    alarmManager.canScheduleExactAlarms()
                } else {
                    true
                }

                // Without exact-alarm permission, the method opens the settings page and returns
                // without scheduling. The page has to call again after the user grants access.
                if (!canScheduleExact) {
                    Log.w("WebAppInterface", "Exact alarm permission missing; requesting permission.")
                    val intentReq = Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        data = Uri.parse("package:${mContext.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    mContext.startActivity(intentReq)
                    return
                }

                // epochTimeMs is wall-clock time in milliseconds. An alarm-clock alarm fires even
                // in Doze and shows in the system alarm UI. The same broadcast PendingIntent is
                // used as the info's show intent.
                val info = android.app.AlarmManager.AlarmClockInfo(epochTimeMs, pendingIntent)
                alarmManager.setAlarmClock(info, pendingIntent)
            } catch (se: SecurityException) {
                Log.e("WebAppInterface", "SecurityException when scheduling exact alarm", se)
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Error setting alarm clock", e)
            }
        }

        @JavascriptInterface
        fun deleteNotification(index: Int): Unit = synchronized(MainActivity) {
            val prefs = mContext.getSharedPreferences("NotificationHistory", Context.MODE_PRIVATE)
            val jsonStr = prefs.getString("history_list", "[]")
            try {
                val oldList = org.json.JSONArray(jsonStr)
                val newList = org.json.JSONArray()
                for (i in 0 until oldList.length()) {
                    if (i != index) {
                        newList.put(oldList.get(i))
                    }
                }
                prefs.edit().putString("history_list", newList.toString()).apply()
            } catch (e: Exception) {
                Log.e("NotificationHistory", "Error deleting notification", e)
            }
        }

        @JavascriptInterface
        fun getDeviceAudioState(): String {
            return try {
                val am = mContext.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
                val musicVol = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
                val alarmVol = am.getStreamVolume(android.media.AudioManager.STREAM_ALARM)
                val ringerMode = am.ringerMode

                val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                val isDndActive = notificationManager.currentInterruptionFilter != android.app.NotificationManager.INTERRUPTION_FILTER_ALL

                val powerManager = mContext.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
                val isPowerSaveMode = powerManager.isPowerSaveMode

                val alarmManager = mContext.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
                val isExactAlarmGranted = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    alarmManager.canScheduleExactAlarms()
                } else {
                    true
                }

                "{\"mediaVolume\":$musicVol,\"alarmVolume\":$alarmVol,\"ringerMode\":$ringerMode,\"isDndActive\":$isDndActive,\"isPowerSaveMode\":$isPowerSaveMode,\"canScheduleExact\":$isExactAlarmGranted}"
            } catch (e: Exception) {
                "{\"error\":\"${e.message}\"}"
            }
        }

        @JavascriptInterface
        fun getStoredNotifications(): String {
            val prefs = mContext.getSharedPreferences("NotificationHistory", Context.MODE_PRIVATE)
            return prefs.getString("history_list", "[]") ?: "[]"
        }

        @JavascriptInterface
        @Suppress("unused")
        fun clearStoredNotifications(): Unit = synchronized(MainActivity) {
            val prefs = mContext.getSharedPreferences("NotificationHistory", Context.MODE_PRIVATE)
            prefs.edit().remove("history_list").apply()
        }

    }

    // Helper function to save a notification to the local history
    companion object {
        /**
         * Locks the companion object, the same monitor the bridge's delete and clear use. It
         * builds a new array with the new entry first and the old entries after it. The time uses
         * the device's default locale, for example "05 Mar 2024, 07:15 PM". If the stored text is
         * not a valid JSON array, the exception is logged and the new entry is dropped.
         */
        fun saveNotificationToHistory(context: Context, title: String, body: String): Unit = synchronized(MainActivity) {
            val prefs = context.getSharedPreferences("NotificationHistory", Context.MODE_PRIVATE)
            val jsonStr = prefs.getString("history_list", "[]")
            try {
                val list = org.json.JSONArray(jsonStr)
                val newObj = org.json.JSONObject().apply {
                    put("title", title)
                    put("body", body)
                    put("time", java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a", java.util.Locale.getDefault()).format(java.util.Date()))
                }
                // Prepend the new note
                val updatedList = org.json.JSONArray()
                updatedList.put(newObj)
                for (i in 0 until list.length()) {
                    updatedList.put(list.get(i))
                }
                prefs.edit().putString("history_list", updatedList.toString()).apply()
            } catch (e: Exception) {
                Log.e("NotificationHistory", "Error saving notification", e)
            }
        }
    }
}
