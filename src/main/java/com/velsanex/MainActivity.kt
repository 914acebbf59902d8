package com.velsanex

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velsanex.ui.ActivationPage
import com.velsanex.ui.CallPage
import com.velsanex.ui.RootNavTabItems
import com.velsanex.ui.RootNavTabState
import com.velsanex.ui.theme.PhoneLinkTheme

class MainActivity : ComponentActivity() {

    private val activated = mutableStateOf(false)
    private val permissionOk = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activated.value = Prefs.activated
        permissionOk.value = missingPermissions().isEmpty()
        setContent {
            PhoneLinkTheme {
                if (!activated.value) {
                    ActivationPage { activated.value = true }
                } else {
                    val tab = remember { RootNavTabState() }
                    Scaffold(bottomBar = { NavigationBar { RootNavTabItems(tab) } }) { pad ->
                        Box(Modifier.padding(pad)) {
                            when (tab.intValue) {
                                0 -> CallPage(permissionOk.value) { requestPermissions(missingPermissions(), 1) }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionOk.value = missingPermissions().isEmpty()
    }

    private fun missingPermissions(): Array<String> {
        val all = mutableListOf(
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.RECORD_AUDIO,
        )
        if (Build.VERSION.SDK_INT >= 33) all += Manifest.permission.POST_NOTIFICATIONS
        return all.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
    }
}
