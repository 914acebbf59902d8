package com.velsanex.service

import com.velsanex.LinkStateBus

internal object CPeerSink : (String) -> Unit {
	/**
	 * Each peer value overwrites LinkStateBus.cPeer, so only the latest one is kept.
	 */
	override fun invoke(it: String) {
		LinkStateBus.setCPeer(it)
	}
}
