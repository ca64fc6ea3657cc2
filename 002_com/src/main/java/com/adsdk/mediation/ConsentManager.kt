package com.adsdk.mediation

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.adsdk.android.ads.OxAdSdkManager
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.adsdk.android.ads.util.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import kotlin.math.pow

/**
 * Coordinates Google UMP and CMP consent state and exposes a single consent
 * decision for ads SDKs.
 *
 * The manager handles retries, waiting for network, analytics reporting, and
 * notifying the registered listener once consent status is known.
 */
object ConsentManager {

    /** High-level lifecycle state of the consent subsystem. */
    enum class ConsentState { IDLE, WAITING_FOR_NETWORK, INITIALIZING_UMP, COMPLETED }

    /**
     * Internal callback wrapper used to bridge the UMP manager result into the
     * shared consent state machine.
     */
    private class ConsentStatusCallback(
        private val activity: Activity
    ) : UmpConsentManager.UmpResultListener {
        override fun onConsentResult(isSubjectToGDPR: Boolean, error: String?) {
            // Measured from lastCheckTime, which requestConsent resets just before each request,
            // so this is the length of the latest UMP attempt rather than the time since
            // initialize.
            umpDurationMs = System.currentTimeMillis() - lastCheckTime

            if (error.isNullOrEmpty()) {
                // Fall back to the mediation or geo consent signal when Google
                // UMP consent is not available.
                unregisterNetworkReceiver()
                // The UMP GDPR flag is trusted only when UMP availability is AVAILABLE; otherwise
                // the region comes from the CMP or geo signal.
                if (umpManager?.consentAvailability == ConsentAvailability.AVAILABLE) {
                    updateConsentResults(isPlatformGDPR = false, isSubjectToGDPR = isSubjectToGDPR, region = 1)
                    completeConsent(null)
                } else {
                    fetchConsentStatus(activity) { region -> handleMediationResult(region) }
                }
            } else {
                // UMP errors are treated as recoverable retryable failures.
                state = ConsentState.COMPLETED
                // State is set to COMPLETED first so that the INITIALIZING_UMP guard in
                // requestConsent does not block the retry.
                scheduleRetry(error)
            }
        }

        private fun handleMediationResult(region: Int) {
            // Only region 1 marks the platform as GDPR; 0 and 2 both give false.
            val isPlatformGDPR = region == 1
            updateConsentResults(isPlatformGDPR = isPlatformGDPR, isSubjectToGDPR = false, region = region)
            completeConsent(null)
        }
    }

    // ==================== Core State ====================
    private var umpManager: UmpConsentManager? = null
    private var mediationManager: CmpConsentManager? = null
    private var currentSdkKey: String? = null
    private var isSubjectToGDPR: Boolean = false
    private var isSubjectToUMPGDPR: Boolean = false
    private var currentRegion: Int = 0
    private var activeConsentProvider: ConsentProvider? = null
    private var initTime: Long = 0
    private var lastCheckTime: Long = 0
    private var umpDurationMs: Long = 0
    private var state = ConsentState.IDLE
    private var retryCount = 0
    private var consentListener: ConsentCheckResultListener? = null
    private var appContext: Context? = null
    private var activityRef: WeakReference<Activity>? = null

    // ==================== Scheduling & Network ====================
    private val retryHandler = Handler(Looper.getMainLooper())
    private val retryRunnable: Runnable = Runnable { retryRequest() }
    private var connectivityReceiver: BroadcastReceiver? = null

    /**
     * Initializes the consent manager for a SDK key and starts the first
     * consent cycle.
     *
     * Any previously registered listener and cached consent state are cleared
     * before the new initialization begins.
     *
     * @param activity activity used for analytics, consent UI, and retry
     *   scheduling.
     * @param sdkKey SDK key associated with this consent flow.
     * @param listener callback that receives the final consent decision.
     */
    @JvmStatic
    fun initialize(activity: Activity, sdkKey: String?, listener: ConsentCheckResultListener?) {
        // Returns at once; the reset and the first request run later on the main dispatcher, so
        // until then callers still see the previous cycle's cached state.
        CoroutineScope(Dispatchers.Main).launch {
            initializeAsync(activity, sdkKey, listener)
        }
    }

