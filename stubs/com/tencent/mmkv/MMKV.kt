/*
 * Stand-in for Tencent's MMKV, which is served only with Android-native libraries that don't load
 * on the JVM: the members that MMKVUtil calls, over a working store (the app's SharedPreferences
 * file "mmkv.default").
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    companion object {
        private lateinit var default: MMKV

        /** Opens the store; returns its folder, as MMKV does. */
        @JvmStatic
        fun initialize(context: Context): String {
            default = MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
            return context.filesDir.absolutePath + "/mmkv"
        }

        // Called before initialize, this stub throws Kotlin's
        // UninitializedPropertyAccessException, where MMKV throws IllegalStateException.
        @JvmStatic
        fun defaultMMKV(): MMKV = default
    }
}
