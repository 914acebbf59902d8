/*
 * Edits connection settings in local Compose state and writes them to Prefs only when Save is
 * pressed, then sends the START intent to restart the link. The fields shown depend on role and
 * mode: the A/B room is hidden for C, the C room is hidden for B, and the peer IP appears only for
 * a controller in direct mode. Relay mode adds a room query, while direct mode lists IP hints.
 */
package com.velsanex.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsanex.BuildConfig
import com.velsanex.Prefs
import com.velsanex.Role
import com.velsanex.call.CallController
import com.velsanex.net.RoomQuery
import kotlinx.coroutines.launch

/** “设置”页：角色、联接模式、服务器、房间号、B 的 IP；保存后重启联接服务。 */
@Composable
fun SettingsPage() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Role, room and C room are held as MutableState objects so they can be passed to the setter
    // helpers, which write into them.
    val roleState = remember { mutableStateOf(Prefs.role) }
    var relay by remember { mutableStateOf(Prefs.usingRelay) }
    var host by remember { mutableStateOf(Prefs.serverHost) }
    val roomState = remember { mutableStateOf(Prefs.room) }
    val roomCState = remember { mutableStateOf(Prefs.roomC) }
    var ip by remember { mutableStateOf(Prefs.peerIp) }
    // Text of the last room query result; blank hides it.
    var query by remember { mutableStateOf("") }
    val role = roleState.value

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("本机角色", fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Choice(Role.CONTROLLER.label, role == Role.CONTROLLER, SetRoleController(roleState))
            Choice(Role.HOST.label, role == Role.HOST, SetRoleHost(roleState))
            Choice(Role.C.label, role == Role.C, SetRoleC(roleState))
        }
        Text("联接模式", fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Choice("中继模式", relay) { relay = true }
            Choice("直连模式", !relay) { relay = false }
        }
        // The host field is shown only in relay mode, but its value is saved either way.
        if (relay) {
            OutlinedTextField(host, { host = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("服务器地址") }, placeholder = { Text(BuildConfig.DEFAULT_SERVER_HOST) })
        }
        if (role != Role.C) {
            OutlinedTextField(roomState.value, SettingsRoomInput(roomState), Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("房间码（A、B 填一致）") })
        }
        if (role != Role.HOST) {
            OutlinedTextField(roomCState.value, SettingsRoomCInput(roomCState), Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("C 房间号（A、C 填一致）") })
        }
        if (!relay && role == Role.CONTROLLER) {
            OutlinedTextField(ip, { ip = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("被控端 B 的 IP") })
        }
        // Every field is saved, including those hidden for the current role or mode, so hidden
        // values keep whatever was last entered; the setters trim host, rooms and IP before the
        // restart intent is sent.
        Button(onClick = {
            Prefs.role = role; Prefs.usingRelay = relay; Prefs.serverHost = host
            Prefs.room = roomState.value; Prefs.roomC = roomCState.value; Prefs.peerIp = ip
            sendLinkIntent(context, "com.velsanex.START")
            Toast.makeText(context, "已保存，联接已重启", Toast.LENGTH_SHORT).show()
        }, modifier = Modifier.fillMaxWidth()) { Text("保存") }

        if (relay) {
            OutlinedButton(onClick = {
                scope.launch {
                    // The query uses the saved room from Prefs, not unsaved text in the fields;
                    // for role C, roomInt resolves to the saved C room.
                    val s = RoomQuery.check(Prefs.roomInt)
                    // For example, ok with count 2, not full and roles A and B gives "房间 5：2
                    // 人，角色：A、B"; an empty role list shows 无.
                    query = if (s.ok) "房间 ${Prefs.roomInt}：${s.count} 人${if (s.full) "（已满）" else ""}，角色：${s.roles.joinToString("、").ifBlank { "无" }}"
                    else "查询失败：${s.msg}"
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("查询房间") }
            if (query.isNotBlank()) Text(query, fontSize = 13.sp)
        } else {
            // Direct mode shows the IP hint lines instead of the room query.
            CallController.dumpIpHint(context).forEach {
                Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        OutlinedButton(onClick = BatteryOptimizationRequest(context), modifier = Modifier.fillMaxWidth()) {
            Text("申请忽略电池优化（后台常驻）")
        }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selection is shown only by the button style; both variants call the same onClick.
    if (selected) Button(onClick = onClick) { Text(label, fontSize = 12.sp) }
    else OutlinedButton(onClick = onClick) { Text(label, fontSize = 12.sp) }
}
