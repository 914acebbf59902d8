/*
 * Base class for the Robolectric link tests. Before each test it starts the relay on
 * Prefs.serverPort, points Prefs at it in room 5, marks the app activated, resets the call state
 * and grants the phone permissions. After each test it destroys the service, closes every Peer
 * socket and stops the relay. Service intents sent by the app only pile up in the shadow
 * application until host() runs, so send, await and Peer.expect all call host() while they wait.
 * Each Peer reads newline-delimited JSON on a daemon thread into a queue that expect drains.
 */
package com.velsanex

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.velsanex.service.LinkService
import relay.RelayServer
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Test rig: the relay stand-in on the port Prefs gives, one LinkService, and the host's part. */
abstract class Rig {
    /**
     * Tests that restart the relay assign the new instance here, so down() stops the current one.
     */
    lateinit var relay: RelayServer
    /**
     * The service stays null until host() meets the first service intent. Tests set it back to
     * null to force a new LinkService.
     */
    var service: ServiceController<LinkService>? = null
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every Peer made by join is kept here so down() can close its socket.
     */
    private val peers = mutableListOf<Peer>()

    @Before
    fun up() {
        relay = RelayServer.start(Prefs.serverPort)
        Prefs.serverHost = "127.0.0.1"
        Prefs.room = "5"
        Prefs.activated = true   // tests begin behind the activation gate
        LinkStateBus.setCallState("IDLE")
        shadowOf(app).grantPermissions(
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    @After
    fun down() {
        service?.destroy()
        peers.forEach { runCatching { it.socket.close() } }
        relay.stop()
    }

    /** Plays the host: runs the main looper and hands each service intent the app sent to one LinkService. */
    fun host() {
        // Idling first runs posted main-thread work, which may itself send service intents.
        shadowOf(Looper.getMainLooper()).idle()
        // generateSequence stops at the first null, so every queued intent is delivered, all of
        // them to the same service.
        generateSequence { shadowOf(app).nextStartedService }.forEach { i ->
            val s = service ?: Robolectric.buildService(LinkService::class.java).create().also { service = it }
            s.withIntent(i).startCommand(0, 1)
        }
    }

    fun send(action: String, block: Intent.() -> Unit = {}) {
        app.startForegroundService(Intent(app, LinkService::class.java).setAction(action).apply(block))
        host()
    }

    /**
     * Polls cond, running host() and sleeping 20 ms between tries. With the default of 10 seconds
     * it fails once 10,000 ms have passed.
     */
    fun await(what: String, seconds: Int = 10, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            host(); Thread.sleep(20)
        }
    }

    /**
     * The JOIN is the first line sent. cid defaults to peer-<role>, for example peer-B.
     */
    fun join(room: Int, role: String, cid: String = "peer-$role") = Peer(
        Socket("127.0.0.1", Prefs.serverPort),
        JSONObject().put("type", "JOIN").put("room", room).put("role", role).put("cid", cid),
    ).also { peers += it }

    /** A scripted phone that speaks the app's lines. */
    inner class Peer(val socket: Socket, first: JSONObject? = null) {
        /**
         * Both the test thread and host-driven callbacks may send, so writes lock on out.
         */
        private val out = socket.getOutputStream().bufferedWriter()
        private val inbox = LinkedBlockingQueue<JSONObject>()

        init {
            thread(isDaemon = true) {
                // runCatching ends the reader quietly when the socket closes.
                runCatching { socket.getInputStream().bufferedReader().forEachLine { inbox += JSONObject(it) } }
            }
            first?.let { send(it) }
        }

        /**
         * One JSON object per line, flushed at once.
         */
        fun send(o: JSONObject) = synchronized(out) { out.write("$o\n"); out.flush() }

        fun send(type: String, vararg kv: Pair<String, Any>) =
            send(JSONObject().put("type", type).apply { kv.forEach { put(it.first, it.second) } })

        /** The next line of [type], skipping others. */
        fun expect(type: String): JSONObject {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                // An empty 20 ms poll runs host() so the app can make progress, then loops. Lines
                // of other types are dropped.
                val m = inbox.poll(20, TimeUnit.MILLISECONDS) ?: run { host(); null } ?: continue
                if (m.optString("type") == type) return m
            }
            // error only gives the function its Nothing ending after fail.
            fail("peer got no $type"); error("")
        }

        /** Answers the app's HELLO as the peer's LinkService does. */
        fun handshake(ver: String = "9.9") {
            expect("HELLO")
            // The protocol ver is fixed at 1. ver only sets the appVer the app displays.
            send("HELLO_ACK", "ver" to 1, "appVer" to ver, "role" to "X", "device" to "PeerPhone")
        }
    }
}
