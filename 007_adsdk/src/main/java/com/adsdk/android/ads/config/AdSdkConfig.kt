/*
 * Loads the SDK's ad configuration from an encrypted asset into process-wide state and answers
 * lookups from it. initContext must set the context before parseConfigAsync runs. parseConfigAsync
 * reads the asset on the IO dispatcher, decrypts it and hands the text to parseJson, which checks
 * the package name and app IDs, then fills the mediation, APS IDs, cache-disabled IDs, Adjust
 * tokens, remote config defaults and ad units, in that order. Any failed check throws
 * IllegalStateException, which parseConfigAsync logs and reports, rethrowing it only when
 * AdEventDispatcher is enabled. loaded becomes true only after a full parse.
 */
package com.adsdk.android.ads.config

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.adsdk.core.AdEventDispatcher
import com.adsdk.core.AdLog
import com.adsdk.core.AdUnit
import com.adsdk.core.ApsIds
import com.adsdk.core.AesDecryptor
import com.adsdk.core.AppUtils
import com.adsdk.android.ads.events.OxFirebaseEventTracker

import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Centralized holder for ad SDK configuration loaded from `assets/ad_sdk_config`.
 *
 * Parses the config file, exposes resolved IDs, mediation settings, ad units,
 * and APS identifiers.
 */
object AdSdkConfig {

    /**
     * Must be set through initContext before parseConfigAsync runs, because parsing reads the
     * package name, assets and manifest through it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    /**
     * Stays MAX until parseJson reads the top-level mediation field, so a parse that fails before
     * that step keeps this default.
     */
    private var mediation = Mediation.MAX

    /**
     * Shared across all units: it receives the comma-split cache_disabled_ids first and then every
     * unit's ids.max entries in parse order, and nothing in this object clears it.
     */
    private val maxIds = CopyOnWriteArrayList<String>()

    /**
     * Receives every unit's ids.admob entries in parse order; parseAdUnits reads back each unit's
     * own slice by start index.
     */
    private val admobIds = CopyOnWriteArrayList<String>()

    /**
     * Receives every unit's ids.nextgen entries in parse order, sliced per unit the same way as
     * the other ID lists.
     */
    private val nextgenIds = CopyOnWriteArrayList<String>()

    /**
     * Set only when cache_disabled_ids is non-empty and contains no space or full-width comma.
     */
    private var cacheDisabledIds: String? = null

    /**
     * Maps event_name to token; a repeated event_name keeps the last token read.
     */
    private val adjustTokens = ConcurrentHashMap<String, String>()

    private val remoteConfigDefaults = ConcurrentHashMap<String, Any>()

    /**
     * Keyed by unit name, so a later unit with the same name replaces the earlier one.
     */
    private val adUnits = ConcurrentHashMap<String, AdUnit>()

    private val apsIds = ConcurrentHashMap<Mediation, ApsIds>()

    /**
     * Volatile so that threads other than the IO worker that ran the parse see the update.
     */
    @Volatile
    var loaded = false

    /** AppLovin SDK key loaded from config. */
    var applovinSdkKey: String? = null

    private set

    /** Default AdMob app ID loaded from config. */
    var admobAppId: String? = null

    private set

    /** Default NextGen app ID loaded from config. */
    private var nextgenAppId: String? = null

    /**
     * The steps run in sequence and the first failed check throws, so fields filled by earlier
     * steps keep their values after the failure.
     */
    private fun parseJson(str: String) {
        val json = JSONObject(str)
        checkPackageName(json)
        readAppIds(json)

        // -1 is the default for a missing field and is not a Mediation value, so an absent or
        // unknown mediation reaches the throw.
        val i = json.optInt("mediation", -1)
        if (Mediation.contains(i)) {
            mediation = Mediation.valueOf(i)
        } else {
            throw IllegalStateException("mediation in ad_sdk_config is required and must be in ${Mediation.values().toList()}")
        }

        // These sections are optional: each parser returns at once when its object is missing.
        parseApsIds(json.optJSONObject("aps_ids"))
        parseExtraSettings(json.optJSONObject("extra_settings"))
        parseTokensAndDefaults(json.optJSONObject("discovery"))

        // Without an ad_units array adUnits stays empty, and getAdUnit then hands out placeholder
        // units for every name.
        val adUnitsArr = json.optJSONArray("ad_units")
        parseAdUnits(adUnitsArr)
    }

