package com.zalmelio.prayer

import com.onesignal.OneSignal

/**
 * Asks OneSignal to prompt for notification permission, suspending until the request completes.
 */
suspend fun requestNotificationPermission() {
    OneSignal.Notifications.requestPermission(true)
}
