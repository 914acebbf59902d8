/*
 * Keeps one line-delimited JSON signalling link, either dialled out with connect or accepted with
 * listen, and passes each parsed line through handle to onSignal. The socket field marks the
 * current connection: read loops, the keep-alive and lost all compare against it, so a replaced or
 * closed socket stops without reporting. Writes go through a single-thread executor in order. When
 * a link ends, a listener returns to LISTENING, while an outbound link reports DISCONNECTED and
 * calls onDrop. stop cancels the scope and shuts the executor, so the instance cannot be started
 * again.
 */
package com.velsanex.net

import android.os.Build
import com.velsanex.BuildConfig
import com.velsanex.LinkState
import com.velsanex.LinkStateBus
import com.velsanex.Prefs
import com.velsanex.Role
import java.io.Writer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 信令通道：一行一条 JSON。
 *
 * - 中继模式：连服务器，按房间号、角色与 cid 入房；对端在房里时双方互发 HELLO。
 * - 直连模式：被控端 [listen]，主控端 [connect] 到被控端 IP，连上即发 HELLO。
 * - 收到对端 HELLO / HELLO_ACK 即握手完成（[isConnected]）；之后定时 PING，对端久不回应则断开。
 * - 每条消息都交给 [onSignal]；连接意外断开时调用 [onDrop]。
 */
