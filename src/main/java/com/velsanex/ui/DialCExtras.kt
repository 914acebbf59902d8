package com.velsanex.ui

import android.content.Intent
import androidx.compose.runtime.MutableState

internal class DialCExtras(
	private val numberState: MutableState<String>
) : (Intent) -> Unit {
	override fun invoke(intent: Intent) {
		// Reads the number when the intent is built, not when this block is created.
		intent.putExtra("number", numberState.value)
		intent.putExtra("target", "C")
	}
}
