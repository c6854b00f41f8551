/*
 * Shows a full-screen interstitial ad described by an InsertBean that launch() puts in the
 * starting Intent. onCreate reads the bean back, then initView wires the views, starts the
 * top-image download and inflates and binds a LocalInsertAdTemplate. It then picks one of two
 * modes: a looping video with skip, feedback and mute buttons, or a static ad with only a close
 * icon. The isVideo flag set in onCreate limits the video pause, resume and release calls to the
 * video mode. Each button that closes the ad calls finish(), which fires the shared onAdClose
 * callback, and back presses are ignored.
 */
package com.jallenia.ad.insert

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.jallenia.ad.R
import com.jallenia.ad.SQAdBridge
import com.jallenia.ad.SQAdManager
import com.jallenia.ad.localfeed.LocalFeedManager
import com.jallenia.ad.net.InsertBean
import com.jallenia.ad.template.LocalInsertAdTemplate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory
import xyz.doikki.videoplayer.player.VideoView

class LocalInsertAdActivity : FragmentActivity() {
    
    private lateinit var topImageView: ImageView
    private lateinit var videoContainer: ViewGroup
    private lateinit var videoView: VideoView
    private lateinit var btnMute: ImageView
    private lateinit var btnFeedback: TextView
    private lateinit var btnSkip: TextView
    private lateinit var templateLayout: FrameLayout
    private lateinit var btnClose: ImageView
    
    private var isVideo = false

    lateinit var insertBean: InsertBean


    companion object {
        /**
         * Lives in the companion object, so one callback is shared by all instances and outlives
         * each activity; finish() invokes it, including the early finish when no bean was passed.
         */
        var onAdClose: (() -> Unit)? = null
        private const val EXTRA_INSERT_BEAN = "insertBean"
        
        fun launch(context: Context, data: InsertBean) {
            val intent = Intent(context, LocalInsertAdActivity::class.java).apply {
                putExtra(EXTRA_INSERT_BEAN, data)
            }
            context.startActivity(intent)
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_insert)
        
        // With no extra, the activity finishes before initView runs, so the lateinit views stay
        // unset; isVideo stays false, so onDestroy never touches videoView.
        insertBean = intent.getParcelableExtra(EXTRA_INSERT_BEAN) ?: run {
            finish()
            return
        }
        
        // Must be set before initView, which branches on it.
        isVideo = insertBean.isVideo()
        
        initView()
    }
    
    private fun initView() {
        topImageView = findViewById(R.id.top_image)
        videoContainer = findViewById(R.id.video_container)
        videoView = findViewById(R.id.video_view)
        btnMute = findViewById(R.id.btn_mute)
        btnFeedback = findViewById(R.id.btn_feedback)
        btnSkip = findViewById(R.id.btn_skip)
        templateLayout = findViewById(R.id.layout_template)
        btnClose = findViewById(R.id.icon_close)

        // The download runs asynchronously; the template and buttons below are set up without
        // waiting for it.
        loadImages()
    
        val style = insertBean.layoutRes
        val template = LocalInsertAdTemplate()
        // The bean's layoutRes goes to createView as the style, and the template is bound before
        // its view is attached to templateLayout.
        val view = template.createView(LayoutInflater.from(this), style)
        template.bindTemplate(this, insertBean)
        templateLayout.addView(view)
        
        if (isVideo) {
            videoContainer.visibility = View.VISIBLE
            btnClose.visibility = View.GONE
            initVideoView()
            btnSkip.setOnClickListener {
                finish()
            }

            btnFeedback.setOnClickListener {
                // The first lambda finishes the ad directly; the trailing one opens the suggestion
                // dialog, whose own callback also finishes.
                LocalFeedManager.showCloseDialog(this, { finish() }) {
                    LocalFeedManager.showSuggestionDialog(this) { finish() }
                }
            }
            btnMute.setOnClickListener {
                // The button's selected state stands for muted: starting unselected, the first tap
                // calls setMute(true) and selects it, and the next tap unmutes.
                val isMuted = it.isSelected
                videoView.setMute(!isMuted)
                it.isSelected = !isMuted
            }
        } else {
            videoContainer.visibility = View.GONE
            btnClose.visibility = View.VISIBLE
            btnClose.setOnClickListener {
                finish()
            }
        }
    }
    
    private fun initVideoView() {
        // With no videoUrl the player is never configured or started, although the container is
        // still shown and the lifecycle calls still reach videoView.
        insertBean.videoUrl?.let { videoUrl ->
            videoView.setPlayerFactory(ExoMediaPlayerFactory.create())
            videoView.setUrl(videoUrl)
            videoView.setVideoController(null) // No controls
            // Looping with no controller means playback stops only when the ad is closed or
            // paused.
            videoView.setLooping(true)
            videoView.start()
        }
    }
    
    private fun loadImages() {
        // The coroutine belongs to the activity's lifecycle, so it is cancelled on destroy;
        // exceptions are printed and the top image stays empty.
        lifecycleScope.launch {
            try {
                val topImageDeferred = async(Dispatchers.IO) {
                    downloadImage(insertBean.topUrl)
                }
                // With a single deferred, awaitAll returns a one-element list: index 0 is the
                // bitmap, or null for an empty URL or a cleared load.
                val images = awaitAll(topImageDeferred)
                images.getOrNull(0)?.let {
                    Glide.with(topImageView).load(it).into(topImageView)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    
    private suspend fun downloadImage(url: String?): Bitmap? {
        // A null or empty URL returns null without starting a Glide request.
        if (url.isNullOrEmpty()) return null
        return suspendCoroutine { continuation ->
            // Glide may clear the target after delivering it; resume only once
            var resumed = false
            Glide.with(this)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .skipMemoryCache(false)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // A second resume of the same continuation would throw
                        // IllegalStateException.
                        if (resumed) return
                        resumed = true
                        continuation.resume(resource)
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {
                        if (resumed) return
                        resumed = true
                        continuation.resume(null)
                    }
                })
        }
    }
    
    override fun finish() {
        super.finish()
        // Passing 0 for both animations closes the ad without a transition; onAdClose then runs on
        // every call to finish().
        overridePendingTransition(0, 0) 
        onAdClose?.invoke()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isVideo) {
            // The player is released only in video mode, matching the pause and resume guards.
            videoView.release()
        }
    }
    
    override fun onPause() {
        super.onPause()
        if (isVideo) {
            videoView.pause()
        }
    }
    
    override fun onResume() {
        super.onResume()
        if (isVideo) {
            videoView.resume()
        }
        // After a return from the background, one interstitial starts (SQAdBridge clears isFromBack).
        if (SQAdManager.isFromBack) {
            adBridge.startInterstitial(this)
        }
    }

    /**
     * Lazy, so the bridge is created only the first time onResume starts an interstitial.
     */
    private val adBridge by lazy {
        SQAdBridge(this)
    }
    
    /**
     * Because super is not called, the ad stays up and onAdClose is not fired until a button calls
     * finish().
     */
    override fun onBackPressed() {
        // Do nothing, prevent back press
    }
}
