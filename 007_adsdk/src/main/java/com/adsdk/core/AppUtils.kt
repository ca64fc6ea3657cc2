/*
 * Static helpers for the SDK: detaching views, reading manifest meta-data, app label and version
 * lookups, network and memory checks, small string and list utilities, and resolving the current
 * process name. The meta-data getters all go through getMetaData, which yields null when the
 * context is null, the key is absent or the package lookup fails. getProcessName caches the first
 * non-empty name in cachedProcessName and tries three sources in order: the API 28 call,
 * reflection on ActivityThread, then the /proc cmdline file.
 */
package com.adsdk.core

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.adsdk.android.ads.config.AdSdkConfig
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.Date

object AppUtils {

    @JvmStatic
    fun removeFromParent(view: View?) {
        val parent =
            view?.parent
        if (parent is ViewGroup) {
            parent.removeView(view)
        }
    }

    @JvmStatic
    fun getMetaData(context: Context?, keyString: String): Any? {
        try {
            if (context != null) {
                val applicationInfo = context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                val bundle = applicationInfo.metaData
                return bundle?.get(keyString)
            }

        } catch (pe: PackageManager.NameNotFoundException) {
        }
        return null
    }

    @JvmStatic
    fun getMetaString(context: Context, key: String): String? {
        val bundleId = getMetaData(context, key)
        if (bundleId is String) {
            return bundleId as String
        }
        return null
    }

    @JvmStatic
    fun getMetaInt(context: Context, key: String): Int? {
        // A missing key gives -1, while a present value of another type gives null; for example, a
        // String "5" yields null.
        val metaData = getMetaData(context, key) ?: return -1
        if (metaData is Int) {
            return metaData
        }
        return null
    }

    @JvmStatic
    fun getMetaBoolean(context: Context, key: String): Boolean? {
        val metaData = getMetaData(context, key) ?: return null
        if (metaData is Boolean) {
            return metaData
        }
        return null
    }

    @JvmStatic
    fun getAppName(context: Context): String {
        // Stays empty if the package lookup throws.
        var applicationName = ""
        try {
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(
                context.applicationInfo.packageName, 0
            )
            applicationName = packageManager.getApplicationLabel(applicationInfo) as String
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return applicationName
    }

    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        val context: Context = AdSdkConfig.getContext()
        // getNetworkType gives 1 only for a connected active network.
        return getNetworkType(context) == 1
    }

    @JvmStatic
    fun getMinAvailableMemory(): Long {
        // Both helpers return whole megabytes, so the minimum is the tighter of the heap limit and
        // the system-wide free memory.
        return minOf(getAppAvailableMemory(), getDeviceAvailableMemory())
    }

    @JvmStatic
    fun getAppAvailableMemory(): Long {
        // Heap headroom is the max heap minus used memory (total - free), in MB; for example, max
        // 256, total 100 and free 20 give 256 - 80 = 176.
        val freeMem: Long = (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime()
            .totalMemory() - Runtime.getRuntime().freeMemory())) / 1024L / 1024L
        AdLog.debug("AppAvailableMemory:${freeMem}MB")
        return freeMem
    }

    @JvmStatic
    fun getDeviceAvailableMemory(): Long {
        val context: Context = AdSdkConfig.getContext()
        val memoryInfo: ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
        val activityManager: ActivityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        // availMem is in bytes; 1048576 is 1024 * 1024, and integer division truncates to whole
        // MB.
        val deviceAvailableMemory: Long = memoryInfo.availMem / 1048576L
        AdLog.debug("DeviceAvailableMemory:${deviceAvailableMemory}MB")
        return deviceAvailableMemory
    }
    @JvmStatic
    fun isNumeric(str: String): Boolean {
        // Accepts an optional leading minus, digits and an optional fractional part: "-12.5"
        // matches, while "1.", ".5" and "1e3" do not.
        return str.matches("-?\\d+(\\.\\d+)?".toRegex())
    }

    @JvmStatic
    fun <T> takeFirstFive(list: List<T>): List<T> {
        return if (list.size > 5) {
            list.subList(0, 5)
        } else {
            // Lists of five or fewer elements are returned as the same instance.
            list
        }
    }

     @JvmStatic
     fun isWithinHours(t: Long, currentTime: Long): Boolean {
        // t is in hours and currentTime is a past epoch-millis timestamp; for example, t = 2
        // allows 7,200,000 ms, so a timestamp one hour old gives true. A future timestamp also
        // gives true, because the difference is negative.
        return Date().getTime() - currentTime < t * 60 * 60 * 1000
    }

    fun getNetworkType(context: Context?): Int {
        if (context == null) {
            return 0
        }
        val connectivity =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netinfo = connectivity.activeNetworkInfo
        return if (netinfo != null && netinfo.isConnected) 1 else 0
    }

    /**
     * Empty means not yet resolved; if all three sources return null, it stays null and the lookup
     * reruns on the next call.
     */
    var cachedProcessName: String? = ""
    @JvmStatic
    fun getProcessName(): String? {
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName
        } else {
            cachedProcessName = getProcessNameApi28()
            if (!TextUtils.isEmpty(cachedProcessName)) {
                return cachedProcessName
            } else {
                cachedProcessName = getProcessNameReflect()
                if (!TextUtils.isEmpty(cachedProcessName)) {
                    return cachedProcessName
                } else {
                    cachedProcessName = getProcessNameFromProc()
                    return cachedProcessName
                }
            }
        }
    }

    @SuppressLint("NewApi")
    fun getProcessNameApi28(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Application.getProcessName exists only from API 28, hence the version check and the
            // NewApi suppression.
            return Application.getProcessName()
        } else {
            return null
        }
    }


    fun getProcessNameReflect(): String? {
        try {
            val declaredMethod = Class.forName(
                "android.app.ActivityThread", false,
                Application::class.java.classLoader
            ).getDeclaredMethod("currentProcessName")
            declaredMethod.isAccessible = true
            // The method is static, so the receiver is null; any failure, including a missing
            // method, is caught and yields null.
            val invoke = declaredMethod.invoke(null, *arrayOfNulls<Any>(0))
            return if (invoke is String) invoke else null
        } catch (unused: Throwable) {
            return null
        }

    }

    fun getProcessNameFromProc(): String? {
         return try {
             val pid = Process.myPid()
             val reader = BufferedReader(FileReader(File("/proc/$pid/cmdline")))
             // cmdline is NUL-padded, so trimming every char <= ' ' strips the trailing NULs and
             // whitespace; a null line from an empty file throws and is caught, returning null.
             val line = reader.readLine().trim { it <= ' ' }
             reader.close()
             line
         } catch (e: Exception) {
             e.printStackTrace()
             return null
         }
    }

    fun getPackageInfo2(context: Context): PackageInfo? {
        var pi: PackageInfo? = null
        try {
            pi = context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return pi
    }

    @JvmStatic
    fun getVersionCode(context: Context): Int {
        val pi = getPackageInfo2(context)
        // -1 when the package info cannot be read.
        return pi?.versionCode ?: -1
    }

    @JvmStatic
    fun getVersionNumber(context: Context): Int {
        try {
            val filterVersionName =
                getPackageInfo2(context)?.versionName?.replace(".", "")
            return filterVersionName?.toInt() ?: -1
        } catch (e: Throwable) {
            return -1
        }

    }
}
