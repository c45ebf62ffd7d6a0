/*
 * Shows one notification, reposted under a fixed id: create makes the channel and an ongoing
 * builder at 0%, update moves the bar, and done turns it into a notice the user can dismiss.
 * update and done do nothing before create or after done, because both need the builder. setIcon
 * only affects later create calls.
 */
package com.quanevo.bfg.placeholder.resources.playAssetDelivery

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quanevo.cc5.R

/**
 * The asset download notification on its own channel: a progress bar while packs download, then
 * a "complete" notice in its place.
 */
class DownloadNotification(context: Context) {
    private val context = context.applicationContext
    private val manager = NotificationManagerCompat.from(this.context)
    private var icon = R.drawable.ic_download
    private var builder: NotificationCompat.Builder? = null

    fun setIcon(resId: Int) {
        icon = resId
    }

    fun create(title: String, text: String) {
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.asset_download_channel)).build()
        )
        // Only the first post alerts, so each progress update replaces the notification silently.
        builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, false)
        post()
    }

    fun update(percent: Int) {
        // Clamped, so 130 shows a full bar and -5 an empty one.
        builder?.setProgress(100, percent.coerceIn(0, 100), false)
        post()
    }

    fun done(text: String) {
        builder = (builder ?: return).setContentText(text).setProgress(0, 0, false).setOngoing(false)
        post()
        // Dropping the builder stops a late update from turning the finished notice back into a
        // progress bar.
        builder = null
    }

    private fun post() {
        val b = builder ?: return
        try {
            manager.notify(NOTIFICATION_ID, b.build())
        } catch (e: SecurityException) {
            // Notifications not allowed: the download goes on without them.
        }
    }

    companion object {
        const val CHANNEL_ID = "asset_downloads"
        const val NOTIFICATION_ID = 102
    }
}
