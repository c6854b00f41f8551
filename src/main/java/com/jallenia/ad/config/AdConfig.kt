package com.jallenia.ad.config

/**
 * 广告 SDK 配置：请求广告时上报的应用信息，以及保存的黑名单开关（"1" 为黑名单设备）。
 */
data class AdConfig(
    val projectId: String,
    val channel: String,
    val version: String,
    val appClient: String,
    val isBlack: String
)
