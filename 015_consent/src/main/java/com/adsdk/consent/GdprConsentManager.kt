/*
 * Works out whether the user is subject to GDPR by combining a UMP consent request, the CMP state,
 * a remote geo-consent flag and consent states cached in SharedPreferences, then reports that
 * boolean to listeners. initialize resets all per-run state, creates both managers, and either
 * starts a UMP request or waits for connectivity. A finished UMP request runs
 * evaluateConsentDecision. An undecided result goes through reportInitError, which retries after a
 * backoff delay on the main handler or waits for a connectivity broadcast. completeInitialization
 * delivers the result at most once per initialize call, and only after region is nonzero. Only the
 * listener set is guarded by a lock; the other fields are plain singleton fields.
 */
package com.adsdk.consent

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.adsdk.android.ads.OxAdSdkManager
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.adsdk.android.ads.util.AppUtils
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * GDPR 同意协调器
 *
 * 作为 GDPR 逻辑的编排层，统一协调 UMP 与平台 CMP 两套同意管理器，
 * 并负责初始化、缓存复用、状态机管理与统一的监听分发。
 *
 * 使用缓存 + 指数退避 + 网络变化触发实现重试。
 */
object GdprConsentManager {

    /**
     * INITIALIZING_UMP blocks a second concurrent UMP request. WAITING_FOR_NETWORK is the only
     * state in which ConnectivityReceiver starts a new request. COMPLETED is set once the result
     * is delivered.
     */
    private enum class InitState {
        IDLE,
        WAITING_FOR_NETWORK,
        INITIALIZING_UMP,
        COMPLETED
    }

    /**
     * readCachedState never builds one of these holding UNKNOWN or ERROR, so a non-null value is
     * always a definite state.
     */
    private data class CachedGdprState(
        val state: ConsentState
    )

    private var umpManager: UmpConsentManager? = null
    private var cmpManager: CmpConsentManager? = null
    /**
     * Set only by applyConsentResult. showConsentDialog uses it first when choosing which form to
     * show.
     */
    private var activeManager: ConsentManager? = null

    /**
     * This is the value handed to every listener and returned by checkSubjectToGdpr. It reads
     * false until a decision is applied.
     */
    private var subjectToGdpr: Boolean = false
    private var subjectToUmpGdpr: Boolean = false
    /**
     * A nonzero region is what lets completeInitialization deliver a result and lets
     * addConsentListener answer at once.
     */
    private var region: Int = 0 // 0=未确定, 1=适用 GDPR, 2=不适用 GDPR
    private var consentSource: String? = null
    private var initStartTime: Long = 0L
    private var umpRequestTime: Long = 0L
    /**
     * Reset only in initialize. Each retry increments it, so backoffDelay grows across retries
     * until it reaches its cap.
     */
    private var retryCount: Int = 0
    /**
     * Set when the UMP manager was missing at request time. evaluateConsentDecision then trusts
     * the live UMP state and caches it.
     */
    private var umpDeferred: Boolean = false
    /**
     * Guards against delivering the result twice within one initialize run.
     */
    private var resultDelivered: Boolean = false
    private var initState: InitState = InitState.IDLE
    private var retryBackoff: Long = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can cancel any pending retry before another
     * is posted.
     */
    private val retryRunnable = Runnable { retryUmpRequest() }

    /**
     * A one-shot listener from initialize, cleared before it is called. The set below holds
     * long-lived listeners in insertion order with no duplicates.
     */
    private var pendingListener: ConsentCheckResultListener? = null
    private val resultListeners = LinkedHashSet<ConsentCheckResultListener>()
    private val listenerLock = Any()

    private var appContext: Context? = null
    /**
     * Held weakly so a pending retry does not keep the activity alive. retryUmpRequest gives up if
     * the activity has been collected.
     */
    private var currentActivityRef: WeakReference<Activity>? = null
    private var connectivityReceiver: BroadcastReceiver? = null

