/*
 * Holds one process-wide set of observable call and link states: this end's phone call, a network
 * call, the connected device's side, and the peer's profile and drop statistics. Each value sits
 * in a private MutableStateFlow and is published read-only through a StateFlow, and the matching
 * setter is the only way to change it. setLink and setNetCall do more than store a value: they
 * reset related fields, count drops or write log lines. log keeps the newest lines in memory and
 * also appends them to logFile when one is set. exportLog prefers that file's contents over the
 * memory list.
 */
package com.velsanex

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 本端与对端的状态总线（进程内单例），供 UI 观察。
 */
object LinkStateBus {

    /**
     * Link state of this end; write it only through setLink so that drop counting and connectedAt
     * stay in step.
     */
    private val _link = MutableStateFlow(LinkState.DISCONNECTED)
    val link: StateFlow<LinkState> = _link.asStateFlow()

    private val _callState = MutableStateFlow("IDLE")   // 本端通话状态
    val callState: StateFlow<String> = _callState.asStateFlow()

    private val _number = MutableStateFlow("")
    val number: StateFlow<String> = _number.asStateFlow()

    private val _callStartAt = MutableStateFlow(0L)
    val callStartAt: StateFlow<Long> = _callStartAt.asStateFlow()

    // ===== 网络通话 =====
    private val _netCall = MutableStateFlow("NET_IDLE")     // NET_IDLE/INCOMING/OUTGOING/ACTIVE
    val netCall: StateFlow<String> = _netCall.asStateFlow()
    private val _netPeer = MutableStateFlow("")
    val netPeer: StateFlow<String> = _netPeer.asStateFlow()
    private val _netStartAt = MutableStateFlow(0L)
    val netStartAt: StateFlow<Long> = _netStartAt.asStateFlow()
    private val _netMuted = MutableStateFlow(false)
    val netMuted: StateFlow<Boolean> = _netMuted.asStateFlow()
    private val _netSpeaker = MutableStateFlow(false)       // false=听筒 true=扬声器
    val netSpeaker: StateFlow<Boolean> = _netSpeaker.asStateFlow()
    private val _netAudioOn = MutableStateFlow(false)       // 通话音频链路就绪
    val netAudioOn: StateFlow<Boolean> = _netAudioOn.asStateFlow()
    // 耳机是否已连上；回到 NET_IDLE 时复位
    private val _netHeadset = MutableStateFlow(false)
    val netHeadset: StateFlow<Boolean> = _netHeadset.asStateFlow()

    /**
     * Going to NET_IDLE clears the start time, the peer and the headset flag, but leaves the
     * muted, speaker and audio flags as they are. A log line is written only on a real change, so
     * calling NET_ACTIVE twice logs once.
     */
    fun setNetCall(s: String) {
        val old = _netCall.value
        _netCall.value = s
        if (s == "NET_IDLE") { _netStartAt.value = 0L; _netPeer.value = ""; _netHeadset.value = false }
        if (old != s) log("网络通话状态：" + netStateLabel(s))
    }
    fun setNetPeer(v: String) { _netPeer.value = v }
    fun setNetStartAt(t: Long) { _netStartAt.value = t }
    fun setNetMuted(v: Boolean) { _netMuted.value = v }
    fun setNetSpeaker(v: Boolean) { _netSpeaker.value = v }
    fun setNetAudioOn(v: Boolean) { _netAudioOn.value = v }
    fun setNetHeadset(v: Boolean) { _netHeadset.value = v }

    // ===== 已连接设备侧 =====
    private val _cLink = MutableStateFlow(LinkState.DISCONNECTED)
    val cLink: StateFlow<LinkState> = _cLink.asStateFlow()
    private val _cCallState = MutableStateFlow("IDLE")
    val cCallState: StateFlow<String> = _cCallState.asStateFlow()
    private val _cNumber = MutableStateFlow("")
    val cNumber: StateFlow<String> = _cNumber.asStateFlow()
    private val _cPeer = MutableStateFlow("")
    val cPeer: StateFlow<String> = _cPeer.asStateFlow()
    // 连接失败原因；连上（READY）后清空
    private val _cError = MutableStateFlow("")
    val cError: StateFlow<String> = _cError.asStateFlow()