    private fun checkPackageName(json: JSONObject) {
        // getString throws when package_name is absent, so a missing name fails the same way as a
        // mismatch.
        val packageName = json.getString("package_name")
        if (context.packageName != packageName) {
            throw IllegalStateException("$packageName is provider in your ad_sdk_config which isn't equal to your package name")
        }
        // version is also read with getString, so a missing version throws even after the package
        // check passes.
        Log.i("OxAdSdk", "Configuration Version:${json.getString("version")}")
    }

    /**
     * optString yields an empty string for an absent key, which each validator rejects; each value
     * is stored before it is validated, so a rejected value remains in its field.
     */
    private fun readAppIds(json: JSONObject) {
        // applovin
        json.optString("applovin_sdk_key").also {
            applovinSdkKey = it
            validateApplovinKey(it)
        }

        // admob
        json.optString("admob_app_id").also {
            admobAppId = it
            checkAdmobAppId(it)
        }

        // nextgen
        json.optString("nextgen_app_id").also {
            nextgenAppId = it
            validateNextgenAppId(it)
        }

        // ad manager
        if (AppUtils.getMetaBoolean(context, "com.google.android.gms.ads.AD_MANAGER_APP") != true) {
            throw IllegalStateException("com.google.android.gms.ads.AD_MANAGER_APP in AndroidManifest#metadata is required and must be set to true")
        }
    }

    private fun validateApplovinKey(key: String) {
        val item = "applovin_sdk_key in ad_sdk_config"
        when {
            key.isEmpty() -> throw IllegalStateException("$item is required")
        }
    }

    private fun checkAdmobAppId(appId: String) {
        val item = "admob_app_id in ad_sdk_config"
        val item2 = "com.google.android.gms.ads.APPLICATION_ID in AndroidManifest#metadata"
        when {
            appId.isEmpty() -> throw IllegalStateException("$item is required")
            else -> AppUtils.getMetaString(context, "com.google.android.gms.ads.APPLICATION_ID")?.takeIf { it.isNotEmpty() }?.also {
                if (appId != it) {
                    throw IllegalStateException("$item is not equals to $item2")
                }
            } ?: throw IllegalStateException("$item2 is required")
        }
    }

    /**
     * Applies the same rule as checkAdmobAppId against the same APPLICATION_ID manifest entry, so
     * a config passes only when nextgen_app_id and admob_app_id both equal that entry.
     */
    private fun validateNextgenAppId(appId: String) {
        val item = "nextgen_app_id in ad_sdk_config"
        val item2 = "com.google.android.gms.ads.APPLICATION_ID in AndroidManifest#metadata"
        when {
            appId.isEmpty() -> throw IllegalStateException("$item is required")
            else -> AppUtils.getMetaString(context, "com.google.android.gms.ads.APPLICATION_ID")?.takeIf { it.isNotEmpty() }?.also {
                if (appId != it) {
                    throw IllegalStateException("$item is not equals to $item2")
                }
            } ?: throw IllegalStateException("$item2 is required")
        }
    }

    private fun parseApsIds(json: JSONObject?) {
        if (json == null) return
        // A missing sub-object leaves no entry for that mediation, so getApsId and
        // getApsIdForFormat return null and getInterType returns -1.
        parseApsEntry(Mediation.MAX, json.optJSONObject("max"))
        parseApsEntry(Mediation.ADMOB, json.optJSONObject("admob"))
        parseApsEntry(Mediation.NextGen, json.optJSONObject("nextgen"))
    }