    /**
     * Clears every field from any previous run and cancels its pending retry and receiver before
     * doing anything else, so repeated calls start fresh. When offline it applies region 0, so
     * nothing is delivered until connectivity returns and a UMP request completes.
     */
    suspend fun initialize(activity: Activity, source: String?, listener: ConsentCheckResultListener?) {
        initStartTime = System.currentTimeMillis()
        umpRequestTime = initStartTime
        consentSource = source
        appContext = activity.applicationContext
        currentActivityRef = WeakReference(activity)
        pendingListener = listener
        retryCount = 0
        retryBackoff = 0L
        resultDelivered = false
        initState = InitState.IDLE

        subjectToGdpr = false
        subjectToUmpGdpr = false
        region = 0
        activeManager = null

        unregisterNetworkReceiver()
        mainHandler.removeCallbacks(retryRunnable)

        ConsentTelemetry.onInitStart(activity)

        umpDeferred = false

        createManagers()

        // Online: start the UMP request now. Offline: wait for a connectivity broadcast, and leave
        // the decision unresolved meanwhile.
        if (AppUtils.isNetworkAvailable(activity)) {
            requestUmpConsent(activity)
        } else {
            initState = InitState.WAITING_FOR_NETWORK
            registerNetworkReceiver(activity.applicationContext)
            applyConsentResult(umpActive = false, cmpGdpr = false, region = 0)
        }
        umpManager?.setTestMode(false)
    }

    private fun createManagers() {
        umpManager = UmpConsentManager()
        cmpManager = CmpConsentManager()
    }

    /**
     * Returns immediately while a request is already in flight. A non-Activity context, such as
     * the application context passed by ConnectivityReceiver, falls back to the remembered
     * activity. If that activity is gone too, the call is reported as an init error.
     */
    private fun requestUmpConsent(context: Context) {
        if (initState == InitState.INITIALIZING_UMP) return
        val activity = context as? Activity
        if (activity == null) {
            val fallback = currentActivityRef?.get()
            if (fallback != null) {
                requestUmpConsent(fallback)
            } else {
                reportInitError("activity not available")
            }
            return
        }
        currentActivityRef = WeakReference(activity)
        initState = InitState.INITIALIZING_UMP
        umpDeferred = false
        umpRequestTime = System.currentTimeMillis()
        val manager = umpManager
        if (manager != null) {
            manager.requestConsent(activity, UmpResultCallback(activity))
        } else {
            // With no manager there is no request to wait for. umpDeferred tells
            // evaluateConsentDecision to rely on the live UMP state.
            umpDeferred = true
            reportInitError("google consent manager not ready")
        }
    }

    /**
     * evaluateConsentDecision returning true means a decision was applied or already delivered, so
     * only a background retry is scheduled. Returning false means the region is still unresolved,
     * so retryInit keeps trying.
     */
    private fun reportInitError(message: String?) {
        ConsentLogger.error("GDPR UMP initialization error: $message; treating current UMP state as UNKNOWN")
        if (evaluateConsentDecision(appContext)) {
            scheduleBackgroundRetry(message)
        } else {
            retryInit(message)
        }
    }

    /**
     * Posts a backoff retry when online. When offline it switches to WAITING_FOR_NETWORK so the
     * connectivity receiver restarts the request. The count is incremented even when there is no
     * context to retry with.
     */
    private fun retryInit(message: String?) {
        retryCount++
        val context = appContext ?: run {
            return
        }
        if (AppUtils.isNetworkAvailable(context)) {
            val delay = backoffDelay(retryCount)
            initState = InitState.IDLE
            mainHandler.removeCallbacks(retryRunnable)
            mainHandler.postDelayed(retryRunnable, delay)
        } else {
            initState = InitState.WAITING_FOR_NETWORK
            registerNetworkReceiver(context)
        }
        if (!message.isNullOrEmpty()) {
            ConsentLogger.error("GDPR UMP initialization error: $message; retrying until region is resolved")
        }
    }

    /**
     * The delay is 2^min(6, retryCount) seconds. retryCount 1 gives 2000 ms, 3 gives 8000 ms, and
     * 6 or more gives 64000 ms. Callers increment the count first, so the shortest delay used is
     * 2000 ms.
     */
    private fun backoffDelay(retryCount: Int): Long {
        val capped = minOf(6, retryCount)
        val delay = (2.0.pow(capped.toDouble()) * 1000L).toLong()
        return delay
    }

