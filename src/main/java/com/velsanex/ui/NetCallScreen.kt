/*
 * Shows a network-call card whose content comes entirely from the LinkStateBus flows plus the
 * stored role. The call state string picks the subtitle, the hint and which set of round buttons
 * appears. Each button only passes an action string to sendLinkIntent. The card never changes call
 * state itself; it re-renders when the collected flows emit. A half-second ticker keeps the
 * elapsed-time text moving.
 */
package com.velsanex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsanex.LinkStateBus
import com.velsanex.Prefs
import com.velsanex.Role
import com.velsanex.ui.theme.GreenOk
import com.velsanex.ui.theme.RedBad
import kotlinx.coroutines.delay

// ====== 网络通话界面 ======

/** 网络通话卡片：对方信息、通话状态、操作按钮与提示。 */
@Composable
fun NetCallScreen() {
    val ctx = LocalContext.current
    // Only "NET_ACTIVE", "NET_OUTGOING" and "NET_INCOMING" are matched; any other value gives an
    // empty subtitle and hint but still reaches the else branch of the button block, which shows
    // the in-call controls.
    val state by LinkStateBus.netCall.collectAsState()
    val peer by LinkStateBus.netPeer.collectAsState()
    val startAt by LinkStateBus.netStartAt.collectAsState()
    val muted by LinkStateBus.netMuted.collectAsState()
    val speaker by LinkStateBus.netSpeaker.collectAsState()
    val audioOn by LinkStateBus.netAudioOn.collectAsState()
    val headset by LinkStateBus.netHeadset.collectAsState()
    // Read on each recomposition rather than collected as a flow, so a role change alone does not
    // redraw the card.
    val role = Prefs.role

    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on startAt, so a new start time cancels and restarts the loop. Otherwise it runs for
    // as long as the card is composed, in any call state. Each write to now triggers a
    // recomposition about twice a second.
    LaunchedEffect(startAt) {
        while (true) { now.longValue = System.currentTimeMillis(); delay(500) }
    }
    // A startAt of zero or less counts as not started and yields 0. For example, startAt = 10_000
    // and now = 75_500 give 65_500 ms for formatDuration.
    val elapsed = if (startAt > 0) now.longValue - startAt else 0L

    // When the peer name is blank, the label of the other role is used: a CONTROLLER sees the HOST
    // label, and every other role sees the CONTROLLER label.
    val peerName = peer.ifBlank { (if (role == Role.CONTROLLER) Role.HOST else Role.CONTROLLER).label }

    // While active, the timer replaces the "connecting voice channel" text only once audioOn is
    // true. Until then, elapsed time is computed but not shown.
    val subtitle = when (state) {
        "NET_ACTIVE" -> if (audioOn) formatDuration(elapsed) else "正在建立语音通道…"
        "NET_OUTGOING" -> "正在呼叫，等待对方接听…"
        "NET_INCOMING" -> "邀请你进行网络通话"
        else -> ""
    }
    val hint = when (state) {
        "NET_ACTIVE" -> if (audioOn) "语音已连通，可直接说话" else "正在连接服务器语音通道…"
        "NET_OUTGOING" -> "对方手机响铃后点「接听」即可开始通话"
        "NET_INCOMING" -> "接听后双方实时通话，麦克风默认开启"
        else -> ""
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The circular avatar shows the first character of peerName, so it follows the
                // same blank-name fallback.
                Box(
                    modifier = Modifier.size(30.dp).clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        peerName.take(1),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Column(
                    modifier = Modifier.padding(start = 8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(peerName, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        subtitle, modifier = Modifier.padding(top = 1.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The status line appears only during an active call. Muted takes priority
                    // over headset and uses the error colour; headset takes priority over the
                    // plain microphone-on text.
                    if (state == "NET_ACTIVE") {
                        Text(
                            if (muted) "本机已静音"
                            else if (headset) "耳机孔双向对录 · 麦克风与听筒都走耳机"
                            else "麦克风开启中",
                            modifier = Modifier.padding(top = 1.dp),
                            color = if (muted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            Spacer(Modifier.height(6.dp))
            when (state) {
                "NET_INCOMING" -> Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Reject and accept send separate actions; the card waits for the bus to
                    // report the resulting state.
                    RoundAction("拒接", RedBad, Color.White, size = 40.dp) { sendLinkIntent(ctx, "com.velsanex.NET_REJECT") }
                    RoundAction("接听", GreenOk, Color.White, size = 40.dp) { sendLinkIntent(ctx, "com.velsanex.NET_ACCEPT") }
                }
                "NET_OUTGOING" -> RoundAction("取消", RedBad, Color.White, size = 40.dp) {
                    // Cancelling an outgoing call reuses the same hang-up action as ending an
                    // active call.
                    sendLinkIntent(ctx, "com.velsanex.NET_HANGUP")
                }
                else -> Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Sends the same toggle action in both states; only the label and colours
                    // reflect the current muted value.
                    RoundAction(
                        if (muted) "开麦" else "静音",
                        if (muted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                        if (muted) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        size = 36.dp,
                    ) { sendLinkIntent(ctx, "com.velsanex.NET_MUTE") }

                    // Headset overrides the speaker flag: with a headset the label is 耳机,
                    // otherwise true gives 听筒 and false gives 外放.
                    val spkLabel = when {
                        headset -> "耳机"
                        speaker -> "听筒"
                        else -> "外放"
                    }
                    // The button is highlighted whenever a headset is present or speaker is true,
                    // and drawn in the neutral surface colours otherwise.
                    val spkColors = when {
                        headset || speaker -> MaterialTheme.colorScheme.primary to Color.White
                        else -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    // big is false only while a headset is present; the tap sends the same speaker
                    // action in every case.
                    RoundAction(
                        spkLabel, spkColors.first, spkColors.second,
                        big = !headset,
                        size = 36.dp,
                    ) { sendLinkIntent(ctx, "com.velsanex.NET_SPEAKER") }
                    RoundAction("挂断", RedBad, Color.White, size = 40.dp) {
                        sendLinkIntent(ctx, "com.velsanex.NET_HANGUP")
                    }
                }
            }
            // Always composed, even when the hint is empty, so the top padding is kept in every
            // state.
            Text(
                hint, modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
