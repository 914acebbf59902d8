package com.velsanex.service

import com.velsanex.Prefs

internal object RoomCIntProvider : () -> Int? {
	/**
	 * Reads the preference on every call, so later changes are seen; null passes through.
	 */
	override fun invoke(): Int? = Prefs.roomCInt
}
