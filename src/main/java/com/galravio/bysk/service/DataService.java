/*
 * Bound service that holds the control connection to the platform on port 8900 and turns video,
 * playback, talk-back, heartbeat and ADAS calls into framed text requests. A client binds, gets
 * the instance from DataBinder, then calls start to open the connection and set the callbacks.
 * Each request method builds a query string and most tag it with a fresh UUID session recorded in
 * typeMap, then pass it to send, which frames it with generalPackage and writes it to the
 * connection if one exists. The video-open, record search, playback and playback-control requests
 * call register first, which does nothing once isRegist is true. Incoming text goes to the data
 * callback, and a drop from connected to any other status fires the disconnect callback.
 */
package com.galravio.bysk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.bean.AdasParam;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.OnDataCallBack;
import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.FormatUtil;
import com.galravio.bysk.utils.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DataService extends Service {
    /**
     * 打开视频
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_OPEN = 1;
    /**
     * 切换视频
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_CTRL = 2;
    /**
     * Like the two codes above, these request-type codes are stored as typeMap values under the
     * session id of the request that was sent.
     */
    public static final int REQUEST_TYPE_REGISTER = 3;
    public static final int REQUEST_TYPE_BACK_FILE_SEARCH = 4;
    public static final int REQUEST_TYPE_BACK_FILE_OPEN = 5;
    public static final int REQUEST_TYPE_HEARTBEAT = 6;
    public static final int REQUEST_TYPE_REAL_TIME_TALK_BACK = 7;
    public static final int REQUEST_TYPE_ADAS_PARAM = 8;
    public static final int SET_TYPE_ADAS_PARAM = 9;
    private static final String TAG = "DataService";
    public Binder iBinder = new DataBinder();
    /**
     * Read by register, which returns early once it is true, and by cmdReqHeart, which returns
     * null until it is true; it is public and set outside this class.
     */
    public boolean isRegist = false;
    /**
     * True only while the most recent status reported by the connection was ClientConn.Connected.
     */
    public boolean isConnect = false;
    public boolean isTimeOff = false;
    /**
     * Maps each request's session UUID to one of the request-type codes above; this class only
     * adds entries, one per tagged request.
     */
    public Map<String, Integer> typeMap = new HashMap<>();
    /**
     * 最近一次对讲请求的 session
     */
    public String talkSession;
    private OnDataCallBack onDisconnect;
    private OnDataCallBack callBack;
    /**
     * Null until start runs, and replaced on each later start.
     */
    private ClientConn mConn;
    /**
     * Only onData and onConnectStatus act; video and voice frames that arrive on this connection
     * are ignored.
     */
    private ClientConn.Listener dataListener = new ClientConn.Listener() {

        @Override
        public void onVideo(byte[] data, int channel, int length, int encodec) {
        }

        @Override
        public void onVoice(byte[] data, int channel) {
        }

        @Override
        public void onData(String data) {
            // Received text is forwarded as one string; nothing is delivered until start has set
            // callBack.
            if (callBack != null) callBack.onData(data);
        }

        @Override
        public void onConnectStatus(ClientConn conn, int status) {

            LogUtil.i(TAG, "连接状态---" + status);
            // The old value is kept so the disconnect callback fires only on a change from
            // connected to not connected, e.g. Connected then a failure status fires once, while a
            // second failure status in a row does not.
            boolean wasConnected = isConnect;
            isConnect = status == ClientConn.Connected;
            if (wasConnected && !isConnect && onDisconnect != null) {
                onDisconnect.onData(String.valueOf(status));
            }
        }
    };
    /**
     * Android creates services through a public no-argument constructor.
     */
    public DataService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mConn is null if start never ran, hence the check.
        if (mConn != null) mConn.stop();
    }

    /**
     * Stores both callbacks, then connects to IContants.HOST on port 8900; an earlier connection
     * is stopped first, so this service holds at most one connection at a time.
     */
    public void start(OnDataCallBack callBack, OnDataCallBack onDisconnect) {
        this.callBack = callBack;
        this.onDisconnect = onDisconnect;
        ClientConn.Configuration configuration = new ClientConn.Configuration();
        configuration.host = IContants.HOST;
        configuration.port = 8900;
        if (mConn != null) mConn.stop();
        mConn = new ClientConn(dataListener);
        mConn.connect(configuration);
    }

    /**
     * Bytes carried between splitByte calls: either an incomplete frame or the bytes that followed
     * a complete one.
     */
    private byte[] tempData;

    /**
     * Rebuilds frames in the generalPackage layout from a byte stream: FD FD, a 2-byte payload
     * length at bytes 9 and 10, the payload from byte 11, and two trailing bytes, so a frame is
     * length + 13 bytes long. New bytes are appended to tempData, and e.g. a length of 20 with 40
     * bytes buffered delivers the first 33 as one frame and keeps the other 7.
     */
    private void splitByte(byte[] totalData) {
        if (callBack == null) return;
        byte[] result;
        if (tempData != null) {
            result = new byte[tempData.length + totalData.length];
            System.arraycopy(tempData, 0, result, 0, tempData.length);
            System.arraycopy(totalData, 0, result, tempData.length, totalData.length);
        } else {
            result = new byte[totalData.length];
            System.arraycopy(totalData, 0, result, 0, totalData.length);
        }
        // Cleared here so each branch below sets tempData only to the bytes it leaves over.
        tempData = null;
        // Buffers of 11 bytes or fewer are kept and retried once more data arrives; bytes before
        // the first FD FD are dropped.
        if (result.length > 10 && (result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd) {
            byte[] mPack = null;
            // These are the two bytes generalPackage fills with the high and low byte of the
            // payload length.
            int length = FormatUtil.byteToInt(result[9], result[10]);
            // The frame is not complete yet, so the whole buffer is kept and nothing is delivered
            // until more bytes arrive.
            if (length + 13 > result.length) {
                tempData = new byte[result.length];
                System.arraycopy(result, 0, tempData, 0, result.length);
                return;
            } else {
                // Bytes past this frame become tempData and are split in turn once this frame is
                // delivered.
                if (length + 13 < result.length) {
                    mPack = new byte[length + 13];
                    tempData = new byte[result.length - (length + 13)];
                    System.arraycopy(result, 0, mPack, 0, length + 13);
                    System.arraycopy(result, length + 13, tempData, 0, result.length - (length + 13));
                } else if (length + 13 == result.length) {
                    mPack = new byte[result.length];
                    System.arraycopy(result, 0, mPack, 0, result.length);
                }
            }
            byte[] data = null;
            if (mPack != null) {
                data = new byte[length];
                // The payload starts after the 11 header bytes; the two trailing bytes are not
                // copied.
                System.arraycopy(mPack, 11, data, 0, length);
                // Decodes with the platform default charset, which on Android is UTF-8.
                String json = new String(data);
                Log.i(TAG, "发送数据: " + json);
                callBack.onData(json);
                // Calling again with an empty array handles the leftover bytes at once, so several
                // frames read together are all delivered.
                if (tempData != null) splitByte(new byte[0]);
            }

        } else {
            // With no header at the start, the bytes before the offset FormatUtil.headIndex
            // returns are dropped and the rest is kept; recursion happens only when something was
            // dropped, because a call with start 0 would reach this same branch again with the
            // same buffer.
            int start = FormatUtil.headIndex(result);
            tempData = new byte[result.length - start];
            System.arraycopy(result, start, tempData, 0, result.length - start);
            if (start > 0) splitByte(new byte[0]);
        }
    }

    /**
     * Splits concatenated JSON objects at each "}{" and restores the braces the split removed,
     * e.g. "{a}{b}{c}" yields "{a}", "{b}" and "{c}"; text without "}{" is passed on whole.
     */
    private void splitString(String totalData) {
        if (callBack == null) return;
        if (!totalData.contains("}{")) {
            callBack.onData(totalData);
        } else {
            String[] slip = totalData.split("\\}\\{");
            for (int i = 0; i < slip.length; i++) {
                String data = slip[i];
                if (i == 0) data += "}";
                else if (i == slip.length - 1) data = "{" + data;
                else data = "{" + data + "}";
                callBack.onData(data);
            }

        }
    }

    public void openVideo(User user, Vehicle vehicle, int channel, String[] videos) {
        if (!isRegist) register(user);
        int datatype = 1, codetype = 1;
        // Maps the channel to 4 when 0 and to 8 for any other value, e.g. 0 gives 4 and 2 gives 8.
        if (channel != 0) channel = 4;
        channel += 4;
        realMediaReq(user, vehicle, channel, datatype, codetype);
    }

    public void test(User user, Vehicle vehicle, int channel, int ctrlcmd) {
    }

    /**
     * Sends one realMediaReq per entry of videos: channel 0 asks for channels 1 to n, and any
     * other channel for 5 to 4 + n, e.g. three videos with channel 1 ask for 5, 6 and 7.
     */
    public void switchVideo(User user, Vehicle vehicle, int channel, String[] videos) {
        if (channel != 0) channel = 4;
        for (int i = 0; i < videos.length; i++) {
            realMediaReq(user, vehicle, channel + i + 1, 1, 1);
        }
    }

    /**
     * Registers first, tags a fresh session as REQUEST_TYPE_REAL_TIME_VIDEO_OPEN and returns the
     * framed packet it sends to the vehicle's terminal number; the query ends with ";".
     */
    public byte[] realMediaReq(User user, Vehicle vehicle, int channel, int datatype, int codetype) {
        register(user);
        // As in the other request builders, vehicles of type "GA系列" are sent protocolType 2 and
        // every other type 1.
        int protocolType = "GA系列".equals(vehicle.type) ? 2 : 1;
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_REAL_TIME_VIDEO_OPEN);
        String request = "/v3/realMediaReq.do?" +
                "device=" + vehicle.terminalNo +
                "&channel=" + channel +
                "&datatype=" + 0 +
                "&codetype=" + codetype +
                "&clientType=2" +
                "&token=" + user.sid +
                "&session=" + session +
                "&username=" + user.name +
                "&SpecialSign=" + vehicle.SpecialSign +
                "&protocolType=" + protocolType +
                ";";
        // hideToken masks the token value so the session id of the user does not reach the log.
        LogUtil.i("发送打开视频数据:" + hideToken(request));
        return send(vehicle.terminalNo, request);
    }

    /**
     * Returns null once isRegist is true; CommandUtils.setRegister sets it when the platform
     * accepts the register, so until then every call records a new session.
     */
    public byte[] register(User user) {
        if (isRegist) return null;
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_REGISTER);
        // user.sid is sent as both token and userkey, and hideToken masks both in the log line
        // below.
        String request = "/v3/register.do?" +
                "token=" + user.sid +
                "&clientType=2" +
                "&session=" + session +
                "&username=" + user.name +
                "&userkey=" + user.sid +
                ";";
        LogUtil.i("register", hideToken(request));
        // The register request is not tied to a device, so it is framed with an empty terminal
        // number.
        return send("", request);
    }

    /**
     * Unlike realMediaReq, this request does not call register before it is sent.
     */
    public byte[] realMediaCtrl(Vehicle vehicle, int ctrlcmd, String id, User user, int datatype, int channel) {
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_REAL_TIME_VIDEO_CTRL);
        int protocolType = "GA系列".equals(vehicle.type) ? 2 : 1;
        String request = "/v3/realMediaCtrl.do?" +
                "device=" + vehicle.terminalNo +
                "&protocolType=" + protocolType +
                "&channel=" + channel +
                "&ctrlcmd=" + ctrlcmd +
                "&datatype=" + 0 +
                "&codetype=" + datatype +
                "&clientType=2" +
                "&token=" + user.sid +
                "&session=" + session +
                "&username=" + user.name +
                ";";
        LogUtil.i("发送关闭视频数据:" + hideToken(request));
        return send(vehicle.terminalNo, request);
    }


    public byte[] videoFileSearch(Search search, Vehicle vehicle, User user) {
        register(user);
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_BACK_FILE_SEARCH);
        // Joins search.time and a start or end time with a space and parses them in the device
        // default time zone, then divides the milliseconds by 1000 to get epoch seconds.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel", search.ChannelSelection);
        try {
            long begintime = df.parse(search.time + " " + search.startTime).getTime() / 1000;
            long endtime = df.parse(search.time + " " + search.endTime).getTime() / 1000;
            map.put("begintime", begintime);
            map.put("endtime", endtime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        map.put("alarmSign", 0);
        map.put("datatype", 0);
        map.put("codetype", 1);
        map.put("storgetype", 0);
        map.put("clientType", 2);
        map.put("token", user.sid);
        map.put("session", session);
        if ("GA系列".equals(vehicle.type)) {
            map.put("protocolType", 2);
        } else {
            map.put("protocolType", 1);
        }
        map.put("username", user.name);
        String request = "/v3/devRecordQuery.do" + CommonUtil.getParams(map);
        LogUtil.i("发送数据:" + hideToken(request));
        return send(vehicle.terminalNo, request);
    }

    /**
     * Requests playback of one found record file: begin and end times arrive in milliseconds and
     * are sent in seconds, and a "GA系列" vehicle also gets startoff set to the file name.
     */
    public byte[] videoFile(BackFile.ListFile search, Vehicle vehicle, User user) {
        register(user);
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_BACK_FILE_OPEN);
        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel", search.channel);
        map.put("begintime", search.begintime / 1000L);
        map.put("endtime", search.endtime / 1000L);
        // vehicle.type must be non-null here, unlike the equals checks elsewhere, which are false
        // for a null type.
        if (vehicle.type.contains("GB")) {
            map.put("datatype", 0);
        } else {
            map.put("datatype", 4);
        }
        map.put("codetype", 1);
        map.put("storgetype", 0);
        map.put("clientType", 2);
        map.put("token", user.sid);
        map.put("session", session);
        map.put("playspeed", 0);
        map.put("SpecialSign", vehicle.SpecialSign);
        map.put("username", user.name);
        if ("GA系列".equals(vehicle.type)) {
            map.put("protocolType", 2);
            map.put("startoff", search.fileName);
        } else {
            map.put("protocolType", 1);
        }

        String request = "/v3/devRecReq.do" + CommonUtil.getParams(map);
        return send(vehicle.terminalNo, request);
    }

    public byte[] devRecCtrl(BackFile.ListFile search, Vehicle vehicle, User user, int ctrlcmd) {
        register(user);
        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel", search.channel);
        map.put("seekpos", search.begintime / 1000L);
        map.put("ctrlcmd", ctrlcmd);
        map.put("playspeed", 0);
        map.put("output", "json");
        map.put("token", user.sid);
        // The session here is a fresh UUID put straight into the parameters, and it is not added
        // to typeMap.
        map.put("session", UUID.randomUUID());
        map.put("username", user.name);
        if ("GA系列".equals(vehicle.type)) {
            map.put("protocolType", 2);
        } else {
            map.put("protocolType", 1);
        }

        String request = "/v3/devRecCtrl.do" + CommonUtil.getParams(map);
        LogUtil.i("发送数据:" + hideToken(request));
        return send(vehicle.terminalNo, request);
    }

    public void setTimeOff(int isOff) {
    }


    public byte[] cmdReqHeart(User user, String devChn) {
        // Heartbeats are sent only after registration; before that the method returns null and
        // sends nothing.
        if (!isRegist) return null;
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_HEARTBEAT);
        Map<String, Object> map = new HashMap<>();
        map.put("session", session);
        map.put("token", user.sid);
        // devChn is added only when it is non-empty, otherwise the heartbeat carries just session
        // and token.
        if (!TextUtils.isEmpty(devChn)) {
            map.put("devChn", devChn);
        }
        String request = "/v3/cmdReqHeart.do" + CommonUtil.getParams(map);
        LogUtil.i("发送数据:" + hideToken(request));
        return send("", request);
    }

    /**
     * 对讲请求
     */
    public byte[] realTalkBack(User user, Vehicle vehicle, int datatype) {
        // Talk-back uses channel 36 with protocolType 1, or channel 1 with protocolType 2 for
        // "GA系列" vehicles; the session is saved in talkSession as well as in typeMap.
        int channel = 36;
        int protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            channel = 1;
            protocolType = 2;
        }
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_REAL_TIME_TALK_BACK);
        talkSession = session;
        String request = "/v3/realMediaReq.do?" +
                "device=" + vehicle.terminalNo +
                "&channel=" + channel +
                "&datatype=" + datatype +
                "&codetype=" + 1 +
                "&clientType=2" +
                "&token=" + user.sid +
                "&session=" + session +
                "&SpecialSign=" + vehicle.SpecialSign +
                "&username=" + user.name +
                "&protocolType=" + protocolType;
        LogUtil.i("发送对讲数据:" + hideToken(request));
        return send(vehicle.terminalNo, request);
    }

    public byte[] realTalkBackCtrl(Vehicle vehicle, int ctrlcmd, String session, User
            user, int datatype) {
        // Picks the channel and protocolType the same way as realTalkBack, so the control targets
        // the channel the talk-back was opened on; the session is supplied by the caller and is
        // not added to typeMap.
        int channel = 36;
        int protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            channel = 1;
            protocolType = 2;
        }
        String request = "/v3/realMediaCtrl.do?" +
                "device=" + vehicle.terminalNo +
                "&channel=" + channel +
                "&protocolType=" + protocolType +
                "&ctrlcmd=" + ctrlcmd +
                "&datatype=" + 0 +
                "&codetype=" + datatype +
                "&clientType=2" +
                "&token=" + user.sid +
                "&session=" + session +
                "&username=" + user.name +
                ";";
        LogUtil.i("发送数据:" + hideToken(request));
        return send(vehicle.terminalNo, request);
    }

    public byte[] getAdasParam(Vehicle vehicle, int clientType, User user) {
        // Neither ADAS request calls register, and both send the clientType the caller passes
        // rather than the fixed 2 used by the media requests.
        int protocolType = "GA系列".equals(vehicle.type) ? 2 : 1;
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_ADAS_PARAM);
        String request = "/v3/getAdasParam.do?" +
                "device=" + vehicle.terminalNo +
                "&clientType=" + clientType +
                "&token=" + user.sid +
                "&session=" + session +
                "&protocolType=" + protocolType +
                ";";
        LogUtil.i("发送数据:" + hideToken(request));
        return send(vehicle.terminalNo, request);
    }

    /**
     * adas参数设置
     */
    public byte[] setAdasParam(Vehicle vehicle, int clientType, User user, AdasParam param) {
        int protocolType = "GA系列".equals(vehicle.type) ? 2 : 1;
        String session = UUID.randomUUID().toString();
        typeMap.put(session, SET_TYPE_ADAS_PARAM);
        // The seven calibration values are read from param through its getters.
        String request = "/v3/setAdasParam.do?" +
                "device=" + vehicle.terminalNo +
                "&clientType=" + clientType +
                "&protocolType=" + protocolType +
                "&session=" + session +
                "&token=" + user.sid +
                "&centerX=" + param.getCenterX() +
                "&centerY=" + param.getCenterY() +
                "&cameraInstallHeight=" + param.getCameraInstallHeight() +
                "&cameraToBumperDistance=" + param.getCameraToBumperDistance() +
                "&cameraToLeftWheelDistance=" + param.getCameraToLeftWheelDistance() +
                "&cameraToRightWheelDistance=" + param.getCameraToRightWheelDistance() +
                "&cameraToAxleDistance=" + param.getCameraToAxleDistance() +
                ";";
        LogUtil.i("发送数据:" + hideToken(request));
        return send(vehicle.terminalNo, request);
    }

    /**
     * 日志中隐藏令牌
     */
    private static String hideToken(String request) {
        // Replaces the value after token= or userkey= up to the next & or ;, e.g. "token=abc&x=1"
        // becomes "token=***&x=1".
        return request == null ? null : request.replaceAll("(token|userkey)=[^&;]*", "$1=***");
    }

    /**
     * 组包；服务已 start 时同时从自己的连接发出
     */
    private byte[] send(String terminalNo, String request) {
        // The packet is returned even when start has not run and nothing is sent; a null from
        // generalPackage is returned as it is.
        byte[] pack = generalPackage(terminalNo, request);
        if (mConn != null) mConn.sendMsg(pack);
        return pack;
    }

    /**
     * 组装发送数据包
     */
    public byte[] generalPackage(String sId, String sendContent) {
        // Layout: bytes 0 and 1 are FD FD, the BCD terminal number starts at byte 2, byte 8 is 1,
        // bytes 9 and 10 hold the UTF-8 payload length high byte first, the payload starts at byte
        // 11, and the last two bytes are 0 and 13. Returns null if the text cannot be encoded.
        int index = 0;
        byte[] textData, byteData;
        try {
            textData = sendContent.getBytes("utf-8");
        } catch (Exception e) {
            return null;
        }
        // 13 extra bytes: 11 header bytes before the payload and 2 after it.
        byteData = new byte[textData.length + 13];
        byteData[index++] = (byte) 0xFD;
        byteData[index++] = (byte) 0xFD;
        // A 12-digit terminal number fills bytes 2 to 7 exactly; a shorter one leaves the rest of
        // those bytes at zero.
        byte[] idByte = string2Bcd(sId);
        for (int i = 0; i < idByte.length; i++) {
            byteData[index++] = idByte[i];
        }
        // 终端号之后的字段位置固定
        index = 8;
        byteData[index++] = 1;
        // E.g. a 300-byte payload gives 1 and 44, since 1 * 256 + 44 = 300.
        byteData[index++] = (byte) (textData.length / 256);
        byteData[index++] = (byte) (textData.length % 256);
        for (int i = 0; i < textData.length; i++) {
            byteData[index++] = textData[i];
        }
        byteData[byteData.length - 2] = 0;
        byteData[byteData.length - 1] = 13;
        return byteData;
    }

    /**
     * 将String类型的bcd转化成byte类型
     * @param str
     * @return
     */
    public byte[] string2Bcd(String str) {// convert the id of string type to byte[]
        // Packs two characters into each byte, the first in the high four bits, e.g. "12345" is
        // padded to "012345" and becomes 0x01 0x23 0x45.
        int len = str.length();
        if (len % 2 == 1) {
            // An odd length gets a leading "0" so the pairs line up from the right.
            str = "0" + str;
        }
        byte[] b = new byte[str.length() / 2];
        byte[] byteStr = str.getBytes();
        for (int i = 0; i < b.length; i++) {
            byte b1 = ascII2Bcd(byteStr[2 * i]);
            byte b2 = ascII2Bcd(byteStr[2 * i + 1]);
            b[i] = (byte) ((b1 << 4) | b2);
        }
        return b;
    }

    /**
     * ASCII码正常情况下为：0-9,a-z,A-Z
     */
    private byte ascII2Bcd(byte asc) {
        byte bcd;
        // Maps 0 to 9 and A to F or a to f to the values 0 to 15; any other character takes the
        // same asc - '0' formula as digits, e.g. 'G' gives 23.
        if ((asc >= '0') && (asc <= '9')) bcd = (byte) (asc - '0');
        else if ((asc >= 'A') && (asc <= 'F')) bcd = (byte) (asc - 'A' + 10);
        else if ((asc >= 'a') && (asc <= 'f')) bcd = (byte) (asc - 'a' + 10);
        else bcd = (byte) (asc - 48);
        return bcd;
    }

    /**
     * Lets a client bound in the same process reach this service instance directly.
     */
    public class DataBinder extends Binder {
        public DataService getService() {
            return DataService.this;
        }
    }


}
