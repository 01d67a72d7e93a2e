/*
 * Native actions a web page can trigger: load finished, user and vehicle data, video playback,
 * intercom, navigation, file search, permission flags, screen and drawer state, saving a QR code,
 * and exiting. Each method is one request, with parameters carrying the web page's values as
 * Vehicle, User, Search or LocationInfo objects.
 */
package com.galravio.bysk.interfas;

import com.amap.api.maps.model.LatLng;
import com.galravio.bysk.bean.LocationInfo;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;

/**
 * 网页通过 JsApi 调用原生功能
 */
public interface OnWebAndNativeListener {
    void onWebFinishLoad();

    void onHeaderViewToPlayView(String index);

    void onExitAdasCalibration();

    void onGetVehicleInfo(Vehicle vehicle);

    void onGetUserInfo(User user);

    void onPlayVideo(Vehicle vehicle);

    void onQuitProgram();

    void onAgreement();

    void onSearchHight(boolean send);

    void onDrawIsShow(boolean isShow);

    void onExitSystem();

    void onVideoFileSearch(Search search);

    void onGetPermissions(boolean realTime, boolean talkBack);

    void onNavigation(LocationInfo locationInfo, LatLng peoLatLng);

    void onIntercom();

    void onHorizontalOff(boolean isOff);

    void onSaveQrcode(String path);

    void onToView();
}
