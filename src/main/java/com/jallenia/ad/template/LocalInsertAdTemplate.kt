/*
 * Builds the body of an interstitial ad. createView inflates the chosen layout and keeps its root,
 * then bindTemplate fills that root from an InsertBean, so createView must run first or the
 * lateinit view throws. Images load through Glide, and colour strings that don't parse are
 * dropped. A tap anywhere on the root opens the ad's target.
 */
package com.jallenia.ad.template

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.bumptech.glide.Glide
import com.jallenia.ad.R
import com.jallenia.ad.localfeed.JumpHelper
import com.jallenia.ad.net.InsertBean

/**
 * 插屏广告模版：按 templateId 的布局展示标题、简介、logo、下图与按钮，点击跳转广告目标。
 */
class LocalInsertAdTemplate {
    private lateinit var view: View

    fun createView(inflater: LayoutInflater, @LayoutRes layoutRes: Int): View {
        // The layout is inflated with no parent, so the caller must add the returned view to its
        // own container.
        view = inflater.inflate(layoutRes, null, false)
        return view
    }

    fun bindTemplate(activity: Activity, bean: InsertBean) {
        view.findViewById<TextView>(R.id.tv_title).text = bean.title
        view.findViewById<TextView>(R.id.tv_intro).text = bean.intro
        loadImage(view.findViewById(R.id.iv_logo), bean.logoUrl)
        loadImage(view.findViewById(R.id.iv_bottom), bean.bottomUrl)
        val button = view.findViewById<TextView>(R.id.tv_button)
        button.text = bean.buttonText
        color(bean.buttonTextColor)?.let { button.setTextColor(it) }
        button.background = GradientDrawable().apply {
            // This converts 12 dp to pixels; at a density of 3.0 the radius is 36 px.
            cornerRadius = 12 * activity.resources.displayMetrics.density
            // A missing or unparsable fill colour leaves the button transparent. The 2 px border
            // is drawn only when its colour parses.
            setColor(color(bean.buttonColor) ?: Color.TRANSPARENT)
            color(bean.buttonBorderColor)?.let { setStroke(2, it) }
        }
        view.setOnClickListener {
            JumpHelper.jump(activity, bean.jumpType ?: "", bean.jumpUrl ?: "")
        }
    }

    private fun loadImage(imageView: ImageView, url: String?) {
        if (!url.isNullOrEmpty()) Glide.with(imageView).load(url).into(imageView)
    }

    /** Colours come as strings such as "#FF5722"; one that doesn't parse is left out. */
    private fun color(value: String?): Int? = value?.let { runCatching { Color.parseColor(it) }.getOrNull() }
}
