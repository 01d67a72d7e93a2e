/*
 * Application subclass that stores itself in a static field during onCreate and initializes
 * xUtils; getInstance returns null before that.
 */
package com.galravio.bysk.app;

import android.app.Application;

import org.xutils.x;

public class BoCloudVideoApp extends Application {
    public static BoCloudVideoApp instance;

    public static BoCloudVideoApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
    }
}
