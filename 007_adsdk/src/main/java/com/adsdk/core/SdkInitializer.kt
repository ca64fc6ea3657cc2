package com.adsdk.core

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import com.adsdk.android.ads.OnSdkInitializationListener
import com.adsdk.android.ads.config.AdSdkConfig
import com.adsdk.android.ads.config.Mediation
import com.adsdk.android.ads.config.OxRemoteConfigHelper
import com.adsdk.android.ads.events.OxFirebaseEventTracker
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages the initialization lifecycle of the SDK.
 *
 * Handles async config parsing, component activation, initialization callbacks,
 * and mediation listener registry.
 */
internal object SdkInitializer {

    /** The current initialization state. */
    private var initState: InitState = InitState.NOT_INITIALIZED

    /** List of callbacks to be notified when initialization completes. */
    private val initListeners = CopyOnWriteArrayList<OnSdkInitializationListener>()

    /** Indicates whether the WebView data directory suffix has been set. */
    private var webViewSuffixSet = false

    /** Timestamp when the current initialization process started. */
    private var initStartTime: Long = 0

    /** Timestamp recording when initialization was initiated. */
    var initTimestamp: Long = 0
        private set

    /** Current user segment attributes provided for targeting. */
    var segments: Map<String, Any> = HashMap()
        private set

    /** Registered callbacks invoked after remote config is refreshed. */
    private val callbacks = mutableListOf<RemoteConfigCallback>()

    /** Thread-safe registry mapping each mediation platform to its registered listeners. */
    private val mediationListeners = ConcurrentHashMap<Mediation, CopyOnWriteArrayList<MediationListener>>()

    /** Coroutine scope for async initialization tasks. */
    private val scope = MainScope()

    /**
     * Initialize SDK.
     *
     * @param timeOut    delay in milliseconds before the components are initialized.
     * @param listener  listener to be notified after initialization completed.
     */
    fun initialize(timeOut: Int, listener: OnSdkInitializationListener?) {
        // A late caller is answered at once and never stored, because markInitialized has already
        // notified and cleared the listener list.
        if (initState == InitState.INITIALIZED) {
            listener?.onInitializationComplete()
            return
        }

        if (listener != null) addInitListener(listener)
        // The listener is queued before this check, so a caller arriving while a run is in
        // progress is still notified, and no second launch starts.
        if (initState == InitState.INITIALIZING) return

        AdLog.debug("Ox Start initializing...")
        initStartTime = System.currentTimeMillis()
        initTimestamp = System.currentTimeMillis()
        // The state is set before launching, so calls made while the coroutine is pending see
        // INITIALIZING and only queue their listener.
        initState = InitState.INITIALIZING

        scope.launch {
            // Config parsing is awaited first because activateMediation and the later steps read
            // AdSdkConfig.
            AdSdkConfig.parseConfigAsync()

            activateMediation(AdSdkConfig.context)
            KeywordsAndUserPropertiesManager.getInstance().initialize(AdSdkConfig.context)
            // The wait runs on Default and then execution resumes on the main dispatcher. For
            // example, timeOut 3000 holds module setup about 3 s after parsing.
            withContext(Dispatchers.Default) {
                delay(timeOut.toLong())
            }
            // The platform requires the WebView data directory suffix to be set before any WebView
            // is created in the process.
            configureWebViewSuffix()

            // markInitialized may have run during the wait. In that case module setup is skipped.
            if (initState == InitState.INITIALIZED) {
                return@launch
            }

            // Initialize components
            initializeModules()
        }
    }

    /**
     * Sets the process name as WebView data directory suffix when running outside the main process.
     */
    fun configureWebViewSuffix() {
        try {
            val ctx = AdSdkConfig.context
            // The flag is set even in the main process, so this check runs at most once per
            // process. It only applies on API 28 and above.
            if (ctx != null && !webViewSuffixSet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val processName = AppUtils.getProcessName()
                // The main process keeps the default directory, and every other process gets its
                // own, because the platform forbids sharing one across processes.
                if (ctx.packageName != processName) {
                    WebView.setDataDirectorySuffix(processName.toString())
                }
                webViewSuffixSet = true
            }
        } catch (throwable: Throwable) {
            AdLog.debug("handleWebView error : " + throwable.message)
        }
    }

    /**
     * Marks the SDK as initialized and notifies all registered listeners.
     */
    fun markInitialized() {
        if (initState == InitState.INITIALIZED) {
            return
        }
        initState = InitState.INITIALIZED
        AdLog.debug("Ox Initialize completed")
        // notify all listeners and clear the registered listeners.
        val copy = ArrayList<OnSdkInitializationListener>(initListeners)
        initListeners.clear()
        for (listener in copy) {
            listener.onInitializationComplete()
        }

        // track init time.
        val initTime = System.currentTimeMillis() - initStartTime
        initStartTime = System.currentTimeMillis()
        AdEventReporter.reportInitSdk(initTime)
    }

    val isInitialized: Boolean
        /**
         * Checks if the SDK has been initialized.
         *
         * @return `true` if initialized, `false` otherwise.
         */
        get() = initState == InitState.INITIALIZED

    /**
     * Initializes internal modules and components.
     */
    fun initializeModules() {
        val nextGen = NextGenInitializer.getInstance()
        nextGen.initialize(AdSdkConfig.context)
        // This copies the dispatcher flag once. Later setEnabled calls are not passed on.
        nextGen.setEnabled(AdEventDispatcher.isEnabled())

        // track initialization time for a small sample of sessions
        trackInitDuration()

        //register network change
        ConnectivityEngine.getInstance().registerNetworkChangeListener(AdSdkConfig.context)

        // warmup dynamicConfig.
        DynamicConfigManager.getInstance().init(AdSdkConfig.context)
    }

