package com.adsdk.core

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
import java.lang.ref.WeakReference
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Central GDPR orchestrator. Decides which consent flow applies based on the active SDK,
 * then runs its own lifecycle: init, retry on transient failures, finish with result.
 *
 * Callbacks to the user are decoupled per initialization via `resultListener`.
 */
object GdprConsentManager {
    /**
     * WAITING_FOR_NETWORK lets the connectivity receiver act. INITIALIZING_UMP blocks a second UMP
     * request. IDLE allows a scheduled retry to start.
     */
    private enum class InitState {
        IDLE,
        WAITING_FOR_NETWORK,
        INITIALIZING_UMP,
        COMPLETED
    }

    private var cmpManager: GdprConsentManager2? = null
    private var umpManager: GoogleConsentManager? = null
    private var activeManager: ConsentDialogHandler? = null
    private var activityRef: WeakReference<Activity>? = null
    private var appContext: Context? = null

    private var subjectToGdpr: Boolean = false
    private var subjectToUmpGdpr: Boolean = false
    var region = 0
        private set
    var sdkKey: String? = null
    var startTimeMillis: Long = 0L
        private set
    private var elapsedTime: Long = 0L
    private var retryCount: Int = 0
    private const val MAX_BACKOFF_SHIFT = 6

    private var state: InitState = InitState.IDLE
    private var initCompleted: Boolean = false
    private var retryPending: Boolean = false

    private val handler = Handler(Looper.getMainLooper())
    private var resultListener: ConsentCheckResultListener? = null
    private var networkReceiver: BroadcastReceiver? = null
    /**
     * One shared Runnable, so removeCallbacks can cancel any retry already posted before a new one
     * is queued.
     */
    private val timeoutRunnable = Runnable { retryFromActivity() }
    private var lastRetryTime: Long = 0L
    private val listeners = mutableSetOf<ConsentCheckResultListener>()
    private val lock = Any()

    @JvmStatic
    fun init(activity: Activity, sdkKey2: String?, listener: ConsentCheckResultListener?, ) {
        // The work runs on the main thread, and init returns before any of it happens. Every field
        // is reset, so each call starts a fresh decision.
        val mainScope = CoroutineScope(Dispatchers.Main)
        mainScope.launch {
            lastRetryTime = System.currentTimeMillis()
            startTimeMillis = lastRetryTime

            sdkKey = sdkKey2
            appContext = activity.applicationContext
            activityRef = WeakReference(activity)
            resultListener = listener

            state = InitState.IDLE
            retryCount = 0
            retryPending = false
            initCompleted = false
            elapsedTime = 0L
            subjectToGdpr = false
            subjectToUmpGdpr = false
            region = 0

            activeManager = null

            // Drop any receiver or delayed retry left over from an earlier init.
            unregisterNetworkReceiver()
            handler.removeCallbacks(timeoutRunnable)

            GdprEventLogger.logInitBegin(activity)
            createManagers()

            val hasNetwork = AppUtils.isNetworkAvailable(activity)
            if (hasNetwork) {
                requestConsent(activity)
            } else {
                state = InitState.WAITING_FOR_NETWORK
                registerNetworkReceiver(activity.applicationContext)
                // While offline, store "no consent, region 0". isGdprRequired returns false, and
                // listeners stay queued until a network change triggers the request.
                applyConsentResult(
                    googleConsent = false, platformConsent = false, regionCode = 0
                )
            }

            umpManager?.setFormInProgress(false)
        }

    }

    private fun createManagers() {
        umpManager = GoogleConsentManager()
        cmpManager = GdprConsentManager2()
    }


    private fun requestConsent(context: Context) {
        // Prevents a second UMP request while one is in flight.
        if (state == InitState.INITIALIZING_UMP) return

        // A non-Activity context falls back to the last stored activity. If none is left, the
        // failure path schedules a retry.
        var activity = context as? Activity
        if (activity == null) {
            activity = activityRef?.get()
            if (activity != null) {
                requestConsent(activity)
                return
            }
            handleFailure("activity not available")
            return
        }

        activityRef = WeakReference(activity)
        state = InitState.INITIALIZING_UMP
        retryPending = false
        lastRetryTime = System.currentTimeMillis()

        val activity1: Activity = activity
        val ump = umpManager
        if (ump != null) {
            ump.requestConsentInfo(activity, object : GoogleConsentManager.ConsentCallback {
                override fun onConsentResult(granted: Boolean, error: String?) {
                    // Time spent on this UMP request, measured from lastRetryTime set just above.
                    elapsedTime = System.currentTimeMillis() - lastRetryTime
                    // Set before either branch so onResume re-runs the decision after this result.
                    retryPending = true
                    if (error.isNullOrEmpty()) {
                        unregisterNetworkReceiver()
                        if (!tryConsentFlow(activity1)) {
                            scheduleRetry(null)
                        }
                    } else {
                        handleFailure(error)
                    }
                }
            })
        } else {
            retryPending = true
            handleFailure("google consent manager not ready")
        }

    }

