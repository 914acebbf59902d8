/*
 * Shows a single activation form. It takes a card code and sends it, with the stored device id, to
 * Activation.activate on the IO dispatcher. On success it saves the card, token and activated flag
 * to Prefs and then calls onActivated. The loading and error state values decide which controls
 * are enabled and which message appears. A failed call leaves Prefs unchanged and only shows the
 * returned msg.
 */
package com.velsanex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.velsanex.Activation
import com.velsanex.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ActivationPage(onActivated: () -> Unit) {
    // The field is filled once from the saved Prefs.card, so a code entered earlier shows up
    // again. remember keeps later edits across recompositions.
    var card by remember { mutableStateOf(Prefs.card) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("PhoneLink", fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text("首次使用需要卡密激活，一卡一机绑定",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(28.dp))

        OutlinedTextField(
            value = card,
            onValueChange = { card = it.uppercase() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            label = { Text("卡密") },
            placeholder = { Text("请输入卡密") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )

        // The error line and its spacer are composed only while error is non-null. Each new submit
        // resets error to null.
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(20.dp))

        // The button is disabled while a request is running or the field is blank, so a second
        // activate call cannot start before the first returns.
        Button(
            onClick = {
                val c = card.trim()
                if (c.isBlank()) { error = "请输入卡密"; return@Button }
                loading = true; error = null
                scope.launch {
                    val dev = Prefs.deviceId
                    // The activation request runs off the main thread
                    val r = withContext(Dispatchers.IO) {
                        Activation.activate(c, dev)
                    }
                    // loading is cleared before the branch, so the field and button are enabled
                    // again after both success and failure.
                    loading = false
                    if (r.ok) {
                        // Prefs is written only on success, with activated set last. The stored
                        // card is the trimmed c, not the raw field text, and onActivated runs
                        // after all three writes.
                        Prefs.card = c
                        Prefs.token = r.token
                        Prefs.activated = true
                        onActivated()
                    } else {
                        // The message from the activation result becomes the visible error text.
                        error = r.msg
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !loading && card.isNotBlank(),
            shape = RoundedCornerShape(14.dp),
        ) {
            // The label switches to the in-progress text while loading is true.
            Text(if (loading) "激活中…" else "激活")
        }

        Spacer(Modifier.height(16.dp))
        Text("卡密由管理员发放。更换手机请联系管理员解绑。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall)
    }
}
