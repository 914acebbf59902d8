package com.velsanex.ui

import android.content.Intent

internal object HangupCTarget: (Intent) -> Unit {
	/**
	 * Only sets target C, with no number extra.
	 */
	override fun invoke(intent: Intent) {
		intent.putExtra("target", "C")
	}
}
