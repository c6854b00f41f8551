/*
 * Gson fills these beans' nullable Boolean fields from the isBlack and isCompliant keys. The
 * public getters turn those values into "1"/"0" flags, and a null or absent value counts as "0".
 */
package com.jallenia.startover_lib.net

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 广告开关：isBlack() 与 isCompliant() 以 "1"/"0" 给出。
 */
@Keep
data class AdSwitchBean(
    val businessId: String?,
    val blackType: String?,
    @SerializedName("isBlack") private val black: Boolean?,
    val compliantAdInit: String?,
    @SerializedName("isCompliant") private val compliant: Boolean?
) {
    fun isBlack() = if (black == true) "1" else "0"

    fun isCompliant() = if (compliant == true) "1" else "0"
}

/** 黑名单核验结果。 */
@Keep
data class BlackIdBean(@SerializedName("isBlack") private val black: Boolean?) {
    fun isBlack() = if (black == true) "1" else "0"
}
