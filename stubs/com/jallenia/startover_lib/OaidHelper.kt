/*
 * Stand-in for OaidHelper over the OAID device-identifier SDK, which only a phone has: it calls
 * back at once with the identifier that this device offers, its Settings.Secure ANDROID_ID, or
 * null where it has none. The SDK's certificate (accessPem) is not needed by it.
 */
package com.jallenia.startover_lib

import android.content.Context
import android.provider.Settings

class OaidHelper(private val callback: (String?) -> Unit) {

    fun getDeviceIds(context: Context, accessPem: String) {
        callback(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
    }
}
