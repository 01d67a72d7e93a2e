/*
 * Holds one media connection to IContants.HOST on port 8901 for talk-back audio: received voice
 * data goes to the callback given to init, and sendVoiceMsg writes outgoing audio frames. start
 * queues a request wrapped as "/request;" and connects, and when the connection reports status 2
 * the oldest queued request is written to it. init must run before start or closeSocket, which use
 * clientConn without a null check.
 */
package com.galravio.bysk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.OnVoiceCallBack;
import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.utils.FormatUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

public class VoiceService extends Service {
    private static final String TAG = "VoiceService";
    public Binder iBinder = new DataBinder();
    public boolean isPlay = false;
    private OnVoiceCallBack mCallBack;
    private ClientConn clientConn;
    private ClientConn.Configuration configuration;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (clientConn != null) closeSocket();
    }

    public VoiceService() {
    }

    public void init(OnVoiceCallBack callBack) {
        mCallBack = callBack;
        configuration = new ClientConn.Configuration();
        configuration.host = IContants.HOST;
        configuration.port = 8901;
        configuration.isVideo = true;
        clientConn = new ClientConn(listener);
    }

    public void closeSocket() {
        // Resets isPlay and drops queued requests before stopping the connection.
        isPlay = false;
        synchronized (sendList) {
            sendList.clear();
        }
        clientConn.stop();
    }

    private LinkedList<String> sendList = new LinkedList<>();


    public void start(String request) {
        // Wrapped the same way as VideoService.start, e.g. "abc" becomes "/abc;".
        request = "/" + request + ";";
        synchronized (sendList) {
            sendList.add(request);
        }
        clientConn.connect(configuration);
    }

    public void sendVoiceMsg(byte[] bytes, Vehicle vehicle) {
        // Before init there is no connection, and the audio is dropped without an error.
        if (clientConn == null) return;
        try {
            // The audio is framed by FormatUtil.generalPackage2 with "0" put before the terminal
            // number and "02" as the third argument.
            clientConn.sendMsg(FormatUtil.generalPackage2(bytes, "0" + vehicle.terminalNo, "02"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public class DataBinder extends Binder {
        public VoiceService getService() {
            return VoiceService.this;
        }
    }

    private ClientConn.Listener listener = new ClientConn.Listener() {

        @Override
        public void onVideo(byte[] data, int channel, int length, int encodec) {
        }

        @Override
        public void onVoice(byte[] data, int channel) {
            Log.i(TAG, "unPack: 视频通道号:------数据类型:" + channel);
            // Voice data and its channel are passed unchanged to the callback set in init.
            mCallBack.onVoice(data, channel);
        }

        @Override
        public void onData(String data) {

        }

        @Override
        public void onConnectStatus(ClientConn conn, int status) {
            // With only one connection, status 2 always sends the oldest queued request on
            // clientConn.
            if (status == 2) {
                synchronized (sendList) {
                    if (sendList.size() > 0)
                        clientConn.sendMsg(sendList.remove(0).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    };
}