    /**
     * Only sets fields and delivers nothing. A UMP decision counts only if umpActive is true and
     * either the live UMP state is AVAILABLE or the fallback flag is set. Example: umpActive true,
     * UMP state UNKNOWN, flag false gives allowUmpDecision false, so subjectToGdpr equals cmpGdpr.
     * The UMP manager wins over the CMP manager as activeManager.
     */
    private fun applyConsentResult(
        umpActive: Boolean,
        cmpGdpr: Boolean,
        region: Int,
        useCmpFallbackWhenUmpInactive: Boolean = false
    ) {
        val googleState = umpManager?.getState()
        val allowUmpDecision = umpActive && (googleState == ConsentState.AVAILABLE || useCmpFallbackWhenUmpInactive)
        subjectToUmpGdpr = allowUmpDecision
        subjectToGdpr = allowUmpDecision || cmpGdpr
        this.region = region
        activeManager = when {
            allowUmpDecision -> umpManager
            cmpGdpr -> cmpManager
            else -> null
        }
        ConsentLogger.info(
            "Consent results - Platform: $cmpGdpr, Google: $umpActive, SubjectToGDPR: $subjectToGdpr, SubjectUMPGDPR: $subjectToUmpGdpr, Region: $region"
        )
    }

    /**
     * Same scheduling as retryInit, but it returns without counting when there is no context.
     */
    private fun scheduleBackgroundRetry(message: String?) {
        val context = appContext ?: return
        retryCount++
        if (!AppUtils.isNetworkAvailable(context)) {
            initState = InitState.WAITING_FOR_NETWORK
            registerNetworkReceiver(context)
        } else {
            val delay = backoffDelay(retryCount)
            initState = InitState.IDLE
            mainHandler.removeCallbacks(retryRunnable)
            mainHandler.postDelayed(retryRunnable, delay)
        }
        if (!message.isNullOrEmpty()) {
            ConsentLogger.error("GDPR UMP background retry scheduled after fallback: $message")
        }
    }

    /**
     * Returns 0 while the ad config is not initialized, so callers keep retrying. Returns 1 for
     * geoConsent 1, and 2 for any other value.
     */
    private fun resolveRegion(): Int {
        if (!OxAdConfigManager.isInitialized()) {
            return 0
        }
        val geoConsent = OxAdConfigManager.getInstance().getGeoConsent()
        return if (geoConsent == 1) {
            1
        } else {
            2
        }
    }

