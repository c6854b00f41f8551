package com.jallenia.ad.net

import androidx.annotation.Keep

/**
 * 开屏广告：三张图片、跳转目标，以及摇一摇的加速度阈值 trigger 与角度阈值 angle（is_shake 为 "1" 时开启）。
 */
@Keep
data class SplashBean(
    val img1_url: String?,
    val img2_url: String?,
    val img3_url: String?,
    val jump_type: String?,
    val jump_url: String?,
    val trigger: Double,
    val angle: Float,
    val is_shake: String?
)
