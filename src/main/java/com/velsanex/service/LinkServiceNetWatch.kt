package com.velsanex.service

import com.velsanex.LinkStateBus
import kotlinx.coroutines.delay

/** 网络恢复时执行的重建动作：等待网络稳定 -> 若未连接则重建连接（带防抖）。 */
internal suspend fun LinkService.rebuildOnNetAvailable() {
    // A short wait lets the network settle, so the connection check below sees current state.
    delay(500)
    // 信令仍连通则无需重建
    if (signaling?.isConnected == true) return
    // 防抖：3 秒内不重复重建
    val now = System.currentTimeMillis()
    // If the last rebuild was at 8_500 ms and now is 10_000, the gap of 1_500 ms skips this one.
    if (now - lastRebuildAt < 3_000) return
    // The time is stored before startLink, so a failed start still blocks retries for 3 seconds.
    lastRebuildAt = now
    LinkStateBus.log("网络已就绪，重建连接")
    startLink()
}
