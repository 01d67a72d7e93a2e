/*
 * Shows a short toast from any thread by posting it to a main-looper handler, using the
 * application instance as context so no caller context is needed.
 */
package com.galravio.bysk.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galravio.bysk.app.BoCloudVideoApp;

public class ToastUtil {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * 可在任意线程调用，在主线程显示
     */
    public static void showShort(final int resId) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BoCloudVideoApp.getInstance(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
