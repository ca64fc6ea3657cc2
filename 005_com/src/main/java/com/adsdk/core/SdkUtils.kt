/*
 * Static helpers for reading manifest meta-data, app and package info, memory figures, network
 * state and the current process name. Meta-data getters share getMetaData and the version getters
 * share getPackageInfo2, both of which turn a failed package lookup into null. Memory values are
 * reported in whole megabytes and logged. The process name is resolved through three fallbacks and
 * cached in cachedProcessName once non-empty.
 */
package com.adsdk.core

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import android.text.TextUtils
import com.adsdk.android.ads.config.AdSdkConfig
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.lang.reflect.Method

object SdkUtils {
    /**
     * Starts as an empty string, which TextUtils.isEmpty treats like null, so the first
     * getProcessName call performs the lookup.
     */
    private var cachedProcessName: String? = ""

    @JvmStatic
    fun getMetaData(context: Context?, keyString: String): Any? {
        if (context != null) {
            try {
                val packageManager = context.packageManager
                val ai = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                // Returns null when the app declares no meta-data at all; a missing key also
                // yields null.
                val meta = ai.metaData ?: return null

                return meta[keyString]
            } catch (nameNotFoundException: PackageManager.NameNotFoundException) {
            }
        }

        return null
    }
    @JvmStatic
    fun getMetaString(context: Context, key: String): String? {
        val value = getMetaData(context, key)
        return if (value is String) value else null
    }
    @JvmStatic
    fun getMetaInt(context: Context, key: String): Int? {
        // An absent key returns -1, while a present value of another type returns null.
        val n = getMetaData(context, key) ?: return -1
        return if (n is Int) n as Int else null
    }
    @JvmStatic
    fun getMetaBoolean(context: Context, key: String): Boolean? {
        val n = getMetaData(context, key)
        return if (n is Boolean) n as Boolean else null
    }

    @JvmStatic
    fun getAppName(context: Context): String {

        var appName = ""
        try {
            val pm = context.getPackageManager()
            val ai: ApplicationInfo
            ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0)
            appName = pm.getApplicationLabel(ai) as String

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Empty string when the package lookup fails.
        return appName
    }

    @JvmStatic
    fun hasNetworkConnection(): Boolean {
        return isNetworkConnected(AdSdkConfig.context) == 1
    }
    @JvmStatic
    fun getAvailableAppMemory(): Long {
        // Heap left before reaching maxMemory: e.g. max 512 MB, total 200 MB and free 50 MB give
        // 512 - 150 = 362 MB; integer division drops fractions.
        val memory = (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / 1024L / 1024L
        Logger.log("AppAvailableMemory:${memory}MB")
        return memory
    }

    /**
     * The smaller of App-AvailableMemory and Device-AvailableMemory
     *
     */
    @JvmStatic
    fun getAvailableAppMemory2(): Long {
        return Math.min(getAvailableAppMemory(), getDeviceAvailableMemory())
    }

    /**
     * Device AvailableMemory
     */
    @JvmStatic
    fun getDeviceAvailableMemory(): Long {
        val context = AdSdkConfig.context
        val mi = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)

        // availMem is in bytes; dividing by 1 MiB truncates to whole megabytes.
        val memory = mi.availMem / (1024 * 1024)
        Logger.log("DeviceAvailableMemory:${memory}MB")
        return memory
    }

    @JvmStatic
    fun getVersionCode(context: Context): Int {
        // Stays -1 when package info is unavailable.
        var versionCode = -1
        val info = getPackageInfo2(context)
        if (info != null) {
            versionCode = info.versionCode
        }
        return versionCode
    }

    @JvmStatic
    fun getVersionNumber(context: Context): Int {
        try {
            var versionCode = -1
            val info = getPackageInfo2(context)
            if (info != null) {
                // Dots are removed and the rest parsed: "1.2.3" gives 123; a null name gives -1,
                // and any non-digit text makes toInt throw, which the catch turns into -1.
                val verSplit = info.versionName?.replace(".", "")
                if (verSplit != null) {
                    versionCode = verSplit.toInt()
                }
            }
            return versionCode
        } catch (t: Throwable) {
            return -1
        }
    }

    @JvmStatic
    fun isNumeric(number:String):Boolean {
        // Accepts an optional leading minus, digits and an optional fraction: "-12.5" matches,
        // while "+3", ".5" and "1." do not.
        val regex: Regex = Regex(pattern = "-?\\d+(\\.\\d+)?")
        return regex.matches(number)
    }

    /**
     * Returns 1 only when an active network reports connected; a null context or no active network
     * gives 0.
     */
    fun isNetworkConnected(context: Context?): Int {
        if (context == null) {
            return 0
        }

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        val isConnected = info != null && info.isConnected

        return if (isConnected) 1 else 0
    }

    /**
     * Retrieving process name
     *
     * @return Process name null if unknown
     */
    fun getProcessName(): String? {
        // Skip if cached
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName
        }

        // Try using API first
        cachedProcessName = getProcessNameFromApi()
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName
        }

        // Try obtaining via ActivityThread
        cachedProcessName = getProcessNameFromActivityThread()
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName
        }

        // Falling back to process commandline
        cachedProcessName = getProcessNameFromProc()
        // The /proc result is returned even when null or empty, and then the whole chain is tried
        // again on the next call.
        return cachedProcessName
    }

    fun getProcessNameFromApi(): String? {
        // Application.getProcessName exists only from API 28 (P); older versions fall through to
        // the next source.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else null
    }

    fun getProcessNameFromActivityThread(): String? {
        return try {
            // Loaded with initialize set to false; any reflection failure or a non-String result
            // gives null.
            val clazz = Class.forName(
                "android.app.ActivityThread",
                false,
                Application::class.java.classLoader
            )
            val method: Method = clazz.getDeclaredMethod("currentProcessName")
            method.isAccessible = true
            // Static method, no instance needed
            method.invoke(null) as? String
        } catch (tr: Throwable) {
            null
        }
    }

    fun getProcessNameFromProc(): String? {
        // Read the process name from /proc/<pid>/cmdline
        var processName: String? = null
        try {
            val f = File("/proc/${Process.myPid()}/cmdline")
            val rd = BufferedReader(FileReader(f))
            // cmdline holds NUL-separated arguments, so the line may carry trailing NULs; an empty
            // file makes readLine return null and the trim call throw, leaving processName null.
            val line = rd.readLine()
            var foundWord = false
            // Trim leading and trailing spaces and control characters
            processName = line.trim { ch ->
                if (!foundWord && ch > ' ') {
                    foundWord = true
                    false
                } else if (foundWord && ch <= ' ') {
                    true
                } else {
                    !foundWord && ch <= ' '
                }
            }
            rd.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return processName
    }

    fun getPackageInfo2(context: Context): PackageInfo? {
        val packageName = context.packageName
        val pm = context.packageManager
        return try {
            // Flags 0 requests no extra fields; a NameNotFoundException is printed and turned into
            // null.
            pm.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }

    }

}