    @Suppress("ReturnCount")
    private fun evaluateConsentDecision(context: Context?): Boolean {
        val resolvedContext = context ?: appContext ?: return false
        val isMaxMediation = OxAdSdkManager.getInstance().getMediationPlatform(resolvedContext) == "max"
        val googleState = umpManager?.getState() ?: ConsentState.ERROR
        val maxInitialized = MaxSdkController.getInstance().isInitialized()
        val platformState = cmpManager?.getState() ?: ConsentState.UNKNOWN
        ConsentLogger.debug(
            "GDPR decision input: maxInitialized=$maxInitialized, maxState=$platformState, " +
                "maxConsentDialogState=${MaxSdkController.getInstance().getConfiguration().getConsentDialogState()}, umpState=$googleState, isMaxMediation=$isMaxMediation"
        )
        // Once a result is delivered it never changes. Later calls only refresh the cached states.
        if (resultDelivered) {
            if (umpDeferred) {
                cacheUmpState(resolvedContext, googleState)
            }
            if (maxInitialized) {
                cacheMaxState(resolvedContext, platformState)
            }
            return true
        }
        // Live UMP availability decides GDPR directly with region 1, whatever mediation is in use.
        if (googleState == ConsentState.AVAILABLE) {
            applyConsentResult(
                umpActive = true,
                cmpGdpr = false,
                region = 1,
                useCmpFallbackWhenUmpInactive = false
            )
            cacheUmpState(resolvedContext, googleState)
            completeInitialization(null)
            return true
        }
        // Without max mediation a UMP ERROR stays unresolved. Any other UMP state takes its region
        // from the remote geo-consent flag.
        if (!isMaxMediation) {
            if (googleState == ConsentState.ERROR) {
                applyConsentResult(
                    umpActive = false,
                    cmpGdpr = false,
                    region = 0,
                    useCmpFallbackWhenUmpInactive = false
                )
                return false
            }
            // If resolveRegion returns 0 here, completeInitialization delivers nothing and this
            // returns false, so a retry follows.
            cacheUmpState(resolvedContext, googleState)
            val resolvedRegion = resolveRegion()
            val isGdprRegion = resolvedRegion == 1
            applyConsentResult(
                umpActive = false,
                cmpGdpr = isGdprRegion,
                region = resolvedRegion,
                useCmpFallbackWhenUmpInactive = false
            )
            completeInitialization(null)
            return resolvedRegion != 0
        }
        // With max mediation nothing can be decided until the max SDK is initialized.
        if (!maxInitialized) {
            applyConsentResult(
                umpActive = false,
                cmpGdpr = false,
                region = 0,
                useCmpFallbackWhenUmpInactive = false
            )
            return false
        }
        val dialogClosed = hasClosedDialog()
        cacheMaxState(resolvedContext, platformState)
        // A CMP UNAVAILABLE state settles the user as outside GDPR, with region 2.
        if (platformState == ConsentState.UNAVAILABLE) {
            applyConsentResult(
                umpActive = false,
                cmpGdpr = false,
                region = 2,
                useCmpFallbackWhenUmpInactive = false
            )
            completeInitialization(null)
            return true
        }
        // This fallback is only trusted once the user has dismissed a consent dialog or the UMP
        // request was deferred. Otherwise the code falls through to the unresolved case below.
        if (dialogClosed || umpDeferred) {
            val effectiveDialogClosed = hasClosedDialog()
            val cachedUmp = readCachedUmpState(resolvedContext)
            // Example: live UMP is ERROR, the dialog was closed, and the cache holds AVAILABLE, so
            // AVAILABLE is used. ERROR without that cache gives UNKNOWN. A deferred request uses
            // the live state. A closed dialog alone uses the cached state, or UNKNOWN if nothing
            // is cached.
            val resolvedUmp = when {
                googleState == ConsentState.ERROR && effectiveDialogClosed && cachedUmp?.state == ConsentState.AVAILABLE -> {
                    ConsentState.AVAILABLE
                }
                googleState == ConsentState.ERROR -> ConsentState.UNKNOWN
                umpDeferred -> googleState
                dialogClosed -> cachedUmp?.state ?: ConsentState.UNKNOWN
                else -> ConsentState.UNKNOWN
            }
            if (umpDeferred) {
                cacheUmpState(resolvedContext, resolvedUmp)
            }
            when (platformState) {
                ConsentState.UNAVAILABLE -> {
                    applyConsentResult(
                        umpActive = false,
                        cmpGdpr = false,
                        region = 2,
                        useCmpFallbackWhenUmpInactive = false
                    )
                }
                ConsentState.AVAILABLE -> {
                    applyConsentResult(
                        umpActive = false,
                        cmpGdpr = true,
                        region = 1,
                        useCmpFallbackWhenUmpInactive = false
                    )
                }
                // Example: CMP is UNKNOWN and resolvedUmp is AVAILABLE. This passes umpActive true
                // with the fallback flag, so applyConsentResult accepts the UMP decision even
                // though the live state is ERROR. The result is subjectToGdpr true and region 1.
                // Any other resolvedUmp gives false and region 2.
                ConsentState.UNKNOWN, ConsentState.ERROR -> {
                    val fallbackGdpr = resolvedUmp == ConsentState.AVAILABLE
                    val fallbackRegion = if (fallbackGdpr) {
                        1
                    } else {
                        2
                    }
                    val useUmpLogic = resolvedUmp == ConsentState.AVAILABLE
                    applyConsentResult(
                        umpActive = fallbackGdpr,
                        cmpGdpr = false,
                        region = fallbackRegion,
                        useCmpFallbackWhenUmpInactive = useUmpLogic
                    )
                }
            }
            completeInitialization(null)
            return true
        }
        applyConsentResult(
            umpActive = false,
            cmpGdpr = false,
            region = 0,
            useCmpFallbackWhenUmpInactive = false
        )
        return false
    }

    private fun readCachedUmpState(context: Context): CachedGdprState? {
        return readCachedState(context, "pref_cached_ump_gdpr_state")
    }

    /**
     * A missing key reads as 0, which maps to UNKNOWN, so the method returns null.
     */
    private fun readCachedState(context: Context, key: String): CachedGdprState? {
        val prefs = getConsentPrefs(context)
        val stateCode = prefs.getInt(key, 0)
        val state = codeToState(stateCode)
        return if (state == ConsentState.UNKNOWN || state == ConsentState.ERROR) {
            null
        } else {
            CachedGdprState(state)
        }
    }

    /**
     * UNKNOWN and ERROR are never written, so the cache keeps the last definite state.
     */
    private fun cacheUmpState(context: Context, state: ConsentState) {
        if (state == ConsentState.UNKNOWN || state == ConsentState.ERROR) {
            return
        }
        writeCachedState(context, "pref_cached_ump_gdpr_state", state)
    }

    fun cacheMaxState(context: Context, state: ConsentState) {
        if (state == ConsentState.UNKNOWN || state == ConsentState.ERROR) {
            return
        }
        writeCachedState(context, "pref_cached_max_gdpr_state", state)
    }

