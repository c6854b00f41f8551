/*
 * Hosts the Flutter UI and drives ad startup. onCreate overlays a hidden full-screen splash
 * container, then AdHelper starts with a network check and reports back through the AdInitListener
 * callbacks. onInitDone runs the local splash in that container and empties it when the splash
 * ends. showPrivacy asks for consent, and agreeing records it and calls init. Returning from the
 * background starts an interstitial in onResume.
 */
package com.selvebex.car

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.jallenia.ad.SQAdBridge
import com.jallenia.ad.SQAdManager
import com.jallenia.ad.splash.LocalSplashManager
import io.flutter.embedding.android.FlutterFragmentActivity
import unnamed.AdConfigFactory
import unnamed.AdHelper
import unnamed.AdInitListener

class MainActivity : FlutterFragmentActivity(), AdInitListener {

    private val adHelper by lazy { AdHelper(applicationContext) }

    /**
     * Read once and passed to both startWithNetworkCheck and init.
     */
    private val accessPem by lazy { getString(R.string.oaid_access_pem) }

    /** Holds the splash ad over the content. */
    private lateinit var splashContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added after Flutter's content so it sits above it; onInitDone's callback hides it again
        // and removes its children.
        splashContainer = FrameLayout(this).apply { visibility = View.GONE }
        addContentView(splashContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        adHelper.startWithNetworkCheck(application, accessPem, this)
    }

    override fun onResume() {
        super.onResume()
        if (SQAdManager.isFromBack) {
            SQAdBridge(this).startInterstitial(this)
        }
    }

    override fun onAdSdkInit() = Unit

    override fun onUmengInit() = Unit

    override fun onInitDone() {
        LocalSplashManager.startSplash(this, splashContainer) {
            splashContainer.visibility = View.GONE
            splashContainer.removeAllViews()
        }
    }

    override fun showPrivacy() {
        AlertDialog.Builder(this)
            .setTitle(R.string.privacy_title)
            .setMessage(R.string.privacy_message)
            .setCancelable(false)
            .setPositiveButton(R.string.privacy_agree) { _, _ ->
                AdConfigFactory.config().agree()
                // Disagree only dismisses the dialog, so init is not called on that path.
                adHelper.init(application, accessPem, this)
            }
            .setNegativeButton(R.string.privacy_disagree, null)
            .show()
    }
}