    /**
     * Single path for retries: tries to decide consent with the current state and schedules
     * another attempt when that is not yet possible.
     */
    private fun handleFailure(error: String?) {
        // tryConsentFlow returns false when the region could not be resolved. Only then is another
        // attempt scheduled.
        if (!tryConsentFlow(appContext)) {
            scheduleRetry(error)
        }
    }

    /**
     * Schedules the next retry. Picks the wait based on network availability:
     * no network -> BroadcastReceiver; network up -> exponential backoff.
     */
    private fun scheduleRetry(error: String?) {
        // Counted even when appContext is null and nothing gets scheduled.
        retryCount++
        val ctx = appContext ?: return
        val hasNetwork = AppUtils.isNetworkAvailable(ctx)

        if (hasNetwork) {
            val delay = computeBackoff(retryCount)
            // IDLE, so the guard in requestConsent lets the delayed retry through.
            state = InitState.IDLE
            handler.removeCallbacks(timeoutRunnable)
            handler.postDelayed(timeoutRunnable, delay)
        } else {
            state = InitState.WAITING_FOR_NETWORK
            registerNetworkReceiver(ctx)
        }
        if (!error.isNullOrEmpty()) {
            Logger.error("GDPR UMP initialization error: $error; retrying until region is resolved")
        }
    }

    /** Pure computation of an exponential backoff delay in millis with a cap. */
    private fun computeBackoff(attempt: Int): Long {
        // Attempt 1 waits 2000 ms and attempt 3 waits 8000 ms. Attempt 6 and above are capped at
        // 2^6 s = 64000 ms.
        val shift = min(MAX_BACKOFF_SHIFT, attempt)
        val delay = (2.0.pow(shift) * 1000).toLong()
        return delay
    }

    /** Status code derived from the UMP form state. */
    fun getUmpStatusCode(): Int = when (umpManager?.formState) {
        ConsentState.UNAVAILABLE -> 2
        ConsentState.AVAILABLE -> 1
        ConsentState.ERROR -> 3
        else -> 0
    }

    /**
     * Only 1 and 2 pass through; any other value reads as 0.
     */
    fun getRegionCode(): Int = when (region) {
        1 -> 1
        2 -> 2
        else -> 0
    }

    fun getCmpStatusCode(context: Context?): Int {
        if (context == null) return 0
        return when (cmpManager?.getConsentState()) {
            ConsentState.UNAVAILABLE -> 2
            ConsentState.AVAILABLE -> 1
            else -> 0
        }
    }

    /** Stamps region/platformConsent/googleConsent and routes to the correct consent manager. */
    private fun applyConsentResult(
        googleConsent: Boolean, platformConsent: Boolean, regionCode: Int
    ) {
        // 1. Initial Values (Raw results from input)
        val _googleConsent = googleConsent
        val _platformConsent = platformConsent

        // 2. Google consent only counts when the UMP form is available
        val umpState = umpManager?.formState
        // Google consent counts only when the caller granted it and the UMP form is AVAILABLE.
        val umpAvailable = umpState == ConsentState.AVAILABLE && _googleConsent

        // 3. Calculation: Assign directly to member variables
        subjectToUmpGdpr = umpAvailable
        // GDPR applies when either the Google or the platform flow applies.
        subjectToGdpr = umpAvailable || _platformConsent
        region = regionCode

        // 4. Logging (Using Vars)
        Logger.info(
            "Consent results - Platform: $_platformConsent, Google: $_googleConsent, " + "SubjectToGDPR: $subjectToGdpr, " + "SubjectUMPGDPR: $subjectToUmpGdpr, " + "Region: $region"
        )

        // 5. Routing Decisions (Using Vars)
        activeManager = when {
            umpAvailable -> // Google consent applies and the UMP form is available
                umpManager

            _platformConsent -> // Platform consent applies
                cmpManager

            else -> // No consent flow applies
                null
        }
    }

