package com.selvebex.car

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

class MainApplication : Application() {
    /**
     * Secondary dex files must be installed before any class in them loads.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs after super so the base context is already attached.
        MultiDex.install(this)
    }
}
