/*
 * Holds one interstitial ad as Gson maps it from JSON, and can be passed between Android
 * components as a Parcelable. All fourteen fields are nullable strings, and writeToParcel and the
 * Parcel constructor must handle them in the same order. layoutRes picks the display layout from
 * templateId, and isVideo tells whether a video URL is present. The companion object is the
 * Parcelable CREATOR and also holds the network codes that adPlatform is compared against.
 */
package com.jallenia.ad.net

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.annotation.LayoutRes
import com.jallenia.ad.R
import com.google.gson.annotations.SerializedName

@Keep
data class InsertBean(
    /**
     * 视频链接
     */
    @SerializedName("video_url")
    var videoUrl: String?,

    /**
     * 跳转类型
     */
    @SerializedName("jump_type")
    var jumpType: String?,

    /**
     * 跳转链接
     */
    @SerializedName("jump_url")
    var jumpUrl: String?,

    /**
     * 图片上链接
     */
    @SerializedName("top_url")
    var topUrl: String?,

    /**
     * 图片下链接
     */
    @SerializedName("down_url")
    var bottomUrl: String?,

    /**
     * 标题
     */
    var title: String?,

    /**
     * 简介
     */
    var intro: String?,

    /**
     * 模版ID
     */
    @SerializedName("template_id")
    var templateId: String?,

    /**
     * 品牌logo
     */
    @SerializedName("logo_url")
    var logoUrl: String?,

    /**
     * 按钮文案
     */
    @SerializedName("button_text")
    var buttonText: String?,

    /**
     * 按钮文字颜色
     */
    @SerializedName("button_text_color")
    var buttonTextColor: String?,

    /**
     * 按钮颜色
     */
    @SerializedName("button_color")
    var buttonColor: String?,

    /**
     * 按钮边框颜色
     */
    @SerializedName("button_border_color")
    var buttonBorderColor: String?,

    /**
     * 广告聚合平台
     * 1:穿山甲  3：优量汇  5：百度   7：快手
     */
    @SerializedName("ad_network")
    var adPlatform: String?

) : Parcelable {

    /**
     * Named CREATOR so Android finds the static CREATOR field it needs to rebuild instances from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<InsertBean> {

        //穿山甲
        const val ADN_CSJ = "1"

        //优量汇
        const val ADN_GDT = "3"

        //百度
        const val ADN_BAIDU = "5"

        //快手
        const val ADN_KS = "7"

        /**
         * Delegates to the Parcel constructor, which reads the fields back in writeToParcel's
         * order.
         */
        override fun createFromParcel(parcel: Parcel): InsertBean {
            return InsertBean(parcel)
        }

        override fun newArray(size: Int): Array<InsertBean?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Null or unknown ids fall back to the first template; for example "10" gives
     * layout_template_insert_3 and "12" gives layout_template_insert_1.
     */
    @get:LayoutRes
    val layoutRes: Int
        get() = when (templateId) {
            "8" -> R.layout.layout_template_insert_1
            "9" -> R.layout.layout_template_insert_2
            "10" -> R.layout.layout_template_insert_3
            "11" -> R.layout.layout_template_insert_4
            else -> R.layout.layout_template_insert_1
        }

    /**
     * Reads the strings in exactly the order writeToParcel writes them. Changing one side alone
     * shifts every later value into the wrong property.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Both null and an empty string count as no video.
     */
    fun isVideo() = !videoUrl.isNullOrEmpty()

    /**
     * This order is the layout the Parcel constructor reads. Null fields are written as null
     * markers, and readString returns them as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(videoUrl)
        parcel.writeString(jumpType)
        parcel.writeString(jumpUrl)
        parcel.writeString(topUrl)
        parcel.writeString(bottomUrl)
        parcel.writeString(title)
        parcel.writeString(intro)
        parcel.writeString(templateId)
        parcel.writeString(logoUrl)
        parcel.writeString(buttonText)
        parcel.writeString(buttonTextColor)
        parcel.writeString(buttonColor)
        parcel.writeString(buttonBorderColor)
        parcel.writeString(adPlatform)
    }

    /**
     * 0 means the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

}
