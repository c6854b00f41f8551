package com.selvebex.car

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex
import com.didichuxing.doraemonkit.util.Utils
import com.jallenia.ad.util.AdReportUtil
import com.jallenia.startover_lib.repository.ReportRepository
import com.tencent.mmkv.MMKV
import unnamed.AdConfigFactory

class MainApplication : Application() {
    /**
     * Secondary dex files must be installed before any class in them loads.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs after super so the base context is already attached.
        MultiDex.install(this)
    }

    /**
     * Sets up what the ad code reads: MMKV, DoKit's utilities (NetworkUtils), the ad settings and
     * the ad server's address for both clients.
     */
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        Utils.init(this)
        AdConfigFactory.init(this)
        val serverUrl = getString(R.string.ad_server_url)
        AdReportUtil.init(serverUrl)
        ReportRepository.init(serverUrl)
    }
}
