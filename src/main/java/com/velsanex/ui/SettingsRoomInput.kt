package com.velsanex.ui

import androidx.compose.runtime.MutableState

internal class SettingsRoomInput(
	private val roomState: MutableState<String>
) : (String) -> Unit {
	/**
	 * Stores the text as typed, with no trimming or checks, so empty text is kept.
	 */
	override fun invoke(it: String) {
		roomState.value = it
	}
}
