/*
 * Wraps telephony for one context: it places outgoing calls through a call intent, asks the
 * telecom service to answer or hang up, and turns call-state events into LinkStateBus updates plus
 * callbacks to one optional Listener. No state events arrive until monitor is called, and
 * unmonitor stops them; the started flag makes repeated calls to either harmless. dial, answerCall
 * and endCall catch exceptions and report failure through their return value and a LinkStateBus
 * log line. The companion builds display lines showing the Wi-Fi address, the signaling port from
 * Prefs and the network name.
 */
package com.velsanex.call

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.velsanex.LinkStateBus
import com.velsanex.Prefs
import java.util.Locale

/**
 * 电话控制器：整合「拨号、接听、挂断、通话状态监听」。
 *
 * - 拨号：ACTION_CALL 交给系统拨出
 * - 接听：TelecomManager.acceptRingingCall，失败时记录提示让用户在通话界面手动接听
 * - 挂断：TelecomManager.endCall（Android 9+），低版本或失败时记录提示让用户手动挂断
 * - 状态变化：PhoneStateListener 监听 RINGING/OFFHOOK/IDLE
 */
class CallController(private val ctx: Context) {

    /**
     * Callbacks come from phoneListener: onIncomingCall on RINGING, onCallActive on OFFHOOK, and
     * onCallEnded only when IDLE follows a state that was not IDLE.
     */
    interface Listener {
        fun onIncomingCall()
        fun onCallActive()
        fun onCallEnded()
    }

    /**
     * Used only to register and unregister phoneListener.
     */
    private val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private var listener: Listener? = null
    private var started = false

    /** 最近一次拨号的号码。 */
    @Volatile var lastDialedNumber: String = ""

    /**
     * Only one listener is held; passing null silences callbacks from the next state event on.
     */
    fun setListener(l: Listener?) { listener = l }

    /** 开始监听通话状态。 */
    @Suppress("DEPRECATION")
    fun monitor() {
        if (started) return
        started = true
        // Subscribes to call state only; each change is delivered to phoneListener.
        tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    fun unmonitor() {
        if (!started) return
        started = false
        // Removal needs the same listener instance that monitor registered.
        tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE)
    }

    /**
     * This property is initialized during construction, so monitor sees it even though it is
     * declared later.
     */
    @Suppress("DEPRECATION")
    private val phoneListener = object : PhoneStateListener() {
        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            // Any other state value is ignored.
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> {
                    LinkStateBus.setCallState("RINGING")
                    // 来电号码：有 READ_CALL_LOG 时才能拿到，否则为空
                    val num = phoneNumber?.takeIf { it.isNotBlank() }
                    // A blank or hidden number leaves the bus number unchanged.
                    if (num != null) LinkStateBus.setNumber(num)
                    LinkStateBus.log("有来电" + if (num != null) "：$num" else "")
                    listener?.onIncomingCall()
                }
                // OFFHOOK also arrives for outgoing calls, so a dialed call moves from DIALING to
                // ACTIVE here, and the start time is recorded at that point.
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    LinkStateBus.log("通话已接通")
                    LinkStateBus.setCallState("ACTIVE")
                    LinkStateBus.setCallStartAt(System.currentTimeMillis())
                    listener?.onCallActive()
                }
                TelephonyManager.CALL_STATE_IDLE -> {
                    // Checking the bus first stops the initial IDLE report, or a repeated one,
                    // from logging and notifying again.
                    if (LinkStateBus.callState.value != "IDLE") {
                        LinkStateBus.log("通话结束")
                        LinkStateBus.setCallState("IDLE")
                        listener?.onCallEnded()
                    }
                }
            }
        }
    }

    /**
     * 拨号：用 ACTION_CALL 让系统直接拨出传入的号码。
     */
    fun dial(number: String): Result<Unit> {
        // A blank number fails before the try block, so nothing is logged.
        if (number.isBlank()) return Result.failure(IllegalArgumentException("号码为空"))
        return try {
            // This is set before the launch, so it keeps the number even if startActivity throws.
            lastDialedNumber = number
            // Encoding keeps symbols literal: "*21#" becomes "tel:*21%23".
            val uri = Uri.parse("tel:" + Uri.encode(number))
            val intent = Intent(Intent.ACTION_CALL, uri).apply {
                // This flag is needed because ctx may not be an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            ctx.startActivity(intent)
            LinkStateBus.log("已发起拨号：$number")
            // DIALING is set only after the intent launched without an exception.
            LinkStateBus.setCallState("DIALING")
            LinkStateBus.setNumber(number)
            Result.success(Unit)
        } catch (e: Exception) {
            LinkStateBus.log("拨号失败：${e.message}")
            Result.failure(e)
        }
    }

    /**
     * 接听来电：尝试用 TelecomManager 接听。
     * 失败则记录一条提示，告诉用户在通话界面手动接听。
     */
    fun answerCall(): Boolean {
        return try {
            // A true result means the request was made; the real state change comes later through
            // OFFHOOK.
            val telecom = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            @Suppress("MissingPermission")
            telecom.acceptRingingCall()
            LinkStateBus.log("已请求接听来电")
            true
        } catch (e: Exception) {
            LinkStateBus.log("接听失败：${e.message}（可在通话界面手动接听）")
            false
        }
    }

    /**
     * 挂断通话：尝试 TelecomManager.endCall（Android 9+）。
     * 低版本或失败时记录提示，让用户手动挂断。
     */
    fun endCall(): Boolean {
        return try {
            // endCall is only called on API 28 and up; older versions fall through to a false
            // result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val telecom = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                @Suppress("MissingPermission")
                telecom.endCall()
                LinkStateBus.log("已请求挂断")
                true
            } else {
                LinkStateBus.log("系统版本过低，请手动挂断")
                false
            }
        } catch (e: Exception) {
            LinkStateBus.log("挂断失败：${e.message}（可在通话界面手动挂断）")
            false
        }
    }

    companion object {
        /** 本机 Wi-Fi IP、信令端口与当前 Wi-Fi 的提示行。 */
        fun dumpIpHint(ctx: Context): List<String> {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // A null connectionInfo becomes address 0, which is handled below.
            val info = wm.connectionInfo
            val ip = info?.ipAddress ?: 0
            // Zero means no address, for example when not connected, so no lines are shown.
            if (ip == 0) return emptyList()
            // ipAddress holds the first octet in its lowest byte: 0x0101A8C0 gives 192.168.1.1.
            // Locale.US keeps the digits ASCII.
            val addr = String.format(
                Locale.US,
                "%d.%d.%d.%d",
                ip and 0xff, (ip shr 8) and 0xff, (ip shr 16) and 0xff, (ip shr 24) and 0xff
            )
            return buildList {
                add("本机 Wi-Fi IP：$addr")
                add("信令端口：${Prefs.signalPort}")
                // The system wraps SSIDs in quotes, and "<unknown ssid>" is returned when the name
                // is unavailable.
                val ssid = info?.ssid?.trim('"')
                if (!ssid.isNullOrBlank() && ssid != "<unknown ssid>") {
                    add("当前 Wi-Fi：$ssid（两端需在同一网络）")
                }
            }
        }
    }
}
