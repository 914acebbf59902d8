/*
 * Builds and posts the one ongoing notification for the voice link service on a low-importance
 * channel. init must run first, because it stores the context that nm, build, show and cancel all
 * read; any earlier call throws UninitializedPropertyAccessException. Every post uses the same ID,
 * so show and updateRaw replace whatever is showing and cancel removes it. Tapping opens
 * MainActivity, and critical notifications also carry a hang-up action aimed at LinkService.
 */
package com.velsanex.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.velsanex.MainActivity
import com.velsanex.R
import com.velsanex.service.LinkService

object Notify {
    const val CHANNEL_ID = "phonelink_link"
    const val ID = 24378
    /**
     * The application context is kept rather than the caller's, so this singleton does not hold an
     * Activity alive.
     */
    private lateinit var ctx: Context

    /**
     * The manager is looked up on each access instead of being cached.
     */
    private val nm get() = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun init(context: Context) {
        ctx = context.applicationContext
        val ch = NotificationChannel(
            CHANNEL_ID, ctx.getString(R.string.notify_channel_link),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { description = "语音通话转发的常驻服务" }
        // Re-creating a channel with the same ID updates its name and description but keeps the
        // importance the user may have changed.
        nm.createNotificationChannel(ch)
    }

    fun build(title: String, text: String, critical: Boolean = false): Notification {
        val open = Intent(ctx, MainActivity::class.java)
            .apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one PendingIntent.
        val contentPi = PendingIntent.getActivity(ctx, 0, open, immutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT)

        val b = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_headset)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(contentPi)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        if (critical) {
            // Request code 1 keeps this service intent separate from the content intent's code 0.
            val hangupPi = PendingIntent.getService(
                ctx, 1, Intent(ctx, LinkService::class.java).apply { action = "com.velsanex.HANGUP" },
                immutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            b.addAction(androidx.core.R.drawable.notification_action_background, "挂断", hangupPi)
        }
        return b.build()
    }

    fun show(title: String, text: String, ongoing: Boolean, critical: Boolean = false) {
        val n = build(title, text, critical)
        // build always sets ongoing, so this clears FLAG_ONGOING_EVENT when ongoing is false,
        // letting the user swipe it away.
        n.flags = if (ongoing) n.flags or Notification.FLAG_ONGOING_EVENT
            else n.flags and Notification.FLAG_ONGOING_EVENT.inv()
        nm.notify(ID, n)
    }

    /**
     * Posts a prebuilt notification as given, skipping the ongoing-flag handling in show.
     */
    fun updateRaw(n: Notification) = nm.notify(ID, n)

    fun cancel() = nm.cancel(ID)

    private fun immutableFlag(): Int {
        return PendingIntent.FLAG_IMMUTABLE
    }
}