    /**
     * Runs initialization after reset so each call starts from a clean state
     * and requests a fresh consent evaluation.
     */
    private suspend fun initializeAsync(activity: Activity, sdkKey: String?, listener: ConsentCheckResultListener?) {
        initTime = System.currentTimeMillis()
        lastCheckTime = initTime
        currentSdkKey = sdkKey
        appContext = activity.applicationContext
        activityRef = WeakReference(activity)
        consentListener = listener
        state = ConsentState.IDLE
        retryCount = 0
        umpDurationMs = 0L
        isSubjectToGDPR = false
        isSubjectToUMPGDPR = false
        currentRegion = 0
        activeConsentProvider = null

        // A receiver or pending retry left from an earlier cycle would otherwise fire against this
        // cycle's freshly reset state.
        unregisterNetworkReceiver()
        retryHandler.removeCallbacks(retryRunnable)
        ConsentAnalytics.reportInitStart(activity)

        // Each initialize replaces both managers, discarding any availability cached by earlier
        // instances.
        createManagers()

        if (AppUtils.isNetworkAvailable(activity)) {
            requestConsent(activity)
        } else {
            state = ConsentState.WAITING_FOR_NETWORK
            registerNetworkReceiver(activity.applicationContext)
            // Offline start: the listener gets a non-GDPR answer immediately, and the request made
            // after connectivity returns only updates the cache because the listener has been
            // cleared by then.
            updateConsentResults(isPlatformGDPR = false, isSubjectToGDPR = false, region = 0)
            completeConsent(null)
        }

        umpManager?.load(enableDebug = false)
    }

    /**
     * Creates the concrete consent providers used during a consent cycle.
     */
    private fun createManagers() {
        umpManager = UmpConsentManager()
        mediationManager = CmpConsentManager()
    }

    /**
     * Starts or retries the current consent request if a new request is not
     * already in progress.
     */
    private fun requestConsent(context: Context) {
        // Prevents a second UMP request while one is in flight; callers that must retry set
        // another state first.
        if (state == ConsentState.INITIALIZING_UMP) return

        // A non-Activity context falls back to the last remembered activity.
        val activity = context as? Activity ?: activityRef?.get()
        if (activity == null) {
            scheduleRetry("activity not available")
            return
        }
        activityRef = WeakReference(activity)

        state = ConsentState.INITIALIZING_UMP
        lastCheckTime = System.currentTimeMillis()

        umpManager?.let {
            it.request(activity, ConsentStatusCallback(activity))
        }
            ?: scheduleRetry("google consent manager not ready")
    }

    /**
     * Schedules another consent request either immediately when online or using
     * network-aware deferral when connectivity is unavailable.
     *
     * @param error error or reason associated with the current failed attempt.
     */
    private fun scheduleRetry(error: String) {
        // Each failure first delivers a non-GDPR result with the error to a still-registered
        // listener, so the caller is never left waiting on retries.
        updateConsentResults(isPlatformGDPR = false, isSubjectToGDPR = false, region = 0)
        completeConsent(error)
        retryCount++

        val context = appContext ?: return

        if (AppUtils.isNetworkAvailable(context)) {
            val backoff = getBackoffDelay(retryCount)
            // Removing before posting keeps at most one retry pending.
            retryHandler.removeCallbacks(retryRunnable)
            retryHandler.postDelayed(retryRunnable, backoff)
        } else {
            state = ConsentState.WAITING_FOR_NETWORK
            // With no network, the retry waits for the connectivity receiver instead of a timer.
            registerNetworkReceiver(context)
        }
    }

    /**
     * Computes exponential retry backoff in milliseconds, capped at 2^6
     * seconds.
     */
    private fun getBackoffDelay(retryCount: Int): Long {
        // retryCount is already incremented, so the first retry waits 2000 ms, the third 8000 ms,
        // and the sixth and later 64000 ms.
        val cappedRetry = minOf(6, retryCount)
        return (1000 * 2.0.pow(cappedRetry.toDouble())).toLong()
    }

