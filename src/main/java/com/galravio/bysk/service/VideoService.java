/*
 * Runs up to four video stream connections to IContants.HOST on port 8901 and passes the video
 * frames they receive to the callback given to init. init creates four ClientConn objects that
 * share one listener, and start queues a request wrapped as "/request;" before connecting the
 * connection at the given position. When any connection reports status 2, the oldest queued
 * request is written to it. closeSocket empties the queue and stops every connection, and
 * onDestroy calls it.
 */
package com.galravio.bysk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ObjectUtils;
import com.galravio.bysk.app.IContants;
import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.socket.ClientConn;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

public class VideoService extends Service {
    private static final String TAG = "VideoService";
    public Binder iBinder = new DataBinder();
    public boolean isPlay = false;
    private OnVideoCallBack mCallBack;
    /**
     * Slots stay null until init runs, so init must come before start, and start's position must
     * be 0 to 3.
     */
    private ClientConn[] clientConns = new ClientConn[4];
    private ClientConn.Configuration configuration;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeSocket();
    }

    public VideoService() {
    }

    public void init(OnVideoCallBack callBack) {
        mCallBack = callBack;
        configuration = new ClientConn.Configuration();
        configuration.host = IContants.HOST;
        configuration.port = 8901;
        configuration.isVideo = true;
        for (int i = 0; i < 4; i++) {
            clientConns[i] = new ClientConn(listener);
        }
    }

    public void closeSocket() {
        // Every access to sendList, here, in start and in the listener, holds its lock.
        synchronized (sendList) {
            sendList.clear();
        }
        for (int i = 0; i < clientConns.length; i++) {
            if (clientConns[i] != null) clientConns[i].stop();
        }
    }

    private LinkedList<String> sendList = new LinkedList<>();


    public void start(int position, String request) {
        // E.g. "abc" is queued as "/abc;".
        request = "/" + request + ";";
        synchronized (sendList) {
            sendList.add(request);
        }
        clientConns[position].connect(configuration);
    }

    public class DataBinder extends Binder {
        public VideoService getService() {
            return VideoService.this;
        }
    }

    private ClientConn.Listener listener = new ClientConn.Listener() {

        @Override
        public void onVideo(byte[] data, int channel, int length, int encodec) {
            // Frames are forwarded unchanged to the callback set in init.
            mCallBack.onVideo(data, channel, length, encodec);
        }

        @Override
        public void onVoice(byte[] data, int channel) {

        }

        @Override
        public void onData(String data) {
        }

        @Override
        public void onConnectStatus(ClientConn conn, int status) {
            // On status 2 the oldest queued request goes to the connection that reported, so
            // requests are paired with connections in the order they connect, not by position.
            if (status == 2) {
                // Set on the first status 2 that any connection reports.
                isPlay = true;
                synchronized (sendList) {
                    for (int i = 0; i < clientConns.length; i++) {
                        if (ObjectUtils.equals(conn, clientConns[i]) && sendList.size() > 0) {
                            clientConns[i].sendMsg(sendList.remove(0).getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
            }
            Log.i(TAG, "onConnectStatus: " + conn + "----" + status);
        }
    };
}
