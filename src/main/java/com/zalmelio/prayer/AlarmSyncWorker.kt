/*
 * Background WorkManager task that re-registers prayer alarms through NativeAlarmScheduler,
 * reporting success once syncing returns.
 */
package com.zalmelio.prayer

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class AlarmSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        NativeAlarmScheduler.syncAlarms(applicationContext)
        return Result.success()
    }
}
