/*
 * Tests LinkService end to end through the relay that Rig starts. Scripted Peers join relay rooms
 * and play the other phones. Intents go to the service through send and host, and results are read
 * from LinkStateBus, the Compose scene and Robolectric shadows of telephony, notifications and
 * connectivity. The tests cover the controller A, host B and dialing phone C roles, queued
 * commands, sticky restarts, full rooms, reconnect backoff, direct LAN mode and room queries.
 */
package com.velsanex

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.velsanex.net.RoomQuery
import com.velsanex.service.LinkService
import com.velsanex.util.Notify
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import relay.RelayServer

@RunWith(RobolectricTestRunner::class)
class LinkTest : Rig() {

    /**
     * The role is stored before the activity is built. After the first frame, host() passes any
     * service intent already sent on to LinkService.
     */
    private fun activity(role: Role) = run {
        Prefs.role = role
        Robolectric.buildActivity(MainActivity::class.java).setup().get().scene!!.also { it.frame(); host() }
    }

    @Test
    fun controllerLinksToHostAndDrivesItsPhone() {
        val scene = activity(Role.CONTROLLER)
        // Room 5 matches Prefs.room from Rig.up, so this socket pairs with the app's own JOIN.
        val b = join(5, "B")
        // The HELLO_ACK carries appVer 9.9 and device PeerPhone, which appear as 对端 v9.9 on screen
        // and in peerInfo.
        b.handshake("9.9")
        await("READY") { LinkStateBus.link.value == LinkState.READY }
        assertTrue(scene.shows("已连接 · 对端 v9.9"))
        assertEquals("PeerPhone", LinkStateBus.peerInfo.value)
        // PONG must echo the PING's ts, here 42.
        b.send("PING", "ts" to 42)
        assertEquals(42, b.expect("PONG").getLong("ts"))

        // A dial intent with EXTRA_NUMBER is relayed to B as a DIAL line carrying the same number.
        send(LinkService.ACTION_DIAL) { putExtra(LinkService.EXTRA_NUMBER, "10086") }
        assertEquals("10086", b.expect("DIAL").getString("number"))
        b.send("STATE", "call" to "RINGING", "number" to "95555")
        await("ringing on A") { scene.shows("B 手机有来电") }
        // The button only sends a service intent, and host() hands it to LinkService before the
        // ANSWER line is expected.
        scene.click("接听"); host()
        b.expect("ANSWER")
        b.send("STATE", "call" to "ACTIVE", "number" to "95555")
        await("active on A") { scene.shows("正在遥控 B 拨打") }
        scene.click("挂断"); host()
        b.expect("HANGUP")
        assertTrue(scene.shows("呼叫 B"))
    }

    @Test
    fun hostRunsCommandsAndReportsItsCalls() {
        Prefs.role = Role.HOST
        send(LinkService.ACTION_START)
        val a = join(5, "A")
        a.handshake()
        a.send("DIAL", "number" to "10010")
        assertTrue(a.expect("DIAL_ACK").getBoolean("ok"))
        // In the host role a DIAL line makes the app start an ACTION_CALL activity for tel:10010,
        // which the shadow application records.
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:10010", call.data.toString())

        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Setting the shadow call state feeds the host's call watcher. RINGING is reported as
        // RINGING and OFFHOOK as ACTIVE.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800001111")
        assertEquals("RINGING", a.expect("STATE").getString("call"))
        a.send("ANSWER")
        assertTrue(a.expect("ANSWER_ACK").getBoolean("ok"))
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "13800001111")
        assertEquals("ACTIVE", a.expect("STATE").getString("call"))

