/*
 * Holds the ad SDK's shared state: the config that every request reads, the device OAID, and a
 * flag that a process-level lifecycle observer raises when the app comes back from the background.
 * init must run before anything reads adConfig, because the lateinit field throws until it is set.
 * updateAdConfig swaps the config in later, for example after the black-list flag changes.
 */
package com.jallenia.ad

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.jallenia.ad.config.AdConfig
import com.jallenia.ad.util.LogUtil

/**
 * 广告 SDK 入口：保存广告配置与 OAID，并跟踪应用是否从后台返回。
 */
object SQAdManager {
    private const val TAG = "SQAdManager"

    lateinit var adConfig: AdConfig
        private set

    /** 设备 OAID，就绪后由 onOAIDReady 写入。 */
    var oaid: String = ""
        private set

    /** 应用从后台返回时置 true；SQAdBridge 为这次返回启动插屏时清除。 */
    @Volatile
    var isFromBack = false

    private var wentBack = false

    /**
     * A stop must come before a start for the start to count, so the first launch's ON_START
     * leaves isFromBack false.
     */
    private val backObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> wentBack = true
            Lifecycle.Event.ON_START -> if (wentBack) {
                wentBack = false
                isFromBack = true
            }
            else -> Unit
        }
    }

    /** Must run on the main thread: it observes the process lifecycle. */
    fun init(app: Application, config: AdConfig) {
        adConfig = config
        ProcessLifecycleOwner.get().lifecycle.addObserver(backObserver)
        LogUtil.d(TAG, "init ${app.packageName}: $config")
    }

    fun onOAIDReady(oaid: String) {
        this.oaid = oaid
    }

    fun updateAdConfig(config: AdConfig) {
        adConfig = config
    }
}