    private fun parseApsEntry(mediation: Mediation, json: JSONObject?) {
        if (json == null) return
        // Absent string fields are stored as empty strings through optString, not as null.
        val appId = json.optString("app_id")

        val bannerId = json.optString("banner_id")
        val mrecId = json.optString("m_rec_id")
        val interId = json.optString("inter_id")
        val interType = json.optInt("inter_type", -1).also {
            // inter_type is checked only when inter_id is non-empty, and then it must be 1 or 2;
            // otherwise any value, including the -1 default, is stored.
            if (!interId.isNullOrEmpty()) {
                when (it) {
                    1, 2 -> {
                    }

                    else -> {
                        throw IllegalStateException("inter_type in ad_sdk_config is requires and must be value of 1 or 2")
                    }
                }
            }
        }
        val rewardedId = json.optString("rewarded_id")

        apsIds[mediation] = ApsIds(appId, bannerId, mrecId, interId, interType, rewardedId)
    }

    private fun parseExtraSettings(json: JSONObject?) {
        if (json == null) return

        val maxProSettings = json.optJSONObject("max_pro_settings")
        val ids = maxProSettings?.optString("cache_disabled_ids")

        // The space and full-width comma checks come before the empty check: "a,b" is stored and
        // adds "a" and "b" to maxIds, while "a, b" throws.
        when {
            ids != null && ids.contains(" ") -> throw IllegalStateException("Space is not allowed in cache_disabled_ids of ad_sdk_config")
            ids != null && ids.contains("，") -> throw IllegalStateException("'，' is not allowed in cache_disabled_ids of ad_sdk_config")
            // A missing max_pro_settings object or key gives null or an empty string, and both
            // leave state unchanged.
            ids.isNullOrEmpty() -> { /*nothing*/ }
            else -> {
                cacheDisabledIds = ids
                // These IDs enter maxIds before any unit is parsed, so they count toward the
                // maxIds.isEmpty check in parseAdUnits but lie before every unit's own slice.
                maxIds.addAll(ids.split(","))
            }
        }
    }

    private fun parseTokensAndDefaults(json: JSONObject?) {
        if (json == null) return

        json.optJSONArray("adjust_tokens")?.let {
            for (i in 0 until it.length()) {
                val obj = it.getJSONObject(i)
                // getString throws when an entry lacks event_name, token or key, which fails the
                // whole parse.
                val eventName = obj.getString("event_name")
                val token = obj.getString("token")
                adjustTokens[eventName] = token
            }
        }

        json.optJSONArray("remote_config_defaults")?.let {
            for (i in 0 until it.length()) {
                val obj = it.getJSONObject(i)
                val key = obj.getString("key")
                // get keeps the JSON type of the value (string, number, boolean or nested object);
                // a repeated key overwrites the earlier value.
                val value = obj.get("value")
                remoteConfigDefaults[key] = value
            }
        }
    }

