package com.velsanex.ui

import android.content.Intent

internal object ControllerC5Target: (Intent) -> Unit {
	/**
	 * Only sets target C, with no number extra.
	 */
	override fun invoke(intent: android.content.Intent) {
		intent.putExtra("target", "C")
	}
}
