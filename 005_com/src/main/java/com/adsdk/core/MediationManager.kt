/*
 * Runs one-time SDK startup and picks the active mediation backend. initialize launches a
 * main-thread coroutine that loads config, starts APS and keyword handling, waits the given delay,
 * sets the WebView data suffix, then registers adapters unless markInitialized already ran.
 * markInitialized, called from elsewhere, finishes the state change, notifies the listener and
 * reports elapsed time. The current backend lives in MediationPreferences, which
 * refreshRemoteConfig updates.
 */
package com.adsdk.core

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.webkit.WebView
import com.adsdk.android.ads.OnSdkInitializationListener
import com.adsdk.android.ads.config.AdSdkConfig
import com.adsdk.android.ads.config.Mediation
import com.adsdk.android.ads.util.OxRemoteConfigHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MediationManager {
    /**
     * Moves NOT_INITIALIZED to INITIALIZING to INITIALIZED and never back.
     */
    private var status = InitState.NOT_INITIALIZED
    var startTimeMillis: Long = 0
        private set
    private val scope = MainScope()
    private var segments: Map<String, Any> = HashMap()
    private var initializationListener: OnSdkInitializationListener? = null
    private var webViewSuffixSet = false

    fun initialize(sdkInitializationDelayMs: Int, listener: OnSdkInitializationListener?) {
        // After completion, the listener stored by the first call is notified, not the one passed
        // now.
        if(status == InitState.INITIALIZED) {
            initializationListener?.onInitializationComplete()
            return
        }

        // A call during startup is dropped and its listener never stored, so it gets no callback.
        if(status == InitState.INITIALIZING) {
            return
        }

        Logger.logDebug("Ox Start initializing...")
        startTimeMillis = System.currentTimeMillis()
        status = InitState.INITIALIZING
        initializationListener = listener

        scope.launch {
            AdSdkConfig.loadConfig()

            setupMediation(AdSdkConfig.context)
            KeywordManager.getInstance().initialize(AdSdkConfig.context)

            // Only the wait moves to Dispatchers.Default; the rest runs on MainScope's main
            // dispatcher.
            withContext(Dispatchers.Default) {
                delay(sdkInitializationDelayMs.toLong())
            }

            configureWebView()

            // markInitialized may have run during the delay; adapters are then not registered.
            if (status == InitState.INITIALIZED) {
                return@launch
            }

            registerAdapters()
            UserValueManager3.getInstance().initWithStoredContext()
        }
    }

    fun configureWebView() {
        try {
            val config = AdSdkConfig
            val context = config.context
            if (context == null) {
                return
            }
            // setDataDirectorySuffix exists from API 28 and must be set once per process, before
            // any WebView is created.
            if (webViewSuffixSet || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return
            }
            val processName = SdkUtils.processName
            val packageId = context.packageName
            if (packageId != processName) {
                // If it is not the main process, set the data directory suffix
                WebView.setDataDirectorySuffix(processName.toString())
            }
            // Only set the data directory suffix once
            webViewSuffixSet = true
        } catch (ex: Throwable) {
            // Any failure, including setting the suffix too late, is only logged.
            Logger.logDebug("handleWebView error : " + ex.message)
        }
    }

    fun markInitialized() {
        if(status == InitState.INITIALIZED) {
            return
        }
        status = InitState.INITIALIZED
        Logger.logDebug("Ox Initialize completed")
        if(initializationListener != null) {
            initializationListener!!.onInitializationComplete()
        }

        // Duration counts from initialize's start; startTimeMillis is then reset, so later readers
        // measure from completion.
        val endTimeMillis = System.currentTimeMillis()
        val durationMillis = endTimeMillis - startTimeMillis
        startTimeMillis = System.currentTimeMillis()
        AdEventTracker.trackInitSdk(durationMillis)
    }

    fun isInitialized(): Boolean {
        return status == InitState.INITIALIZED
    }

    fun registerAdapters() {
        val admobInitializer = AdMobInitializer.getInstance()
        admobInitializer.initialize(AdSdkConfig.context)
        admobInitializer.setRunnable(EventTracker.getEnabled())
    }

    fun isMediationReady(mediation: Mediation): Boolean {
        val mediationAdapter = getAdapter(mediation)
        return mediationAdapter.isInitialized
    }

    fun saveMediation(mediation: Mediation) {
        MediationPreferences.setCurrentMediation(mediation)
    }

    fun refreshRemoteConfig() {
        OxRemoteConfigHelper.saveGdprTool()
        // Without a remote mediation, neither the stored mediation nor user-value periods change,
        // though the GDPR tool is still saved.
        val mediation = OxRemoteConfigHelper.getMediation() ?: return
        saveMediation(mediation)
        UserValueManager3.getInstance().initPeriodsFromRemoteConfig(
            AdSdkConfig.context
        )
    }

    fun setSegment(segment: Map<String, Any>) {
        segments = segment
    }

    fun getSegment(): Map<String, Any> {
        return segments
    }

    fun setupMediation(context: Context?) {
        // Only MAX is checked: APS starts when its APS app id is non-empty.
        val mediation = Mediation.MAX
        if (TextUtils.isEmpty(AdSdkConfig.getApsAppId(mediation))) {
            return
        }
        ApsAdManager.initAps(context, mediation)
    }

    fun getAdapter(mediation: Mediation): MediationAdapter {
        // The exhaustive when covers both constants, so a new Mediation value forces a branch
        // here.
        return when (mediation) {
            Mediation.MAX -> MaxAdapter2.getInstance()
            Mediation.ADMOB -> AdMobInitializer.getInstance()
        }
    }

    fun getCurrentAdapter(): MediationAdapter {
        val mediation = this.mediation2
        return getAdapter(mediation)
    }

    /**
     * No backing field; each read queries MediationPreferences again.
     */
    val mediation2: Mediation
        get() {
            return MediationPreferences.getMediation()
        }
}
