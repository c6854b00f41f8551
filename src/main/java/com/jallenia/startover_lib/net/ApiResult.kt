/*
 * Models a network call's outcome as one of three cases. Two inline helpers chain on it, success
 * and then failedAndError, so exactly one of their two blocks runs for any result.
 */
package com.jallenia.startover_lib.net

/**
 * 接口结果：服务器成功应答（Success）、服务器失败（Failure），或请求出错（Error：异常、无应答）。
 */
sealed class ApiResult<out T> {
    class Success<T>(val data: T) : ApiResult<T>()
    class Failure(val code: Int, val msg: String?) : ApiResult<Nothing>()
    class Error(val error: Throwable) : ApiResult<Nothing>()
}

/** Runs [block] with the data only on a success, and hands the result on to [failedAndError]. */
inline fun <T> success(result: ApiResult<T>, block: (T) -> Unit): ApiResult<T> {
    if (result is ApiResult.Success) block(result.data)
    return result
}

/** Runs [block] on a server failure or an error. */
inline fun failedAndError(result: ApiResult<*>, block: () -> Unit) {
    if (result !is ApiResult.Success) block()
}