class Signaling(
    private val selfRole: Role,
    private val onSignal: suspend (JSONObject) -> Unit,
    private val room: () -> Int? = { Prefs.roomInt },
    private val tag: String = "主链路",
    private val onLink: (LinkState) -> Unit = { LinkStateBus.setLink(it) },
    private val onPeer: (String) -> Unit = { LinkStateBus.setPeerInfo(it) },
) {
    /** 已连通的链路意外断开时调用（由服务安排重连）。 */
    @Volatile var onDrop: (() -> Unit)? = null

    /** 与对端握手完成。 */
    @Volatile var isConnected = false
        private set

    // SupervisorJob keeps one failed child, such as a read loop or the listener, from cancelling
    // the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // A single writer thread serialises lines from any caller, so two sends never interleave on
    // the stream.
    private val writer = Executors.newSingleThreadExecutor()
    @Volatile private var socket: Socket? = null
    @Volatile private var out: Writer? = null
    @Volatile private var server: ServerSocket? = null
    // Time of the last received line, set by attach and by every read; keepAlive measures the
    // timeout against it.
    @Volatile private var lastRx = 0L

    /** 连中继服务器（中继模式）或被控端（直连模式）。再次调用会替换旧连接。 */
    fun connect(host: String, port: Int) {
        // The previous socket is cleared first, so its read loop sees that socket no longer
        // matches and exits without calling lost.
        closeSocket()
        onLink(LinkState.CONNECTING)
        scope.launch {
            val s = Socket()
            // Published before connecting so that a later connect or stop can close it during the
            // 5 s connect timeout.
            socket = s
            try {
                s.tcpNoDelay = true
                s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            } catch (e: Exception) {
                lost(s, "连接失败：${e.message}")
                return@launch
            }
            attach(s)
            // In relay mode the server must first place this device in a room, and HELLO is sent
            // only when PEER_JOIN arrives; a null room is sent as 0.
            if (Prefs.usingRelay) {
                send(JSONObject().put("type", "JOIN").put("room", room() ?: 0)
                    .put("role", selfRole.code).put("cid", Prefs.cid))
            } else {
                hello()
            }
            // read runs in this coroutine until the link ends.
            read(s)
        }
    }

    /** 直连模式被控端：在 [port] 上等待主控端接入，新接入的替换旧的。 */
    fun listen(port: Int) {
        closeSocket()
        scope.launch {
            var error: Exception? = null
            // Tries to bind up to 10 times, 300 ms apart (about 3 s in all), keeping the last
            // exception for the log.
            val ss = (1..10).firstNotNullOfOrNull {
                try {
                    ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port)) }
                } catch (e: Exception) {
                    error = e; delay(300); null   // 上一个监听可能还在关闭
                }
            } ?: run {
                LinkStateBus.log("$tag 监听端口 $port 失败：${error?.message}")
                onLink(LinkState.DISCONNECTED)
                return@launch
            }
            server = ss
            // stop may cancel the scope during the retries; the new server socket is then closed
            // instead of being published.
            if (!isActive) { server = null; ss.close(); return@launch }
            onLink(LinkState.LISTENING)
            LinkStateBus.log("$tag 直连模式：监听端口 $port，等待主控端接入")
            // The loop ends when stop clears or closes server, after which accept throws and
            // breaks.
            while (isActive && server === ss) {
                val s = try { ss.accept() } catch (e: Exception) { break }
                // A new controller replaces the old one: lost still sees the old socket as
                // current, so it logs and reverts to LISTENING before the new socket is installed.
                socket?.let { lost(it, "主控端重新接入") }
                s.tcpNoDelay = true
                socket = s
                attach(s)
                hello()
                // Each accepted socket gets its own child read coroutine, so the accept loop keeps
                // waiting.
                launch { read(s) }
            }
        }
    }

    /** 发送一行 JSON（在写线程上，不阻塞调用方）。 */
    fun send(msg: JSONObject) {
        // A message sent with no open link is dropped silently.
        val w = out ?: return
        val line = msg.toString() + "\n"
        try {
            // The outer catch covers the RejectedExecutionException that execute throws once stop
            // has shut the executor down.
            writer.execute { try { w.write(line); w.flush() } catch (_: Exception) { } }
        } catch (_: Exception) { }
    }

    fun stop() {
        isConnected = false
        // Clearing server before closing it makes the accept loop's identity check fail and lets
        // lost skip the LISTENING branch.
        server?.let { server = null; runCatching { it.close() } }
        closeSocket()
        scope.cancel()
        writer.shutdown()
    }

    private fun attach(s: Socket) {
        out = s.getOutputStream().bufferedWriter(Charsets.UTF_8)
        lastRx = System.currentTimeMillis()
    }

    private fun hello() = send(
        JSONObject().put("type", "HELLO").put("ver", 1).put("appVer", BuildConfig.VERSION_NAME)
            .put("role", selfRole.code).put("device", Build.MODEL)
    )

    private suspend fun read(s: Socket) {
        // The keep-alive is launched in the outer scope rather than as a child of this coroutine,
        // so it is cancelled explicitly in finally.
        val ping = scope.launch { keepAlive(s) }
        try {
            val r = s.getInputStream().bufferedReader(Charsets.UTF_8)
            // The loop exits once this socket is replaced; the check is repeated before handle in
            // case the replacement happened during readLine.
            while (socket === s) {
                val line = r.readLine() ?: break
                lastRx = System.currentTimeMillis()
                // A line that is not valid JSON is skipped, but it still counts as activity for
                // the heartbeat.
                val msg = runCatching { JSONObject(line) }.getOrNull() ?: continue
                if (socket === s) handle(msg)
            }
            lost(s, "连接已断开")
        } catch (e: Exception) {
            lost(s, "连接异常：${e.message}")
        } finally {
            ping.cancel()
        }
    }

    private suspend fun handle(msg: JSONObject) {
        when (msg.optString("type")) {
            "JOINED" -> LinkStateBus.log("$tag 已进入房间 ${room()}（${msg.optInt("count")} 人），等待对端…")
            "PEER_JOIN" -> hello()
            "PEER_LEAVE" -> {
                // The socket stays open when the peer leaves; only the handshake flag resets, and
                // the state returns to CONNECTING until a new HELLO.
                if (isConnected) { isConnected = false; LinkStateBus.noteDrop("$tag 对端已离开") }
                onLink(LinkState.CONNECTING)
            }
            "HELLO", "HELLO_ACK" -> {
                // HELLO and HELLO_ACK both complete the handshake; the first switches to READY,
                // and later ones only refresh the peer device text.
                if (!isConnected) { isConnected = true; onLink(LinkState.READY) }
                onPeer(msg.optString("device"))
            }
            "PONG" -> return
        }
        // Every message except PONG reaches onSignal, including those already acted on above.
        onSignal(msg)
    }

    /** 握手后定时 PING；超过 [PING_TIMEOUT_MS] 未收到对端任何消息即判定断开。 */
    private suspend fun keepAlive(s: Socket) {
        while (socket === s) {
            delay(PING_INTERVAL_MS)
            // Before the handshake no PING is sent and no timeout applies; with 10 s ticks and a
            // 30 s limit, silence is detected 30 to 40 s after the last line.
            if (!isConnected) continue
            if (System.currentTimeMillis() - lastRx > PING_TIMEOUT_MS) { lost(s, "心跳超时"); return }
            send(JSONObject().put("type", "PING").put("ts", System.currentTimeMillis()))
        }
    }

    /** 连接 [s] 结束：只处理当前连接，被替换的旧连接不再上报。 */
    private fun lost(s: Socket, reason: String) {
        // Check-and-clear under the lock, so only one caller (read loop, keepAlive or replacement)
        // handles the end of a given socket.
        synchronized(this) {
            if (socket !== s) return
            socket = null; out = null
        }
        runCatching { s.close() }
        val wasLive = isConnected
        isConnected = false
        if (wasLive) LinkStateBus.noteDrop("$tag $reason") else LinkStateBus.log("$tag $reason")
        // A listening host keeps waiting for a controller and does not trigger onDrop.
        if (server != null) { onLink(LinkState.LISTENING); return }   // 被控端继续等待主控端
        onLink(LinkState.DISCONNECTED)
        onDrop?.invoke()
    }

    private fun closeSocket() {
        // Takes and clears the current socket atomically; its read loop then exits quietly because
        // socket no longer matches.
        val s = synchronized(this) { socket.also { socket = null; out = null } }
        isConnected = false
        runCatching { s?.close() }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val PING_INTERVAL_MS = 10_000L
        private const val PING_TIMEOUT_MS = 30_000L
    }
}
