/*
 * Runs one voice leg over its own TCP connection. start puts the AudioManager into communication
 * mode, then a downlink thread connects, announces itself with one JSON line, opens the recorder
 * and player, and spawns an uplink thread that streams microphone frames. Both loops run while
 * running is true and end when their stream ends. stop clears that flag, closes the socket to
 * unblock reads, releases the audio objects and restores normal mode. Mute, speaker and
 * wired-headset state are mirrored into LinkStateBus as they change.
 */
package com.velsanex.net

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import com.velsanex.LinkStateBus
import com.velsanex.Prefs
import com.velsanex.Role
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 网络通话语音通道：另开一条到中继服务器的连接（同一房间），
 * 上行本机麦克风（16 kHz 单声道 PCM），下行播放对端声音。
 */
class AudioChannel(private val role: Role) {

    /** 静音时不再上行麦克风数据。 */
    @Volatile var isMuted = false
        set(v) { field = v; LinkStateBus.setNetMuted(v) }

    /** true = 扬声器外放，false = 听筒。 */
    @Volatile var isSpeaker = false
        set(v) {
            // The setter also pushes the value to the AudioManager; before start or after stop am
            // is null, so only the bus is updated.
            field = v
            @Suppress("DEPRECATION")
            am?.isSpeakerphoneOn = v
            LinkStateBus.setNetSpeaker(v)
        }

    /**
     * Flag shared by stop and the two worker threads; volatile so the loops see a stop promptly.
     */
    @Volatile private var running = false
    @Volatile private var socket: Socket? = null
    @Volatile private var record: AudioRecord? = null
    @Volatile private var track: AudioTrack? = null
    private var am: AudioManager? = null

    /**
     * Re-checks headset presence on every device add or remove while it is registered, which is
     * between start and stop.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>?) = updateHeadset()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>?) = updateHeadset()
    }

    fun start(context: Context, server: String, port: Int, room: Int) {
        running = true
        // Communication mode is set before recording begins so the voice source and output routing
        // behave as in a call.
        am = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).also {
            it.mode = AudioManager.MODE_IN_COMMUNICATION
            it.registerAudioDeviceCallback(deviceCallback, null)
        }
        // Resetting through the setters also publishes the default mute and speaker state to
        // LinkStateBus.
        isMuted = false
        isSpeaker = false
        updateHeadset()
        thread(name = "audio-down") {
            try {
                val s = Socket().apply { tcpNoDelay = true; connect(InetSocketAddress(server, port), 5_000) }
                socket = s
                // If stop ran while connect was blocking, its close found no socket, so the new
                // socket is closed here and the thread exits.
                if (!running) { s.close(); return@thread }
                val out = s.getOutputStream()
                // The header is one newline-terminated JSON line with type AUDIO, the room, the
                // role code and cid; raw PCM then follows on the same stream in both directions.
                out.write((JSONObject().put("type", "AUDIO").put("room", room).put("role", role.code)
                    .put("cid", Prefs.cid).toString() + "\n").toByteArray(Charsets.UTF_8))
                // Buffer size is the platform minimum or four 20 ms frames (4 × 640 = 2560 bytes),
                // whichever is larger.
                val rec = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 4),
                ).also { record = it }
                val trk = AudioTrack(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                    AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                    maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 4),
                    AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE,
                ).also { track = it }
                rec.startRecording()
                trk.play()
                LinkStateBus.setNetAudioOn(true)
                LinkStateBus.log("语音通道已连通")
                // Uplink runs on its own thread so blocking microphone reads and socket reads do
                // not stall each other.
                thread(name = "audio-up") {
                    val buf = ByteArray(FRAME)
                    try {
                        while (running) {
                            val n = rec.read(buf, 0, buf.size)
                            // A negative count is an AudioRecord error code and ends the uplink;
                            // while muted, frames are still read and then dropped, so the recorder
                            // keeps draining.
                            if (n < 0) break
                            if (n > 0 && !isMuted) out.write(buf, 0, n)
                        }
                    } catch (_: Exception) { }
                }
                val input = s.getInputStream()
                val buf = ByteArray(FRAME)
                while (running) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // Received bytes go to the track in whatever chunk size the socket delivers,
                    // not regrouped into 640-byte frames; a read of -1 ends the loop.
                    trk.write(buf, 0, n)
                }
            } catch (e: Exception) {
                // Exceptions after stop come from the closed socket, so only failures while still
                // running are logged.
                if (running) LinkStateBus.log("语音通道中断：${e.message}")
            } finally {
                // Audio-on is cleared on every exit path, including a failed connect.
                LinkStateBus.setNetAudioOn(false)
            }
        }
    }

    /** 跟随有线耳机的插拔。 */
    private fun updateHeadset() {
        // Returns without updating when no AudioManager is held, that is before start or after
        // stop.
        val devices = am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS) ?: return
        LinkStateBus.setNetHeadset(devices.any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
        })
    }

    fun stop() {
        running = false
        // Closing the socket unblocks the downlink's input.read, which then leaves through the
        // exception path.
        runCatching { socket?.close() }
        socket = null
        // stop can throw on a recorder or track that never started, so it is wrapped while release
        // still runs.
        record?.let { r -> runCatching { r.stop() }; r.release() }
        track?.let { t -> runCatching { t.stop() }; t.release() }
        record = null; track = null
        isMuted = false
        isSpeaker = false
        am?.let { it.unregisterAudioDeviceCallback(deviceCallback); it.mode = AudioManager.MODE_NORMAL }
        am = null
        LinkStateBus.setNetAudioOn(false)
        LinkStateBus.setNetHeadset(false)
    }

    companion object {
        private const val RATE = 16_000
        private const val FRAME = 640   // 20 ms of 16-bit mono at 16 kHz
    }
}