    /**
     * apply() writes asynchronously, but the new value is visible to later reads in this process
     * at once.
     */
    private fun writeCachedState(context: Context, key: String, state: ConsentState) {
        getConsentPrefs(context)
            .edit()
            .putInt(key, stateToCode(state))
            .apply()
    }

    /**
     * This flag is only ever set to true here. It enables the dialog-closed fallback in
     * evaluateConsentDecision.
     */
    fun markDialogClosed(context: Context) {
        getConsentPrefs(context)
            .edit()
            .putBoolean("pref_has_closed_gdpr_dialog", true)
            .apply()
    }

    /**
     * Resolves through the application context, so every caller reaches the same preferences file.
     */
    private fun getConsentPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(
            "prilaren_preferences",
            Context.MODE_PRIVATE
        )
    }

    /**
     * Inverse of codeToState. Any stored code outside 1 to 3 reads back as UNKNOWN.
     */
    private fun stateToCode(state: ConsentState): Int {
        return when (state) {
            ConsentState.AVAILABLE -> 1
            ConsentState.UNAVAILABLE -> 2
            ConsentState.ERROR -> 3
            ConsentState.UNKNOWN -> 0
        }
    }

    private fun codeToState(code: Int): ConsentState {
        return when (code) {
            1 -> ConsentState.AVAILABLE
            2 -> ConsentState.UNAVAILABLE
            3 -> ConsentState.ERROR
            else -> ConsentState.UNKNOWN
        }
    }

    /**
     * Does nothing while a receiver is already registered, so repeated offline retries register
     * only once. It listens for the connectivity-change broadcast action.
     */
    private fun registerNetworkReceiver(context: Context) {
        if (connectivityReceiver != null) return
        val receiver = ConnectivityReceiver()
        connectivityReceiver = receiver
        val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        context.applicationContext.registerReceiver(receiver, filter)
    }

    /**
     * Needs appContext to unregister. An exception from unregisterReceiver is swallowed, and the
     * field is cleared either way.
     */
    private fun unregisterNetworkReceiver() {
        val receiver = connectivityReceiver ?: return
        val context = appContext ?: return
        try {
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
        connectivityReceiver = null
    }

    /**
     * Copies the set under the lock and calls the listeners outside it. A callback can then add or
     * remove listeners without a concurrent modification and without holding the lock.
     */
    private fun notifyListeners() {
        val listeners = synchronized(listenerLock) { resultListeners.toList() }
        listeners.forEach { it.onConsentCheckResult(subjectToGdpr) }
    }

    /**
     * While region is 0 the listener is queued for notifyListeners. Once the region is resolved it
     * is called immediately outside the lock and is not stored.
     */
    fun addConsentListener(listener: ConsentCheckResultListener) {
        val immediateResult = synchronized(listenerLock) {
            if (region == 0) {
                resultListeners.add(listener)
                null
            } else {
                subjectToGdpr
            }
        }
        immediateResult?.let { listener.onConsentCheckResult(it) }
    }

    fun removeConsentListener(listener: ConsentCheckResultListener) {
        synchronized(listenerLock) {
            resultListeners.remove(listener)
        }
    }

    /**
     * Refreshes both managers and then re-evaluates. The boolean from evaluateConsentDecision is
     * ignored here, so no retry follows.
     */
    fun refreshConsentManagers(context: Context) {
        val googleManager = umpManager
        val platformManager = cmpManager
        if (googleManager == null && platformManager == null) {
            return
        }
        googleManager?.refresh(context)
        platformManager?.refresh(context)
        evaluateConsentDecision(context)
    }

    private fun retryUmpRequest() {
        val activity = currentActivityRef?.get() ?: return
        requestUmpConsent(activity)
    }

    /**
     * A completion without an error that yields a decision ends the flow. Any error message, or a
     * success that stays undecided, goes to reportInitError. On error, evaluateConsentDecision is
     * skipped because of the short-circuit.
     */
    private class UmpResultCallback(
        private val activity: Activity
    ) : Callback {

        override fun onCompletion(errorMessage: String?) {
            if (errorMessage.isNullOrEmpty() && evaluateConsentDecision(activity)) {
                return
            }
            reportInitError(errorMessage)
        }
    }

    /**
     * Flags are set and pendingListener is cleared before any callback runs. A callback that
     * causes another evaluation therefore hits the resultDelivered guard instead of delivering
     * twice.
     */
    private fun completeInitialization(message: String?) {
        if (region == 0) {
            return
        }
        if (resultDelivered) {
            return
        }
        resultDelivered = true
        if (initState != InitState.WAITING_FOR_NETWORK) {
            initState = InitState.COMPLETED
        }
        // The result is settled, so any pending retry and the connectivity receiver are cancelled.
        mainHandler.removeCallbacks(retryRunnable)
        unregisterNetworkReceiver()
        val listener = pendingListener
        pendingListener = null
        if (!message.isNullOrEmpty()) {
            ConsentLogger.error("GDPR UMP initialization error: $message")
        }
        appContext?.let { ConsentTelemetry.onInitComplete(it, initStartTime, message) }
        listener?.onConsentCheckResult(subjectToGdpr)
        notifyListeners()
    }

    /**
     * Records the dismissal before calling back. Later evaluations can then use the dialog-closed
     * branch.
     */
    private fun onDialogDismissed(activity: Activity, callback: ConsentDialogDismissCallback?) {
        markDialogClosed(activity)
        callback?.onDismiss()
    }

    fun checkSubjectToGdpr(): Boolean {
        appContext?.let { ConsentTelemetry.onSubjectToGdprChecked(it) }
        return subjectToGdpr
    }

    /**
     * Returns false when neither context source is available.
     */
    fun hasClosedDialog(): Boolean {
        val context = appContext ?: OxAdSdkManager.getInstance().context ?: return false
        return getConsentPrefs(context).getBoolean("pref_has_closed_gdpr_dialog", false)
    }

    @JvmStatic
    fun launchInitialize(activity: Activity, source: String?, listener: ConsentCheckResultListener?) {
        CoroutineScope(Dispatchers.Main).launch {
            initialize(activity, source, listener)
        }
    }

    fun getConsentSource(): String? = consentSource

    fun setConsentSource(source: String?) {
        consentSource = source
    }

    fun getInitStartTime(): Long = initStartTime

    fun getActiveManagerName(): String? {
        return when (activeManager) {
            is UmpConsentManager -> "ump"
            is CmpConsentManager -> "cmp"
            else -> null
        }
    }

    /**
     * Uses the same numbering as stateToCode, with 0 for a missing manager or an UNKNOWN state.
     */
    fun getUmpStateCode(): Int {
        return when (umpManager?.getState()) {
            ConsentState.AVAILABLE -> 1
            ConsentState.UNAVAILABLE -> 2
            ConsentState.ERROR -> 3
            else -> 0
        }
    }

    /**
     * Never reports 3: ERROR, UNKNOWN, a missing manager and a null context all give 0.
     */
    fun getCmpStateCode(context: Context?): Int {
        if (context == null) return 0
        return when (cmpManager?.getState()) {
            ConsentState.AVAILABLE -> 1
            ConsentState.UNAVAILABLE -> 2
            else -> 0
        }
    }

    fun getRegionCode(): Int {
        return when (region) {
            1 -> 1
            2 -> 2
            else -> 0
        }
    }

    fun getRegion(): Int = region

    /**
     * Picks activeManager first. Otherwise it picks the UMP manager when subjectToUmpGdpr is set,
     * else the CMP manager. The result is false when no manager exists or the form was not shown,
     * and telemetry is recorded in every case.
     */
    fun showConsentDialog(
        activity: Activity,
        fromSettings: Boolean,
        callback: ConsentDialogDismissCallback?
    ): Boolean {
        // 优先使用当前活跃的管理器，如果没有则根据 subjectToUmpGdpr 来选择
        val manager = activeManager ?: if (subjectToUmpGdpr) umpManager else cmpManager
        
        val shown = manager?.showConsentForm(activity, fromSettings) {
            onDialogDismissed(activity, callback)
        } ?: false
        val failureReason = if (manager == null) "manager not ready" else null
        ConsentTelemetry.onConsentDialogShown(
            activity,
            fromSettings,
            shown,
            failureReason
        )
        return shown
    }

    /**
     * Acts only when the network is up and initialization is waiting for it. It unregisters first
     * so later broadcasts don't start duplicate requests, then passes any available context,
     * relying on requestUmpConsent's activity fallback.
     */
    private class ConnectivityReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (!AppUtils.isNetworkAvailable(context)) {
                return
            }
            if (initState != InitState.WAITING_FOR_NETWORK) {
                return
            }
            unregisterNetworkReceiver()
            requestUmpConsent(currentActivityRef?.get() ?: appContext ?: context)
        }
    }
}