    /**
     * Unified consent determination logic.
     * Handles region resolution and error fallbacks.
     */
    private fun tryConsentFlow(providedContext: Context?): Boolean {
        // With no usable context this returns false, which sends callers into the retry path.
        val context = providedContext ?: appContext ?: return false

        // --- 1. Initialization & Platform Checks ---
        val currentPlatform = OxAdSdkManager.getInstance().getMediationPlatform(context)
        val isMaxMediation = currentPlatform == "max"

        val umpState = umpManager?.formState ?: ConsentState.ERROR
        val isMaxInitialized = MaxSdkManager.getInstance().isReady

        val maxState = cmpManager?.getConsentState() ?: ConsentState.UNKNOWN

        // --- 2. Unified Logging ---
        // Log the decision drivers immediately
        Logger.debug(
            "GDPR decision input: maxInitialized=$isMaxInitialized, " + "maxState=$maxState, " + "maxConsentDialogState=${MaxSdkManager.getInstance().configuration.consentDialogState}, " + "umpState=$umpState, " + "isMaxMediation=$isMaxMediation"
        )

        // --- 3. Handling Non-Max Mediation ---
        if (!isMaxMediation) {
            // A UMP error leaves region at 0 and returns false, so the caller retries.
            if (umpState == ConsentState.ERROR) {
                applyConsentResult(false, false, 0)
                return false
            }

            // An available UMP form selects the Google flow in region 1. Otherwise the geo config
            // decides, and platform consent applies only for region 1.
            val isCoppa = umpState == ConsentState.AVAILABLE
            if (isCoppa) {
                applyConsentResult(true, false, 1)
            } else {
                // Fallback: Check Geo Config
                val geoRegion = getGeoRegion()
                val isEuRegion = geoRegion == 1
                applyConsentResult(false, isEuRegion, geoRegion)
                if (geoRegion == 0) {
                    return false
                }
            }

            finishInit(null)
            return true
        }

        // --- 4. Handling Max Mediation ---
        // Guard: Ensure Max is actually ready
        if (!isMaxInitialized) {
            // An unready Max SDK counts as unresolved (region 0), so the caller retries.
            applyConsentResult(false, false, 0)
            return false
        }

        // Determine Region and Consent Logic based on State
        when (maxState) {
            // Case 1: Max says the consent dialog is unavailable
            ConsentState.UNAVAILABLE -> {
                applyConsentResult(false, false, 2)
            }

            // Case 2: Max says the consent dialog is available
            ConsentState.AVAILABLE -> {
                // Check for error first
                if (umpState == ConsentState.ERROR) {
                    applyConsentResult(false, false, 0)
                    return false
                }

                val isCoppa = umpState == ConsentState.AVAILABLE
                if (isCoppa) {
                    applyConsentResult(true, false, 1)
                } else {
                    // Max offers its dialog but UMP does not, so platform consent applies in
                    // region 1 and cmpManager is routed.
                    applyConsentResult(false, true, 1)
                }
            }
            // Case 3: Max state is unknown or failed
            ConsentState.UNKNOWN, ConsentState.ERROR -> {
                // Check for error first
                if (umpState == ConsentState.ERROR) {
                    applyConsentResult(false, false, 0)
                    return false
                }

                val isCoppa = umpState == ConsentState.AVAILABLE
                if (isCoppa) {
                    applyConsentResult(true, false, 1)
                } else {

                    // With neither form available, the user is treated as outside GDPR (region 2).
                    applyConsentResult(false, false, 2)
                }
            }
        }

        finishInit(null)
        return true
    }

    private fun finishInit(error: String?) {
        // Region 0 means unresolved. Returning here keeps resultListener and queued listeners for
        // a later call.
        if (region == 0) {
            // Region not resolved yet: keep the listener for a later result.
            return
        }
        // Listeners are notified at most once per init.
        if (initCompleted) return
        initCompleted = true
        // WAITING_FOR_NETWORK is kept as it is, leaving the receiver path in control.
        if (state != InitState.WAITING_FOR_NETWORK) {
            state = InitState.COMPLETED
        }
        handler.removeCallbacks(timeoutRunnable)
        unregisterNetworkReceiver()
        // Cleared before the call, so a re-entrant finishInit cannot notify it twice.
        val listener = resultListener
        resultListener = null

        if (!error.isNullOrEmpty()) {
            Logger.error("GDPR UMP initialization error: $error")
        }

        appContext?.let { GdprEventLogger.logInitEnd(it, startTimeMillis, error) }
        // The init listener fires first, then listeners added through addListener. Notified
        // listeners stay in the set.
        listener?.onConsentCheckResult(subjectToGdpr)
        notifyListeners()
    }

