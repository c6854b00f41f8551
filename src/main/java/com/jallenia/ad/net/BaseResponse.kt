/*
 * Wraps every server answer, and callers compare code with SUCCESS before they use data.
 */
package com.jallenia.ad.net

/**
 * 服务器应答外层：code 为 SUCCESS 时 data 有效。
 */
data class BaseResponse<T>(val code: Int, val msg: String?, val data: T) {
    companion object {
        const val SUCCESS = 200
    }
}
