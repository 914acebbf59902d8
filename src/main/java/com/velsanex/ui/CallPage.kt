/*
 * Renders the call page from the shared link and call-state flows in LinkStateBus and the role
 * stored in Prefs. CallPage chooses one body in a fixed order: a network call first, then a phone
 * call, then the idle body for the role. The controller role also gets the dial-to-C panel, both
 * while idle and during a call. Every user action goes out as an action string through
 * sendLinkIntent, and the page itself keeps only the typed number as local state.
 */
package com.velsanex.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsanex.LinkState
import com.velsanex.LinkStateBus
import com.velsanex.Prefs
import com.velsanex.Role

/**
 * “通话”页：按角色和通话状态渲染。
 *  - 联接状态卡 + 本机角色。
 *  - 网络通话或电话通话中：显示通话界面；主控端另显示给 C 拨号卡。
 *  - 主控端空闲：呼叫按钮 + 给 C 拨号卡。
 *  - 其它角色空闲：呼叫按钮（C 端除外）。
 *  - 有权限时进入页面自动启动联接服务。
 */
@Composable
fun CallPage(permissionOk: Boolean, onRequestPerm: () -> Unit) {
  val context = LocalContext.current
  // collectAsState turns each flow into Compose state, so an emission on any of these three flows
  // recomposes the page.
  val link by LinkStateBus.link.collectAsState()
  val call by LinkStateBus.callState.collectAsState()
  val netCall by LinkStateBus.netCall.collectAsState()
  val role = Prefs.role

  // 有权限时进页自动启动联接服务
  LaunchedEffect(permissionOk, role) {
    if (permissionOk) sendLinkIntent(context, "com.velsanex.START")
  }

  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(10.dp)) {
    LinkStatusCard(link)
    Spacer(Modifier.height(8.dp))
    // The network call is checked before the phone call. If both are non-idle, only NetCallScreen
    // is shown. Note that the idle values differ: "NET_IDLE" here and "IDLE" below.
    if (netCall != "NET_IDLE") {
      NetCallScreen()
      if (role == Role.CONTROLLER) { Spacer(Modifier.height(8.dp)); ControllerC() }  // 控制端在通话中也能给 C 拨号
    } else if (call != "IDLE") {
      InCallScreen()
      if (role == Role.CONTROLLER) { Spacer(Modifier.height(8.dp)); ControllerC() }  // 控制端在通话中也能给 C 拨号
    } else if (role == Role.CONTROLLER) {
      ControllerBody()
    } else {
      HostBody()
    }

    // The permission warning is added below whichever body was chosen, whatever the call state.
    if (!permissionOk) {
      Spacer(Modifier.height(12.dp))
      Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
          containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f)
        )
      ) {
        Column(Modifier.padding(16.dp)) {
          Text("权限未完全开启", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.error)
          Text("需要麦克风权限才能网络通话，电话权限用于遥控拨号。",
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodySmall)
          Button(onClick = onRequestPerm, modifier = Modifier.padding(top = 10.dp)) {
            Text("补充授权")
          }
        }
      }
    }
  }
}

