/*
 * Reads device conditions through platform services and system properties. Each check reads afresh
 * on every call, with no caching. BatteryStatus reads the last battery broadcast once, in from,
 * and answers later questions from that snapshot.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.io.File

/** 设备环境检测，随设备信息与开关请求上报。 */
object DeviceChecks {
    /**
     * Either test-keys in the build tags or an su binary at one of three common paths counts as
     * rooted.
     */
    fun isRooted(): Boolean = Build.TAGS?.contains("test-keys") == true ||
        listOf("/system/bin/su", "/system/xbin/su", "/sbin/su").any { File(it).exists() }

    fun isAdbEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1

    fun hasSimCard(context: Context): Boolean =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simState == TelephonyManager.SIM_STATE_READY

    fun hasVpn(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns true if any network, not only the active one, has a VPN transport.
        return cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
    }

    /** The system sets http.proxyHost from the device's proxy setting. */
    fun hasProxy(context: Context): Boolean = !System.getProperty("http.proxyHost").isNullOrEmpty()
}

/** 电池状态，取自系统的粘性广播 ACTION_BATTERY_CHANGED。 */
class BatteryStatus private constructor(private val status: Int, private val plugged: Int) {
    fun isCharging() = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL

    /** 0 unplugged, else BatteryManager's BATTERY_PLUGGED_AC (1), _USB (2) or _WIRELESS (4). */
    fun chargingType() = plugged

    companion object {
        fun from(context: Context): BatteryStatus {
            // Passing a null receiver returns the sticky broadcast without registering anything.
            // If there is no broadcast, status -1 and plugged 0 read as not charging and
            // unplugged.
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            return BatteryStatus(
                intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1,
                intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
            )
        }
    }
}
