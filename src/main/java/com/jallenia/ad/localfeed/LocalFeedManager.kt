/*
 * Shows the two feedback dialogs of a local ad through platform AlertDialogs. Each button or list
 * item hands control back through a callback. Cancel has no listener, so it runs neither callback
 * and only dismisses the dialog.
 */
package com.jallenia.ad.localfeed

import android.app.Activity
import android.app.AlertDialog
import com.jallenia.ad.R
import com.jallenia.ad.util.LogUtil

/**
 * 广告反馈弹窗：关闭广告，或选择不感兴趣的原因。
 */
object LocalFeedManager {

    fun showCloseDialog(activity: Activity, onClose: () -> Unit, onSuggest: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.feed_close_title)
            .setPositiveButton(R.string.feed_close) { _, _ -> onClose() }
            .setNeutralButton(R.string.feed_suggest) { _, _ -> onSuggest() }
            .setNegativeButton(R.string.feed_cancel, null)
            .show()
    }

    fun showSuggestionDialog(activity: Activity, onDone: () -> Unit) {
        val reasons = activity.resources.getStringArray(R.array.feed_reasons)
        AlertDialog.Builder(activity)
            .setTitle(R.string.feed_suggest_title)
            .setItems(reasons) { _, which ->
                LogUtil.d("LocalFeed", "feedback: ${reasons[which]}")
                // Any reason dismisses the dialog and calls onDone. The chosen reason is only
                // written to the log.
                onDone()
            }
            .setNegativeButton(R.string.feed_cancel, null)
            .show()
    }
}
