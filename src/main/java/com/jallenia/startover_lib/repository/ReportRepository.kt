/*
 * Wraps the report and switch endpoints so that each call returns an ApiResult instead of
 * throwing. call turns a 200 code into Success, any other code into Failure with the server's
 * message, and any exception, such as a dropped connection or an unparsable body, into Error. init
 * must run before the first request, because service is lateinit.
 */
package com.jallenia.startover_lib.repository

import com.jallenia.ad.net.BaseResponse
import com.jallenia.ad.util.AdReportUtil
import com.jallenia.startover_lib.net.AdSwitchBean
import com.jallenia.startover_lib.net.ApiResult
import com.jallenia.startover_lib.net.BlackIdBean
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * 上报与开关接口：设备信息上报、广告开关（V4/V5）、黑名单核验。
 */
object ReportRepository {
    private lateinit var service: ReportApi

    /** Points the report client at the server; the app's start hands it the server setting. */
    fun init(baseUrl: String) {
        service = AdReportUtil.retrofit(baseUrl).create(ReportApi::class.java)
    }

    suspend fun reportSysInfo(params: HashMap<String, String>) = call { service.reportSysInfo(params) }

    suspend fun getAdSwitchV4(params: HashMap<String, String>) = call { service.getAdSwitchV4(params) }

    suspend fun getAdSwitchV5(params: HashMap<String, String>) = call { service.getAdSwitchV5(params) }

    suspend fun getBlackId(params: HashMap<String, Any>) = call { service.getBlackId(params) }

    /**
     * For example, a body whose code is not 200 gives Failure with that code. A connection dropped
     * before any answer throws inside request() and comes back as Error.
     */
    private suspend fun <T> call(request: suspend () -> BaseResponse<T>): ApiResult<T> = try {
        val response = request()
        if (response.code == BaseResponse.SUCCESS) ApiResult.Success(response.data)
        else ApiResult.Failure(response.code, response.msg)
    } catch (e: Exception) {
        ApiResult.Error(e)
    }
}

interface ReportApi {
    @FormUrlEncoded
    @POST("report/sysinfo")
    suspend fun reportSysInfo(@FieldMap params: Map<String, String>): BaseResponse<Any?>

    @FormUrlEncoded
    @POST("switch/v4")
    suspend fun getAdSwitchV4(@FieldMap params: Map<String, String>): BaseResponse<AdSwitchBean>

    @FormUrlEncoded
    @POST("switch/v5")
    suspend fun getAdSwitchV5(@FieldMap params: Map<String, String>): BaseResponse<AdSwitchBean>

    @FormUrlEncoded
    @POST("black/check")
    suspend fun getBlackId(@FieldMap params: Map<String, @JvmSuppressWildcards Any>): BaseResponse<BlackIdBean>
}
