/*
 * Builds four video windows in two rows and ties each window's surface lifetime to its own
 * decoder. surfaceChanged creates and starts a MediaCodecUtil when none exists and the surface is
 * valid, and surfaceDestroyed stops and drops it. Frames arrive through content, which looks up
 * the window's decoder under the pager's lock and feeds it outside that lock; the first decoded
 * frame in each window replaces the placeholder with the picture.
 */
package com.galravio.bysk.view;

import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galravio.bysk.MainActivity;
import com.galravio.bysk.R;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnScreenListener;
import com.galravio.bysk.utils.MediaCodecUtil;

/**
 * 实时视频的一页：四个视频窗口，各有画面、播放按钮和提示文字
 */
public class RealTimeVideoPager implements BasePager {
    private final MainActivity activity;
    private final View rootView;
    private final SurfaceView[] surfaceViews = new SurfaceView[4];
    private final View[] playViews = new View[4];
    private final TextView[] infoViews = new TextView[4];
    private final MediaCodecUtil[] codecs = new MediaCodecUtil[4];
    /**
     * For each window, whether its placeholder has been removed since the last defultBackground.
     */
    private final boolean[] showing = new boolean[4];

    public RealTimeVideoPager(MainActivity activity, OnScreenListener onScreenListener) {
        this.activity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        rootView = inflater.inflate(R.layout.pager_realtime, null);
        ViewGroup[] rows = {rootView.findViewById(R.id.video_row_top), rootView.findViewById(R.id.video_row_bottom)};
        for (int i = 0; i < 4; i++) {
            final int window = i;
            // i / 2 puts windows 0 and 1 in the top row and windows 2 and 3 in the bottom row.
            View item = inflater.inflate(R.layout.item_video_window, rows[i / 2], false);
            rows[i / 2].addView(item);
            surfaceViews[i] = item.findViewById(R.id.video_sv);
            playViews[i] = item.findViewById(R.id.video_play);
            infoViews[i] = item.findViewById(R.id.video_info);
            playViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RealTimeVideoPager.this.activity.openVideo(window);
                }
            });
            surfaceViews[i].getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // surfaceChanged can fire more than once for one surface; the null check in
                    // startCodec keeps a single decoder per window.
                    startCodec(window, holder);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    stopCodec(window);
                }
            });
        }
    }

    private synchronized void startCodec(int i, SurfaceHolder holder) {
        // A window that already has a decoder keeps it; a missing or invalid surface starts
        // nothing, and the next surfaceChanged tries again.
        if (codecs[i] == null && holder.getSurface() != null && holder.getSurface().isValid()) {
            codecs[i] = new MediaCodecUtil(holder);
            codecs[i].startCodec();
        }
    }

    private synchronized void stopCodec(int i) {
        if (codecs[i] != null) {
            codecs[i].stopCodec();
            codecs[i] = null;
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Touches the view directly, so call it on the main thread, unlike controlPlay, which posts
     * its work there itself.
     */
    public void setInfo(int i, String text) {
        infoViews[i].setText(text);
    }

    /**
     * 窗口开始或停止播放：播放时隐藏播放按钮
     */
    public void controlPlay(final int i, final boolean play) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playViews[i].setVisibility(play ? View.GONE : View.VISIBLE);
                if (!play) {
                    infoViews[i].setText("");
                }
            }
        });
    }

    /**
     * 所有窗口恢复默认画面
     */
    public void defultBackground() {
        // Touches views directly, so it belongs on the main thread; clearing showing makes each
        // window's next decoded frame remove the placeholder again.
        for (int i = 0; i < 4; i++) {
            showing[i] = false;
            surfaceViews[i].setBackgroundResource(R.mipmap.def_video_300);
            playViews[i].setVisibility(View.VISIBLE);
            infoViews[i].setText("");
        }
    }

    /**
     * 视频帧（类型 0、1）送入第 i 个窗口的解码器，首帧时去掉默认画面
     */
    public void content(int type, final int i, byte[] data, int encodeType) {
        if (type != 0 && type != 1) return;
        MediaCodecUtil codec;
        synchronized (this) {
            codec = codecs[i];
        }
        // The UI is left alone when there is no decoder, the frame was not accepted, or this
        // window already shows video; only the first accepted frame goes on.
        if (codec == null || !codec.onFrame(data, 0, data.length, 0) || showing[i]) return;
        showing[i] = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surfaceViews[i].setBackground(null);
                playViews[i].setVisibility(View.GONE);
                infoViews[i].setText("");
            }
        });
    }
}