    private fun parseAdUnits(arr: JSONArray?) {
        if (arr == null) {
            return
        }
        val numOfAdUnits = arr.length()

        for (i in 0 until numOfAdUnits) {
            // name and format are required and mediation is optional; ids is read with
            // getJSONObject, so a unit without an ids object throws.
            val obj = arr.getJSONObject(i)
            val name = getRequiredString(obj, "name")
            // -9527 marks an absent field and gives a null mediation; a present value that is not
            // a Mediation value throws.
            val mediation = obj.optInt("mediation", -9527).let {
                if (-9527 == it) {
                    null
                } else if (Mediation.contains(it)) {
                    Mediation.valueOf(it)
                } else {
                    throw IllegalStateException("mediation of $name must be in ${Mediation.values().toList()}")
                }
            }

            // getRequiredInt rejects only the -9527 marker, so a present but unknown format is
            // caught by the AdFormat.contains check instead.
            val format = getRequiredInt(obj, "format")
            if (!AdFormat.contains(format)) {
                throw IllegalStateException("format of $name must be set and in ${AdFormat.values().toList()}")
            }

            // These sizes mark where this unit's IDs start in the shared lists: with 3 MAX IDs
            // already present and this unit adding 2, drop(3) keeps only those 2 and lastOrNull
            // returns the second.
            val maxStart = maxIds.size
            val admobStart = admobIds.size
            val nextgenStart = nextgenIds.size
            val ids = obj.getJSONObject("ids").also {
                collectIds(it, mediation, name, maxIds, "max")
                collectIds(it, mediation, name, admobIds, "admob")
                collectIds(it, mediation, name, nextgenIds, "nextgen")
            }

            // Each check tests the size of the whole shared list, not this unit's slice; a unit
            // with no mediation skips the checks.
            when (mediation) {
                Mediation.MAX -> if (maxIds.isEmpty()) {
                    throw IllegalStateException("mediation of $name is set to $mediation but max is empty")
                }
                Mediation.ADMOB -> if (admobIds.isEmpty()) {
                    throw IllegalStateException("mediation of $name is set to $mediation but admob is empty")
                }
                Mediation.NextGen -> if (nextgenIds.isEmpty()) {
                    throw IllegalStateException("mediation of $name is set to $mediation but nextgen is empty")
                }
                else -> {}
            }

            // Each unit takes the last ID it listed itself for each mediation, or an empty string
            // when it listed none.
            val maxLastId = maxIds.drop(maxStart).lastOrNull() ?: ""
            val admobLastId = admobIds.drop(admobStart).lastOrNull() ?: ""
            val nextgenLastId = nextgenIds.drop(nextgenStart).lastOrNull() ?: ""
            // fromValue cannot fail here because format has already passed AdFormat.contains.
            val unit = AdUnit(name, AdFormat.fromValue(format), mediation, maxLastId, admobLastId, nextgenLastId)
            // A repeated name replaces the earlier unit, while the earlier unit's IDs stay in the
            // shared lists.
            adUnits[name] = unit
        }
    }

    private fun collectIds(
        json: JSONObject,
        mediation: Mediation?,
        name: String,
        reservoir: CopyOnWriteArrayList<String>,
        item: String
    ) {
        // An absent or empty array adds nothing; the return inside let exits collectIds itself.
        json.optJSONArray(item)?.let {
            if (it.length() <= 0) {
                return
            }

            for (i in 0 until it.length()) {
                reservoir.add(it.optString(i))
            }

            // reservoir.size counts the whole shared list, so this tip also fires when earlier
            // units or cache-disabled IDs already added entries.
            if (reservoir.size > 1) {
                AdLog.warn("Tips:$name, $mediation, has ${reservoir.size} ID")
            }
        }
    }

    /** Returns a human-readable summary of the loaded config for logging. */
    private fun describe(): String {
        return """
            ApplovinSdkKey:$applovinSdkKey
            AdmobAppId:$admobAppId
            NextGenAppId:$nextgenAppId
            Mediation:${mediation.name}
            AdUnits:$adUnits
            ApsIds:$apsIds
            AdjustTokens:$adjustTokens
            RemoteConfigDefaults:$remoteConfigDefaults
            CacheDisabledIds:$cacheDisabledIds
        """.trimIndent()
    }

    private fun getRequiredString(json: JSONObject, key: String): String {
        // optString gives an empty string for a missing key, so a missing name and an empty name
        // are rejected alike.
        val str = json.optString(key)
        if (str.isNullOrEmpty()) {
            throw IllegalStateException("$key in placement obj is required")
        }
        return str
    }

    private fun getRequiredInt(json: JSONObject, key: String): Int {
        // -9527 is the absent marker, so a field that is literally -9527 is also reported as
        // missing.
        val value = json.optInt(key, -9527)
        if (-9527 == value) {
            throw IllegalStateException("$key in placement obj is required")
        }
        return value
    }

    /** The application [Context], or `null` when it has not been set yet. */
    fun getContextOrNull(): Context? = if (::context.isInitialized) context else null

    /** The currently configured [Mediation] platform. */
    fun getMediation(): Mediation = mediation

    /** IDs collected into the MAX list, including cache-disabled IDs. */
    fun getMaxIds(): CopyOnWriteArrayList<String> = maxIds

