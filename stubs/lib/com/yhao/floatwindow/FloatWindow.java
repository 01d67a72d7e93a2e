/*
 * Stand-in for the FloatWindow library (com.yhao.floatwindow), which no package registry serves:
 * a small replacement written for this project, with only the members the app calls.
 */
package com.yhao.floatwindow;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * A view shown over other windows through WindowManager. show() needs the overlay permission
 * (Settings.canDrawOverlays); without it the PermissionListener hears onFail and nothing shows.
 * This stand-in keeps the view where it was placed: desktop showing, activity filters and moving
 * are accepted and not acted on.
 */
public class FloatWindow {
    private static FloatWindow sFloatWindow;
    private final Builder builder;
    private final WindowManager windowManager;
    private boolean added;

    private FloatWindow(Builder builder) {
        this.builder = builder;
        windowManager = (WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static FloatWindow get() {
        return sFloatWindow;
    }

    public static void destroy() {
        if (sFloatWindow == null) return;
        if (sFloatWindow.added) {
            sFloatWindow.windowManager.removeView(sFloatWindow.builder.view);
        }
        if (sFloatWindow.builder.viewStateListener != null) {
            sFloatWindow.builder.viewStateListener.onDismiss();
        }
        sFloatWindow = null;
    }

    public void show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(builder.context)) {
            if (builder.permissionListener != null) builder.permissionListener.onFail();
            return;
        }
        if (!added) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(builder.width, builder.height,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.START | Gravity.TOP;
            params.x = builder.x;
            params.y = builder.y;
            windowManager.addView(builder.view, params);
            added = true;
            if (builder.permissionListener != null) builder.permissionListener.onSuccess();
        }
        builder.view.setVisibility(View.VISIBLE);
        if (builder.viewStateListener != null) builder.viewStateListener.onShow();
    }

    public void hide() {
        builder.view.setVisibility(View.GONE);
        if (builder.viewStateListener != null) builder.viewStateListener.onHide();
    }

    public View getView() {
        return builder.view;
    }

    public boolean isShowing() {
        return added && builder.view.getVisibility() == View.VISIBLE;
    }

    public static class Builder {
        private final Context context;
        private View view;
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;
        private int x;
        private int y;
        private ViewStateListener viewStateListener;
        private PermissionListener permissionListener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public Builder setDesktopShow(boolean show) {
            return this;
        }

        public Builder setFilter(boolean show, Class... activities) {
            return this;
        }

        public Builder setMoveType(int moveType, int slideLeftMargin, int slideRightMargin) {
            return this;
        }

        public Builder setMoveStyle(long duration, TimeInterpolator interpolator) {
            return this;
        }

        public Builder setViewStateListener(ViewStateListener listener) {
            viewStateListener = listener;
            return this;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            permissionListener = listener;
            return this;
        }

        /**
         * Each build replaces the window get() returns and leaves any view the old window added in
         * place. The library instead keys windows by tag and throws when a window with an existing
         * tag, or one with no view set, is built.
         */
        public void build() {
            sFloatWindow = new FloatWindow(this);
        }
    }
}