    /**
     * Merges the latest Google UMP and SDK-geo signals into the effective
     * consent decision used by the SDK.
     *
     * @param isPlatformGDPR whether the platform/geo signal considers the user
     *   subject to GDPR.
     * @param isSubjectToGDPR whether Google UMP indicates GDPR is required.
     * @param region normalized mediation-platform region code.
     */
    private fun updateConsentResults(isPlatformGDPR: Boolean, isSubjectToGDPR: Boolean, region: Int) {
        val umpAvailable = umpManager?.consentAvailability == ConsentAvailability.AVAILABLE
        // UMP's GDPR flag counts only when UMP consent is available.
        val gdprRequired = umpAvailable && isSubjectToGDPR

        this.isSubjectToUMPGDPR = gdprRequired
        this.isSubjectToGDPR = gdprRequired || isPlatformGDPR
        this.currentRegion = region

        // UMP takes precedence over the mediation CMP when both indicate GDPR.
        activeConsentProvider = when {
            gdprRequired -> umpManager
            isPlatformGDPR -> mediationManager
            else -> null
        }

        ConsentLog.info("Consent results - Platform: $isPlatformGDPR, Google: $isSubjectToGDPR, SubjectToGDPR: ${this.isSubjectToGDPR}, SubjectUMPGDPR: ${this.isSubjectToUMPGDPR}, Region: $region")
    }

    /**
     * Marks the current initialization cycle as completed unless the manager is
     * waiting for network, reports analytics, and dispatches the listener once.
     *
     * @param error optional error description from the last failed attempt.
     */
    private fun completeConsent(error: String?) {
        // WAITING_FOR_NETWORK is kept because the connectivity receiver acts only in that state.
        if (state != ConsentState.WAITING_FOR_NETWORK) {
            state = ConsentState.COMPLETED
        }

        val listener = consentListener ?: return
        // The listener is cleared before dispatch, so it fires at most once per initialize; later
        // results only update the cached values.
        consentListener = null

        if (!error.isNullOrEmpty()) {
            ConsentLog.error("GDPR UMP initialization error: $error")
        }

        appContext?.let { ConsentAnalytics.reportInitResult(it, initTime, error) }
        // Passes the merged flag (UMP or platform), not the UMP value alone.
        listener.onConsentCheckResult(isSubjectToGDPR)
    }

    /**
     * Fetches the CMP consent region for the current mediation platform and
     * maps MAX-specific availability values to the SDK's region code values.
     */
    private fun fetchConsentStatus(activity: Activity, callback: (Int) -> Unit) {
        val mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(activity)
        // Only the "max" platform uses the CMP result; every other platform uses the SDK geo flag.
        if (mediationPlatform == "max") {
            mediationManager?.let { manager ->
                manager.fetch(activity) { _ ->
                    callback(mapAvailability(manager.consentAvailability))
                }
            } ?: callback(0)
        } else {
            callback(getGeoConsentStatus())
        }
    }

    /**
     * UNKNOWN, ERROR and null all map to 0, the same as an undetermined region.
     */
    private fun mapAvailability(consentAvailability: ConsentAvailability?): Int {
        return when (consentAvailability) {
            ConsentAvailability.AVAILABLE -> 1
            ConsentAvailability.UNAVAILABLE -> 2
            else -> 0
        }
    }

    /**
     * Reads the SDK-side geo consent flag and converts it into the integer
     * region code used internally.
     */
    fun getGeoConsentStatus(): Int {
        if (!OxAdConfigManager.isInitialized()) return 0
        val geoConsent = OxAdConfigManager.getInstance().getGeoConsent()
        // Any geo value other than 1 counts as region 2; only an uninitialized config yields 0.
        return if (geoConsent == 1) 1 else 2
    }

    /**
     * Registers a connectivity receiver once so consent retries can resume when
     * network availability returns.
     */
    private fun registerNetworkReceiver(context: Context) {
        // Registration is idempotent; a second call while waiting adds no extra receiver.
        if (connectivityReceiver != null) return

        val receiver = ConnectivityReceiver()
        connectivityReceiver = receiver
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // Registered on the application context, the same context unregisterNetworkReceiver later
        // uses.
        context.applicationContext.registerReceiver(receiver, filter)
    }

