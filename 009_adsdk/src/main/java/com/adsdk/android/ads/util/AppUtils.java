/*
 * Static helpers the ad SDK uses to read manifest metadata, package and version info, network and
 * memory state, device fields, the current process name and local time boundaries. Most methods
 * are independent lookups. The only shared state is the process name, which getProcessName caches
 * in sProcessName and which isMainProcess and handleWebView reuse. getDeviceAvailableMemory takes
 * its Context from OxAdSdkManager rather than from a parameter, so it reports a real figure only
 * once that manager holds a context. Failed lookups mostly return a fallback (null, "", -1, 0 or
 * false) instead of throwing.
 */
package com.adsdk.android.ads.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.adsdk.core.Logger;
import com.adsdk.android.ads.OxAdSdkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AppUtils {


    /**
     * Get values assigned in the AndroidManifest.xml
     *
     * @param context Context
     * @param name    names
     */
    public static Object loadDefaultsFromMetadata(final Context context, String name) {
        if (context == null) {
            return null;
        }
        final ApplicationInfo ai;
        // The context's own ApplicationInfo may lack the metaData bundle, so it is used only when
        // it already holds this key; otherwise the info is fetched again with GET_META_DATA, which
        // loads the manifest meta-data.
        if (context.getApplicationInfo().metaData != null && context.getApplicationInfo().metaData.get(name) != null) {
            ai = context.getApplicationInfo();
        } else {
            try {
                ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        // No meta-data bundle at all, or an absent key below, both yield null.
        if (null == ai.metaData) {
            return null;
        } else {
            Object value = ai.metaData.get(name);
            return value;
        }
    }

    @Nullable
    public static String getStringMeta(Context context, String key) {
        Object value = loadDefaultsFromMetadata(context, key);
        // A value of another type, such as a number stored under a key read as text, gives null
        // just like a missing key.
        if (!(value instanceof String)) {
            return null;
        }
        return (String) value;
    }


    @Nullable
    public static int getIntMeta(Context context, String key) {
        Object value = loadDefaultsFromMetadata(context, key);
        // -1 is the fallback for a missing or non-Integer value, so callers cannot tell it apart
        // from a stored -1.
        if (!(value instanceof Integer)) {
            return -1;
        }
        return (int) value;
    }

    /**
     * Obtain the application name of the APP
     *
     * @param mContext Context
     * @return String Application name
     */
    public static String getAppName(Context mContext) {
        String app_name = "";
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(
                    mContext.getApplicationInfo().packageName, 0);
            // On success the label comes from PackageManager; when the lookup throws, the stack
            // trace is printed and the empty string set at the start is returned.
            app_name = (String) (ai != null ? pm.getApplicationLabel(ai) : "");// Get Application name
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return app_name;
    }

    /**
     * Check if the network is available
     */
    public static int getNetworkState(Context context) {
        if (context == null) {
            return 0;
        }

        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // 1 means an active, connected network; 0 covers no context, no active network and a
        // network that is not connected.
        return (networkInfo != null && networkInfo.isConnected()) ? 1 : 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkState(context) == 1;
    }

    public static long getAvailableMemory() {
        long memoryUsableInMB;
        long appAvailableMemory = getAppAvailableMemory();
        long deviceAvailableMemory = getDeviceAvailableMemory();
        // The smaller of the two limits wins; when the SDK has no context the device figure is
        // Long.MAX_VALUE, so the app heap figure is returned.
        memoryUsableInMB = Math.min(appAvailableMemory, deviceAvailableMemory);
        return memoryUsableInMB;
    }

    //You cannot exceed this value in this app，Unit:MB
    public static long getAppAvailableMemory() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        // Headroom is the heap ceiling minus the memory in use, e.g. max 256 MB, total 64 MB and
        // free 16 MB give 256 - 48 = 208 MB.
        long appAvailableMemory = (maxMemory - (totalMemory - freeMemory)) / 1024 / 1024;
        Logger.debug("AppAvailableMemory:" + appAvailableMemory + "MB");
        return appAvailableMemory;
    }

    //Apply for as much memory on the device as possible，Unit:MB
    public static long getDeviceAvailableMemory() {
        // Long.MAX_VALUE is the no-context result, so it never lowers the minimum in
        // getAvailableMemory.
        long deviceAvailableMemory = Long.MAX_VALUE;
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return deviceAvailableMemory;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // availMem is in bytes, and integer division truncates, so 1.5 MB reports as 1.
        deviceAvailableMemory = memoryInfo.availMem / (1024 * 1024);
        Logger.debug("DeviceAvailableMemory:" + deviceAvailableMemory + "MB");
        return deviceAvailableMemory;
    }

    public static boolean isMainProcess(Context context) {
        // The default main process is named after the package, while a secondary process carries a
        // suffix such as ":remote"; a null process name also gives false.
        return context.getPackageName().equals(getProcessName());
    }


    /**
     * 进程名
     */
    private static String sProcessName = "";

    public static String getProcessName() {
        // Once any strategy has produced a non-empty name, it is returned without repeating the
        // lookups; an empty or null result makes the next call try again.
        if (!TextUtils.isEmpty(sProcessName)) {
            return sProcessName;
        }
        // Strategies run from cheapest to most costly, each only when the previous one gave
        // nothing: the API 28 Application call, then the ActivityThread method by reflection, then
        // /proc.
        sProcessName = getCurrentProcessNameByApplication();
        if (!TextUtils.isEmpty(sProcessName)) {
            return sProcessName;
        }
        sProcessName = getCurrentProcessNameByActivityThread();
        if (!TextUtils.isEmpty(sProcessName)) {
            return sProcessName;
        }
        sProcessName = getCurrentProcessNameByCmdLine();
        return sProcessName;
    }

    /**
     * 通过Application的新API获取进程名，无需反射，无需IPC，效率最高。
     */
    public static String getCurrentProcessNameByApplication() {
        // Application.getProcessName exists only from API 28; older versions get null so the
        // caller falls through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

    /**
     * 通过反射ActivityThread获取进程名，避免了ipc
     */
    public static String getCurrentProcessNameByActivityThread() {
        String processName = null;
        try {
            // The static method is looked up without initializing its class and invoked with a
            // null receiver; any failure, including blocked reflection, is swallowed and yields
            // null.
            final Method declaredMethod = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader())
                    .getDeclaredMethod("currentProcessName", (Class<?>[]) new Class[0]);
            declaredMethod.setAccessible(true);
            final Object invoke = declaredMethod.invoke(null, new Object[0]);
            if (invoke instanceof String) {
                processName = (String) invoke;
            }
        } catch (Throwable e) {
        }
        return processName;
    }

    /**
     * 通过读取/proc/pid/cmdline来获取进程名
     */
    @Nullable
    private static String getCurrentProcessNameByCmdLine() {
        String processName = null;
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            // The cmdline file holds the name padded with NUL bytes, which trim removes because
            // they sort below the space character; an empty file makes readLine return null, and
            // the resulting exception is caught, leaving null.
            processName = mBufferedReader.readLine().trim();
            mBufferedReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return processName;
    }

    /**
     * float和double 相加
     */
    public static float floatAndDouble(float f1, double d2) {
        // Going through the decimal strings avoids binary rounding: 0.1f and 0.2 become "0.1" and
        // "0.2", which add to exactly 0.3 and then convert to 0.3f.
        BigDecimal b1 = new BigDecimal(f1 + "");
        BigDecimal b2 = new BigDecimal(d2 + "");
        float sum = b1.add(b2).floatValue();
        return sum;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // -1 when the package info lookup fails.
        return info != null ? info.versionCode : -1;
    }

    public static int getVersionName(Context context) {
        int version = -1;
        try {
            // Dots are removed and the rest is parsed as one number, e.g. "1.2.3" becomes 123; any
            // failure, such as letters in the name or no package info, gives -1.
            String versionName = getPackageInfo(context).versionName.replace(".", "");
            version = Integer.parseInt(versionName);
        } catch (Throwable e) {
        }
        return version;

    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo info = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            info = packageManager.getPackageInfo(context.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 判断字符串是否为数字（包含整数与浮点数）
     */
    public static boolean isNumeric(String str) {
        // Accepts an optional leading minus, digits, and an optional fraction with at least one
        // digit, so "-12.5" matches but ".5", "1." and "1e3" do not; str must be non-null.
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getBrandName() {
        return Build.BRAND;
    }

    public static int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }


    public static List<?> getFirstFiveElements(List<?> vcTypeOfStatusResults) {
        List<?> firstFiveElements = vcTypeOfStatusResults;
        // For 7 elements the first 5 are returned as a subList view backed by the input list;
        // lists of 5 or fewer are returned as they are.
        if (firstFiveElements.size() > 5) {
            firstFiveElements = firstFiveElements.subList(0, 5);
        }
        return firstFiveElements;
    }

    public static void handleWebView(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final String processName = AppUtils.getProcessName();
            // Only a non-main process gets a WebView data directory suffix, named after that
            // process, because from API 28 processes may not share one directory; this must run
            // before that process creates any WebView.
            if (!context.getPackageName().equals(processName)) { // 判断不等于默认进程名称
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    public static boolean isWebViewInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();

        try {
            // Only this one WebView provider package is checked; a missing package throws, which
            // maps to false.
            return packageManager.getPackageInfo("com.google.android.webview", 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Truncates the value to at most 99 characters.
     */
    public static String ensureSafelyValue(String propValue) {
        if (propValue == null) {
            return null;
        }

        // A 120-character value keeps its first 99 characters, while shorter values and null pass
        // through.
        if (propValue.length() > 99) {
            propValue = propValue.substring(0, 99);
        }
        return propValue;
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Epoch milliseconds of the start of the current local day.
     */
    public static long getCurrentDayStart() {
        Calendar calendar = Calendar.getInstance();
        // Fields below the day are zeroed in the default time zone, so 14:37:12.500 local becomes
        // 00:00:00.000 of the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Epoch milliseconds of the start of the current local hour.
     */
    public static long getCurrentHourStart() {
        Calendar calendar = Calendar.getInstance();
        // Minutes and smaller fields are zeroed, so 14:37:12.500 local becomes 14:00:00.000.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

}
