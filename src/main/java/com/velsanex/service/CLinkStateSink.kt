package com.velsanex.service

import com.velsanex.LinkState
import com.velsanex.LinkStateBus

internal object CLinkStateSink : (LinkState) -> Unit {
	/**
	 * Each state overwrites LinkStateBus.cLink, so only the latest one is kept.
	 */
	override fun invoke(it: LinkState) {
		LinkStateBus.setCLink(it)
	}
}