    /**
     * The error text is cleared only on READY, so a reason set during a failed attempt stays
     * visible through later DISCONNECTED states.
     */
    fun setCLink(s: LinkState) { _cLink.value = s; if (s == LinkState.READY) _cError.value = "" }
    fun setCError(msg: String) { _cError.value = msg }
    fun setCCallState(s: String) { _cCallState.value = s }
    fun setCNumber(n: String) { _cNumber.value = n }
    fun setCPeer(v: String) { _cPeer.value = v }
    fun setCallState(s: String) { _callState.value = s }
    fun setNumber(n: String) { _number.value = n }
    fun setCallStartAt(t: Long) { _callStartAt.value = t }

    /**
     * Any unknown string, including NET_IDLE, maps to the idle label.
     */
    fun netStateLabel(s: String): String = when (s) {
        "NET_OUTGOING" -> "呼出中"
        "NET_INCOMING" -> "来电响铃"
        "NET_ACTIVE" -> "通话中"
        else -> "空闲"
    }

    // 内存日志（最近 120 条），同时追加写入文件（导出时用）
    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs: StateFlow<List<String>> = _logs.asStateFlow()

    @Volatile var logFile: File? = null

    // ===== 设备档案 & 断连统计（对端）=====
    private val _peerInfo = MutableStateFlow("")      // 对端设备信息
    val peerInfo: StateFlow<String> = _peerInfo.asStateFlow()
    private val _peerVersion = MutableStateFlow("")   // 对端版本
    val peerVersion: StateFlow<String> = _peerVersion.asStateFlow()
    private val _dropCount = MutableStateFlow(0)      // 累计断连次数
    val dropCount: StateFlow<Int> = _dropCount.asStateFlow()
    private val _lastDropReason = MutableStateFlow("")
    val lastDropReason: StateFlow<String> = _lastDropReason.asStateFlow()
    private val _connectedAt = MutableStateFlow(0L)
    val connectedAt: StateFlow<Long> = _connectedAt.asStateFlow()

    fun setPeerInfo(v: String) { _peerInfo.value = v }
    fun setPeerVersion(v: String) { _peerVersion.value = v }

    /**
     * Only a move out of READY counts as a drop. For example, READY→DISCONNECTED raises dropCount
     * from 0 to 1 and zeroes connectedAt, while DISCONNECTED→DISCONNECTED changes neither.
     * Reaching READY stamps the time only when connectedAt is 0, so a repeated READY keeps the
     * first timestamp.
     */
    fun setLink(s: LinkState) {
        val old = _link.value
        _link.value = s
        if (old == LinkState.READY && s != LinkState.READY) {
            _dropCount.value += 1                  // 已连接→非已连接 = 一次断连
            _connectedAt.value = 0L
        }
        if (s == LinkState.READY && _connectedAt.value == 0L) _connectedAt.value = System.currentTimeMillis()
    }

    /**
     * Records the reason and logs it but does not touch dropCount, which only setLink changes.
     */
    fun noteDrop(reason: String) {
        _lastDropReason.value = reason
        log("连接中断：" + reason)
    }

    /**
     * Each call builds its own formatter. The file line is prefixed with epoch milliseconds and a
     * tab, and memory keeps only the formatted line. File write errors are swallowed, so the
     * in-memory log is updated even when the file is unusable.
     */
    fun log(msg: String) {
        val now = System.currentTimeMillis()
        val line = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date(now)) + "  " + msg
        // An atomic update keeps the newest 120 lines. For example, line 121 evicts the oldest.
        _logs.update { (it + line).takeLast(120) }   // 内存只留最近 120 条
        try { logFile?.appendText("$now\t$line\n") } catch (_: Exception) { /* 写入失败忽略 */ }
    }

    /** 导出完整日志文本（优先读文件；文件不存在或为空时退回内存）。 */
    fun exportLog(): String = try {
        // The file text carries the extra epoch-millisecond column. If the file is missing or
        // empty, or reading throws, the newline-joined memory lines are returned instead.
        logFile?.let { if (it.exists() && it.length() > 0) it.readText() else null } ?: _logs.value.joinToString("\n")
    } catch (e: Exception) { _logs.value.joinToString("\n") }

    /**
     * Truncating the file to zero length makes the next exportLog fall back to memory, which is
     * now also empty.
     */
    fun clearLog() { _logs.value = emptyList(); try { logFile?.writeText("") } catch (_: Exception) {} }
}
