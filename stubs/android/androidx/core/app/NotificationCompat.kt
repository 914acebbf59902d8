// Stand-in for androidx.core.app.NotificationCompat (served only as an AAR): the Builder members that
// Notify calls, handed on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Icon

object NotificationCompat {
    const val PRIORITY_DEFAULT = 0

    class Builder(private val ctx: Context, channelId: String) {
        private val b = Notification.Builder(ctx, channelId)
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setContentIntent(pi: PendingIntent?) = apply { b.setContentIntent(pi) }
        // Notification.Builder has no priority since channels took it over.
        fun setPriority(priority: Int) = this
        fun addAction(icon: Int, title: CharSequence?, pi: PendingIntent?) = apply {
            b.addAction(Notification.Action.Builder(Icon.createWithResource(ctx, icon), title, pi).build())
        }
        fun build(): Notification = b.build()
    }
}
