/*
 * Keeps an Android foreground service linked to a peer phone over JSON signaling and turns
 * incoming intents into call commands. On start, the Prefs role and relay flag decide the link:
 * the host listens, the controller connects to the peer IP, or either side connects to a relay
 * room. A controller in relay mode also opens a second link to a C phone. Messages are dispatched
 * by their "type" field, and the host reports its local call events back as STATE messages.
 * Commands made while offline are queued and replayed after HELLO_ACK. Reconnects come from drop
 * backoff, a 20-second watchdog and a network callback, and each scheduled reconnect aborts if its
 * link was replaced.
 */
package com.velsanex.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import com.velsanex.BuildConfig
import com.velsanex.LinkState
import com.velsanex.LinkStateBus
import com.velsanex.Prefs
import com.velsanex.R
import com.velsanex.Role
import com.velsanex.call.CallController
import com.velsanex.net.AudioChannel
import com.velsanex.net.Signaling
import com.velsanex.util.Notify
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * LinkService —— 应用核心。一份代码，主控/被控由运行时的 [Prefs.role] 决定。
 *
 * - 维持与对端的信令连接（内网监听 / 外网连中继），收发指令与状态。
 * - 被控端：常驻监听系统电话状态，执行拨号/接听/挂断并把状态回传主控端。
 * - 主控端：把指令转发给被控端执行，被控端结果再回报。
 * - C 链路：仅手机控制端在中继模式下用，对 C 手机一并拨号/接听/挂断。
 * - 网络通话：两端手机互打语音（仅中继模式）。
 *
 * 通信设计：
 *  - 指令在发送侧排队：离线时按下拨号会缓存，连接恢复后自动补发。
 *  - 重连用指数退避（1→5s），看门狗定期兜底。
 *  - 所有重连走「最新引用」语义，链路被替换后旧的重连作废。
 */
class LinkService : Service(), CallController.Listener {

    /**
     * SupervisorJob keeps a failure in one launched coroutine (reconnect, watchdog, network
     * callback) from cancelling the others. All of this background work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var callController: CallController
    /**
     * The current main link. startLink replaces it, and scheduled reconnects compare against this
     * reference to discard work aimed at an older instance.
     */
    internal var signaling: Signaling? = null
    /**
     * Holds at most one pending main reconnect, because scheduleReconnect cancels the previous job
     * before launching a new one.
     */
    private var reconnectJob: Job? = null
    private var watchdogJob: Job? = null
    /**
     * Non-null only after a successful registration. registerNetWatch checks it to avoid
     * registering twice, and unregisterNetWatch clears it.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    /** 弱网重连指数退避（连接稳定后复位） */
    @Volatile private var reconnectBackoffMs = 1_000L

    /** 网络通话语音通道 */
    private var audioChannel: AudioChannel? = null

    /**
     * Non-null while the incoming network-call ringtone plays. startRingtone checks it so a second
     * ringtone is not started on top.
     */
    private var ringtone: Ringtone? = null
    internal var lastRebuildAt = 0L

    /** C 链路：仅手机控制端在中继模式下用。 */
    private var signalingC: Signaling? = null
    /**
     * C-link counterpart of reconnectJob; scheduleReconnectC cancels it before launching a new
     * one, and stopCLink cancels and clears it.
     */
    private var reconnectJobC: Job? = null
    /**
     * Backoff for the C link. It is doubled on each drop up to 5000 ms, and reset to 1000 ms on
     * handshake, on a "full" error and by every watchdog pass.
     */
    @Volatile private var reconnectBackoffMsC = 1_000L

    override fun onCreate() {
        super.onCreate()
        // This service registers itself as the listener, so CallController's incoming, active and
        // ended call events arrive in the overrides near the end of this class.
        callController = CallController(this).also { it.setListener(this) }
    }

