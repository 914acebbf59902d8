package com.velsanex.ui

import androidx.compose.runtime.MutableState

internal class SettingsRoomCInput(
	private val roomCState: MutableState<String>
) : (String) -> Unit {
	/**
	 * Stores the raw text, so empty and non-numeric input are kept unchecked.
	 */
	override fun invoke(it: String) {
		roomCState.value = it
	}
}
