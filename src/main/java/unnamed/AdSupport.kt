/*
 * Small helpers for ad setup: the "1"/"0" form of a Boolean, reads and writes of saved ad values,
 * logging, and the Umeng start.
 */
package unnamed

import android.app.Application
import android.util.Log
import com.jallenia.ad.util.MMKVUtil
import com.selvebex.car.R
import com.umeng.commonsdk.UMConfigure

/** 请求参数中的布尔值："1" 或 "0"。 */
fun Boolean.toFlag(): String = if (this) "1" else "0"

object AdPrefs {
    fun markAdInitialized() = MMKVUtil.save("adInitialized", true)

    fun cachedOaid(): String = MMKVUtil.get("appOaid", "") as String

    fun businessId(): String = MMKVUtil.get("businessId", "") as String
}

object AdLog {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(msg: String) {
        Log.i("AdLog", msg)
    }
}

object UmengInit {
    fun init(app: Application) {
        val appKey = app.getString(R.string.umeng_app_key)
        val channel = AdConfigFactory.config().channel
        // preInit runs before init, and both calls take the channel from AdConfigFactory, so that
        // factory must be initialised first.
        UMConfigure.preInit(app, appKey, channel)
        UMConfigure.init(app, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "")
    }
}
