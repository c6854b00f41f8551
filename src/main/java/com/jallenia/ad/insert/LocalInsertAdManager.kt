/*
 * Fetches one random interstitial ad from the report API, but only when LocalAdConfig allows it
 * for the current request count, then opens LocalInsertAdActivity to show it. Every call bumps a
 * shared counter. Declined or failed requests end in onClose, so the caller's flow goes on. The
 * request runs on the IO dispatcher in the activity's lifecycle scope, and the callbacks and
 * launch switch back to the main thread.
 */
package com.jallenia.ad.insert

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.jallenia.ad.SQAdManager
import com.jallenia.ad.config.LocalAdConfig
import com.jallenia.ad.config.LocalAdType
import com.jallenia.ad.util.AdReportUtil
import com.jallenia.ad.util.LogUtil
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * @Describe 本地插屏广告管理器
 */
object LocalInsertAdManager {

    private val adCount = AtomicInteger(0) //广告加载次数

    fun startInsertAd(
        activity: FragmentActivity,
        onLoaded: () -> Unit = {},
        onShow: () -> Unit = {},
        onClose: () -> Unit = {}
    ) {
        // The first call gives 1, so the config check sees 1, 2, 3 in call order, declined calls
        // included.
        val count = adCount.incrementAndGet()
        if (!LocalAdConfig.isNeedLoad(count, LocalAdType.INSERT)) {
            onClose()
            return
        }

        val params = HashMap<String, String>().apply {
            this["projectId"] = SQAdManager.adConfig.projectId
            this["channel"] = SQAdManager.adConfig.channel
            this["version"] = SQAdManager.adConfig.version
            this["appClient"] = SQAdManager.adConfig.appClient
        }

        // Tied to the activity's lifecycle, so the request is cancelled if the activity is
        // destroyed first.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val insert = AdReportUtil.api.randomAdInsert(params).data
                withContext(Dispatchers.Main) {
                    onLoaded.invoke()
                    onShow.invoke()
                    // Set before launching so the activity has the close callback when it ends.
                    LocalInsertAdActivity.onAdClose = onClose
                    LocalInsertAdActivity.launch(activity, insert)
                }
            } catch (e: Exception) {
                LogUtil.e("xcy-load_localInsert-error")
                // A failed request skips onLoaded and onShow and only reports a close.
                withContext(Dispatchers.Main) { onClose() }
            }
        }
    }
}
