/*
 * Checks whether each of three map apps is installed and starts one of them with a driving route
 * to a destination, through a view intent whose URI scheme that app reads. Each open method builds
 * its URI from the coordinates and names, adds a start point only when slat is non-zero, and
 * passes the URI to start, which pins the intent to that app's package. Callers should check the
 * matching ...Installed method first.
 */
package com.galravio.bysk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.galravio.bysk.app.BoCloudVideoApp;

/**
 * 调起第三方地图应用导航
 */
public class MapUtil {
    public static final String PN_GAODE_MAP = "com.autonavi.minimap";
    public static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";
    public static final String PN_TENCENT_MAP = "com.tencent.map";

    /**
     * The package manager returns the package's info when it is found; NameNotFoundException means
     * the package is absent.
     */
    private static boolean isInstalled(String packageName) {
        try {
            BoCloudVideoApp.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isGdMapInstalled() {
        return isInstalled(PN_GAODE_MAP);
    }

    public static boolean isBaiduMapInstalled() {
        return isInstalled(PN_BAIDU_MAP);
    }

    public static boolean isTencentMapInstalled() {
        return isInstalled(PN_TENCENT_MAP);
    }

    /**
     * setPackage limits resolution to that one app, so when it is not installed startActivity
     * throws ActivityNotFoundException instead of offering another app.
     */
    private static void start(Context context, String packageName, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(packageName);
        context.startActivity(intent);
    }

    /**
     * 高德地图路线规划，起点为空时从当前位置出发
     */
    public static void openGaoDeNavi(Context context, double slat, double slon, String sname,
                                     double dlat, double dlon, String dname) {
        String uri = "amapuri://route/plan/?sourceApplication=" + context.getPackageName();
        // A zero slat leaves the start out, so the route begins at the device's current position;
        // a null sname becomes an empty encoded name.
        if (slat != 0) {
            uri += "&slat=" + slat + "&slon=" + slon + "&sname=" + Uri.encode(sname == null ? "" : sname);
        }
        start(context, PN_GAODE_MAP, uri + "&dlat=" + dlat + "&dlon=" + dlon + "&dname=" + Uri.encode(dname) + "&dev=0&t=0");
    }

    /**
     * 百度地图驾车路线，起点为 0 时从当前位置出发
     */
    public static void openBaiDuNavi(Context context, double slat, double slon, String sname,
                                     double dlat, double dlon, String dname) {
        String uri = "baidumap://map/direction?mode=driving&src=" + context.getPackageName();
        if (slat != 0) {
            uri += "&origin=latlng:" + slat + "," + slon + "|name:" + Uri.encode(sname == null ? "" : sname);
        }
        start(context, PN_BAIDU_MAP, uri + "&destination=latlng:" + dlat + "," + dlon + "|name:" + Uri.encode(dname));
    }

    /**
     * 腾讯地图驾车路线，起点为 0 时从当前位置出发
     */
    public static void openTencentMap(Context context, double slat, double slon, String sname,
                                      double dlat, double dlon, String dname) {
        // With slat 0 the start is the literal CurrentLocation; otherwise slat 31.2 and slon 121.4
        // give fromcoord=31.2,121.4.
        String from = slat != 0 ? slat + "," + slon : "CurrentLocation";
        start(context, PN_TENCENT_MAP, "qqmap://map/routeplan?type=drive&fromcoord=" + from
                + "&to=" + Uri.encode(dname) + "&tocoord=" + dlat + "," + dlon + "&referer=" + context.getPackageName());
    }
}
