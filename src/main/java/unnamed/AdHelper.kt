package unnamed

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jallenia.ad.SQAdManager
import com.jallenia.ad.util.MMKVUtil
import com.jallenia.startover_lib.OaidHelper
import com.jallenia.startover_lib.net.failedAndError
import com.jallenia.startover_lib.net.success
import com.jallenia.startover_lib.repository.ReportRepository
import com.didichuxing.doraemonkit.util.NetworkUtils
import com.google.gson.Gson
import com.hncj.android.sysinfo.CpuDataNativeProvider
import com.umeng.commonsdk.UMConfigure
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 广告与 OAID 初始化控制器。
 *
 * 标记：
 * - `started`：防重入，true 时不再重复启动开关拉取。
 * - `ready`：就绪位，true 时表示“广告开关结果已落地 MMKV”；可用 `setReady/isReady` 控制/查询。
 */
class AdHelper(private val context: Context) {
    /** 日志 Tag。 */
    private val TAG = "AdHelperTag"

    /** 主线程 Handler：用于 init 流程的 `postDelayed(...,0)`。 */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** 调度器（默认Main）。*/
    private val scope by lazy { ProcessLifecycleOwner.get().lifecycleScope }

    /** 就绪标记：广告开关结果写入 MMKV 后置 true。 */
    @Volatile private var ready: Boolean = false

    /** 防重入：true 表示已启动一次开关拉取，避免重复请求。 */
    private var started: Boolean = false

    /** 定时器：用于网络轮询。 */
    private var networkTimer: Timer? = null

    /** 定时器：用于广告开关轮询。 */
    private var adTimer: Timer? = null

    /** 设置就绪标记。 */
    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    /** 查询就绪标记。 */
    fun isReady(): Boolean {
        return ready
    }

    /** 初始化广告SDK。 */
    private fun initAdSdk(app: Application, adListener: AdInitListener) {
        val config = AdConfigFactory.config().buildConfig(app)
        SQAdManager.init(app, config)
        adListener.onAdSdkInit()
        AdPrefs.markAdInitialized()
    }

    /** 初始化友盟 SDK。 */
    private fun initUmengSdk(app: Application, adListener: AdInitListener) {
        AdLog.d(TAG, "初始化um")
        UmengInit.init(app)
        adListener.onUmengInit()
    }

    private fun isChannel004(): Boolean {
        return AdConfigFactory.config().channel == "004"
    }

    private fun isSysInfoReported(): Boolean = MMKVUtil.get("sysinfoRepoted", false) as Boolean

    /** 初始化链路（广告SDK + 友盟SDK + OAID）。 */
    private fun doInit(app: Application, accessPem: String, adListener: AdInitListener) {
        // 初始化广告SDK。
        initAdSdk(app, adListener)
        initUmengSdk(app, adListener)

        if (!isChannel004()) {
            fetchOaid(app, accessPem)
        } else {
            val oaid = AdPrefs.cachedOaid()
            if (oaid.isNotEmpty()) {
                SQAdManager.onOAIDReady(oaid)
                reportSysInfo(oaid)
            }
        }
        adListener.onInitDone()
    }

    private fun reportSysInfo(oaid: String) {
        if (isSysInfoReported()) {// 已上报过
            return
        } else {
            scope.launch {
                val params = HashMap<String, String>().apply {
                    this["oaid"] = oaid
                    this["cpuName"] = CpuDataNativeProvider.getCpuName()
                    this["isRooted"] = DeviceChecks.isRooted().toFlag()
                    val battery = BatteryStatus.from(context)
                    this["isCharging"] = battery.isCharging().toFlag()
                    this["chargingType"] = battery.chargingType().toString()
                    this["adbEnabled"] = DeviceChecks.isAdbEnabled(context).toFlag()
                    this["hasSimCard"] = DeviceChecks.hasSimCard(context).toFlag()
                    this["hasVpn"] = DeviceChecks.hasVpn(context).toFlag()
                    this["hasProxy"] = DeviceChecks.hasProxy(context).toFlag()
                }

                AdLog.d(TAG, "上报设备信息。")// 只有未上报成功才会打印
                val result = ReportRepository.reportSysInfo(params)
                success(result) {
                    AdLog.d(TAG, "上报设备信息成功！")
                    markSysInfoReported()
                }
            }
        }
    }

