/*
 * Widget provider that passes the 4x2 layout to BasePrayerWidgetProvider.
 */
package com.zalmelio.prayer

class PrayerWidget4x2 : BasePrayerWidgetProvider(R.layout.prayer_widget_4x2)