    /** Raw comma-delimited string of disabled cache IDs, or `null`. */
    fun getCacheDisabledIds(): String? = cacheDisabledIds

    /** Map of event name to Adjust token. */
    fun getAdjustTokens(): ConcurrentHashMap<String, String> = adjustTokens

    /**
     * Captures the application [Context] if none is set yet.
     *
     * @param context Any context; the application context is stored.
     */
    fun initContext(context: Context) {
        // Only the first call stores a context and later calls are ignored; storing the
        // application context stops this singleton from holding an activity.
        if (!this::context.isInitialized) {
            this.context = context.applicationContext
        }
    }

    /**
     * Returns the APS app ID for the specified [mediation].
     *
     * @param mediation mediation platform
     */
    fun getApsId(mediation: Mediation): String? = apsIds[mediation]?.appId

    /**
     * Returns the APS slot ID matching the specified [format].
     *
     * @param mediation mediation platform
     * @param format ad format type
     */
    fun getApsIdForFormat(mediation: Mediation, format: AdFormat): String? {
        // A mediation with no APS entry returns null; NATIVE and OPEN_ADS have no APS slot and
        // return null too, and a configured but absent slot returns an empty string.
        val aps = apsIds[mediation] ?: return null
        return when (format) {
            AdFormat.BANNER -> aps.bannerId
            AdFormat.MREC -> aps.recId
            AdFormat.INTERSTITIAL -> aps.interstitialId
            AdFormat.REWARDED -> aps.rewardedId
            else -> null
        }
    }

    /**
     * Returns the interstitial type for the specified [mediation].
     *
     * Returns `-1` when no APS IDs are configured for it.
     *
     * @param mediation mediation platform
     */
    fun getInterType(mediation: Mediation): Int = apsIds[mediation]?.interstitialType ?: -1

    /**
     * Looks up an [AdUnit] by [name] and validates it matches the expected [format].
     *
     * Logs an error when the format mismatches.
     *
     * @param name placement name
     * @param format expected ad format type
     */
    fun getAdUnit(name: String, format: AdFormat): AdUnit {
        // A missing name logs and returns AdUnit(name, format) built from the requested format, so
        // callers always receive a unit; a format mismatch only logs and returns the stored unit
        // unchanged.
        val adUnit = adUnits[name]
        if (adUnit == null) {
            AdLog.error("AdUnit whose name is $name not found")
            return AdUnit(name, format)
        } else {
            if (adUnit.format != format) {
                AdLog.error("Format of $name is ${adUnit.format.name} but using it as ${format.name}")
            }
            return adUnit
        }
    }

    /**
     * Asynchronously reads, decrypts, and parses `assets/ad_sdk_config`.
     *
     * On a parse error, tracks a Firebase failure event and rethrows the error
     * when [AdEventDispatcher] is enabled.
     */
    suspend fun parseConfigAsync() {
        // Reading and decryption run on the IO dispatcher, and the caller resumes once parsing or
        // the error handling ends.
        withContext(Dispatchers.IO) {
            try {
                AdLog.debug("Start parsing config")
                val inputStream = context.assets.open("ad_sdk_config")
                // available() sets the buffer size and a single read fills it, and the bytes are
                // then decoded as UTF-8 text.
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                inputStream.close()
                val encryptedString = String(buffer, StandardCharsets.UTF_8)
                parseJson(AesDecryptor.decrypt(encryptedString))
                // Reached only when parseJson returns without throwing, so this flag separates a
                // complete config from a failed or partial one.
                loaded = true
                AdLog.debug(describe())
                AdLog.debug("Finish parsing config")
            } catch (e: Exception) {
                AdLog.error("Parsing config failed with error:${e.message}")
                // Any exception from reading, decryption or parsing is logged and sends a failure
                // event with an empty Bundle.
                OxFirebaseEventTracker.getInstance().trackEvent("OxConfigParseFailed", Bundle())
                // When the dispatcher is disabled the error is swallowed, and loaded stays false.
                if (AdEventDispatcher.isEnabled()) {
                    throw e
                }
            }
        }
    }
}
