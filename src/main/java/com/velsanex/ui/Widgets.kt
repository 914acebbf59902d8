/*
 * Small shared Compose pieces and helpers for the other pages: a coloured dot, a round clickable
 * label, a dial pad, tab icons and labels, a call-duration formatter, and a request to exempt the
 * app from battery optimisation. The composables hold no state of their own, and the dial pad
 * hands each new number string back through onChange for the caller to store.
 */
package com.velsanex.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsanex.LinkStateBus
import java.util.Locale

/** 状态小圆点。 */
@Composable
fun StatusDot(color: Color, size: Dp) {
    Box(Modifier.size(size).clip(CircleShape).background(color))
}

/** 圆形操作按钮；big 为 false 时文字缩小。 */
@Composable
fun RoundAction(
    label: String, background: Color, foreground: Color, big: Boolean = true, size: Dp = 56.dp,
    onClick: () -> Unit,
) {
    // clip comes before clickable, so the touch area and ripple are confined to the circle.
    Box(
        Modifier.size(size).clip(CircleShape).background(background).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = foreground, fontSize = if (big) 14.sp else 11.sp)
    }
}

/** 通话时长：mm:ss，满一小时为 h:mm:ss。 */
fun formatDuration(ms: Long): String {
    // Negative input clamps to 0; for example 3,725,000 ms is 3725 s and shows as 1:02:05, while
    // 65,000 ms shows as 01:05.
    val s = (ms / 1000).coerceAtLeast(0)
    // Locale.US keeps the digits ASCII whatever the device locale is.
    return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    else String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
}

/** 12 键拨号盘 + 删除键，每次按键回传新的号码。 */
@Composable
fun DialerPadView(number: String, onChange: (String) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        listOf("123", "456", "789", "*0#").forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEach { key ->
                    OutlinedButton(onClick = { onChange(number + key) }, modifier = Modifier.weight(1f).height(40.dp)) {
                        Text(key.toString(), fontSize = 16.sp)
                    }
                }
            }
        }
        // Removes the last character; on an empty number dropLast returns an empty string.
        OutlinedButton(onClick = { onChange(number.dropLast(1)) }, modifier = Modifier.fillMaxWidth().height(40.dp)) {
            Text("删除")
        }
    }
}

/** 底部导航图标：每个页签一个实心形状。 */
@Composable
fun tabIcon(idx: Int, tint: Color) {
    // Tab 0 is a circle, tab 1 a rounded square, and any other index a plain square.
    val shape = when (idx) { 0 -> CircleShape; 1 -> RoundedCornerShape(6.dp); else -> RectangleShape }
    Box(Modifier.size(20.dp).clip(shape).background(tint))
}

@Composable
fun tabLabel(label: String) {
    Text(label, style = MaterialTheme.typography.labelMedium)
}

/** 申请忽略电池优化，让联接服务在后台常驻。 */
fun requestIgnoreBatteryOptimization(context: Context) {
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // When the app is already exempt, this only logs and skips the settings screen.
    if (pm.isIgnoringBatteryOptimizations(context.packageName)) {
        LinkStateBus.log("已忽略电池优化，无需再申请")
        return
    }
    try {
        // NEW_TASK allows the start from a non-activity context such as the application context.
        context.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
        // A device without this settings screen makes startActivity throw, which is logged instead
        // of crashing.
        LinkStateBus.log("无法打开电池优化设置：${e.message}")
    }
}