        // The in-call notification's 挂断 action reaches LinkService and ends the call.
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
        // The in-call notification lives at Notify.ID, and it has exactly one action.
        val n = nm.getNotification(Notify.ID)
        assertEquals("电话通话中", n.extras.getString("android.title"))
        assertEquals("挂断", n.actions.single().title)
        // Firing the PendingIntent only queues a service intent, so host() is needed before IDLE
        // is sent.
        n.actions.single().actionIntent.send(); host()
        assertEquals("IDLE", a.expect("STATE").getString("call"))
        // Showing at the same ID with ongoing=false replaces the notification and clears
        // FLAG_ONGOING_EVENT.
        Notify.show("t", "x", ongoing = false)
        assertEquals(0, nm.getNotification(Notify.ID).flags and android.app.Notification.FLAG_ONGOING_EVENT)
        // A HANGUP when no call is up still answers with an IDLE state.
        a.send("HANGUP")
        assertEquals("IDLE", a.expect("STATE").getString("call"))
    }

    @Test
    fun controllerQueuesCommandsWhileHostIsAway() {
        Prefs.role = Role.CONTROLLER
        send(LinkService.ACTION_START)
        // No peer has joined yet, so ANSWER is queued and logged rather than sent.
        send(LinkService.ACTION_ANSWER)
        assertTrue(LinkStateBus.logs.value.last().contains("接听指令已排队"))
        // Stopping the service drops what it queued; the next start sends only its own commands.
        send(LinkService.ACTION_STOP)
        // Setting service to null makes the next host() build a fresh LinkService instance.
        service!!.destroy(); service = null
        // The log is cleared so the final check only sees lines from the second start.
        LinkStateBus.clearLog()
        send(LinkService.ACTION_START)
        send(LinkService.ACTION_DIAL) { putExtra(LinkService.EXTRA_NUMBER, "12345") }
        val b = join(5, "B")
        b.handshake()
        assertEquals("12345", b.expect("DIAL").getString("number"))
        b.send("PING", "ts" to 1); b.expect("PONG")
        // The ANSWER queued before ACTION_STOP must not be resent once B arrives. Only the DIAL
        // queued after the restart goes out.
        assertFalse(LinkStateBus.logs.value.any { it.contains("补发接听指令") })
    }

    @Test
    fun stickyRestartWithoutIntentLinksAgain() {
        Prefs.role = Role.CONTROLLER
        // onStartCommand gets a null intent, as on a sticky restart. The role therefore comes only
        // from Prefs.
        service = Robolectric.buildService(LinkService::class.java).create().also { it.get().onStartCommand(null, 0, 1) }
        join(5, "B").handshake()
        await("READY") { LinkStateBus.link.value == LinkState.READY }
    }

    @Test
    fun controllerDialsThroughC() {
        // C uses its own room, 6, next to the main room 5.
        Prefs.roomC = "6"
        val scene = activity(Role.CONTROLLER)
        // The typed "138-0000 1111" reaches C as 13800001111, so the dash and space are stripped
        // before sending.
        scene.type(0, "138-0000 1111")
        scene.click("给 C 拨打"); host()
        // C has not joined yet, so the dial is queued and goes out after C's handshake.
        assertTrue(LinkStateBus.logs.value.any { it.contains("C 链路当前离线，拨号指令已排队") })
        val c = join(6, "C")
        c.handshake()
        await("C ready") { LinkStateBus.cLink.value == LinkState.READY }
        assertEquals("13800001111", c.expect("DIAL").getString("number"))
        c.send("STATE", "call" to "RINGING", "number" to "95588")
        await("C ringing on A") { scene.shows("C 手机：来电响铃 · 95588") }
        scene.click("接听"); host()
        c.expect("ANSWER")
        scene.click("给 C 挂断"); host()
        c.expect("HANGUP")
        assertEquals("IDLE", LinkStateBus.cCallState.value)
    }

    @Test
    fun dialingPhoneCJoinsItsCRoomAndRunsCommands() {
        Prefs.role = Role.C
        // With the main room blank, phone C joins only room 6 and still runs DIAL as the host
        // does.
        Prefs.room = ""
        Prefs.roomC = "6"
        send(LinkService.ACTION_START)
        val a = join(6, "A")
        a.handshake()
        a.send("DIAL", "number" to "10000")
        assertTrue(a.expect("DIAL_ACK").getBoolean("ok"))
        assertEquals("tel:10000", shadowOf(app).nextStartedActivity.data.toString())
    }

    @Test
    fun thirdPhoneInFullRoomIsRefused() {
        // A and B fill room 5 first, so the service's JOIN is refused with room full.
        join(5, "A", "x"); join(5, "B", "y")
        Prefs.role = Role.CONTROLLER
        send(LinkService.ACTION_START)
        await("refusal") { LinkStateBus.lastDropReason.value == "服务器拒绝：room full" }
        // After 500 ms more of pumping, the refusal reason must still stand and the link must
        // never have reached READY.
        Thread.sleep(500); host()
        assertEquals("服务器拒绝：room full", LinkStateBus.lastDropReason.value)
        assertFalse(LinkStateBus.link.value == LinkState.READY)
    }

    @Test
    fun relayDropReconnectsWithBackoffAndNetworkReturnRebuilds() {
        Prefs.role = Role.CONTROLLER
        send(LinkService.ACTION_START)
        join(5, "B").handshake()
        await("READY") { LinkStateBus.link.value == LinkState.READY }
        // The drop count is read before the relay stops, so exactly one more drop is expected.
        val drops = LinkStateBus.dropCount.value
        relay.stop()
        await("drop") { LinkStateBus.link.value == LinkState.DISCONNECTED }
        assertEquals(drops + 1, LinkStateBus.dropCount.value)
        assertTrue(LinkStateBus.lastDropReason.value.startsWith("主链路"))
        // The new relay reuses the same port. The peer rejoins with a different cid, peer-B2.
        relay = RelayServer.start(Prefs.serverPort)
        join(5, "B", "peer-B2").handshake()
        await("reconnect") { LinkStateBus.link.value == LinkState.READY }
        // The reconnect log names the relay address and a 2000 ms backoff.
        assertTrue(LinkStateBus.logs.value.any { it.contains("重连 127.0.0.1:7788（退避 2000ms）") })

        relay.stop()
        await("drop again") { LinkStateBus.link.value != LinkState.READY }
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Calling onAvailable on every registered network callback mimics the network returning,
        // which makes the service rebuild the link.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        await("rebuild") { LinkStateBus.logs.value.any { it.contains("网络已就绪，重建连接") } }
    }

    @Test
    fun lanModeHostListensAndControllerConnects() {
        // usingRelay false selects direct mode, in which the host listens on Prefs.signalPort. The
        // flag is set back to true at the end.
        Prefs.usingRelay = false
        Prefs.role = Role.HOST
        send(LinkService.ACTION_START)
        await("listening") { LinkStateBus.link.value == LinkState.LISTENING }
        val a = Peer(Socket("127.0.0.1", Prefs.signalPort))
        a.handshake()
        await("READY") { LinkStateBus.link.value == LinkState.READY }
        a.send("DIAL", "number" to "10001")
        assertTrue(a.expect("DIAL_ACK").getBoolean("ok"))
        // The service is destroyed and the socket closed to release signalPort for the controller
        // half of the test.
        service!!.destroy(); service = null
        a.socket.close()

        var port: ServerSocket? = null
        // Binding is retried until the host's listening socket has been released.
        await("port free") { port = runCatching { ServerSocket(Prefs.signalPort) }.getOrNull(); port != null }
        // The test now owns the port and plays B, and the controller connects to it using peerIp.
        port!!.use { listener ->
            Prefs.role = Role.CONTROLLER
            Prefs.peerIp = "127.0.0.1"
            send(LinkService.ACTION_START)
            val b = Peer(listener.accept())
            b.handshake()
            await("A READY") { LinkStateBus.link.value == LinkState.READY }
            send(LinkService.ACTION_DIAL) { putExtra(LinkService.EXTRA_NUMBER, "10002") }
            assertEquals("10002", b.expect("DIAL").getString("number"))
        }
        Prefs.usingRelay = true
    }

    @Test
    fun roomQueryReportsLiveRoomsAndFailsWithoutASocket() = runBlocking {
        join(5, "A"); join(5, "B")
        // The short sleep gives the relay time to register both JOINs before the room is queried.
        Thread.sleep(200)
        val s = RoomQuery.check(5)
        // Two members fill room 5, and the roles come back as A and B in any order, so the test
        // sorts them.
        assertTrue(s.ok); assertEquals(2, s.count); assertTrue(s.full); assertEquals(listOf("A", "B"), s.roles.sorted())
        // An unused room reports a count of 0, and room 0 is rejected with 房间号非法.
        assertEquals(0, RoomQuery.check(7).count)
        assertEquals("房间号非法", RoomQuery.check(0).msg)
        relay.stop()
        // With the relay stopped the query cannot connect, so ok is false. The relay is restarted
        // afterwards for Rig.down.
        assertFalse(RoomQuery.check(5).ok)
        relay = RelayServer.start(Prefs.serverPort)
    }
}
