package com.velsanex.ui

import androidx.compose.runtime.MutableState
import com.velsanex.Role

internal class SetRoleHost(
	private val roleState: MutableState<Role>
) : () -> Unit {
	/**
	 * Sets HOST whatever the current role is, and repeated calls change nothing.
	 */
	override fun invoke() {
		roleState.value = Role.HOST
	}
}
