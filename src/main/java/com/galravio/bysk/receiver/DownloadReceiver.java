/*
 * Handles the results a download service posts through a ResultReceiver. On success it opens the
 * package installer for the downloaded file, and on failure it shows a short toast. The success
 * path needs the result bundle to carry the file name under "apkName", and it looks for that file
 * in the shared download directory.
 */
package com.galravio.bysk.receiver;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.galravio.bysk.R;
import com.galravio.bysk.app.BoCloudVideoApp;
import com.galravio.bysk.app.IContants;
import com.galravio.bysk.service.DownloadService;
import com.galravio.bysk.utils.ToastUtil;

import java.io.File;

public class DownloadReceiver extends ResultReceiver {

    /**
     * Create a new ResultReceive to receive results.  Your
     * {@link #onReceiveResult} method will be called from the thread running
     * handler.
     * @param handler
     */
    public DownloadReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Override to receive results delivered to this object.  You
     * must implement this method to receive results.
     * @param resultCode
     * @param resultData
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // Result codes other than success and error are ignored.
        if (resultCode == DownloadService.RESULT_SUCCESS) { // 下载完成
            String apkName = resultData.getString("apkName");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(IContants.FILE_PATH + "/" + apkName);
            // A missing file ends the call quietly, with no toast.
            if (!file.exists()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //Granting Temporary Permissions to a URI
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws IllegalArgumentException.
                Uri contentUri = FileProvider.getUriForFile(BoCloudVideoApp.getInstance(), "com.galravio.bysk_kssk.fileProvider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26, installing needs the user's unknown-sources grant. When it is
                    // missing, a toast and the settings screen appear, and the install intent
                    // below is still started.
                    boolean haveInstallPermission = BoCloudVideoApp.getInstance().getPackageManager().canRequestPackageInstalls();
                    if (!haveInstallPermission) {//没有权限
                        ToastUtil.showShort(R.string.allow_install);
                        startInstallPermissionSettingActivity();
                    }
                }
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // NEW_TASK is set on both branches because startActivity is called on the application
            // context, not on an activity.
            BoCloudVideoApp.getInstance().startActivity(intent);
        } else if (resultCode == DownloadService.RESULT_ERROR) { // 下载失败
            ToastUtil.showShort(R.string.download_fail);
        }
    }

    /**
     * 开启安装未知来源权限
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // The package URI opens the settings page for that one app, so it must equal the app's own
        // package name.
        Uri packageURI = Uri.parse("package:com.galravio.bysk_kssk");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BoCloudVideoApp.getInstance().startActivity(intent);
    }

}