    private fun markSysInfoReported() {
        MMKVUtil.save("sysinfoRepoted", true)
    }

    private fun startAdConfig(app: Application, accessPem: String, adListener: AdInitListener) {
        if (isChannel004()) {
            // 在 IO 上等待 oaid，随后拉取广告开关并启动轮询。
            scope.launch(Dispatchers.IO) {
                val oaid = awaitOaid(app)            // may be null or empty
                if (!oaid.isNullOrEmpty()) {
                    // oaid 存在，上报sysInfo
                    reportSysInfo(oaid)
                }
                // 如果没能读取到 oaid，继续后续流程。
                getAdSwitchV5(oaid)
                startAdPoll(app, accessPem, adListener)
            }
        } else {
            fetchAppConfig(AdPrefs.cachedOaid())
            startAdPoll(app, accessPem, adListener)
        }
    }

    /** 隐私策略检测 + 根据配置决定是否初始化 SDK */
    private fun checkPrivacyAndInit(
        app: Application,
        accessPem: String,
        adListener: AdInitListener
    ) {
        val isAgree = AdConfigFactory.config().isAgreed()
        val isCompliant = MMKVUtil.get("isCompliant", "0")
        if (isAgree) {// 隐私策略已同意，则直接初始化。
            AdLog.d(TAG, "isAgree:true")
            mainHandler.postDelayed({
                doInit(app, accessPem, adListener)
            }, 0)
        } else {
            // 隐私策略，未同意。判断合规开关,若配置为1进不允许初始化合规：开启后，若当前是未同意则不进行初始化
            AdLog.d(TAG, "isAgree:false")
            if (isCompliant != "1") {
                //包外，需要初始化
                AdLog.d(TAG, "**外，初始化")
                mainHandler.postDelayed({
                    doInit(app, accessPem, adListener)
                }, 0)
            } else {
                // 包内，弹出隐私策略
                AdLog.d(TAG, "**内，showYinSi")
                adListener.showPrivacy()
            }
        }
    }

    /** 优先从 MMKV 取 OAID；无则通过友盟获取，完成后上报设备信息并拉取黑名单。 */
    private fun fetchOaid(app: Application, accessPem: String) {
        // 优先从 MMKV 取 OAID
        val appOaidMmkv = MMKVUtil.get("appOaid", "") as String

        if (!TextUtils.isEmpty(appOaidMmkv)) {
            AdLog.d(TAG, "存在oaid:上报")
            SQAdManager.onOAIDReady(appOaidMmkv)
        } else {
            AdLog.d(TAG, "不存在oaid:开始通过友盟获取")
            val onOaidReady = { oaid: String ->
                MMKVUtil.save("appOaid", oaid)
                SQAdManager.onOAIDReady(oaid)

                reportSysInfo(oaid)

                fetchBlackId(app, oaid)
            }

            UMConfigure.getOaid(app) { oaid ->
                onUmengOaid(accessPem, onOaidReady, oaid)
            }
        }
    }

    /** 友盟 OAID 回调处理。 */
    private fun onUmengOaid(
        accessPem: String,
        onOaidReady: (String) -> Unit,
        oaid: String?
    ) {
        if (oaid.isNullOrEmpty()) {
            AdLog.d(TAG, "通过友盟获取OAID失败, 使用OAID SDK获取。")

            OaidHelper { sdkOaid ->
                onOaidSdkResult(sdkOaid, onOaidReady)
            }.getDeviceIds(context, accessPem)
        } else {
            AdLog.d(TAG, "通过友盟获取OAID成功, oaid $oaid")
            AdLog.i("dev-oaid: $oaid")
            onOaidReady(oaid)
        }
    }

