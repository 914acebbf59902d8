package com.velsanex.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object NumberStateFactory: () -> MutableState<String> {
	/**
	 * Each call makes a new empty state, so callers never share one.
	 */
	override fun invoke(): MutableState<String> {
		return mutableStateOf("")
	}
}
