package com.velsanex.ui

import android.content.Context

internal class BatteryOptimizationRequest(
	private val ctx: Context
) : () -> Unit {
	/**
	 * Uses the context captured at construction, so it must still be valid when this is invoked.
	 */
	override fun invoke() {
		requestIgnoreBatteryOptimization(ctx)
	}
}
