/*
 * Opens an ad's target address in whatever app on the device handles it.
 */
package com.jallenia.ad.localfeed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.jallenia.ad.util.LogUtil

object JumpHelper {
    /** Opens the ad's target with the system's VIEW intent; an empty address does nothing. */
    fun jump(context: Context, jumpType: String, jumpUrl: String) {
        if (jumpUrl.isEmpty()) return
        // NEW_TASK lets the start work from a context that is not an activity. If no app can
        // handle the address, the failure is logged rather than thrown to the caller.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LogUtil.e("no app opens $jumpUrl (jump type $jumpType)")
        }
    }
}
