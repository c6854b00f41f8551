/*
 * Builds the ad SDK's config from the app's string resources and saved MMKV values, and keeps the
 * privacy consent flag. AdConfigFactory.init must run before config(), which otherwise throws on
 * the lateinit field. The channel is read once at init, but buildConfig reads "isBlack" again on
 * every call, so calling it after a save picks up the new value.
 */
package unnamed

import android.app.Application
import com.jallenia.ad.config.AdConfig
import com.jallenia.ad.util.MMKVUtil
import com.selvebex.car.R

/**
 * 应用的广告设置（res/values/settings.xml）、保存的隐私同意与开关。
 */
class AppAdConfig(
    /** 渠道；"004" 先等待 OAID，再拉取 V5 开关。 */
    var channel: String
) {
    fun isAgreed(): Boolean = MMKVUtil.get(KEY_AGREED, false) as Boolean

    fun agree() = MMKVUtil.save(KEY_AGREED, true)

    fun buildConfig(app: Application) = AdConfig(
        projectId = app.getString(R.string.ad_project_id),
        channel = channel,
        version = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "",
        appClient = app.getString(R.string.ad_app_client),
        isBlack = MMKVUtil.get("isBlack", "0") as String
    )

    private companion object {
        const val KEY_AGREED = "privacyAgreed"
    }
}

object AdConfigFactory {
    private lateinit var config: AppAdConfig

    /** Reads the settings; the app's start calls it. */
    fun init(app: Application) {
        config = AppAdConfig(app.getString(R.string.ad_channel))
    }

    fun config(): AppAdConfig = config
}