    /**
     * Unregisters the internal connectivity receiver when waiting for network is
     * no longer necessary.
     */
    private fun unregisterNetworkReceiver() {
        val receiver = connectivityReceiver ?: return
        // With no appContext the receiver reference is kept, so registerNetworkReceiver will not
        // register again.
        val context = appContext ?: return
        // Any failure from unregisterReceiver is ignored, and the reference is still cleared
        // below.
        try {
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
        connectivityReceiver = null
    }

    /**
     * Restarts the consent request using the most recently known activity.
     */
    private fun retryRequest() {
        // If the activity has been collected, the retry is dropped and nothing schedules another.
        val activity = activityRef?.get() ?: return
        requestConsent(activity)
    }

    /**
     * Listens for connectivity changes and resumes consent initialization once
     * network access becomes available.
     */
    private class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val ctx = context ?: appContext ?: return
            // Broadcasts that arrive after the cycle has moved on are ignored.
            if (state != ConsentState.WAITING_FOR_NETWORK) return
            if (AppUtils.isNetworkAvailable(ctx)) {
                // Unregistering first stops further connectivity broadcasts from starting
                // duplicate requests.
                unregisterNetworkReceiver()
                val activity = activityRef?.get() ?: return
                requestConsent(activity)
            }
        }
    }

    internal fun getSdkKey(): String? = currentSdkKey

    /**
     * Refreshes the cached consent results from the current CMP or geo
     * consent state when Google UMP consent is not available.
     */
    fun refreshConsent(context: Context) {
        val uMgr = umpManager
        val mMgr = mediationManager
        if (uMgr == null && mMgr == null) return

        // UMP state is reset before its availability is read below.
        uMgr?.reset(context)

        if (uMgr?.consentAvailability != ConsentAvailability.AVAILABLE) {
            val region = if (OxAdSdkManager.getInstance().getMediationPlatform(context) == "max") {
                mapAvailability(mMgr?.consentAvailability ?: ConsentAvailability.UNKNOWN)
            } else {
                getGeoConsentStatus()
            }

            val isPlatformGDPR = region == 1

            // Recomputes only when the region changed or platform GDPR has no provider yet; this
            // passes isSubjectToGDPR = false, so any UMP-based decision is replaced.
            if (region != currentRegion || (isPlatformGDPR && activeConsentProvider == null)) {
                updateConsentResults(isPlatformGDPR = isPlatformGDPR, isSubjectToGDPR = false, region = region)
            }
        }
    }

    /**
     * Returns whether the current user should be treated as subject to GDPR.
     */
    fun isConsentRequired(): Boolean {
        // Every call emits an analytics query event; internal callers use getCachedRegion to avoid
        // this.
        appContext?.let { ConsentAnalytics.reportConsentQuery(it) }
        return isSubjectToGDPR
    }

    /**
     * Returns the region code currently cached by the consent manager.
     */
    fun getRegion(): Int {
        appContext?.let { ConsentAnalytics.reportConsentQuery(it) }
        return currentRegion
    }

    /** Returns the cached region code without sending additional analytics. */
    internal fun getCachedRegion(): Int = currentRegion

    /** Returns the timestamp captured at initialization start. */
    internal fun getInitTime(): Long = initTime

    /**
     * Returns the internal consent provider currently responsible for the
     * active consent state, if any.
     */
    internal fun getActiveManagerName(): String? = when (activeConsentProvider) {
        is UmpConsentManager -> "ump"
        is CmpConsentManager -> "cmp"
        else -> null
    }

    /** Returns the normalized UMP availability code for analytics payloads. */
    internal fun getConsentStatusCode(): Int = when (umpManager?.consentAvailability) {
        ConsentAvailability.AVAILABLE -> 1
        ConsentAvailability.UNAVAILABLE -> 2
        ConsentAvailability.ERROR -> 3
        else -> 0
    }

    /** Returns the normalized region code for analytics payloads. */
    internal fun getRegionCode(): Int = when (currentRegion) {
        // Any region outside 1 and 2 is reported as 0.
        1 -> 1
        2 -> 2
        else -> 0
    }

    /**
     * Returns the cached CMP availability code, or 0 when no context is given.
     */
    internal fun getCmpStatus(context: Context?): Int {
        // The context is only null-checked; the status comes from the cached mediation manager.
        if (context == null) return 0
        val status = mediationManager?.consentAvailability
        return mapAvailability(status)
    }

    /**
     * Shows the appropriate consent dialog for the currently available manager.
     *
     * @return `true` if a consent UI was launched successfully.
     */
    internal fun showConsentDialog(
        activity: Activity,
        firstTime: Boolean,
        callback: ConsentDialogDismissCallback?
    ): Boolean {
        // With no active provider, UMP is chosen if UMP flagged GDPR, otherwise the mediation CMP.
        val manager = activeConsentProvider
            ?: if (isSubjectToUMPGDPR) umpManager else mediationManager

        val result = manager?.showConsentDialog(activity, firstTime, callback) ?: false
        // An error is reported only when there is no manager; a false result from an existing
        // manager reports none.
        val error = if (manager == null) "manager not ready" else null
        ConsentAnalytics.reportConsentDialog(activity, firstTime, result, error)
        return result
    }
}