    /**
     * Checks if the SDK for the specified mediation platform is initialized.
     *
     * @param mediation The mediation platform to check.
     * @return `true` if ready, `false` otherwise.
     */
    fun isMediationReady(mediation: Mediation): Boolean {
        return getProvider(mediation).isInitialized
    }

    /**
     * Registers a [MediationListener] for a specific mediation platform.
     *
     * @param mediation The mediation platform.
     * @param listener  The listener to add.
     */
    fun addMediationListener(mediation: Mediation, listener: MediationListener) {
        // computeIfAbsent creates each platform's list once, and a duplicate listener is ignored.
        val list = mediationListeners.computeIfAbsent(mediation) { CopyOnWriteArrayList() }
        if (!list.contains(listener)) {
            list.add(listener)
        }
    }

    /**
     * Unregisters a [MediationListener] for a specific mediation platform.
     *
     * @param mediation The mediation platform.
     * @param listener  The listener to remove.
     */
    fun removeMediationListener(mediation: Mediation, listener: MediationListener) {
        val list = mediationListeners[mediation] ?: return
        list.remove(listener)
        if (list.isEmpty()) {
            // The two-argument remove drops the entry only if it still maps to this exact list, so
            // a list that replaced it is kept.
            mediationListeners.remove(mediation, list)
        }
    }

    /**
     * Removes all [MediationListener]s for a specific mediation platform and destroys each of them.
     *
     * @param mediation The mediation platform whose listeners should be cleared.
     */
    fun clearMediationListeners(mediation: Mediation) {
        // The entry is removed before destroying, so listeners added afterwards go to a new list
        // and survive.
        val listeners = mediationListeners.remove(mediation)
        listeners?.forEach { it.destroy() }
    }

    /**
     * Applies the specified mediation platform to the SDK preferences.
     *
     * @param mediation The mediation platform to apply.
     */
    fun applyMediation(mediation: Mediation) {
        MediationPrefs.setCurrentMediation(mediation)
    }

    /**
     * Refreshes remote configuration and notifies registered callbacks.
     */
    fun refreshRemoteConfig() {
        OxRemoteConfigHelper.saveGdprTool()
        // The GDPR tool is saved even when no mediation is returned. With null, the preference and
        // callbacks are left untouched.
        val mediation = OxRemoteConfigHelper.getMediation() ?: return

        applyMediation(mediation)
        for (n in callbacks) {
            n.onConfigRefreshed()
        }
    }

    /**
     * Updates user segments for targeting.
     *
     * @param segment The segment attributes map.
     */
    fun setSegment(segment: Map<String, Any>) {
        // The map is stored as given, so later changes by the caller are visible here.
        segments = segment
    }

    /**
     * Adds a callback to be run when remote config refresh completes.
     *
     * @param callback The callback to add.
     */
    fun addCallback(callback: RemoteConfigCallback) {
        callbacks.add(callback)
    }

    /**
     * Removes a refresh completion callback.
     *
     * @param callback The callback to remove.
     */
    fun removeCallback(callback: RemoteConfigCallback) {
        callbacks.remove(callback)
    }

    /**
     * Initializes [ApsAdManager] for MAX when an id is configured for it.
     *
     * @param context The execution context (typically the Application).
     */
    private fun activateMediation(context: Context) {
        val apsId = AdSdkConfig.getApsId(Mediation.MAX)
        // TextUtils.isEmpty is true for both null and "", so either skips ApsAdManager.
        if (!TextUtils.isEmpty(apsId)) {
            ApsAdManager.getInstance().initialize(context, Mediation.MAX)
        }
    }

    /**
     * Adds a listener to be notified when SDK initialization is complete.
     *
     * @param listener The listener to add.
     */
    private fun addInitListener(listener: OnSdkInitializationListener) {
        if (!initListeners.contains(listener)) {
            initListeners.add(listener)
        }
    }

    val mediationHandler: SdkComponent
        /**
         * Gets the [SdkComponent] for the configured mediation platform.
         *
         * @return The mediation provider.
         */
        get() = getProvider(configMediation)

    private val configMediation: Mediation
        /**
         * Gets the configured mediation platform from preferences.
         *
         * @return The current mediation.
         */
        get() = MediationPrefs.getMediation()

    /**
     * Resolves the specific [SdkComponent] provider based on the provided mediation.
     *
     * @param value The mediation platform.
     * @return An initialized SDK component provider instance.
     */
    private fun getProvider(value: Mediation): SdkComponent {
        // Every value other than NextGen resolves to the MAX initializer.
        return if (value == Mediation.NextGen) {
            NextGenInitializer.getInstance()
        } else {
            MaxSdkInitializer.getInstance()
        }
    }

    /**
     * Logs SDK initialization duration events to Firebase for a small random sample.
     */
    private fun trackInitDuration() {
        // 5 in 10,000, about 0.05% of sessions.
        if (Random.Default.nextInt(10000) < 5) {
            // This duration includes config parsing and the timeOut wait.
            val initDuration = System.currentTimeMillis() - initStartTime

            val bundle = Bundle()
            bundle.putLong("initDuration", initDuration)
            OxFirebaseEventTracker.getInstance().trackEvent("SDK_Init", bundle)
        }
    }
}
