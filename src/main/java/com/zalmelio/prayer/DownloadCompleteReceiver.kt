/*
 * Waits for a DownloadManager completion broadcast carrying this receiver's download id and
 * ignores other ids. On a match it unregisters itself, ignoring any failure, and passes the
 * downloaded file to installApk.
 */
package com.zalmelio.prayer

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File

class DownloadCompleteReceiver(
    private val downloadId: Long,
    private val webAppInterface: MainActivity.WebAppInterface,
    private val destinationFile: File
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (downloadId == id) {
            try {
                context.unregisterReceiver(this)
            } catch (e: Exception) {}
            webAppInterface.installApk(context, destinationFile)
        }
    }
}
