/*
 * Sets up the Retrofit client for the local ad endpoints. init builds api from the server address,
 * and both ad requests post form fields and get a BaseResponse back. retrofit is also used by
 * ReportRepository, so both clients share the same Gson converter setup.
 */
package com.jallenia.ad.util

import com.jallenia.ad.net.BaseResponse
import com.jallenia.ad.net.InsertBean
import com.jallenia.ad.net.SplashBean
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * 本地广告接口：从广告服务器随机取一条开屏或插屏广告。
 */
object AdReportUtil {
    lateinit var api: AdApi
        private set

    /** Points the ad client at the ad server; the app's start hands it the server setting. */
    fun init(baseUrl: String) {
        api = retrofit(baseUrl).create(AdApi::class.java)
    }

    /**
     * Retrofit rejects a base address whose path does not end in a slash.
     */
    fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}

interface AdApi {
    @FormUrlEncoded
    @POST("ad/splash")
    suspend fun randomAdSplash(@FieldMap params: Map<String, String>): BaseResponse<SplashBean>

    @FormUrlEncoded
    @POST("ad/insert")
    suspend fun randomAdInsert(@FieldMap params: Map<String, String>): BaseResponse<InsertBean>
}
