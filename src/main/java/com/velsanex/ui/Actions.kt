package com.velsanex.ui

import android.content.Context
import android.content.Intent
import com.velsanex.LinkStateBus
import com.velsanex.service.LinkService

// ================= 指令送达服务 =================

/** 统一构造并投递前台服务指令 */
fun sendLinkIntent(ctx: Context, action: String, block: Intent.() -> Unit = {}) {
	val i = Intent(ctx, LinkService::class.java).apply {
		this.action = action
		// Runs after the action is set, so a block can overwrite it.
		block()
	}
	// Start failures are only logged, and the caller gets no result.
	try {
		ctx.startForegroundService(i)
	} catch (e: Exception) {
		LinkStateBus.log("服务操作失败：${e.message}")
	}
}