@Composable
private fun LinkStatusCard(link: LinkState) {
  val role = Prefs.role
  val peerVer by LinkStateBus.peerVersion.collectAsState()   // 对端 APP 版本
  // Any LinkState that is not READY, CONNECTING or LISTENING falls into the else branch and shows
  // as not connected with the error colour.
  val (text, color) = when (link) {
    LinkState.READY -> "已连接" to MaterialTheme.colorScheme.secondary
    LinkState.CONNECTING -> "连接中…" to MaterialTheme.colorScheme.primary
    LinkState.LISTENING -> "等待主控端接入" to MaterialTheme.colorScheme.primary
    else -> "未连接" to MaterialTheme.colorScheme.error
  }
  // 已连接且已知对端版本时附上对端版本
  val verText = if (link == LinkState.READY && peerVer.isNotBlank()) "$text · 对端 v$peerVer" else text
  Card(
    shape = RoundedCornerShape(18.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
  ) {
    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
      StatusDot(color, 8.dp)
      Column(Modifier.padding(start = 8.dp).weight(1f)) {
        Text("本机角色：${role.label}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        Text(verText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
      }
    }
  }
}

@Composable
private fun ControllerBody() {
  ControllerB()
  Spacer(Modifier.height(14.dp))
  ControllerC()
}

@Composable
private fun ControllerB() { NetCallButton() }

@Composable
private fun ControllerC() {
  val context = LocalContext.current
  val cLink by LinkStateBus.cLink.collectAsState()
  val cCall by LinkStateBus.cCallState.collectAsState()
  val cNumber by LinkStateBus.cNumber.collectAsState()
  // A room number of zero or below counts as not set. This only shows the warning below and does
  // not block the dial button.
  val cReady = Prefs.roomCInt > 0
  // rememberSaveable keeps the typed number across recreation. The state holder itself, not just
  // its value, is passed to DialCExtras when dialing.
  val numberState = rememberSaveable { NumberStateFactory() }
  var number by numberState
  val cConnected = cLink == LinkState.READY
  // Unlike LinkStatusCard, there is no LISTENING case here, so LISTENING is shown as not
  // connected.
  val (cStatusText, cDot) = when (cLink) {
    LinkState.READY -> "已连接" to MaterialTheme.colorScheme.secondary
    LinkState.CONNECTING -> "连接中…" to MaterialTheme.colorScheme.primary
    else -> "未连接" to MaterialTheme.colorScheme.error
  }

  Text("给C 拨号", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
  Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
    StatusDot(cDot, 8.dp)
    Text(cStatusText, modifier = Modifier.padding(start = 6.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
  }
  if (!cReady) Text("未填写 C 房间号，请到「设置」里填写（与 C 手机填同一个）",
    modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
  Spacer(Modifier.height(8.dp))
  // Keeps only digits and the characters + # * and comma. For example, pasting "138-0013 8000"
  // leaves "13800138000".
  OutlinedTextField(value = number, onValueChange = { number = it.filter { ch -> ch.isDigit() || ch in "+#*," } },
    modifier = Modifier.fillMaxWidth(), label = { Text("输入号码 (可粘贴)") }, singleLine = true,
    shape = RoundedCornerShape(14.dp))
  Spacer(Modifier.height(6.dp))
  DialerPadView(number) { number = it }  // 拨号键盘，回传新的号码
  Spacer(Modifier.height(8.dp))
  // A blank number only shows a toast and returns. Otherwise DIAL is sent even when C is offline,
  // and the extra toast just tells the user it was queued.
  Button(onClick = {
    if (number.isBlank()) { Toast.makeText(context, "请先输入号码", Toast.LENGTH_SHORT).show(); return@Button }
    // C 未连接时照常下发，只额外提示
    sendLinkIntent(context, "com.velsanex.DIAL", DialCExtras(numberState))
    if (!cConnected) Toast.makeText(context, "C 手机未连接，已排队，连接恢复后自动下发", Toast.LENGTH_SHORT).show()
  }, modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(14.dp)) {
    Text("给 C 拨打")
  }
  // The C status block appears for any non-IDLE state. Answer is offered only while RINGING, but
  // hang-up is offered in every non-idle state.
  if (cCall != "IDLE") {
    Spacer(Modifier.height(8.dp))
    // For example, cCall "ACTIVE" with cNumber "123" shows "C 手机：通话中 · 123". When the number is
    // blank, the suffix is omitted.
    Text("C 手机：${cCallLabel(cCall)}${if (cNumber.isNotBlank()) " · $cNumber" else ""}",
      color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(8.dp))
    if (cCall == "RINGING") {
      Button(onClick = { sendLinkIntent(context, "com.velsanex.ANSWER", AnswerCTarget) },
        modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(14.dp)) {
        Text("接听")
      }
      Spacer(Modifier.height(8.dp))
    }
    OutlinedButton(onClick = { sendLinkIntent(context, "com.velsanex.HANGUP", HangupCTarget) },
      modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp)) {
      Text("给 C 挂断", color = MaterialTheme.colorScheme.error)
    }
  }
}

/**
 * Any string not listed, including "IDLE", maps to the idle label.
 */
private fun cCallLabel(s: String) = when (s) {
  "DIALING" -> "拨号中"
  "RINGING" -> "来电响铃"
  "ACTIVE" -> "通话中"
  else -> "空闲"
}

/**
 * When idle, the C role gets an empty body, and every other non-controller role gets the call
 * button.
 */
@Composable
private fun HostBody() {
  // C 端不显示呼叫按钮
  if (Prefs.role != Role.C) NetCallButton()
}

/**
 * 呼叫对端的按钮 + 未填房间码 / 未连接服务器时的提示。
 */
@Composable
private fun NetCallButton() {
  val context = LocalContext.current
  val link by LinkStateBus.link.collectAsState()
  val role = Prefs.role
  // The controller calls B, and every other role that reaches this button calls A.
  val peer = if (role == Role.CONTROLLER) "B" else "A"
  val linked = link == LinkState.READY
  val roomReady = Prefs.roomInt > 0
  Button(onClick = {
    when {
      !roomReady -> Toast.makeText(context, "请先在「设置」里填写房间码（两端填一致）", Toast.LENGTH_LONG).show()
      !linked -> Toast.makeText(context, "未连接服务器，请稍后重试", Toast.LENGTH_SHORT).show()
      else -> { sendLinkIntent(context, "com.velsanex.NET_CALL") }
    }
  }, modifier = Modifier.fillMaxWidth().height(56.dp),
     shape = RoundedCornerShape(14.dp)) {
    Text("呼叫 $peer", fontWeight = FontWeight.SemiBold)
  }
  // The tip follows the same order as the click handler: a missing room code wins over a missing
  // server link.
  if (!linked || !roomReady) {
    val tip = if (!roomReady) "未填写房间码，暂时无法呼叫（设置里两端填一致即可）"
              else "未连上服务器，暂时无法呼叫，请稍候再试"
    Text(tip, modifier = Modifier.padding(top = 8.dp),
      color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
  }
}
