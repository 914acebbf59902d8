/*
 * Hosts the app's single Compose screen: until activation is recorded it shows the activation
 * page, and afterwards a three-tab scaffold for calls, settings and the log. Activation,
 * permission status and any pending crash report are copied once in onCreate into Compose state,
 * so later writes to that state recompose the screen. A background check of the saved card can
 * switch activation back off on the UI thread. The permission callback re-checks what is still
 * missing so the call page learns when access is granted.
 */
package com.velsanex

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velsanex.ui.ActivationPage
import com.velsanex.ui.CallPage
import com.velsanex.ui.LogPage
import com.velsanex.ui.RootNavTabItems
import com.velsanex.ui.RootNavTabState
import com.velsanex.ui.SettingsPage
import com.velsanex.ui.theme.PhoneLinkTheme
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {

    /**
     * Compose state rather than plain fields, so a write from verifyActivation or from
     * ActivationPage's callback switches the whole content between the activation page and the
     * tabbed UI.
     */
    private val activated = mutableStateOf(false)
    private val permissionOk = mutableStateOf(false)
    private val crash = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activated.value = Prefs.activated
        permissionOk.value = missingPermissions().isEmpty()
        // takePending supplies crash text from a previous run; a non-null value shows the dialog
        // below until it is dismissed.
        crash.value = CrashHandler.takePending()
        // Only runs when activation was already stored, so an activation made through
        // ActivationPage in this session is not re-checked until the next onCreate.
        if (activated.value) verifyActivation()
        setContent {
            PhoneLinkTheme {
                if (!activated.value) {
                    ActivationPage { activated.value = true }
                } else {
                    val tab = remember { RootNavTabState() }
                    Scaffold(bottomBar = { NavigationBar { RootNavTabItems(tab) } }) { pad ->
                        Box(Modifier.padding(pad)) {
                            // Tab indexes 0, 1 and 2 map to call, settings and log; any other
                            // value leaves the box empty.
                            when (tab.intValue) {
                                // The request always uses code 1 and asks only for the permissions
                                // still missing at the moment of the tap.
                                0 -> CallPage(permissionOk.value) { requestPermissions(missingPermissions(), 1) }
                                1 -> SettingsPage()
                                2 -> LogPage()
                            }
                        }
                    }
                }
                // Composed after the page content inside the theme, so the crash dialog overlays
                // either the activation page or the tabs.
                crash.value?.let { text ->
                    AlertDialog(
                        onDismissRequest = { crash.value = null },
                        confirmButton = { TextButton(onClick = { crash.value = null }) { Text("知道了") } },
                        title = { Text("上次运行发生崩溃") },
                        text = { Text(text, Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) },
                    )
                }
            }
        }
    }

    /** 已激活时在后台向服务器校验卡密：明确拒绝则回到激活页，网络异常时照常使用。 */
    private fun verifyActivation() {
        // The Prefs values are read before the thread starts, so the check uses the card, token
        // and device id as they stood at launch.
        val card = Prefs.card
        val token = Prefs.token
        val device = Prefs.deviceId
        thread {
            // Activation.verify blocks on a plain background thread; its result falls into three
            // cases: accepted, network failure (keep working and only log), or explicit rejection.
            val r = Activation.verify(card, device, token)
            when {
                r.ok -> Unit
                r.networkError -> LinkStateBus.log("卡密校验未完成，照常使用：${r.msg}")
                else -> runOnUiThread {
                    Prefs.activated = false
                    activated.value = false
                    Toast.makeText(this, r.msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Recomputed with checkSelfPermission instead of reading grantResults, so a partial grant
        // leaves permissionOk false until every listed permission is held.
        permissionOk.value = missingPermissions().isEmpty()
    }

    private fun missingPermissions(): Array<String> {
        val all = mutableListOf(
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.RECORD_AUDIO,
        )
        // POST_NOTIFICATIONS is a runtime permission only from API level 33, so it is added to the
        // checked list only there.
        if (Build.VERSION.SDK_INT >= 33) all += Manifest.permission.POST_NOTIFICATIONS
        return all.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
    }
}
