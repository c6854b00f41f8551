/*
 * Decides from the shared ad config whether a local splash or interstitial may be loaded.
 */
package com.jallenia.ad.config

import com.jallenia.ad.SQAdManager

enum class LocalAdType { SPLASH, INSERT }

object LocalAdConfig {
    /** Whether the count-th request of this type loads a local ad: never for a black-listed device. */
    fun isNeedLoad(count: Int, type: LocalAdType): Boolean = SQAdManager.adConfig.isBlack != "1"
}
