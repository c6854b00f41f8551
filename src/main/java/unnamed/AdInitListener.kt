/*
 * Lets the app take part in ad setup through one callback per stage.
 */
package unnamed

/**
 * 广告初始化回调，由应用实现。
 */
interface AdInitListener {
    fun onAdSdkInit()

    fun onUmengInit()

    fun onInitDone()

    /** 合规开关要求先同意隐私政策：展示隐私政策，同意后调用 AdHelper.init。 */
    fun showPrivacy()
}
