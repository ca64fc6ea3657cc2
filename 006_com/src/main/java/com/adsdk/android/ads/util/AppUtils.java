/*
 * Static helpers the SDK uses for app and device facts: manifest meta-data lookups, package
 * version and label, connectivity, memory headroom, process name, WebView setup, and a few number
 * and list checks. Most methods read from a Context passed in, while getDeviceAvailableMemory
 * takes the context held by OxAdSdkManager. getProcessName caches its first non-empty answer in a
 * static field, which isMainProcess and handleWebView both rely on. Failures are mostly absorbed
 * and mapped to a fallback value (null, -1, 0, "" or false) instead of being thrown.
 */
package com.adsdk.android.ads.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.android.ads.OxAdSdkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;

public class AppUtils {
    /**
     * Cached result of getProcessName; an empty value means "not resolved yet", so a failed lookup
     * is retried on the next call.
     */
    private static String sProcessName = "";

    /**
     * Returns the raw meta-data value for key, or null when the context is null, the package is
     * not found or the key is absent. The context's own ApplicationInfo is checked first; only if
     * the key is not there is PackageManager asked again with GET_META_DATA, which fills in the
     * meta-data bundle.
     */
    public static Object loadDefaultsFromMetadata(Context context, String key) {
        if(context == null) return null;
        ApplicationInfo info = context.getApplicationInfo();
        if (info.metaData != null && info.metaData.get(key) != null) {
            return info.metaData.get(key);
        }

        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (info.metaData == null) return null;
        return info.metaData.get(key);
    }

    @Nullable
    public static String getStringMeta(Context context, String key) {
        Object obj = loadDefaultsFromMetadata(context, key);
        if(!(obj instanceof String)) return null;
        return  (String)obj;
    }

    /**
     * Yields -1 when the key is absent or not stored as an Integer, so a stored -1 cannot be told
     * apart from a missing value.
     */
    @Nullable
    public static int getIntMeta(Context context, String key) {
        Object obj = loadDefaultsFromMetadata(context, key);
        if(!(obj instanceof Integer)) return -1;
        return  (Integer)obj;
    }