    private fun getGeoRegion(): Int {
        // Return 0 if the ad config is not yet initialized
        if (!OxAdConfigManager.isInitialized()) {
            return 0
        }

        // A geoConsent of 1 means region 1; any other value means region 2.
        return if (OxAdConfigManager.getInstance().geoConsent == 1) {
            1
        } else {
            2
        }
    }

    fun registerNetworkReceiver(context: Context) {
        // At most one receiver is registered at a time.
        if (networkReceiver != null) return
        val receiver = ConnectivityReceiver()
        networkReceiver = receiver
        context.applicationContext.registerReceiver(
            receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    fun unregisterNetworkReceiver() {
        val receiver = networkReceiver ?: return
        // If appContext is null, networkReceiver is left set, so registerNetworkReceiver will not
        // register another.
        val ctx = appContext ?: return
        try {
            ctx.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
        networkReceiver = null
    }

    private class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val ctx = context ?: appContext ?: return

            // Broadcasts are ignored unless a request is waiting for the network.
            if (state != InitState.WAITING_FOR_NETWORK) {
                return
            }

            if (AppUtils.isNetworkAvailable(ctx)) {
                unregisterNetworkReceiver()
                activityRef?.get()?.let { activity -> requestConsent(activity) }
            }
        }
    }

    // Retries the consent request with the last known activity
    @JvmStatic
    fun retryFromActivity() {
        activityRef?.get()?.let { requestConsent(it) }
    }

    fun addListener(listener: ConsentCheckResultListener) {
        // The region check and queueing happen under the lock. The callback below runs outside it,
        // on the caller's thread.
        val result = synchronized(lock) {
            if (region == 0) {
                listeners.add(listener)
                null // null means "we added it to queue"
            } else {
                subjectToGdpr // we have the value
            }
        }

        if (result != null) {
            listener.onConsentCheckResult(result)
        }
    }

    /**
     * Synchronous consent source tag for event logging.
     * - cmp: CMP consent
     * - ump: Google consent
     * - null: no active consent source
     */
    fun getConsentSource(): String? {
        return when (activeManager) {
            is GoogleConsentManager -> "ump"
            is GdprConsentManager2 -> "cmp"
            else -> null
        }
    }

    /**
     * Removes a specific listener.
     * Safe to call from any thread or even inside the loop of the notification.
     */
    fun removeListener(listener: ConsentCheckResultListener) {
        synchronized(lock) {
            listeners.remove(listener)
        }
    }

    private fun notifyListeners() {
        val currentList = synchronized(lock) {
            // Notifies a copy, so a listener may remove itself during the loop.
            listeners.toList()
        }
        currentList.forEach { it.onConsentCheckResult(subjectToGdpr) }
    }


    fun showConsentDialog(
        activity: Activity, forceRegion: Boolean, callback: ConsentDialogDismissCallback?
    ): Boolean {
        // Without a routed manager, the UMP manager is used if UMP GDPR applies, otherwise the CMP
        // manager.
        val manager = activeManager ?: if (subjectToUmpGdpr) umpManager else cmpManager

        val success = manager?.showConsentDialog(
            activity, forceRegion, callback
        ) ?: false

        // A failure reason is logged only when there is no manager; a false result from a manager
        // is logged without one.
        val failureReason = if (manager == null) "manager not ready" else null
        GdprEventLogger.logShow(activity, forceRegion, success, failureReason)

        return success
    }


    fun onResume(context: Context) {
        // Both managers are null until init() creates them.
        if (umpManager == null && cmpManager == null) return
        umpManager?.initialize(context)
        cmpManager?.initialize(context)

        // After a UMP result has arrived, returning to the app re-runs the decision with the
        // refreshed manager states.
        if (retryPending) {
            tryConsentFlow(context)
        }

    }

    /** Returns true if GDPR consent is required, false otherwise */
    fun isGdprRequired(): Boolean {
        // Logs an event on every call.
        appContext?.let { GdprEventLogger.logSubjectToGdpr(it) }
        return subjectToGdpr
    }

}
