/*
 * Shows the link diagnostics held in LinkStateBus flows, which recompose the page as they change,
 * together with buttons to share or clear the log. The crash text is read from CrashHandler once
 * into local state, so clearing it both deletes the record and hides the section at once.
 */
package com.velsanex.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsanex.CrashHandler
import com.velsanex.LinkStateBus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** “日志”页：对端与断连统计、实时日志（导出 / 清空）、最近一次崩溃。 */
@Composable
fun LogPage() {
    val context = LocalContext.current
    val logs by LinkStateBus.logs.collectAsState()
    val peerInfo by LinkStateBus.peerInfo.collectAsState()
    val peerVersion by LinkStateBus.peerVersion.collectAsState()
    val drops by LinkStateBus.dropCount.collectAsState()
    val dropReason by LinkStateBus.lastDropReason.collectAsState()
    val connectedAt by LinkStateBus.connectedAt.collectAsState()
    // remember reads the crash text only on first composition; a record written later shows up
    // only after the page leaves and re-enters composition.
    var crash by remember { mutableStateOf(CrashHandler.lastCrashText()) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A blank peer shows a dash, and the version suffix appears only when a version is known.
        Text("对端设备：${peerInfo.ifBlank { "—" }}${if (peerVersion.isNotBlank()) " · v$peerVersion" else ""}", fontSize = 13.sp)
        // A value of 0 or less means not connected; otherwise the time is shown as local HH:mm:ss.
        Text("连上时间：${if (connectedAt > 0) SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(connectedAt)) else "未连接"}", fontSize = 13.sp)
        Text("断连次数：$drops${if (dropReason.isNotBlank()) "，最近：$dropReason" else ""}", fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shares the exported log text through the system chooser.
            OutlinedButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "PhoneLink 日志").putExtra(Intent.EXTRA_TEXT, LinkStateBus.exportLog())
                context.startActivity(Intent.createChooser(send, "导出日志"))
            }) { Text("导出日志") }
            OutlinedButton(onClick = { LinkStateBus.clearLog() }) { Text("清空日志") }
        }
        crash?.let { text ->
            Text("最近一次崩溃", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.error)
            Text(text, fontSize = 11.sp)
            OutlinedButton(onClick = { CrashHandler.clear(); crash = null }) { Text("清除崩溃记录") }
        }
        Text("实时日志（${logs.size}）", fontWeight = FontWeight.SemiBold)
        // Every entry is composed inside one scrolling column rather than a lazy list.
        logs.forEach { Text(it, fontSize = 11.sp) }
    }
}
