/*
 * Widget provider that passes the 2x1 layout to BasePrayerWidgetProvider.
 */
package com.zalmelio.prayer

class PrayerWidget2x1 : BasePrayerWidgetProvider(R.layout.prayer_widget_2x1)