    /** OAID SDK 回调结果处理。 */
    private fun onOaidSdkResult(
        oaid: String?,
        onOaidReady: (String) -> Unit
    ) {
        if (!oaid.isNullOrEmpty()) {
            AdLog.d(TAG, "通过OAID SDK获取OAID成功, oaid $oaid")
            onOaidReady(oaid)
        } else {
            AdLog.d(TAG, "通过OAID SDK获取OAID失败。")
        }
    }

    private fun startAdPoll(app: Application, accessPem: String, adListener: AdInitListener) {
        adTimer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                if (isReady()) {
                    this.cancel()
                    adTimer?.cancel()
                    mainHandler.post {
                        // 开关就绪后，检查隐私策略并初始化
                        checkPrivacyAndInit(app, accessPem, adListener)
                    }
                }
            }
        }
        adTimer?.schedule(task, 0, 100)
    }

    /** 网络请求：获取广告开关开关（任一入口仅启动一次，避免重复） */
    private fun fetchAppConfig(oaid: String?) {
        if (started) return
        started = true

        scope.launch {
            val params = HashMap<String, String>().apply {
                this["oaid"] = oaid.orEmpty()  //获取OAID
                this["businessId"] = AdPrefs.businessId()
                this["cpuName"] = CpuDataNativeProvider.getCpuName()
                this["isRooted"] = DeviceChecks.isRooted().toFlag()
                val battery = BatteryStatus.from(context)
                this["isCharging"] = battery.isCharging().toFlag()
                this["chargingType"] = battery.chargingType().toString()
                this["adbEnabled"] = DeviceChecks.isAdbEnabled(context).toFlag()
                this["hasSimCard"] = DeviceChecks.hasSimCard(context).toFlag()
                this["hasVpn"] = DeviceChecks.hasVpn(context).toFlag()
                this["hasProxy"] = DeviceChecks.hasProxy(context).toFlag()
            }

            val result = ReportRepository.getAdSwitchV4(params)

            val checked = success(result) { config ->
                MMKVUtil.save("businessId", "${config.businessId}")
                MMKVUtil.save("blackType", "${config.blackType}")
                MMKVUtil.save("isBlack", "${config.isBlack()}")
                MMKVUtil.save("compliantAdInit", "${config.compliantAdInit}")
                MMKVUtil.save("isCompliant", "${config.isCompliant()}")
                setReady(true)
            }

            failedAndError(checked) {
                MMKVUtil.save("businessId", "")
                MMKVUtil.save("blackType", "0")
                MMKVUtil.save("isBlack", "0")
                MMKVUtil.save("compliantAdInit", "1")
                MMKVUtil.save("isCompliant", "0")
                setReady(true)
            }
        }
    }

    private suspend fun getAdSwitchV5(oaid: String?) {
        val params = HashMap<String, String>().apply {
            this["oaid"] = oaid.orEmpty()  //获取OAID
            this["businessId"] = AdPrefs.businessId()
            this["cpuName"] = CpuDataNativeProvider.getCpuName()
            this["isRooted"] = DeviceChecks.isRooted().toFlag()
            val battery = BatteryStatus.from(context)
            this["isCharging"] = battery.isCharging().toFlag()
            this["chargingType"] = battery.chargingType().toString()
            this["adbEnabled"] = DeviceChecks.isAdbEnabled(context).toFlag()
            this["hasSimCard"] = DeviceChecks.hasSimCard(context).toFlag()
            this["hasVpn"] = DeviceChecks.hasVpn(context).toFlag()
            this["hasProxy"] = DeviceChecks.hasProxy(context).toFlag()
        }

        val result = ReportRepository.getAdSwitchV5(params)

        val checked = success(result) { config ->
            MMKVUtil.save("businessId", "${config.businessId}")
            MMKVUtil.save("blackType", "${config.blackType}")
            MMKVUtil.save("isBlack", "${config.isBlack()}")
            MMKVUtil.save("compliantAdInit", "${config.compliantAdInit}")
            MMKVUtil.save("isCompliant", "${config.isCompliant()}")
            setReady(true)
        }

        failedAndError(checked) {
            MMKVUtil.save("businessId", "")
            MMKVUtil.save("blackType", "0")
            MMKVUtil.save("isBlack", "0")
            MMKVUtil.save("compliantAdInit", "1")
            MMKVUtil.save("isCompliant", "0")
            setReady(true)
        }
    }

    /** 网络请求：获取核验黑名单 */
    private fun fetchBlackId(app: Application, oaid: String) {
        scope.launch {
            // 从MMKV取 businessId
            val businessId = MMKVUtil.get("businessId", "") as String
            val params = hashMapOf<String, Any>(
                "oaid" to oaid,
                "businessId" to businessId
            )

            // 从MMKV取值，如有，才上报
            val blackType = MMKVUtil.get("blackType", "") as? String ?: ""
            val isBlack = MMKVUtil.get("isBlack", "") as? String ?: ""

            if (blackType.isNotEmpty()) params["blackType"] = blackType
            if (isBlack.isNotEmpty()) params["isBlack"] = isBlack

            AdLog.d(TAG, "获取BlackId")
            val result = ReportRepository.getBlackId(params)

            val checked = success(result) { config ->
                MMKVUtil.save("isBlack", "${config.isBlack()}")
                AdLog.d(TAG, "获取BlackId成功：" + Gson().toJson(config))
                // 成功后再更新 AdConfig
                SQAdManager.updateAdConfig(AdConfigFactory.config().buildConfig(app))
            }

            failedAndError(checked) {
                AdLog.d(TAG, "获取BlackId失败")
                // 失败也更新
                SQAdManager.updateAdConfig(AdConfigFactory.config().buildConfig(app))
            }
        }
    }

    /**
     * Suspends until the OAID lookup finishes.
     *
     * Resume condition:
     * - If MMKV already has a non-empty OAID → resumes with it immediately.
     * - Otherwise triggers UMConfigure.getOaid(); when the SDK calls back it
     *   resumes with the reported value (may be null or empty), saving and
     *   logging it when non-empty.
     */
    private suspend fun awaitOaid(context: Context): String? = suspendCoroutine { cont ->
        val t0 = System.currentTimeMillis()

        val mmkvOaid = MMKVUtil.get("appOaid", "") as String
        if (mmkvOaid.isEmpty()) {
            AdLog.d(TAG, "不存在oaid:通过友盟SDK开始获取")
            UMConfigure.getOaid(context) { oaid ->
                if (!oaid.isNullOrEmpty()) {
                    AdLog.i("dev-oaid:$oaid ，时长： ${System.currentTimeMillis() - t0} ms.")
                    MMKVUtil.save("appOaid", oaid)
                }
                cont.resume(oaid)
            }
        } else {
            AdLog.d(TAG, "存在oaid")
            cont.resume(mmkvOaid)
        }
    }

    /**
     * 初始化广告SDK + 初始化友盟SDK + OAID 处理
     *
     * @param app Application instance used by SDKs.
     * @param accessPem 友盟获取 OAID 失败时，传给 OAID SDK 使用。
     * @param adListener 初始化回调
     */
    fun init(app: Application, accessPem: String, adListener: AdInitListener) {
        // 初始化广告SDK + 友盟 SDK + OAID
        doInit(app, accessPem, adListener)

    }

    /**
     * 启动流程：
     * - 等待网络 → 拉取广告开关 → 轮询开关就绪 →（主线程）隐私策略检查与初始化
     */
    fun startWithNetworkCheck(app: Application, accessPem: String, adListener: AdInitListener) {
        // 重置防重入与就绪位，确保“每次调用”都完整跑一遍流程。
        started = false
        ready = false

        // 先检查是否可联网。
        var connected = NetworkUtils.isConnected()
        if (!connected) {  // 无网络，轮询网络，直到有网络。
            networkTimer = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    connected = NetworkUtils.isConnected()
                    if (connected) {
                        this.cancel()
                        networkTimer?.cancel()
                        mainHandler.postDelayed({
                            startAdConfig(app, accessPem, adListener)
                        }, 0)
                    }
                }
            }
            networkTimer?.schedule(task, 0, 100)
        } else {// 有网络，直接启动流程（主线程 delay=0）
            mainHandler.postDelayed({
                startAdConfig(app, accessPem, adListener)
            }, 0)
        }
    }
}
