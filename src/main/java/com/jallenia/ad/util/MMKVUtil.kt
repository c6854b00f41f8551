/*
 * Stores small values in MMKV's default instance, which is looked up again on every call.
 */
package com.jallenia.ad.util

import com.tencent.mmkv.MMKV

/**
 * MMKV 读写：值的类型跟随默认值（Boolean 或 String）。
 */
object MMKVUtil {
    private val mmkv: MMKV get() = MMKV.defaultMMKV()

    /**
     * A Boolean default reads a bool. Any other default reads a string: for example, a default of
     * "0" returns "0" when the key is absent.
     */
    fun get(key: String, default: Any): Any = when (default) {
        is Boolean -> mmkv.decodeBool(key, default)
        else -> mmkv.decodeString(key, default.toString()) ?: default
    }

    fun save(key: String, value: Any) {
        when (value) {
            is Boolean -> mmkv.encode(key, value)
            else -> mmkv.encode(key, value.toString())
        }
    }
}
