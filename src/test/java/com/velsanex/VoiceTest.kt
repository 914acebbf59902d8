/*
 * Tests network voice calls through the relay. ShadowAudioRecord feeds fixed microphone bytes, a
 * ShadowAudioTrack listener keeps what is played, and a raw AUDIO socket acts as the peer's voice
 * stream. The tests also cover ringing, busy and user rejects and notification hang-up in the host
 * role, plus the call button's checks. audioOff removes both audio hooks after each test.
 */
package com.velsanex

import android.app.NotificationManager
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.velsanex.util.Notify
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoiceTest : Rig() {

    /**
     * The audio thread writes here while the test thread reads, so both sides lock on played.
     */
    private val played = ByteArrayOutputStream()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> synchronized(played) { played.write(bytes) } }

    private fun start(role: Role) = run {
        Prefs.role = role
        Robolectric.buildActivity(MainActivity::class.java).setup().get().scene!!.also { it.frame(); host() }
    }

    private fun notification() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(Notify.ID)

    @After
    fun audioOff() {
        ShadowAudioTrack.removeAudioDataListener(listener)
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun callCarriesAudioBothWaysThroughTheRelay() {
        // The microphone gives 20 ms frames of 0x11; whatever the track plays is kept.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                // The 20 ms sleep paces reads like real frames, and every byte is 0x11.
                Thread.sleep(20); b.fill(0x11, off, off + size); return size
            }
        })
        ShadowAudioTrack.addAudioDataListener(listener)
        val scene = start(Role.CONTROLLER)
        val b = join(5, "B")
        b.handshake()
        await("READY") { LinkStateBus.link.value == LinkState.READY }

        scene.click("呼叫 B"); host()
        // The invite names the caller's role, A.
        assertEquals("A", b.expect("CALL_INVITE").getString("role"))
        await("outgoing notification") { notification().extras.getString("android.title") == "正在呼叫对端" }
        // RINGING then ACCEPT moves the call to active and turns audio on.
        b.send("CALL_RINGING"); b.send("CALL_ACCEPT")
        await("audio on") { LinkStateBus.netAudioOn.value }
        assertTrue(scene.shows("麦克风开启中"))
        // "00:0" matches an elapsed time from 00:00 to 00:09.
        assertTrue(scene.shows("00:0"))

        // This second socket joins room 5 as an AUDIO stream for B and receives the app's
        // microphone bytes.
        val voice = Socket("127.0.0.1", Prefs.serverPort)
        voice.getOutputStream().write((JSONObject().put("type", "AUDIO").put("room", 5).put("role", "B")
            .put("cid", "peer-voice").toString() + "\n").toByteArray())
        voice.soTimeout = 5000
        val got = ByteArray(1280)
        var n = 0
        // read may return fewer bytes than asked, so the loop runs until all 1280 have arrived.
        while (n < got.size) n += voice.getInputStream().read(got, n, got.size - n)
        assertTrue(got.all { it == 0x11.toByte() })
        // The 3200 bytes of 0x22 sent here must all come out of the track unchanged.
        voice.getOutputStream().write(ByteArray(3200) { 0x22 })
        await("peer voice played") { synchronized(played) { played.size() >= 3200 } }
        assertTrue(synchronized(played) { played.toByteArray() }.all { it == 0x22.toByte() })

        // Once muted, any frames already in flight are drained until a 300 ms read times out. A
        // further read must then time out too, proving nothing is sent.
        scene.click("静音"); host()
        assertTrue(scene.shows("本机已静音"))
        Thread.sleep(200)
        voice.soTimeout = 300
        try {
            while (true) voice.getInputStream().read(got)
        } catch (_: SocketTimeoutException) { }
        try { voice.getInputStream().read(got); fail("sent while muted") } catch (_: SocketTimeoutException) { }

        // The AudioManager comes from the service's context, where the speaker routing is set.
        val am = service!!.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        scene.click("外放"); host()
        assertTrue(LinkStateBus.netSpeaker.value)
        @Suppress("DEPRECATION") assertTrue(am.isSpeakerphoneOn)
        // Adding a wired headset as an output device makes the app report a headset and show 耳机.
        shadowOf(am).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true)
        await("headset") { LinkStateBus.netHeadset.value && "耳机" in scene.texts() }

        scene.click("挂断"); host()
        b.expect("CALL_BYE")
        // Hanging up resets audio, the headset flag and speakerphone.
        assertFalse(LinkStateBus.netAudioOn.value)
        assertFalse(LinkStateBus.netHeadset.value)
        @Suppress("DEPRECATION") assertFalse(am.isSpeakerphoneOn)
        assertTrue(scene.shows("呼叫 B"))
        voice.close()
    }

    @Test
    fun incomingCallRingsAnswersBusyRejectsAndHangsUpFromTheNotification() {
        val scene = start(Role.HOST)
        val a = join(5, "A")
        a.handshake()
        await("READY") { LinkStateBus.link.value == LinkState.READY }

        a.send("CALL_INVITE", "role" to "A")
        a.expect("CALL_RINGING")
        await("ringing") { scene.shows("邀请你进行网络通话") }
        await("incoming notification") { notification().extras.getString("android.title") == "网络来电" }
        // A second invite while already ringing is refused with reason busy.
        a.send("CALL_INVITE", "role" to "A")
        assertEquals("busy", a.expect("CALL_REJECT").getString("reason"))
        scene.click("拒接"); host()
        // A reject by the user carries an empty reason.
        assertEquals("", a.expect("CALL_REJECT").optString("reason"))
        assertEquals("NET_IDLE", LinkStateBus.netCall.value)

        a.send("CALL_INVITE", "role" to "A")
        await("ringing again") { scene.shows("邀请你进行网络通话") }
        scene.click("接听"); host()
        a.expect("CALL_ACCEPT")
        assertEquals("NET_ACTIVE", LinkStateBus.netCall.value)
        val hangup = notification().actions.single()
        assertEquals("挂断", hangup.title)
        hangup.actionIntent.send(); host()
        a.expect("CALL_BYE")
        assertEquals("NET_IDLE", LinkStateBus.netCall.value)

        scene.click("呼叫 A"); host()
        a.expect("CALL_INVITE")
        // When the callee answers busy, the app logs it and returns to NET_IDLE.
        a.send("CALL_REJECT", "reason" to "busy")
        await("busy") { LinkStateBus.logs.value.any { it.contains("对方正忙，通话未接通") } }
        assertEquals("NET_IDLE", LinkStateBus.netCall.value)
    }

    @Test
    fun callButtonNeedsARoomAndALink() {
        // A blank room gets the room-code toast. With room 5 set and no peer linked, the click
        // gets the not-connected toast, and the state stays NET_IDLE after host().
        Prefs.room = ""
        start(Role.CONTROLLER).click("呼叫 B")
        assertEquals("请先在「设置」里填写房间码（两端填一致）", ShadowToast.getTextOfLatestToast())
        Prefs.room = "5"
        start(Role.CONTROLLER).click("呼叫 B")
        assertEquals("未连接服务器，请稍后重试", ShadowToast.getTextOfLatestToast())
        host()
        assertEquals("NET_IDLE", LinkStateBus.netCall.value)
    }
}
