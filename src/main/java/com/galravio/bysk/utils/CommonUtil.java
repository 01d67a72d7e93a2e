/*
 * Static helpers for screen size, network state, channel lookup, version name, time formatting,
 * query strings, and file downloads into IContants.FILE_PATH through xUtils.
 */
package com.galravio.bysk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galravio.bysk.app.IContants;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class CommonUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo gives null, which is reported as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 通道在通道列表中的位置，没有时返回 -1
     */
    public static int indexOf(String[] array, int value) {
        // A null array returns -1. Elements are compared as trimmed text, so {"1", " 2"} with
        // value 2 gives index 1.
        for (int i = 0; array != null && i < array.length; i++) {
            if (String.valueOf(value).equals(array[i].trim())) {
                return i;
            }
        }
        return -1;
    }

    public static String getCurrentVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "0" when the package info cannot be found.
            return "0";
        }
    }

    /**
     * 秒数转 "00:00:05"
     */
    public static String getStringTime(int seconds) {
        // Example: 3725 seconds gives "01:02:05".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * 秒数转 "00:05"
     */
    public static String getStringTime2(int seconds) {
        // Minutes do not wrap at 60: 3725 seconds gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 请求参数拼接为 "?k=v&k=v;"
     */
    public static String getParams(Map<String, Object> map) {
        // Example: entries a=1 and b=2 give "?a=1&b=2;" in the map's iteration order, and an empty
        // map gives "?;". Values are appended as their toString text.
        StringBuilder builder = new StringBuilder("?");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // The & precedes every entry but the first, detected while the builder holds only "?".
            if (builder.length() > 1) builder.append('&');
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.append(';').toString();
    }

    /**
     * 下载文件到 IContants.FILE_PATH
     */
    public static void DownLoadFile(String url, String name, Callback.ProgressCallback<File> callback) {
        // Creates the folder first so the save path inside it can be written.
        new File(IContants.FILE_PATH).mkdirs();
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(IContants.FILE_PATH + "/" + name);
        params.setAutoRename(false);
        x.http().get(params, callback);
    }
}
