/*
 * Loads a JSON ad configuration from the app's assets, checks it against the app's package name
 * and manifest metadata, and keeps the result in a process-wide singleton for later lookups.
 * loadConfig reads the asset on the IO dispatcher, passes the text through ConfigParser, and gives
 * the JSON to parseConfig. parseConfig runs the validators and section parsers in a fixed order,
 * and they fill the shared maps and lists. initContext must run before loadConfig, because every
 * step reads context. The getters then serve ad units, APS IDs, Adjust tokens and remote-config
 * defaults from that shared state.
 */
package com.adsdk.android.ads.config

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.adsdk.core.AdUnit
import com.adsdk.core.ApsIds
import com.adsdk.core.ConfigParser
import com.adsdk.core.EventTracker
import com.adsdk.core.Logger
import com.adsdk.core.SdkUtils
import com.adsdk.core.logEvent
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AdSdkConfig {
    /**
     * Reading this before initContext throws UninitializedPropertyAccessException; use
     * getContextOrNull where the order is not certain.
     */
    @SuppressLint("StaticFieldLeak")
    lateinit var context: Context

    /**
     * Marked volatile so that a write made on the IO thread is seen by other threads. It is set
     * only after a full successful parse, or directly through setConfigLoaded.
     */
    @Volatile
    private var configLoaded = false
    /**
     * Holds the entries split from cache_disabled_ids, and collectIds also appends every unit's
     * "max" IDs to it.
     */
    private val cacheDisabledIds = CopyOnWriteArrayList<String>()
    /**
     * Filled only by collectIds, with the "admob" IDs of every ad unit.
     */
    private val admobIds = CopyOnWriteArrayList<String>()
    private var cacheDisabledIdsString: String? = null

    private var applovinSdkKey: String? = null

    private var admobAppId: String? = null
    /**
     * Stays MAX until parseConfig reads a valid mediation value.
     */
    private var mediation = Mediation.MAX
    private val adjustTokens = ConcurrentHashMap<String, String>()
    private val remoteConfigDefaults = ConcurrentHashMap<String, Any>()

    private val adUnits = ConcurrentHashMap<String, AdUnit>()
    /**
     * Holds at most one ApsIds entry per mediation, written by parseApsId.
     */
    private val apsIds = ConcurrentHashMap<Mediation, ApsIds>()

    suspend fun loadConfig() {
        return withContext(Dispatchers.IO) {
            try {
                Logger.info("Start parsing config")
                context.assets.open("ad_sdk_config").apply {
                    val bytes = ByteArray(available())
                    read(bytes)
                    close()
                    String(bytes, StandardCharsets.UTF_8).apply {
                        parseConfig(ConfigParser.parse(this))
                        // Reached only if parsing finished without throwing, so the flag never
                        // marks a half-parsed config as loaded.
                        configLoaded = true
                        Logger.info(describe())
                    }
                }
                Logger.info("Finish parsing config")
            } catch (e: Exception) {
                Logger.error("Parsing config failed with error:${e.message}")
                context.logEvent("OxConfigParseFailed")
                if (EventTracker.enabled) {
                    throw e
                }
            }
        }
    }

    /**
     * The package and credential checks run first, so a config meant for another app fails before
     * any ad data is stored. Mediation is required; the four later sections are optional and are
     * skipped when absent. A missing mediation key is read as -1 and then checked with
     * Mediation.contains.
     */
    private fun parseConfig(jsonString: String) = JSONObject(jsonString).let {
        validatePackageName(it)
        readCredentials(it)

        val tempMediation = it.optInt("mediation", -1)
        if (Mediation.contains(tempMediation)) {
            mediation = Mediation.valueOf(tempMediation)
        } else {
            throw IllegalStateException("mediation in ad_sdk_config is required and must be in ${Mediation.values().toList()}")
        }
        parseApsIds(it.optJSONObject("aps_ids"))
        parseExtraSettings(it.optJSONObject("extra_settings"))
        parseDiscovery(it.optJSONObject("discovery"))
        parseAdUnits(it.optJSONArray("ad_units"))
    }

    fun validatePackageName(root: JSONObject) {
        // getString throws JSONException when package_name is absent. version is read only after
        // the package name matches, and it is required as well.
        val providerPackageName = root.getString("package_name")
        if (context.packageName != providerPackageName) {
            throw IllegalStateException("$providerPackageName is provider in your ad_sdk_config which isn't equal to your package name")
        } else {
            Log.i("OxAdSdk", "Configuration Version:${root.getString("version")}")
        }
    }

    fun readCredentials(root: JSONObject) {
        // optString returns an empty string for a missing key, so the !! holds, and
        // validateApplovinKey rejects a missing key as empty.
        applovinSdkKey = root.optString("applovin_sdk_key")
        validateApplovinKey(applovinSdkKey!!)
        admobAppId = root.optString("admob_app_id")
        validateAdmobAppId(admobAppId!!)
        // Only an explicit true passes; a null result, meaning the metadata is missing, fails the
        // same way as false.
        if (SdkUtils.getMetaBoolean(context, "com.google.android.gms.ads.AD_MANAGER_APP") != true) {
            throw IllegalStateException("com.google.android.gms.ads.AD_MANAGER_APP in AndroidManifest#metadata is required and must be set to true")
        }
    }

    fun validateApplovinKey(applovinKey: String) {
        if (applovinKey.isEmpty()) {
            throw IllegalStateException("applovin_sdk_key in ad_sdk_config is required")
        }
    }

    fun validateAdmobAppId(appId: String) {
        val configAdmobAppId = "admob_app_id in ad_sdk_config"
        if (appId.isEmpty()) {
            throw IllegalStateException("$configAdmobAppId is required")
        }

        val manifestAdmobAppId = "com.google.android.gms.ads.APPLICATION_ID in AndroidManifest#metadata"
        // The config's ID must be non-empty, the manifest's ID must be present, and the two must
        // match exactly.
        val appIdInMeta = SdkUtils.getMetaString(context, "com.google.android.gms.ads.APPLICATION_ID")
        if (appIdInMeta.isNullOrEmpty()) {
            throw IllegalStateException("$manifestAdmobAppId is required")
        } else if (appId != appIdInMeta) {
            throw IllegalStateException("$configAdmobAppId is not equals to $manifestAdmobAppId")
        }
    }

    fun parseApsIds(root: JSONObject?) {
        // Only the "max" and "admob" keys are read; any other key in aps_ids is ignored.
        root?.let {
            val maxApsId = it.optJSONObject("max")
            parseApsId(Mediation.MAX, maxApsId)
            val admobApsId = it.optJSONObject("admob")
            parseApsId(Mediation.ADMOB, admobApsId)
        }
    }

    fun parseApsId(targetMediation: Mediation, root: JSONObject?) {
        root?.let {
            val appId = it.optString("app_id")
            val bannerId = it.optString("banner_id")
            val recId = it.optString("m_rec_id")
            val interId = it.optString("inter_id")
            val interIntType = it.optInt("inter_type", -1)
            val rewardedId = it.optString("rewarded_id")
            // inter_type is checked only when inter_id is set. For example, inter_id "x" with
            // inter_type missing reads -1 and throws. With no inter_id, -1 is stored and later
            // returned by getApsPriority.
            if (!interId.isNullOrEmpty() && (interIntType != 1 && interIntType != 2)) {
                throw IllegalStateException("inter_type in ad_sdk_config is requires and must be value of 1 or 2")
            }
            val mediationApsIds = ApsIds(appId!!, bannerId, recId, interId, interIntType, rewardedId)
            apsIds[targetMediation] = mediationApsIds
        }
    }

    fun parseExtraSettings(root: JSONObject?) {
        root?.run {
            val maxProSettings = optJSONObject("max_pro_settings")
            val tempCacheDisabledIds = maxProSettings?.optString("cache_disabled_ids")
            // The value must be plain comma-separated IDs. For example, "a,b" splits into
            // ["a","b"], while "a, b" fails on the space and "a，b" fails on the full-width comma.
            if (tempCacheDisabledIds?.contains(' ') == true) {
                throw IllegalStateException("Space is not allowed in cache_disabled_ids of ad_sdk_config")
            } else if (tempCacheDisabledIds?.contains('，') == true) {
                throw IllegalStateException("'，' is not allowed in cache_disabled_ids of ad_sdk_config")
            } else if (!tempCacheDisabledIds.isNullOrEmpty()) {
                cacheDisabledIdsString = tempCacheDisabledIds
                // addAll appends to whatever the list already holds, and the raw string is kept
                // separately for getCacheDisabledIdsString.
                cacheDisabledIds.addAll(tempCacheDisabledIds.split(','))
            }
        }
    }

    fun parseDiscovery(root: JSONObject?) {
        root?.let {
            val jsonArray = root.optJSONArray("adjust_tokens")
            jsonArray?.let {
                // Each element must be an object with both keys, or getJSONObject/getString
                // throws. A later entry with the same event_name replaces the earlier one.
                0.until(it.length()).forEach { index ->
                    val jsonObject = it.getJSONObject(index)
                    val eventName = jsonObject.getString("event_name")
                    val token = jsonObject.getString("token")
                    adjustTokens[eventName] = token
                }
            }
            val remoteConfigDefaultsArray = root.optJSONArray("remote_config_defaults")
            remoteConfigDefaultsArray?.let {
                0.until(it.length()).forEach { index ->
                    val jsonObject = it.getJSONObject(index)
                    val key = jsonObject.getString("key")
                    // get keeps the JSON type of the value (number, boolean, string or nested
                    // JSON), which is why the map is typed Any.
                    val value = jsonObject.get("value")
                    remoteConfigDefaults[key] = value
                }
            }
        }
    }

    fun parseAdUnits(root: JSONArray?) {
        root?.let {
            0.until(it.length()).forEach { index ->
                val jsonObject = it.getJSONObject(index)
                val name = jsonObject.requireString("name")
                // -9527 marks an ad unit without its own mediation
                val mediation = run {
                    val rawMediation = jsonObject.optInt("mediation", -9527)
                    if (-9527 != rawMediation) {
                        if (!Mediation.contains(rawMediation)) {
                            throw IllegalStateException("mediation of $name must be in ${Mediation.values().toList()}")
                        }
                        Mediation.valueOf(rawMediation)
                    } else {
                        null
                    }
                }

                val format = run {
                    val rawFormat = jsonObject.requireInt("format")
                    if (!AdFormat.isValid(rawFormat)) {
                        throw IllegalStateException("format of $name must be set and in ${AdFormat.values().toList()}")
                    }
                    AdFormat.resolve(rawFormat)
                }

                // ids is required; getJSONObject throws when it is absent, even for a unit that
                // has no mediation.
                val ids = jsonObject.getJSONObject("ids")
                val admobUnitIds = CopyOnWriteArrayList<String>()
                val maxUnitIds = CopyOnWriteArrayList<String>()
                // Each ID goes both into this unit's own list and into the object-wide list passed
                // as target, so the object-wide lists grow across all units.
                collectIds(ids, mediation, name, cacheDisabledIds, "max", maxUnitIds)
                collectIds(ids, mediation, name, admobIds, "admob", admobUnitIds)

                if (Mediation.MAX == mediation && cacheDisabledIds.isEmpty()) {
                    throw IllegalStateException("mediation of $name is set to ${Mediation.MAX} but max is empty")
                }

                if (Mediation.ADMOB == mediation && admobIds.isEmpty()) {
                    throw IllegalStateException("mediation of $name is set to ${Mediation.ADMOB} but admob is empty")
                }

                val adUnit = AdUnit(name, format, mediation, maxUnitIds, admobUnitIds)
                // A later unit with the same name replaces the earlier one.
                adUnits[name] = adUnit
            }
        }
    }

    fun collectIds(
        ids: JSONObject,
        mediation: Mediation?,
        name: String,
        target: CopyOnWriteArrayList<String>,
        mediationKey: String,
        unitIds: CopyOnWriteArrayList<String>,
    ) {
        // A missing or empty array adds nothing. optString converts non-string elements to text.
        ids.optJSONArray(mediationKey)?.let {
            if (it.length() > 0) {
                0.until(it.length()).forEach { index ->
                    val id = it.optString(index)
                    target.add(id)
                    unitIds.add(id)
                }
                // target.size counts every ID gathered into that shared list so far, not only this
                // unit's IDs.
                if (target.size > 1) {
                    Logger.debug("Tips:${name}, ${mediation}, has ${target.size} ID")
                }
            }
        }
    }

    /**
     * Logged once after a successful parse; trimIndent removes the common leading indentation of
     * the template.
     */
    private fun describe(): String {
        return """
            ApplovinSdkKey:${applovinSdkKey}
            AdmobAppId:${admobAppId}
            Mediation:${mediation.name}
            AdUnits:${adUnits}
            ApsIds:${apsIds}
            AdjustTokens:${adjustTokens}
            RemoteConfigDefaults:${remoteConfigDefaults}
            CacheDisabledIds:${cacheDisabledIdsString}
        """.trimIndent()
    }

    fun JSONObject.requireString(name: String): String {
        // Missing and empty values are treated alike. For example, "name": "" throws just as an
        // absent name does.
        return optString(name).takeIf { it.isNotEmpty() } ?: throw IllegalStateException("$name in placement obj is required")
    }

    fun JSONObject.requireInt(name: String): Int {
        // -9527 serves as a sentinel, so a missing key, a non-numeric value, and the literal
        // number -9527 all throw.
        return optInt(name, -9527).takeIf { -9527 != it } ?: throw IllegalStateException("$name in placement obj is required")
    }

    fun getContextOrNull(): Context? = if (::context.isInitialized) context else null

    fun initContext(context: Context) {
        // The first call wins, and later calls are ignored. Storing applicationContext ties the
        // reference to the application rather than to the caller's component.
        if (!::context.isInitialized) {
            this.context = context.applicationContext
        }
    }

    /**
     * Lets callers set the flag directly, without going through loadConfig.
     */
    fun setConfigLoaded(loaded: Boolean) {
        configLoaded = loaded
    }

    fun getApplovinSdkKey(): String? = applovinSdkKey

    fun getMediation(): Mediation = mediation

    /**
     * Returns the live list rather than a copy, so changes made by callers affect this object's
     * state.
     */
    fun getCacheDisabledIds(): CopyOnWriteArrayList<String> = cacheDisabledIds

    fun getCacheDisabledIdsString(): String? = cacheDisabledIdsString

    fun getAdjustTokens(): ConcurrentHashMap<String, String> = adjustTokens

    fun getRemoteConfigDefaults(): ConcurrentHashMap<String, Any> = remoteConfigDefaults

    fun getAdUnit(name: String, format: AdFormat): AdUnit {
        // Never returns null. A known unit is returned even when its format differs, with only an
        // error logged. An unknown name gets a new AdUnit with null mediation and null ID lists,
        // which is not stored.
        return adUnits[name]?.apply {
            if (this.format != format) {
                Logger.error("Format of $name is ${this.format.name} but using it as ${format.name}")
            }
        } ?: AdUnit(name, format, null, null, null).also {
            Logger.error("AdUnit whose name is $name not found")
        }
    }

    fun getApsAppId(mediation: Mediation): String? {
        return apsIds[mediation]?.appId
    }

    fun getApsId(mediation: Mediation, format: AdFormat): String? {
        return apsIds[mediation]?.let {
            // Only these four formats map to APS IDs; any other format gets null, as does a
            // mediation with no APS entry.
            when (format) {
                AdFormat.BANNER -> it.bannerId
                AdFormat.MREC -> it.recId
                AdFormat.INTERSTITIAL -> it.interId
                AdFormat.REWARDED -> it.rewardedId
                else -> null
            }
        }
    }

    fun getApsPriority(mediation: Mediation): Int {
        // Returns -1 when no APS entry exists for the mediation, the same value stored when
        // inter_type was omitted.
        return apsIds[mediation]?.interType ?: -1
    }
}