    /**
     * Started-only service: binding returns null, so all control goes through onStartCommand
     * intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * wakeLock is null until enterForeground has run, so it doubles as a "not yet in foreground"
     * marker. Later intents reuse the existing notification instead of replacing an in-call one. A
     * null intent, which comes from a sticky restart after the process was killed, is handled like
     * START and rebuilds links, watchdog and network watch.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 已在前台时，除启动外的指令不再重置通知（保留通话通知）
        if (wakeLock == null || intent?.action == ACTION_START) enterForeground()
        when (intent?.action) {
            ACTION_START, null -> {   // null：进程被杀后系统重启粘性服务
                startLink()
                startWatchdog()
                registerNetWatch()
            }
            ACTION_DIAL -> {
                // A missing number extra becomes an empty string, which requestDial and
                // requestDialC then reject with a log line.
                val number = intent.getStringExtra(EXTRA_NUMBER).orEmpty()
                // Dial intents are ignored unless this device is the controller; a host only dials
                // when a DIAL message arrives over signaling.
                if (Prefs.role == Role.CONTROLLER) {
                    if (intent.getStringExtra(EXTRA_TARGET) == TARGET_C) requestDialC(number)
                    else requestDial(number)
                }
            }
            ACTION_REQUEST_HANGUP -> {
                // Only the exact extra value "C" selects the C link; an absent or other value
                // targets the main link.
                if (intent.getStringExtra(EXTRA_TARGET) == TARGET_C) requestHangupC()
                else requestHangup()
            }
            ACTION_ANSWER -> {
                if (intent.getStringExtra(EXTRA_TARGET) == TARGET_C) requestAnswerC()
                else requestAnswer()
            }
            // 网络通话（手机↔手机）：一方呼叫，另一方接听
            ACTION_NET_CALL -> startNetCall()
            ACTION_NET_ACCEPT -> acceptNetCall()
            // Reject and hangup share endNetCall. CALL_REJECT is sent only when rejecting in the
            // incoming state; every other case sends CALL_BYE.
            ACTION_NET_REJECT -> endNetCall(reject = true)
            ACTION_NET_HANGUP -> endNetCall(reject = false)
            ACTION_NET_TOGGLE_MUTE -> toggleNetMute()
            ACTION_NET_TOGGLE_SPEAKER -> toggleNetSpeaker()
            // Links and locks are released before the notification is removed. stopSelf then leads
            // to onDestroy, which calls teardown again, after the jobs and C link have already
            // been cleared.
            ACTION_STOP -> {
                teardown()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // Every action returns START_STICKY, so the system may restart the service after a kill
        // with a null intent.
        return START_STICKY
    }

    /**
     * 进入前台，并申请唤醒锁 / Wi-Fi 锁。
     */
    private fun enterForeground() {
        // The notification title depends on whether the role is a host; the same title and text
        // are posted via Notify.show and built for startForeground.
        val title = getString(if (Prefs.role.isHost) R.string.notify_title_host else R.string.notify_title_controller)
        val text = getString(R.string.notify_text_tap)
        Notify.show(title, text, ongoing = true)
        val notif = Notify.build(title, text)
        try {
            // On Android Q and later, the service declares the phone-call type. From API 34 the
            // microphone type is added, which network-call audio capture needs while in the
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                }
                startForeground(Notify.ID, notif, types)
            } else {
                startForeground(Notify.ID, notif)
            }
        } catch (e: Exception) {
            // If the typed start throws, for example because a declared type is not permitted, an
            // untyped start is tried. A failure there is only logged.
            LinkStateBus.log("指定类型前台启动失败，降级为简易前台：${e.message}")
            try { startForeground(Notify.ID, notif) } catch (e2: Exception) {
                LinkStateBus.log("前台服务启动失败：${e2.message}")
            }
        }
        // Locks are acquired whether or not either startForeground call succeeded.
        acquireLocks()
    }

    /**
     * The wake lock is acquired without a timeout and held until releaseLocks. The null checks
     * make repeated enterForeground calls reuse the existing locks instead of acquiring new ones.
     */
    @SuppressLint("WakelockTimeout")
    private fun acquireLocks() {
        if (wakeLock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "phonelink:link").apply { acquire() }
        }
        if (wifiLock == null) {
            @Suppress("DEPRECATION")
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "phonelink:link").apply { acquire() }
        }
    }

    private fun releaseLocks() {
        // Each release is wrapped separately so a failure releasing one lock does not skip the
        // other. Both fields are then nulled so the next acquireLocks creates fresh locks.
        try { wifiLock?.release() } catch (e: Exception) { }
        try { wakeLock?.release() } catch (e: Exception) { }
        wifiLock = null; wakeLock = null
    }
    /**
     * Besides holding the lock, a non-null wakeLock tells onStartCommand the service is already in
     * the foreground.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /** 根据当前角色与模式启动信令通道 + 通话后端 + C 链路。 */
    @Synchronized internal fun startLink() {
        // The old link is stopped before the reference changes. Any reconnect already scheduled
        // for it then sees a different instance and abandons.
        signaling?.stop()
        LinkStateBus.log("本机角色=${Prefs.role.label}｜${if (Prefs.usingRelay) "中继模式" else "直连模式"}｜App v${BuildConfig.VERSION_NAME}｜cid=${Prefs.cid}")
        signaling = Signaling(
            selfRole = Prefs.role,
            onSignal = { json -> handleSignal(json) }
        ).apply {
            // Each drop doubles the backoff, capped at 5 s: 1000 → 2000 → 4000 → 5000 → 5000 ms. A
            // HELLO_ACK, a "full" error or a watchdog pass resets it to 1000.
            onDrop = {
                // 断线后按指数退避安排重连
                reconnectBackoffMs = (reconnectBackoffMs * 2).coerceAtMost(5_000L)
                scheduleReconnect()
            }
        }
        if (Prefs.usingRelay) {
            // The C link is started before the main link's server and room checks. startCLink does
            // its own validation and reports problems through setCError rather than the main log.
            startCLink()   // C 链路独立连上中继
            val server = Prefs.effectiveServerHost
            if (server.isBlank()) {
                LinkStateBus.log("未配置中继服务器地址，请先在设置里填写")
                LinkStateBus.setLink(LinkState.DISCONNECTED)
                return
            }
            // A room number of zero or below counts as unset, since the relay needs a positive
            // room to pair the two ends.
            if (Prefs.roomInt <= 0) {
                // C 角色与其余角色给出不同的提示
                LinkStateBus.log(
                    if (Prefs.role == Role.C) "C 房间号为空，请先在「设置」里填写（与 A 的 C 房间号一致）"
                    else "房间码为空，请先在「设置」里填写房间码（两端填一致）"
                )
                LinkStateBus.setLink(LinkState.DISCONNECTED)
                return
            }
            LinkStateBus.log("中继模式：连接 ${server}:${Prefs.serverPort}（房间 ${Prefs.roomInt}）")
            signaling?.connect(server, Prefs.serverPort)
            // In relay mode the host monitors local calls as soon as it connects; a controller
            // never monitors.
            if (Prefs.role.isHost) callController.monitor()
        } else {
            // Switching to direct mode closes any C link left over from a previous relay session.
            stopCLink()   // 直连模式不走中继，不搞 C 链路
            if (Prefs.role.isHost) {
                signaling?.listen(Prefs.signalPort)
                callController.monitor()
            } else {
                val ip = Prefs.peerIp
                if (ip.isBlank()) {
                    LinkStateBus.log("未配置被控端 IP，请先在设置里填写")
                    LinkStateBus.setLink(LinkState.DISCONNECTED)
                    return
                }
                signaling?.connect(ip, Prefs.signalPort)
            }
        }
    }

    /**
     * 看门狗：每 20 秒检查一次连接，断开时安排重连。
     */
    private fun startWatchdog() {
        // Cancelling first keeps a single watchdog loop even when START arrives repeatedly. The
        // delay comes first, so the first check runs 20 s after start.
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (isActive) {
                delay(20_000)
                val s = signaling
                if (s != null && s.isConnected) {
                    // A connected link resets the backoff, so the next drop starts again from 1 s.
                    reconnectBackoffMs = 1_000
                } else {
                    // 直连模式被控端被动等待主控端来连，不主动重连；中继模式两端都主动重连。
                    val target = if (Prefs.usingRelay) Prefs.effectiveServerHost else Prefs.peerIp
                    // Reconnect only when a target is configured, a room is set in relay mode, and
                    // this is not a direct-mode host. A direct-mode host only listens. For
                    // example, relay with roomInt = 0 gives false; direct controller with a peer
                    // IP gives true.
                    val canReach = target.isNotBlank() &&
                        (!Prefs.usingRelay || Prefs.roomInt > 0) && (Prefs.usingRelay || !Prefs.role.isHost)
                    if (canReach) {
                        reconnectBackoffMs = 1_000   // 看门狗接手后按常规节奏
                        scheduleReconnect()
                    }
                }
                // C 链路独立看门狗：断了就重连。
                if (Prefs.role == Role.CONTROLLER && Prefs.usingRelay && Prefs.roomCInt > 0) {
                    // The C link is checked only for a controller in relay mode with a C room set.
                    // scheduleReconnectC returns at once if no C Signaling exists.
                    val sc = signalingC
                    if (sc != null && sc.isConnected) reconnectBackoffMsC = 1_000
                    else { reconnectBackoffMsC = 1_000; scheduleReconnectC() }
                }
            }
        }
    }

    /**
     * 断线后重连。若等待期间 [signaling] 已被替换，旧的重连作废。
     */
    private fun scheduleReconnect() {
        // Captures the link current at scheduling time. After the delay, the job proceeds only if
        // signaling still refers to that same instance.
        val target = signaling ?: return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            // The wait is read when the coroutine starts, so a drop that doubles the backoff
            // during the delay affects only the next reconnect.
            val wait = reconnectBackoffMs
            delay(wait)
            if (signaling != target) return@launch          // 已被切换，旧重连作废
            // Already connected, for example by an inbound host connection or another path, so
            // only the backoff is reset.
            if (target.isConnected) { reconnectBackoffMs = 1_000; return@launch }
            // 中继模式连服务器，直连模式连对端 IP
            val host = if (Prefs.usingRelay) Prefs.effectiveServerHost else Prefs.peerIp
            if (host.isBlank()) return@launch
            // A direct-mode host never dials out; it waits for the controller to connect to its
            // listening port.
            if (!Prefs.usingRelay && Prefs.role.isHost) return@launch
            val port = if (Prefs.usingRelay) Prefs.serverPort else Prefs.signalPort
            LinkStateBus.log("重连 $host:$port（退避 ${wait}ms）")
            signaling?.connect(host, port)
        }
    }

    /**
     * C 链路：手机控制端在中继模式下对 C 手机单独建立信令连接。
     * 仅 [Role.CONTROLLER] 且中继模式才起，否则只做清理。
     */
    private fun startCLink() {
        // Starts by clearing any existing C link so at most one exists. A non-controller role
        // returns right after this cleanup.
        stopCLink()
        if (Prefs.role != Role.CONTROLLER) return
        if (!Prefs.usingRelay) { LinkStateBus.setCError("C 拨号机需要走中继服务器，当前是局域网直连模式"); return }
        val server = Prefs.effectiveServerHost
        if (server.isBlank()) { LinkStateBus.setCError("未配置服务器地址"); return }
        if (Prefs.roomCInt <= 0) { LinkStateBus.setCError("未填写 C 房间号，请到「设置」里填写（C 手机填同一个）"); return }
        // Clears the previous C error and peer only once every check has passed, just before the
        // new link is built.
        LinkStateBus.setCError("")
        LinkStateBus.setCPeer("")
        signalingC = Signaling(
            selfRole = Role.CONTROLLER,
            onSignal = { handleSignalC(it) },
            RoomCIntProvider,
            "C链路",
            CLinkStateSink,
            CPeerSink
        ).also { c ->
            c.onDrop = { reconnectBackoffMsC = (reconnectBackoffMsC * 2).coerceAtMost(5_000L); scheduleReconnectC() }
        }
        LinkStateBus.log("C 链路：连接 ${server}:${Prefs.serverPort}（C 房间 ${Prefs.roomCInt}）")
        signalingC?.connect(server, Prefs.serverPort)
    }

    private fun stopCLink() {
        // Cancelling the reconnect and nulling signalingC both stop a queued C reconnect; its
        // identity check would also fail against the null reference.
        reconnectJobC?.cancel(); reconnectJobC = null
        signalingC?.stop(); signalingC = null
        // Reports DISCONNECTED even when no C link existed, so the C status is cleared on every
        // role and mode change.
        LinkStateBus.setCLink(LinkState.DISCONNECTED)
    }

    private fun scheduleReconnectC() {
        val target = signalingC ?: return
        reconnectJobC?.cancel()
        reconnectJobC = scope.launch {
            // Mirrors scheduleReconnect but always targets the relay server, and aborts when the C
            // room number is unset.
            val wait = reconnectBackoffMsC; delay(wait)
            if (signalingC != target) return@launch
            if (target.isConnected) { reconnectBackoffMsC = 1_000; return@launch }
            val server = Prefs.effectiveServerHost
            if (server.isBlank() || Prefs.roomCInt <= 0) return@launch
            LinkStateBus.log("C 链路重连 ${server}:${Prefs.serverPort}（退避 ${wait}ms）")
            signalingC?.connect(server, Prefs.serverPort)
        }
    }

    /** C 链路：处理 C 手机发来的信令，更新 C 链路状态 */
    private suspend fun handleSignalC(msg: JSONObject) {
        // Unknown or missing types fall through the when and are ignored.
        when (msg.optString("type")) {
            "HELLO" -> {
                LinkStateBus.log("C 拨号机已握手：${msg.optString("device")}")
                // Answers the C phone's HELLO with this app's version, role code and device model,
                // the same shape the main link uses.
                signalingC?.send(JSONObject().put("type", "HELLO_ACK").put("ver", 1)
                    .put("appVer", BuildConfig.VERSION_NAME).put("role", Prefs.role.code).put("device", Build.MODEL))
            }
            "HELLO_ACK" -> { LinkStateBus.log("C 拨号机已就绪：${msg.optString("device")}"); reconnectBackoffMsC = 1_000; flushPendingC() }
            "STATE" -> {
                // A missing call field defaults to "IDLE". An IDLE state clears the shown number
                // even if the message carried one, because the clear runs after the set.
                val c = msg.optString("call", "IDLE"); LinkStateBus.setCCallState(c)
                msg.optString("number").let { if (it.isNotBlank()) LinkStateBus.setCNumber(it) }
                if (c == "IDLE") LinkStateBus.setCNumber("")
            }
            "DIAL_ACK" -> { val ok = msg.optBoolean("ok", false); LinkStateBus.log(if (ok) "C 拨号机已接受拨号指令" else "C 拨号失败：${msg.optString("reason")}") }
            "ANSWER_ACK" -> { val ok = msg.optBoolean("ok", false); LinkStateBus.log(if (ok) "C 手机已接听来电" else "C 手机接听失败：${msg.optString("reason")}") }
            "PING" -> signalingC?.send(JSONObject().put("type", "PONG").put("ts", msg.optLong("ts", 0L)))
            "ERROR" -> {
                val msgStr = msg.optString("msg"); LinkStateBus.setCError(msgStr); LinkStateBus.log("C 链路被服务器拒绝：$msgStr")
                // A room-full rejection resets the backoff so the next retry comes after 1 s
                // instead of the longer doubled wait.
                if (msgStr.contains("full") || msgStr.contains("已满")) reconnectBackoffMsC = 1_000
            }
        }
    }

    /** 对 C 手机发拨号指令（离线时排队，恢复时由 flushPendingC 补发） */
    private fun requestDialC(number: String) {
        // A blank number is rejected before any UI state changes.
        if (number.isBlank()) { LinkStateBus.log("号码为空"); return }
        // The UI shows DIALING even when the command is only queued. A second offline dial
        // overwrites the queued number, so only the latest is sent.
        LinkStateBus.setCNumber(number); LinkStateBus.setCCallState("DIALING")
        val c = signalingC
        if (c == null || !c.isConnected) {
            pendingDialC = number
            LinkStateBus.log("C 链路当前离线，拨号指令已排队，连接恢复后自动下发")
            return
        }
        signalingC?.send(JSONObject().put("type", "DIAL").put("number", number))
        LinkStateBus.log("下发拨号指令 → C 手机 $number")
    }

    /** 对 C 手机发挂断指令（离线时排队，恢复时由 flushPendingC 补发） */
    private fun requestHangupC() {
        // The C call UI is cleared immediately, whether the HANGUP is sent now or queued.
        LinkStateBus.setCCallState("IDLE"); LinkStateBus.setCNumber("")
        val c = signalingC
        if (c == null || !c.isConnected) {
            pendingHangupC = true; LinkStateBus.log("C 链路当前离线，挂断指令已排队"); return
        }
        signalingC?.send(JSONObject().put("type", "HANGUP"))
        LinkStateBus.log("已下发挂断指令 → C 手机")
    }

    /** 对 C 手机发接听指令（离线时排队，恢复时由 flushPendingC 补发） */
    private fun requestAnswerC() {
        val c = signalingC
        if (c == null || !c.isConnected) {
            pendingAnswerC = true; LinkStateBus.log("C 链路当前离线，接听指令已排队，连接恢复后自动下发"); return
        }
        signalingC?.send(JSONObject().put("type", "ANSWER"))
        LinkStateBus.log("已下发接听指令 → C 手机")
    }

    /** C 连上后补发因离线而排队的 C 指令 */
    private fun flushPendingC() {
        // Replay order is dial, then hangup, then answer. For example, an offline dial to 123
        // followed by an offline hangup leaves both queued, so DIAL 123 is sent and then HANGUP.
        val dial = pendingDialC
        if (dial != null) {
            pendingDialC = null
            LinkStateBus.log("C 链路已恢复，自动补发拨号指令 → $dial")
            signalingC?.send(JSONObject().put("type", "DIAL").put("number", dial))
        }
        if (pendingHangupC) {
            pendingHangupC = false
            signalingC?.send(JSONObject().put("type", "HANGUP"))
            LinkStateBus.log("C 链路已恢复，自动补发挂断指令")
        }
        if (pendingAnswerC) {
            pendingAnswerC = false
            signalingC?.send(JSONObject().put("type", "ANSWER"))
            LinkStateBus.log("C 链路已恢复，自动补发接听指令")
        }
    }

    /** 网络恢复时立即尝试重连 */
    private fun registerNetWatch() {
        // Registration happens at most once while netCallback is set. After a failed registration
        // it stays null, so the next START tries again.
        if (netCallback != null) return
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // onAvailable runs on a system callback thread, so the work is moved into the
                // service scope. In direct mode the callback does nothing.
                scope.launch {
                    // 直连模式（局域网）下网络可用不强制重连，仅中继模式触发；重建主链路（中继模式下含 C 链路）
                    if (Prefs.usingRelay) rebuildOnNetAvailable()
                }
            }
        }
        // Only networks with the INTERNET capability trigger the callback.
        try {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb)
            netCallback = cb
        } catch (e: Exception) {
            LinkStateBus.log("网络监听注册失败：${e.message}")
        }
    }

    private fun unregisterNetWatch() {
        // Unregistration failures are ignored and the field is cleared in every case, so a later
        // registerNetWatch can register afresh.
        netCallback?.let {
            try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(it)
            } catch (e: Exception) { }
        }
        netCallback = null
    }

    /**
     * Main-link dispatcher. Command messages (DIAL, ANSWER) are honoured only on a host. Ack and
     * STATE messages update the UI, and CALL_* messages drive the network-call state held in
     * LinkStateBus.netCall.
     */
    private suspend fun handleSignal(msg: JSONObject) {
        when (msg.optString("type")) {
            "HELLO" -> {
                val dev = msg.optString("device"); val role = msg.optString("role")
                val appVer = msg.optString("appVer")
                // The peer's app version is stored from both HELLO and HELLO_ACK, so whichever
                // side opened the connection learns the other's version.
                LinkStateBus.setPeerVersion(appVer)
                LinkStateBus.log("对端已握手：$dev / $role${if (appVer.isNotBlank()) " / v$appVer" else ""}")
                signaling?.send(
                    JSONObject().put("type", "HELLO_ACK").put("ver", 1)
                        .put("appVer", BuildConfig.VERSION_NAME)
                        .put("role", Prefs.role.code).put("device", Build.MODEL)
                )
            }
            "HELLO_ACK" -> {
                val dev = msg.optString("device")
                val appVer = msg.optString("appVer")
                LinkStateBus.setPeerVersion(appVer)
                LinkStateBus.log("已连接对端：$dev${if (appVer.isNotBlank()) " / v$appVer" else ""}")
                // Receiving HELLO_ACK is the point where the link counts as established, which
                // makes it the trigger for resetting backoff and replaying queued commands.
                reconnectBackoffMs = 1_000   // 连接稳定，退避复位
                flushPending()               // 自动补发离线期间排队的指令
            }
            "DIAL" -> {
                if (!Prefs.role.isHost) return   // 只有被控端执行拨号
                val number = msg.optString("number")
                LinkStateBus.log("收到主控端拨号指令：$number")
                // dial returns a Result, and only its success flag goes back in DIAL_ACK. The
                // failure detail is replaced by a fixed reason.
                val ok = callController.dial(number).isSuccess
                signaling?.send(
                    JSONObject().put("type", "DIAL_ACK").put("ok", ok)
                        .put("reason", if (ok) "" else "拨号失败")
                )
            }
            "DIAL_ACK" -> {
                val ok = msg.optBoolean("ok", false)
                LinkStateBus.log(if (ok) "被控端已接受拨号指令" else "拨号失败：${msg.optString("reason")}")
            }
            "ANSWER" -> {
                if (!Prefs.role.isHost) return   // 只有被控端执行接听
                LinkStateBus.log("收到主控端接听指令")
                // The boolean from answerCall is sent back unchanged. A false result tells the
                // controller to answer by hand on the host.
                val ok = callController.answerCall()
                signaling?.send(
                    JSONObject().put("type", "ANSWER_ACK").put("ok", ok)
                        .put("reason", if (ok) "" else "接听失败（可在通话界面手动接听）")
                )
            }
            "ANSWER_ACK" -> {
                val ok = msg.optBoolean("ok", false)
                LinkStateBus.log(if (ok) "被控端已接听来电" else "接听失败：${msg.optString("reason")}")
            }
            "HANGUP" -> requestHangupLocal()        // 主控远程挂断，本机执行
            "STATE" -> {
                // A STATE without a call field is treated as IDLE; a blank number leaves the
                // previously shown number in place.
                val call = msg.optString("call", "IDLE")
                LinkStateBus.setCallState(call)
                msg.optString("number").let { if (it.isNotBlank()) LinkStateBus.setNumber(it) }
                // 通话接通时记录一次起始时间
                if (call == "ACTIVE" && LinkStateBus.callStartAt.value == 0L) {
                    LinkStateBus.setCallStartAt(System.currentTimeMillis())
                }
            }
            // —— 网络通话（手机↔手机）信令 ——
            "CALL_INVITE" -> {
                // Any network-call state other than NET_IDLE counts as busy. The invite is
                // rejected with reason "busy", which the caller's CALL_REJECT branch shows as
                // "peer busy".
                if (LinkStateBus.netCall.value != "NET_IDLE") {
                    signaling?.send(JSONObject().put("type", "CALL_REJECT").put("reason", "busy")); LinkStateBus.log("对端发起网络通话，但本机正忙，已自动拒接"); return
                }
                // The peer's role code is converted with Role.of only to show its label in the UI
                // and notification.
                val peerRole = Role.of(msg.optString("role"))
                LinkStateBus.setNetPeer(peerRole.label)
                LinkStateBus.setNetCall("NET_INCOMING")
                signaling?.send(JSONObject().put("type", "CALL_RINGING"))
                startRingtone()
                LinkStateBus.log("收到网络来电：${peerRole.label}，正在响铃…")
                updateNotifyNetCall()
            }
            "CALL_RINGING" -> {
                // CALL_RINGING and CALL_ACCEPT are ignored unless this side is the caller in
                // NET_OUTGOING, which discards late or duplicate messages.
                if (LinkStateBus.netCall.value != "NET_OUTGOING") return
                LinkStateBus.log("对端已响铃，等待对方接听…")
            }
            "CALL_ACCEPT" -> {
                if (LinkStateBus.netCall.value != "NET_OUTGOING") return
                stopRingtone()
                LinkStateBus.setNetCall("NET_ACTIVE")
                LinkStateBus.setNetStartAt(System.currentTimeMillis())
                startAudio()
                LinkStateBus.log("对方已接听，网络通话开始")
                updateNotifyNetCall()
            }
            "CALL_REJECT" -> {
                // Rejection and BYE are ignored while idle. Otherwise ringtone and audio stop and
                // the foreground notification returns to normal.
                if (LinkStateBus.netCall.value == "NET_IDLE") return
                val busy = msg.optString("reason") == "busy"
                stopRingtone(); stopAudio(); LinkStateBus.setNetCall("NET_IDLE")
                LinkStateBus.log(if (busy) "对方正忙，通话未接通" else "对方已拒接")
                restoreNotify()
            }
            "CALL_BYE" -> {
                if (LinkStateBus.netCall.value == "NET_IDLE") return
                stopRingtone(); stopAudio(); LinkStateBus.setNetCall("NET_IDLE")
                LinkStateBus.log("对方已挂断")
                restoreNotify()
            }
            "ERROR" -> {
                val m = msg.optString("msg")
                LinkStateBus.noteDrop("服务器拒绝：$m")
                // A room-full error resets backoff to 1 s so the next reconnect retries soon.
                if (m.contains("full") || m.contains("已满")) reconnectBackoffMs = 1_000
            }
            "PING" -> signaling?.send(JSONObject().put("type", "PONG").put("ts", msg.optLong("ts", 0L)))
        }
    }

    /**
     * 发起拨号。已连接 → 直接下发；未连接/重连中 → 排队，连接恢复后自动下发。
     */
    private fun requestDial(number: String) {
        // A blank number is logged and dropped before the UI is updated.
        if (number.isBlank()) { LinkStateBus.log("号码为空"); return }
        LinkStateBus.setNumber(number)
        LinkStateBus.setCallState("DIALING")
        val s = signaling
        // Offline or mid-reconnect: the number is queued for flushPending, and a later queued dial
        // replaces it.
        if (s == null || !s.isConnected) {
            pendingDial = number
            LinkStateBus.log("当前离线，拨号指令已排队，连接恢复后自动下发")
            updateNotifyInCall()
        } else {
            sendDial(number)
        }
    }

    /**
     * Shared by the immediate path and flushPending, so a replayed dial also refreshes the in-call
     * notification.
     */
    private fun sendDial(number: String) {
        signaling?.send(JSONObject().put("type", "DIAL").put("number", number))
        LinkStateBus.log("下发拨号指令 → $number")
        updateNotifyInCall()
    }

    /** 连接建立后调用：补发排队期间的指令 */
    private fun flushPending() {
        // Replay order is dial, then hangup, then answer. A hangup queued after a dial therefore
        // still reaches the host after the dial.
        pendingDial?.let { n ->
            pendingDial = null
            LinkStateBus.log("连接已恢复，自动补发拨号指令 → $n")
            sendDial(n)
        }
        if (pendingHangup) {
            pendingHangup = false
            signaling?.send(JSONObject().put("type", "HANGUP"))
            LinkStateBus.log("连接已恢复，自动补发挂断指令")
        }
        if (pendingAnswer) {
            pendingAnswer = false
            signaling?.send(JSONObject().put("type", "ANSWER"))
            LinkStateBus.log("连接已恢复，自动补发接听指令")
        }
    }

    /** 接听指令。被控端本机执行；主控端转发给被控端执行。离线时排队。 */
    private fun requestAnswer() {
        // A controller sends or queues ANSWER. Every other role answers the local system call
        // directly.
        if (Prefs.role == Role.CONTROLLER) {
            val s = signaling
            if (s == null || !s.isConnected) {
                pendingAnswer = true
                LinkStateBus.log("当前离线，接听指令已排队，连接恢复后自动下发")
            } else {
                signaling?.send(JSONObject().put("type", "ANSWER"))
                LinkStateBus.log("已下发接听指令")
            }
        } else {
            val ok = callController.answerCall()
            if (!ok) LinkStateBus.log("本机接听失败，请在系统通话界面手动接听")
        }
    }

    /** 挂断指令。有网络通话时先结束网络通话；否则主控端转发、本机执行。离线时排队。 */
    private fun requestHangup() {
        // 网络通话（手机↔手机）优先：本地挂断 + 通知对方
        if (LinkStateBus.netCall.value != "NET_IDLE") { endNetCall(reject = false); return }
        // An active network call takes priority: the hangup ends it and returns without touching
        // the system call. Otherwise a controller sends or queues HANGUP. Both roles then run
        // requestHangupLocal, which on a non-host only resets the UI.
        if (Prefs.role == Role.CONTROLLER) {
            val s = signaling
            if (s == null || !s.isConnected) {
                pendingHangup = true
                LinkStateBus.log("当前离线，挂断指令已排队，连接恢复后自动下发")
            } else {
                signaling?.send(JSONObject().put("type", "HANGUP"))
                LinkStateBus.log("已下发挂断指令")
            }
        }
        requestHangupLocal()
    }

    /** 本机挂断：被控端结束系统通话并回报状态 */
    private fun requestHangupLocal() {
        // A host ends the system call and reports IDLE to the controller even when endCall fails.
        // The failure is only logged, asking the user to hang up by hand.
        if (Prefs.role.isHost) {
            val ok = callController.endCall()
            if (!ok) LinkStateBus.log("请在系统通话界面手动挂断")
            LinkStateBus.setCallState("IDLE")
            signaling?.send(JSONObject().put("type", "STATE").put("call", "IDLE"))
        } else {
            LinkStateBus.setCallState("IDLE")
        }
        restoreNotify()
    }

    // —— 网络通话（手机 ↔ 手机）控制 ——

    /** 发起网络通话（呼叫对端，等待对方接听）。需已连接服务器。 */
    private fun startNetCall() {
        // Needs an idle network call, a room number and a connected link. Relay mode is not
        // checked here, only later in startAudio.
        if (LinkStateBus.netCall.value != "NET_IDLE") { LinkStateBus.log("已有通话在进行，忽略本次呼叫"); return }
        if (Prefs.roomInt <= 0) { LinkStateBus.log("房间码为空，无法呼叫（请先在设置里填写房间码）"); return }
        val s = signaling
        if (s == null || !s.isConnected) { LinkStateBus.log("未连接服务器，无法发起网络通话"); return }
        // The peer label is guessed from the own role: a controller calls HOST, and every other
        // role calls CONTROLLER.
        LinkStateBus.setNetPeer((if (Prefs.role == Role.CONTROLLER) Role.HOST else Role.CONTROLLER).label)
        LinkStateBus.setNetCall("NET_OUTGOING")
        signaling?.send(JSONObject().put("type", "CALL_INVITE").put("role", Prefs.role.code))
        LinkStateBus.log("正在呼叫对端，等待接听…")
        updateNotifyNetCall()
    }

    /** 接听网络来电（响铃状态下）。 */
    private fun acceptNetCall() {
        // Valid only while ringing in NET_INCOMING. State and start time are set before
        // CALL_ACCEPT is sent, and the caller starts its own audio when that message arrives.
        if (LinkStateBus.netCall.value != "NET_INCOMING") return
        stopRingtone()
        LinkStateBus.setNetCall("NET_ACTIVE")
        LinkStateBus.setNetStartAt(System.currentTimeMillis())
        signaling?.send(JSONObject().put("type", "CALL_ACCEPT"))
        startAudio()                                  // 麦克风默认开启
        LinkStateBus.log("已接听，网络通话开始（麦克风默认开启）")
        updateNotifyNetCall()
    }

    /** 拒接 / 挂断网络通话。 */
    private fun endNetCall(reject: Boolean) {
        val st = LinkStateBus.netCall.value
        if (st == "NET_IDLE") return
        // Example: reject = true while NET_OUTGOING sends CALL_BYE, because only an incoming call
        // can be rejected.
        val msg = if (reject && st == "NET_INCOMING") "CALL_REJECT" else "CALL_BYE"
        signaling?.send(JSONObject().put("type", msg))
        stopRingtone(); stopAudio(); LinkStateBus.setNetCall("NET_IDLE")
        LinkStateBus.log(if (msg == "CALL_REJECT") "已拒接网络来电" else "已挂断网络通话")
        restoreNotify()
    }

    /** 切换自身麦克风静音（默认开启，按一次静音，再按恢复）。 */
    private fun toggleNetMute() {
        // The flag is flipped on the live channel; with no active channel nothing changes and only
        // a log line is written.
        val ch = audioChannel ?: run { LinkStateBus.log("通话未接通，无法切换静音"); return }
        val m = !ch.isMuted
        ch.isMuted = m
        LinkStateBus.log(if (m) "已静音（对方听不到本机）" else "已取消静音")
    }

    /** 切换扬声器 / 听筒。 */
    private fun toggleNetSpeaker() {
        val ch = audioChannel ?: run { LinkStateBus.log("通话未接通，无法切换外放"); return }
        val on = !ch.isSpeaker
        ch.isSpeaker = on
        LinkStateBus.log(if (on) "已切换为扬声器外放" else "已切换为听筒")
    }

    // —— 语音通道（复用中继服务器，中继模式）与来电铃声 ——

    private fun startAudio() {
        // Any previous channel is stopped first so only one exists. In direct mode or without a
        // server or room, no channel is created, while netCall keeps the state the caller set.
        stopAudio(); if (!Prefs.usingRelay) { LinkStateBus.log("当前为局域网直连模式，暂不支持网络语音"); return }
        val server = Prefs.effectiveServerHost
        if (server.isBlank() || Prefs.roomInt <= 0) { LinkStateBus.log("缺少服务器地址或房间码，无法建立语音通道"); return }
        // The channel reuses the relay server, port and main room number, so both phones meet in
        // the same room used for signaling.
        audioChannel = AudioChannel(Prefs.role).apply { start(this@LinkService, server, Prefs.serverPort, Prefs.roomInt) }
    }

    private fun stopAudio() { audioChannel?.stop(); audioChannel = null }

    private fun startRingtone() {
        // A second invite while already ringing does not start another ringtone.
        if (ringtone != null) return
        try {
            // When no default ringtone URI exists, the default notification sound is used instead.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(this, uri)?.let { r ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.isLooping = true
                r.play()
                ringtone = r
            }
        } catch (e: Exception) {
            LinkStateBus.log("来电铃声播放失败：${e.message}")
        }
    }

    private fun stopRingtone() { try { ringtone?.stop() } catch (e: Exception) { }; ringtone = null }

    // —— CallController 回调（被控端常驻监听本地通话并回报状态） ——
    override fun onIncomingCall() {
        if (!Prefs.role.isHost) return
        // Only a host reports local calls. The number comes from the LinkStateBus value at the
        // time of the event.
        updateNotifyInCall(); signaling?.send(JSONObject().put("type", "STATE").put("call", "RINGING").put("number", LinkStateBus.number.value))
    }
    override fun onCallActive() {
        if (!Prefs.role.isHost) return
        updateNotifyInCall(); signaling?.send(JSONObject().put("type", "STATE").put("call", "ACTIVE").put("number", LinkStateBus.number.value))
    }
    override fun onCallEnded() {
        // Unlike the other two callbacks this has no role check, so any role restores its
        // notification and sends IDLE.
        restoreNotify(); signaling?.send(JSONObject().put("type", "STATE").put("call", "IDLE"))
    }

    /** 来电/通话中：弹出通知并刷新前台通知内容。 */
    private fun updateNotifyInCall() {
        // Posts a critical alert through Notify.show and also rewrites the foreground notification
        // so it reflects the call.
        val title = getString(R.string.notify_title_incall)
        Notify.show(title, LinkStateBus.number.value, ongoing = true, critical = true)
        Notify.updateRaw(Notify.build(title, getString(R.string.notify_text_tap), critical = true))
    }

    private fun restoreNotify() {
        val title = getString(if (Prefs.role.isHost) R.string.notify_title_host else R.string.notify_title_controller)
        Notify.updateRaw(Notify.build(title, getString(R.string.notify_text_tap)))
    }

    /** 网络通话通知（显示对端） */
    private fun updateNotifyNetCall() {
        val st = LinkStateBus.netCall.value
        val title = when (st) {
            "NET_INCOMING" -> getString(R.string.notify_title_netcall_in)
            "NET_OUTGOING" -> getString(R.string.notify_title_netcall_out)
            else -> getString(R.string.notify_title_netcall)
        }
        // A blank peer name falls back to a generic peer label.
        val peer = LinkStateBus.netPeer.value.ifBlank { "对端" }
        Notify.show(title, peer, ongoing = true, critical = true)
        Notify.updateRaw(Notify.build(title, peer, critical = true))
    }

    private fun teardown() {
        // Jobs and the network watch stop first so nothing reschedules a reconnect while the links
        // are shutting down.
        reconnectJob?.cancel(); reconnectJob = null
        watchdogJob?.cancel(); watchdogJob = null
        unregisterNetWatch()
        // A network call is ended locally without sending CALL_BYE to the peer.
        stopRingtone(); stopAudio(); LinkStateBus.setNetCall("NET_IDLE")
        callController.unmonitor()
        signaling?.stop()
        stopCLink()
        // The queues live in the companion object and outlive this instance, so they are cleared
        // here before a later service start.
        pendingDial = null; pendingHangup = false; pendingAnswer = false
        pendingDialC = null; pendingHangupC = false; pendingAnswerC = false
        LinkStateBus.setLink(LinkState.DISCONNECTED)
        // Locks are released last, after every link and job has stopped.
        releaseLocks()
    }

    override fun onDestroy() {
        teardown()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent actions handled in onStartCommand; callers set one of these together with the
         * extras below.
         */
        const val ACTION_START = "com.velsanex.START"
        const val ACTION_STOP = "com.velsanex.STOP"
        const val ACTION_DIAL = "com.velsanex.DIAL"
        const val ACTION_REQUEST_HANGUP = "com.velsanex.HANGUP"
        const val ACTION_ANSWER = "com.velsanex.ANSWER"
        // 网络通话（手机↔手机语音，仅中继模式）
        const val ACTION_NET_CALL = "com.velsanex.NET_CALL"          // 呼叫对端（等待对方接听）
        const val ACTION_NET_ACCEPT = "com.velsanex.NET_ACCEPT"      // 接听来电
        const val ACTION_NET_REJECT = "com.velsanex.NET_REJECT"      // 拒接 / 挂断
        const val ACTION_NET_HANGUP = "com.velsanex.NET_HANGUP"      // 挂断
        const val ACTION_NET_TOGGLE_MUTE = "com.velsanex.NET_MUTE"   // 自身麦克风静音切换
        const val ACTION_NET_TOGGLE_SPEAKER = "com.velsanex.NET_SPEAKER" // 外放 / 听筒切换
        const val TARGET_C = "C"                   // 拨号/接听/挂断指令的目标链路标记（intent extra 值）
        const val EXTRA_NUMBER = "number"          // 拨号指令携带的号码 extra key
        const val EXTRA_TARGET = "target"          // intent extra key，值为 [TARGET_C] 表示走 C 链路

        // 离线期间排队的指令，连接恢复后由 flushPending / flushPendingC 补发；服务停止时由 teardown 清空
        private var pendingDial: String? = null
        private var pendingHangup = false
        private var pendingAnswer = false
        private var pendingDialC: String? = null
        private var pendingHangupC = false
        private var pendingAnswerC = false
    }
}
