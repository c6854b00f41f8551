/*
 * Shows a splash ad served from the app's own backend. startSplash numbers each call, asks
 * LocalAdConfig whether this call should load, fetches a random splash on the IO dispatcher,
 * caches up to three images through Glide, and then switches to Main to build the view. Inside
 * renderAd, a five-second countdown, the skip button, taps on the second or third image and an
 * optional shake all share one local isJump flag. Every path that ends the splash calls
 * onSplashAdFinished, and taps and shakes also open the ad's jump target.
 */
package com.jallenia.ad.splash

import android.content.Context
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.jallenia.ad.R
import com.jallenia.ad.SQAdManager
import com.jallenia.ad.config.LocalAdConfig
import com.jallenia.ad.config.LocalAdType
import com.jallenia.ad.localfeed.JumpHelper
import com.jallenia.ad.net.SplashBean
import com.jallenia.ad.util.AdReportUtil
import com.jallenia.ad.util.LogUtil
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

object LocalSplashManager {
    /**
     * Counts startSplash calls for the whole process. It is incremented before the config check,
     * so every call, including one that loads nothing, gets the next number, starting at 1.
     */
    private val splashAdCount = AtomicInteger(0)

    /**
     * 使用 Glide 异步加载网络图片并缓存
     * @param context 上下文
     * @param url 图片的 URL
     * @return 加载的本地文件
     */
    private suspend fun downloadImage(context: Context, url: String?): File? {
        // A null URL returns null without a Glide request. A failed load, or clearing the target
        // before delivery, resumes with null, so the caller gets no file rather than hanging. Only
        // the first of these callbacks resumes.
        return url?.let{
            suspendCoroutine { coroutine ->
                var resumed = false
                Glide.with(context)
                    .asFile() // 以文件形式获取缓存文件
                    .load(url)
                    .into(object : CustomTarget<File>() {
                        // asFile makes Glide hand back the cached file on disk, not a decoded
                        // image, so renderAd can load it again without another network fetch.
                        override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                            if (!resumed) { resumed = true; coroutine.resume(resource) }
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            if (!resumed) { resumed = true; coroutine.resume(null) }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                            if (!resumed) { resumed = true; coroutine.resume(null) }
                        }
                    })
            }
        }

    }

    /**
     * atan2(y, x) gives the direction of the (x, y) vector in degrees, from -180 to 180. For
     * example, x=3 and y=4 gives about 53.13, and x=0 and y=9.8 gives 90.
     */
    private fun getRotationAngle(x: Float, y: Float): Float {
        return Math.toDegrees(atan2(y.toDouble(), x.toDouble())).toFloat()
    }

    private fun isFinishing(view: View): Boolean {
        return (view.context as? FragmentActivity)?.isFinishing ?: false
    }

    /**
     * Must run on the main thread because it inflates and attaches views. The image files may be
     * null when their download failed. isJump is captured by every exit path below, so once one
     * path sets it, the countdown no longer reports the end.
     */
    private fun renderAd(
        bean: SplashBean,
        imgFile1: File?,
        imgFile2: File?,
        imgFile3: File?,
        activity: FragmentActivity,
        adContainer: ViewGroup,
        onShow: () -> Unit = { },
        onSplashAdFinished: (() -> Unit)?
    ) {
        var isJump = false
        val contentView = LayoutInflater.from(activity)
            .inflate(R.layout.layout_local_splash, adContainer, false)

        val iv1 = contentView.findViewById<ImageView>(R.id.iv1)
        val iv2 = contentView.findViewById<ImageView>(R.id.iv2)
        val iv3 = contentView.findViewById<ImageView>(R.id.iv3)
        val tvSkip = contentView.findViewById<View>(R.id.tv_skip)
        bean.img1_url?.let {
            // A GIF in the first slot is loaded from its URL, not from imgFile1. contains matches
            // ".gif" anywhere in the URL, query string included. Unlike iv2 and iv3, iv1 gets no
            // click listener.
            if(it.contains(".gif")){
                Glide.with(iv1)
                    .asGif()
                    .load(it)
                    .into(iv1)
            }else{
                Glide.with(iv1)
                    .load(imgFile1)
                    .into(iv1)
            }
        }

        // 加载 imgUrl2 图片
        bean.img2_url?.let {
            // The GIF branch decodes the already cached file as an animation. The plain branch
            // loads the same file as a still image.
            if(it.contains(".gif")){
                Glide.with(iv2)
                    .asGif()
                    .load(imgFile2)
                    .fitCenter()
                    .into(iv2)

            }else{
                Glide.with(iv2)
                    .load(imgFile2)
                    .fitCenter()
                    .into(iv2)
            }
            // A tap ends the splash before jumping, and it passes empty strings when the jump
            // fields are null. It leaves the shake listener registered until the countdown or the
            // lifecycle observer removes it.
            iv2.setOnClickListener {
                isJump = true
                onSplashAdFinished?.invoke()
                JumpHelper.jump(contentView.context, bean.jump_type ?: "", bean.jump_url ?: "")
            }
        }

        bean.img3_url?.let {
            if(it.contains(".gif")){
                Glide.with(iv3)
                    .asGif()
                    .load(imgFile3)
                    .fitCenter()
                    .into(iv3)
            }else{
                Glide.with(iv3)
                    .load(imgFile3)
                    .fitCenter()
                    .into(iv3)
            }
            iv3.setOnClickListener {
                isJump = true
                onSplashAdFinished?.invoke()
                JumpHelper.jump(contentView.context, bean.jump_type ?: "", bean.jump_url ?: "")
            }
        }

        var isShaking = false
        val sensorManager = contentView.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // 创建传感器事件监听器
        val sensorEventListener = object : SensorEventListener {
            // The values are accelerometer axes in m/s², and gravity alone gives a magnitude near
            // 9.8. For example, ax=3, ay=4, az=12 gives a magnitude of 13 and an angle of about
            // 53.13. With trigger=12 and angle=45, that reading fires.
            override fun onSensorChanged(event: SensorEvent?) {
                // 获取加速度数据
                val ax = event!!.values[0]
                val ay = event.values[1]
                val az = event.values[2]

                // 计算加速度模长（加速度大小）
                val acceleration = sqrt((ax * ax + ay * ay + az * az).toDouble())
                LogUtil.d("zfj", "acceleration:${acceleration}")
                // 计算旋转角度
                val angle = getRotationAngle(ax, ay)

                // 当加速度大于 trigger 且角度超过 angle 时，触发摇一摇抖动
                if (acceleration > bean.trigger && abs(angle) > bean.angle) {
                    // isShaking lets one sustained reading over both thresholds fire only once. A
                    // reading that drops below either threshold resets it.
                    if (!isShaking) {
                        isShaking = true
                        // 触发抖动事件
                        isJump = true
                        onSplashAdFinished?.invoke()
                        sensorManager.unregisterListener(this)
                        JumpHelper.jump(contentView.context, bean.jump_type ?: "", bean.jump_url ?: "")
                    }
                } else {
                    isShaking = false
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                // 可以在这里处理传感器精度变化事件
            }
        }
        // Only the string "1" turns shake detection on. Any other value leaves the listener
        // unregistered.
        if(bean.is_shake == "1"){
            // 注册传感器监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
            // A destroy before tick 0 cancels the countdown and skips onFinish, so it unregisters here.
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) sensorManager.unregisterListener(sensorEventListener)
            })
        }




        // Ticks 5, 4, 3, 2, 1, 0 arrive about a second apart. The tick at 0 ends the splash unless
        // a click, shake or skip has already set isJump, and sets it. onFinish repeats that guarded
        // call, which then does nothing, and also unregisters the shake listener.
        countDownCoroutines(5L, {
            LogUtil.d("zfj", "计时:${it}")
            if (it <= 0) {
                if (!isJump) {
                    isJump = true
                    onSplashAdFinished?.invoke()
                }
                sensorManager.unregisterListener(sensorEventListener)
            }
        }, {
            if (!isJump) {
                onSplashAdFinished?.invoke()
            }
            sensorManager.unregisterListener(sensorEventListener)
        }, scope = activity.lifecycleScope)

        // onShow runs before the content view is attached to the container.
        onShow()

        tvSkip.visibility = View.VISIBLE

        // The skip handler unregisters the shake listener before finishing, so a shake during the
        // exit cannot fire a jump.
        tvSkip.setOnClickListener {
            isJump = true
            sensorManager.unregisterListener(sensorEventListener)
            onSplashAdFinished?.invoke()
        }
        adContainer.visibility = View.VISIBLE
        adContainer.addView(contentView)

    }

    /**
     * 带有onFinish的倒计时协程
     * @param total  倒计时总秒数
     * @param onTick 返回剩余秒数
     * @param onFinish 倒计时结束的回调
     * @param scope  所在作用域
     */
    fun countDownCoroutines(
        total: Long,
        onTick: (Long) -> Unit,
        onFinish: () -> Unit,
        scope: CoroutineScope
    ): Job {

        // Emits total, total-1, …, 0, which is total+1 values, with a one-second delay after each,
        // including the last. For total=5, ticks arrive at about 0 to 5 seconds and completion at
        // about 6 seconds. The producer runs on Default, while onTick and onCompletion run on
        // Main. The returned Job cancels the countdown.
        return flow {
            for (i in total downTo 0) {
                emit(i)
                delay(1000)
            }
        }.flowOn(Dispatchers.Default)
            .onCompletion {
                // onCompletion also runs on cancellation. After a lifecycleScope is cancelled by
                // destroy, isActive is false, so onFinish is skipped.
                if (scope.isActive) {
                    onFinish.invoke()
                }
            }
            .onEach {
                onTick.invoke(it)
            }
            .flowOn(Dispatchers.Main)
            .launchIn(scope)
    }

    fun startSplash(activity: FragmentActivity,
                    adContainer: ViewGroup,
                    onShow: () -> Unit = { },
                    onSplashAdFinished: (() -> Unit)?) {
        // 当前广告count
        val splashAdNum = splashAdCount.incrementAndGet()
        // 获取本地广告的开关
        val isNeedLoad = LocalAdConfig.isNeedLoad(
            splashAdNum,
            LocalAdType.SPLASH
        )
        // When the config turns this call off, the splash ends at once and no request is made.
        if (isNeedLoad.not()) {
            onSplashAdFinished?.invoke()
            return
        }
        // Request parameters come from the global ad configuration and are sent to randomAdSplash.
        val map = HashMap<String, String>()
        map["projectId"] = SQAdManager.adConfig.projectId
        map["channel"] = SQAdManager.adConfig.channel
        map["version"] = SQAdManager.adConfig.version
        map["appClient"] = SQAdManager.adConfig.appClient
        // The launch is tied to the activity's lifecycleScope, so destroying the activity cancels
        // the request and the downloads.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Any failure, whether from the network, parsing or reading data, falls into the
                // catch block below.
                val ad = AdReportUtil.api.randomAdSplash(map).data
                // The downloads run one after another. Each suspends until Glide delivers, fails
                // or clears, and a null URL is skipped without a request.
                val imgFile1 = downloadImage(activity, ad.img1_url)
                val imgFile2 = downloadImage(activity, ad.img2_url)
                val imgFile3 = downloadImage(activity, ad.img3_url)

                withContext(Dispatchers.Main) {
                    renderAd(ad, imgFile1, imgFile2, imgFile3, activity, adContainer, onShow, onSplashAdFinished)
                }
            } catch (e: Exception) {
                // 代表本地广告没有加载
                LogUtil.e("xcy-load_localSplash-error")
                // On failure, the caller still receives onSplashAdFinished on the main thread, so
                // its flow continues as if no ad existed.
                withContext(Dispatchers.Main) { onSplashAdFinished?.invoke() }
            }
        }
    }

}
