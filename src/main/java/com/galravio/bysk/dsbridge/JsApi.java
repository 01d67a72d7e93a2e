/*
 * Exposes native handlers to page script through a DSBridge WebView bridge. Each
 * @JavascriptInterface method takes the page's message, often parses it with Gson into a bean, and
 * forwards the result to the one OnWebAndNativeListener given at construction. A few methods
 * answer the page through the CompletionHandler, while most only notify the listener. Location
 * state is shared between startLocationService, whose listener keeps the newest fix in a field,
 * and Navigation, which reads that field. Navigation forwards a request only once a fix has
 * arrived.
 */
package com.galravio.bysk.dsbridge;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.blankj.utilcode.util.LogUtils;
import com.galravio.bysk.app.BoCloudVideoApp;
import com.galravio.bysk.bean.LocationInfo;
import com.galravio.bysk.bean.Permissions;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.OnWebAndNativeListener;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class JsApi {

    private static final String TAG = "JsApi";
    /**
     * Receives every page event forwarded here. The forwarding methods call it without a check, so
     * the listener passed to the constructor must not be null.
     */
    private OnWebAndNativeListener onWebAndNativeListener;

    public JsApi(OnWebAndNativeListener onWebAndNativeListener) {
        this.onWebAndNativeListener = onWebAndNativeListener;
    }

    @JavascriptInterface
    public String testSyn(Object msg) {
        // Echoes the message's string form with a fixed suffix, so "hi" comes back as "hi［syn
        // call］", and a null message gives "null［syn call］".
        return msg + "［syn call］";
    }

    @JavascriptInterface
    public void testAsyn(Object msg, CompletionHandler<Object> handler) {
        // Replies with a JSON object holding flag 0 and a fixed message text, whatever msg
        // contains.
        Map map = new HashMap<>();
        map.put("flag", 0);
        map.put("msg", "更新失败");
        handler.complete(new JSONObject(map));
    }

    @JavascriptInterface
    public String testNoArgSyn(Object arg) throws JSONException {
        return "testNoArgSyn called [ syn call]";
    }

    @JavascriptInterface
    public void testNoArgAsyn(Object msg, CompletionHandler<String> handler) {
        handler.complete("testNoArgAsyn   called [ asyn call]");
    }


    public String testNever(Object arg) throws JSONException {
        return (((JSONObject) arg).getString("msg") + "[ never call]");
    }

    @JavascriptInterface
    public void testMsg(Object msg, CompletionHandler<String> handler) {
    }

    /**
     * 前台页面加载完成回调
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void LoadWebFinish(Object msg, CompletionHandler<String> handler) {
        LogUtils.d(TAG, "JsApi.WebViewFinishLoad:" + msg);
        // Notifies the listener first, then answers the page with the same fixed code that
        // CustomCode returns.
        onWebAndNativeListener.onWebFinishLoad();
        handler.complete("CS34");
    }

    /**
     * 前台页面视频播放回调
     */
    @JavascriptInterface
    public void HeaderViewToPlayView(Object msg, CompletionHandler<String> handler) {
        LogUtils.d(TAG, "JsApi.HeaderViewToPlayView:" + msg);
        // Passes the raw message text unparsed. msg must be non-null, because toString is called
        // on it.
        onWebAndNativeListener.onHeaderViewToPlayView(msg.toString());
    }

    /**
     * 前台页面无车消息回调
     */
    @JavascriptInterface
    public void NoVeh(Object msg, CompletionHandler<String> handler) {
        LogUtils.d(TAG, "JsApi.NoVeh:" + msg);
    }

    /**
     * 退出ADAS校准
     */
    @JavascriptInterface
    public void ExitAdasCalibration(Object msg, CompletionHandler<String> handler) {
        LogUtils.d(TAG, "JsApi.ExitAdasCalibration:" + msg);
        onWebAndNativeListener.onExitAdasCalibration();
    }

    /**
     * 点击地图按钮回调
     */
    @JavascriptInterface
    public void MapVeh(Object msg, CompletionHandler<Object> handler) {
        // Gson maps the message's JSON fields onto Vehicle. For message text "null", fromJson
        // returns null, and that null is forwarded as is.
        Vehicle vehicle = new Gson().fromJson(msg.toString(), Vehicle.class);
        LogUtils.d(TAG, "JsApi.MapVeh:" + msg);
        onWebAndNativeListener.onGetVehicleInfo(vehicle);
    }

    /**
     * 登录成功
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void LoginUser(Object msg, CompletionHandler<String> handler) {
        // Uses the same pattern as MapVeh: the JSON text becomes a User, or null for "null", and
        // goes to the listener.
        User user = new Gson().fromJson(msg.toString(), User.class);
        LogUtils.d(TAG, "JsApi.LoginUser:" + msg);
        onWebAndNativeListener.onGetUserInfo(user);
    }


    /**
     * 播放视频回调
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void PlayVideo(Object msg, CompletionHandler<String> handler) {
        Vehicle vehicle = new Gson().fromJson(msg.toString(), Vehicle.class);
        LogUtils.d(TAG, "JsApi.PlayVideo:" + msg);
        onWebAndNativeListener.onPlayVideo(vehicle);
    }

    /**
     * 退出当前程序
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void QuitProgram(Object msg, CompletionHandler<String> handler) {
        onWebAndNativeListener.onQuitProgram();
    }

    /**
     * 打开服务条款
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void Agreement(Object msg, CompletionHandler<String> handler) {
        onWebAndNativeListener.onAgreement();
    }

    /**
     * 前台导航栏高度
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void HeaderHeight(Object msg, CompletionHandler<String> handler) {
        LogUtils.d(TAG, "JsApi.HeaderHeight:" + msg);
    }

    /**
     * 使用原生定制版
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void CustomCode(Object msg, CompletionHandler<String> handler) {
        handler.complete("CS34");
    }

    /**
     * 播放窗口是否显示搜索框
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void SearchIsShow(Object msg, CompletionHandler<String> handler) {
        LogUtils.d(TAG, "JsApi.SearchIsShow:" + msg);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or "yes"
        // count as false.
        onWebAndNativeListener.onSearchHight(Boolean.parseBoolean(msg.toString()));
    }

    /**
     * 是否显示画中画
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void DrawIsShow(Object msg, CompletionHandler<String> handler) {
        LogUtils.d(TAG, "JsApi.DrawIsShow:" + msg);
        onWebAndNativeListener.onDrawIsShow(Boolean.parseBoolean(msg.toString()));
    }

    /**
     * 退出当前系统
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void ExitSystem(Object msg, CompletionHandler<String> handler) {
        LogUtils.d(TAG, "JsApi.ExitSystem:" + msg);
        onWebAndNativeListener.onExitSystem();
    }

    /**
     * 视频文件检索回调
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void VideoFileSearch(Object msg, CompletionHandler<String> handler) {
        LogUtils.d(TAG, "JsApi.VideoFileSearch:" + msg);
        Search search = new Gson().fromJson(msg.toString(), Search.class);
        onWebAndNativeListener.onVideoFileSearch(search);
    }

    /**
     * 导航顶栏背景颜色
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void NavBgColor(Object msg, CompletionHandler<String> handler) {
        LogUtils.d(TAG, "JsApi.NavBgColor:" + msg);
    }

    /**
     * 返回当前账户所拥有的权限
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void UserPermissions(Object msg, CompletionHandler<Object> handler) {
        // Gson returns null for empty text or "null", and that case is dropped before anything is
        // logged or forwarded.
        Permissions permissions = new Gson().fromJson(msg.toString(), Permissions.class);
        if (permissions == null) {
            return;
        }
        LogUtils.d(TAG, "JsApi.UserPermissions:" + msg);
        boolean realTime = false, talkBack = false;
        // Checks every code in the list. The two flags are set independently, so a list holding
        // both codes sets both, and duplicates change nothing. getPermissions must return a
        // non-null list here.
        for (int i = 0; i < permissions.getPermissions().size(); i++) {
            if ("M02SM01F01".equals(permissions.getPermissions().get(i))) {
                realTime = true;
            }
            if ("M02SM01F03".equals(permissions.getPermissions().get(i))) {
                talkBack = true;
            }
        }

        // The listener is called once for every non-null permissions object, even when neither
        // code was found and both flags are false.
        onWebAndNativeListener.onGetPermissions(realTime, talkBack);
    }

    /**
     * Holds the newest non-null fix written by the location listener and read by Navigation. It
     * stays null until the first callback and keeps the last fix after the client is stopped.
     */
    private AMapLocation mAMapLocation;

    private AMapLocationClient locationClient;

    /**
     * Must run before Navigation can do anything, since Navigation needs a fix; a new call replaces
     * the earlier client, and stopLocationService ends it when the screen goes away.
     */
    public void startLocationService() {
        stopLocationService();
        locationClient = new AMapLocationClient(BoCloudVideoApp.instance);
        AMapLocationClientOption option = new AMapLocationClientOption();
        AMapLocationListener locationListener = new AMapLocationListener() {

            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    mAMapLocation = aMapLocation;
                }

            }
        };

        // The listener and options are set before startLocation, so even the first fix is
        // delivered in high-accuracy mode to this listener.
        locationClient.setLocationListener(locationListener);
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // The interval is in milliseconds, so a fix is requested about every 3 seconds.
        option.setInterval(3000);
        locationClient.setLocationOption(option);
        locationClient.startLocation();
    }

    public void stopLocationService() {
        // Does nothing when no client was ever started.
        if (locationClient != null) locationClient.onDestroy();
    }

    /**
     * 导航
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void Navigation(Object msg, CompletionHandler<String> handler) {
        try {
            // msg must be the text of a JSON object, or the JSONException branch below only prints
            // the trace. optString returns "" when "coordinate" is missing, Gson turns "" into
            // null, and that null info is still forwarded.
            JSONObject json = new JSONObject(msg.toString());
            LocationInfo info = new Gson().fromJson(json.optString("coordinate"), LocationInfo.class);
            Log.i("Navigation", "Navigation: " + new Gson().toJson(info));
            // Without a fix the request is dropped, and the page gets no reply.
            if (mAMapLocation != null) {
                // The start point comes from the latitude and longitude of the latest fix.
                LatLng startPoint = new LatLng(mAMapLocation.getLatitude(), mAMapLocation.getLongitude());
                onWebAndNativeListener.onNavigation(info, startPoint);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Intercom
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void Intercom(Object msg, CompletionHandler<String> handler) {
        LogUtils.d(TAG, "JsApi.Intercom:" + msg);
        onWebAndNativeListener.onIntercom();
    }

    /**
     * 横竖屏按钮
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void HorizontalOff(Object msg, CompletionHandler<String> handler) {
        // Gson reads "true" or "false" into a Boolean, which is then unboxed. The text "null"
        // yields null, and the unboxing throws.
        boolean isLandscape = new Gson().fromJson(msg.toString(), Boolean.class);
        LogUtils.d(TAG, "JsApi.HorizontalOff:" + msg);
        onWebAndNativeListener.onHorizontalOff(isLandscape);
    }

    /**
     * 点击下载二维码
     *
     * @param msg
     * @param handler
     */
    @JavascriptInterface
    public void DownloadImage(Object msg, CompletionHandler<Object> handler) {
        Log.i("saveQrcode", "saveQrcode: " + msg.toString());
        // For a message "head,body" this forwards "body". Only the part between the first and
        // second comma is passed on. Text without a comma has no element at index 1, so it throws
        // ArrayIndexOutOfBoundsException.
        onWebAndNativeListener.onSaveQrcode(msg.toString().split(",")[1]);
    }

}
