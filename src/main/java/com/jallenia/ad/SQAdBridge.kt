/*
 * Starts the local interstitial for one return from the background, and clears the manager's
 * return flag first so that the same return is not handled twice.
 */
package com.jallenia.ad

import androidx.fragment.app.FragmentActivity
import com.jallenia.ad.insert.LocalInsertAdManager

/**
 * 后台返回插屏：为一次后台返回启动一个插屏广告。
 */
class SQAdBridge(activity: FragmentActivity) {

    /** Clears SQAdManager.isFromBack, so that one return starts one interstitial. */
    fun startInterstitial(activity: FragmentActivity) {
        SQAdManager.isFromBack = false
        LocalInsertAdManager.startInsertAd(activity)
    }
}
