/*
 * Downloads a file on the IntentService worker thread and reports the outcome through a
 * ResultReceiver passed in the intent. onHandleIntent reads the downloadUrl, apkName and receiver
 * extras and hands a progress callback to CommonUtil.DownLoadFile. Progress updates a notification
 * with id 0, success or error is sent to the receiver, and the notification is cancelled when the
 * download finishes.
 */
package com.galravio.bysk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.galravio.bysk.R;
import com.galravio.bysk.interfas.OnDownloadResultListener;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.DownloadNotification;

import java.io.File;

import org.xutils.common.Callback;

public class DownloadService extends IntentService {

    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR = 2;
    private OnDownloadResultListener mDownloadListner;

    public DownloadService(String name) {
        super(name);
    }

    public void setOnDownloadResultListener(OnDownloadResultListener listener) {
        mDownloadListner = listener;
    }

    /**
     * Android needs this no-argument constructor; it names the worker thread.
     */
    public DownloadService() {
        this("DownloadIntentServiceThread");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The intent must carry a receiver: both onSuccess and onError call it without a null
        // check.
        final String downloadUrl = intent.getStringExtra("downloadUrl");
        final String apkName = intent.getStringExtra("apkName");
        final ResultReceiver receiver = intent.getParcelableExtra("receiver");
        final Bundle resultBndle = new Bundle();
        CommonUtil.DownLoadFile(downloadUrl, apkName, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // Success returns the apkName in the bundle; onError sends the same bundle with
                // nothing added.
                resultBndle.putString("apkName", apkName);
                receiver.send(RESULT_SUCCESS, resultBndle);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                receiver.send(RESULT_ERROR, resultBndle);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.O)
            public void onFinished() {
                // Cancels id 0, the same notification id that onLoading shows progress under.
                DownloadNotification.cancleNotification(0);
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {

            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.O)
            public void onLoading(long total, long current, boolean isDownloading) {
                //通知栏显示下载进度
                float percent = ((float) current / total) * 100;
                // Integer division cuts the percentage, rounded to thousandths, to a whole number,
                // e.g. 45.67 gives 45.
                int wholePercent = Math.round(percent * 1000) / 1000;
                // E.g. 450 of 1000 bytes gives 45.0 percent and a progress of 45 out of a maximum
                // of 100, shown under notification id 0.
                DownloadNotification.showNotification("正在下载", getString(R.string.app_name), 0, "CS34", wholePercent, 100);
            }
        });


    }
}