    /**
     * Returns "" when the package lookup fails, after printing the stack trace.
     */
    public static String getAppName(Context context) {
        String applicationName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            applicationName = (String)(applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return applicationName;
    }

    /**
     * Returns 1 when an active network exists and reports itself connected, else 0, including for
     * a null context; isNetworkAvailable maps this to a boolean.
     */
    public static int getNetworkState(Context context) {
        if (context == null) {
            return 0;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() ? 1 : 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        int state = getNetworkState(context);
        return state == 1;
    }

    public static long getAvailableMemory() {
        // Takes the smaller of heap headroom and free device RAM, both in MB; when the SDK has no
        // context the device side is Long.MAX_VALUE, so the heap figure wins.
        return Math.min(getAppAvailableMemory(), getDeviceAvailableMemory());
    }

    public static long getAppAvailableMemory() {
        // Headroom is max heap minus the used part (total minus free), in MB; for example max 256,
        // total 100 and free 20 give 256 - 80 = 176.
        long readUsableMemory = (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / 1024 / 1024;
        AdLog.logDebugOptional("AppAvailableMemory:" + readUsableMemory + "MB");
        return readUsableMemory;
    }

    public static long getDeviceAvailableMemory() {
        // 获取android当前可用内存大小
        Context context = OxAdSdkManager.getInstance().getContext();
        if(context == null) {
            return Long.MAX_VALUE;
        }

        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        am.getMemoryInfo(outInfo);

        // 1048576 is 1024 * 1024, so availMem bytes become whole MB, rounded down.
        long readUsableMemory = outInfo.availMem / 1048576L;
        AdLog.logDebugOptional("DeviceAvailableMemory:"+readUsableMemory+"MB");
        return readUsableMemory;
    }

    public static boolean isMainProcess(Context context) {
        // True when the current process name equals the package name; a name from any other
        // process, or null, gives false.
        return context.getPackageName().equals(getProcessName());
    }

    /**
     * 返回当前进程名
     *
     * @return 进程名
     */
    public static String getProcessName() {
        // Resolution order is the cached value, then Application.getProcessName on API 28+, then
        // reflection on ActivityThread, then /proc cmdline; each step runs only if the earlier one
        // returned empty or null.
        if (!TextUtils.isEmpty(sProcessName)) {
            return sProcessName;
        }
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
     * 通过Application的新方法获取进程名
     *
     * @return 进程名
     */
    public static String getCurrentProcessNameByApplication() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        return null;
    }

    /**
     * 通过反射ActivityThread获取进程名
     *
     * @return 进程名
     */
    public static String getCurrentProcessNameByActivityThread() {
        String processName = null;
        @SuppressLint("PrivateApi") Method declaredMethod = null;
        try {
            // Looks up the static currentProcessName method without initializing the class; any
            // reflection failure is swallowed and yields null.
            declaredMethod = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader())
                    .getDeclaredMethod("currentProcessName", (Class<?>[]) new Class[0]);
            declaredMethod.setAccessible(true);
            Object invoke = declaredMethod.invoke(null, new Object[0]);
            if (invoke instanceof String) {
                processName = (String) invoke;
            }
        } catch (Throwable e) {
        }
        return processName;
    }

    /**
     * 通过读取/proc/pid/cmdline来获取进程名
     *
     * @return 进程名
     */
    @Nullable
    private static String getCurrentProcessNameByCmdLine() {
        String processName = null;
        BufferedReader reader = null;
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            reader = new BufferedReader(new FileReader(file));
            // cmdline holds the arguments separated by NUL characters; trim strips leading and
            // trailing characters up to U+0020, which removes the trailing NUL padding.
            processName = reader.readLine().trim();
            reader.close();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A return in finally overrides the one in try and discards any exception, so the
            // method yields the name read or null and never throws.
            return processName;
        }
    }

    /**
     * 相加
     */
    public static float floatAndDouble(float f1, double d1) {
        // Both values go through their decimal string forms, so binary rounding noise is not
        // added: 0.1f and 0.2 become "0.1" and "0.2", sum to exactly 0.3 and come back as 0.3f.
        BigDecimal bigDecimal = new BigDecimal(f1 + "");
        BigDecimal bigDecimal1 = new BigDecimal(d1 + "");
        return bigDecimal.add(bigDecimal1).floatValue();
    }

    public static int getVersionCode(Context mContext) {
        PackageInfo info = getPackageInfo(mContext);
        if (info != null)
            return info.versionCode;
        return -1;
    }

    /**
     * Strips the dots from versionName and parses the rest, so "1.2.3" yields 123; a name that is
     * not just digits and dots, or a null PackageInfo, yields -1.
     */
    public static int getVersionName(Context mContext) {
        try {
            PackageInfo info = getPackageInfo(mContext);
            String name = info.versionName;
            return Integer.parseInt(name.replace(".", "").toString());
        } catch (Throwable e) {

        }
        return -1;
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            // Null is returned when the package cannot be found, which getVersionCode maps to -1.
            return pi;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * 是否是数字
     */
    public static boolean isNumeric(String str) {
        // Accepts an optional minus, digits and an optional fractional part: "-12.5" matches,
        // while "1.", ".5", "+3" and "1e3" do not.
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        return pattern.matcher(str).matches();
    }

    /**
     * 是否是 double
     */
    public static boolean isDouble(String str) {
        if (TextUtils.isEmpty(str) || str.trim().isEmpty()) {
            return false;
        }
        try {
            // Unlike isNumeric, this accepts any form Double.parseDouble takes after trimming,
            // such as " 1e3 " or "NaN".
            double d = Double.parseDouble(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 获取手机系统版本
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取手机型号
     */

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 获取手机品牌
     */
    public static String getBrandName() {
        return Build.BRAND;
    }

    /**
     * 获取手机Processor数量
     */
    public static int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * 获取前5个元素
     */
    public static List<?> getFirstFiveElements(List<?> list) {
        // The list must be non-null; longer lists come back as a subList view backed by the
        // original list, shorter ones as the same instance.
        if (list.size() > 5) {
            return list.subList(0, 5);
        }
        return list;
    }

    /**
     * 将应用的 Webview 数据目录根据进程分离
     */
    public static void handleWebView(Context context) {
        // 如果是Android Pie(9.0)以上的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 获取当前运行的进程名
            String processName = AppUtils.getProcessName();
            // 非主进程使用单独的数据目录
            if(!context.getPackageName().equals(processName)) {
                // Each non-main process gets its own WebView data directory suffixed with its
                // process name; Android requires this call before any WebView is created in the
                // process, so handleWebView must run early.
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * 使用 PackageManager 检查设备上是否安装了 WebView。
     */
    public static boolean isWebViewInstalled(Context context) {
        PackageInfo packageInfo = null;
        try {
            // WebView 的应用包名
            packageInfo = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Only this single package name is checked; a WebView provider under another package
            // counts as not installed.
            return false; // WebView 组件未安装
        }
        return packageInfo != null;
    }

    public static int getScreenWidthInDp(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width in dp is truncated: 1080 pixels at density 2.75 give 392.7, returned as 392.
        int screenWidthInDp = (int) (displayMetrics.widthPixels / displayMetrics.density);
        return screenWidthInDp;
    }
}
