/*
 * Draws a call card for a ringing, dialing or ongoing call, driven by the number, start time and
 * call-state flows on LinkStateBus plus the role from Prefs. The call-state string picks the
 * labels and buttons. While ringing it shows reject and answer buttons; in any other state it
 * shows a single hang-up button. A coroutine refreshes a timestamp every 500 ms so the elapsed
 * time keeps recomposing. Taps do not act on the call here: each hands an action string to
 * sendLinkIntent with the current context.
 */
package com.velsanex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

@Composable
fun InCallScreen() {
    val ctx = LocalContext.current
    val number by LinkStateBus.number.collectAsState()
    val startAt by LinkStateBus.callStartAt.collectAsState()
    val callState by LinkStateBus.callState.collectAsState()
    // Unlike the values above, the role is read directly on each recomposition rather than
    // collected from a flow.
    val role = Prefs.role

    // 通话计时器
    val tick = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on startAt, so a new start time cancels and restarts the loop. Otherwise it ticks
    // until the screen leaves composition, even while startAt is still 0.
    LaunchedEffect(startAt) {
        while (true) { tick.longValue = System.currentTimeMillis(); delay(500) }
    }
    // Example: startAt 10_000 and tick 75_500 give 65_500 ms for formatDuration. A startAt of 0 or
    // less means no start time yet, so 0 is shown.
    val elapsed = if (startAt > 0) tick.longValue - startAt else 0L
    // Exact, case-sensitive matches: any other state, including an empty one, is treated as an
    // ongoing call.
    val ringing = callState == "RINGING"
    val dialing = callState == "DIALING"

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // 状态小点
            StatusDot(
                if (dialing || ringing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary,
                size = 10.dp
            )
            Spacer(Modifier.height(10.dp))
            // A blank number falls back to a placeholder, and the placeholder differs between
            // ringing and other states.
            Text(
                text = if (ringing) number.ifBlank { "来电" } else number.ifBlank { "通话中" },
                fontSize = 22.sp, fontWeight = FontWeight.SemiBold
            )
            // Ringing is tested before dialing, so if both flags were true the ringing label would
            // win.
            Text(
                text = when {
                    ringing -> "来电振铃中…"
                    dialing -> "正在拨号…"
                    else -> formatDuration(elapsed)
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
            Text(
                text = when {
                    // Order matters here: ringing is checked before role. A controller that is not
                    // ringing always gets the remote-dialing hint, even once the call is
                    // connected.
                    ringing && role == Role.CONTROLLER -> "B 手机有来电，点下方「接听」遥控接起（无语音）"
                    ringing -> "本机来电，可直接接听"
                    role == Role.CONTROLLER -> "正在遥控 B 拨打（无语音）"
                    else -> "本机正在通话中"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 6.dp)
            )
            Spacer(Modifier.height(16.dp))

            if (ringing) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(44.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RoundAction("拒接", RedBad, Color.White, size = 68.dp) {
                        // Rejecting a ringing call sends the same HANGUP action as ending a live
                        // one.
                        sendLinkIntent(ctx, "com.velsanex.HANGUP")
                    }
                    RoundAction("接听", GreenOk, Color.White, size = 68.dp) {
                        sendLinkIntent(ctx, "com.velsanex.ANSWER")
                    }
                }
            } else {
                // 通话中：只保留一个挂断（圆形）
                RoundAction("挂断", RedBad, Color.White, size = 68.dp) {
                    sendLinkIntent(ctx, "com.velsanex.HANGUP")
                }
            }

            // This note is added below the buttons only when the role reports isHost.
            if (role.isHost) {
                Text(
                    "挂断后本机通话也会一并结束",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 10.dp)
                )
            }
        }
    }
}
