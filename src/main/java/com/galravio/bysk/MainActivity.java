/*
 * Hosts a DSBridge web view whose JsApi callbacks drive native panels for live multi-channel
 * vehicle video, recorded-file playback and two-way voice talk. When user info arrives from the
 * page, a ClientConn command socket is opened, and commandData parses each JSON reply. Replies
 * that carry a media address hand the stream to the bound VideoService or VoiceService, and those
 * services call back onVideo and onVoice with frames that are decoded here onto a SurfaceView, the
 * realtime pagers or an AudioTrack. Several pieces of state are shared by the socket thread,
 * service callbacks and the UI thread: the opened-channel list, session arrays, footer tab and the
 * isPlay and isOpen flags. UI work is moved to the main thread through runOnUiThread or the
 * main-looper handler. Commands need mCommandConn from onGetUserInfo, and channel requests need
 * totalChannel from onGetVehicleInfo.
 */
package com.galravio.bysk;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.amap.api.maps.model.LatLng;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.galravio.bysk.Adpcm.Adpcm;
import com.galravio.bysk.G726.G726_32k;
import com.galravio.bysk.G726.G726_state_s;
import com.galravio.bysk.adapter.RealTimeVideoAdapter;
import com.galravio.bysk.app.IContants;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.bean.LocationInfo;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.dsbridge.JsApi;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnDataCallBack;
import com.galravio.bysk.interfas.OnScreenListener;
import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.interfas.OnVoiceCallBack;
import com.galravio.bysk.interfas.OnWebAndNativeListener;
import com.galravio.bysk.net.TrackingRequest;
import com.galravio.bysk.receiver.DownloadReceiver;
import com.galravio.bysk.record.AudioRecorder;
import com.galravio.bysk.record.RecordStreamListener;
import com.galravio.bysk.service.DownloadService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.service.VoiceService;
import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.utils.CommandUtils;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.DimensionUtils;
import com.galravio.bysk.utils.G711A;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.utils.MapUtil;
import com.galravio.bysk.utils.MediaCodecUtil;
import com.galravio.bysk.utils.ToastUtil;
import com.galravio.bysk.utils.WifiSupport;
import com.galravio.bysk.view.BackFilePager;
import com.galravio.bysk.view.CustomViewPager;
import com.galravio.bysk.view.PhotoPopupWindow;
import com.galravio.bysk.view.RealTimeVideoPager;
import com.galravio.bysk.view.WebViewPager;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.PermissionListener;
import com.yhao.floatwindow.ViewStateListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

/**
 * Implements the web-to-native listener set, so the JsApi object injected into the web view calls
 * straight into the methods below; it also receives video, voice and recorder callbacks from the
 * services and AudioRecorder, and UI events from the pager, seek bar and buttons.
 */
public class MainActivity extends AppCompatActivity implements OnWebAndNativeListener, OnScreenListener, OnDataCallBack, OnVideoCallBack, OnVoiceCallBack, View.OnClickListener, ViewPager.OnPageChangeListener, RecordStreamListener, SeekBar.OnSeekBarChangeListener {


    private static final String TAG = "MainActivity";
    private DWebView mDWebView;
    private JsApi mJsApi;
    private ImageView mImageWelcome;

    /**
     * 实时视频布局
     */
    private LinearLayout mLayoutRealTime;
    private CustomViewPager mRealtimeViewPager;
    /**
     * Three realtime pages of four cells each, so page 0 shows channel positions 0-3, page 1
     * positions 4-7 and page 2 positions 8-11 of totalChannel; the pager index is kept in
     * mPagerSelected.
     */
    private RealTimeVideoPager[] realTimeVideoPagers = new RealTimeVideoPager[3];
    private ToggleButton mToggleRealtimePlay;
    private ImageView mImageViewTalkBack;

    private SurfaceView mPlayBackSv;
    private View mPlayBackLine;
    /**
     * 远程视频布局
     */
    private RelativeLayout mLayoutPlyback;
    private LinearLayout mLayoutControl;
    private ToggleButton mToggleBackVideoPlay;
    private SeekBar mSeekBar;
    private TextView mNowTimeTv;
    private TextView mEndTimeTv;

    private CustomViewPager mPlaybackViewPager;
    private TextView rightTv;
    private TextView leftTv;
    private BackFilePager backFilePager;
    private WebViewPager webViewPager;
    private BasePager[] mPlayBackPagers;
    private BasePager[] mCalibrationPagers;

    private MediaCodecUtil codecUtil;
    public VideoService videoService;
    private VoiceService voiceService;
    //视频是否正在播放
    private volatile boolean isPlay = false;
    private int prePos = 0;
    private boolean dir = true;


    /**
     * Selected footer tab index set from onHeaderViewToPlayView; 2 is remote playback with the
     * file list, 3 is the realtime grid and 4 shows the playback surface without the list; -1
     * means no tab chosen yet.
     */
    private int mFooterSelected = -1;
    /**
     * Set when a reply reports a successful open or a playback frame arrives, cleared by
     * closeVideo; the playback surface click only toggles the control bar while it is true.
     */
    private boolean isOpen = false;

    /**
     * Holds a reply that failed to parse as JSON so the next chunk from the socket is appended to
     * it and parsed again, reassembling a message split across reads.
     */
    private String errStr = null;
    /**
     * Index of the realtime page last selected; used to pick which RealTimeVideoPager receives
     * frames and play-state changes.
     */
    private int mPagerSelected = 0;


    private Dialog progressDialog;
    /**
     * Remembers for the lifetime of this activity that the user agreed to watch over mobile data,
     * so later checks skip the alert.
     */
    private boolean isWifiPay = false;

    public boolean isReady = false;


    /**
     * What codes for the main-looper handler below; GET_USER_INFO is sent with no matching case,
     * and HEADERVIEWTOPLAYVIEW, PLAYVIDEO, LOGINUSER and TIMED_OFF are not sent here.
     */
    private static final int CONTROL_HINT = 998;
    private static final int TIMEOUT = 1001;
    private static final int HEARTBEAT = 1888;
    private static final int PLAY_BACK_TIME = 666;
    private static final int PLAY_BACK_FINISH = 888;
    private static final int HEADERVIEWTOPLAYVIEW = 18;
    private static final int PLAYVIDEO = 19;
    private static final int GET_USER_INFO = 22;
    private static final int LOGINUSER = 17;
    private static final int TIMED_OFF = 21;

    private User mUser;
    private Vehicle mVehicle;
    /**
     * Per-cell identifiers of opened streams in the form first_second_suffix taken from the video
     * address, with suffix 0 for realtime and 2 for playback; the heartbeat reports them and
     * closeVideo resets all four to empty.
     */
    private String[] openedVideo = {"", "", "", ""};
    private BackFile.ListFile mListFile;
    private String apkName;
    private int[] chnnel = new int[4];
    private String[] totalChannel;
    /**
     * Session id per cell (0-3) taken from the open-video reply; onPageSelected replaces the array
     * and closeVideo clears entries.
     */
    private String[] session = new String[4];
    /**
     * Stores the raw channel number at its folded cell index, for example raw channel 10 lands at
     * index 1 with value 10.
     */
    private int[] openChannel = new int[4];
    /**
     * Raw channel numbers opened in this order; each is sent a realMediaCtrl stop when video is
     * closed, the page changes, a new play starts, or the activity stops or is destroyed, and the
     * list is then cleared.
     */
    private LinkedList<Integer> openChannelList = new LinkedList<>();
    private String[] openSession = new String[4];
    private Map<String, String> session2 = new HashMap<>();

    /**
     * Command socket created in onGetUserInfo; every request and stop message in this class goes
     * through it, so it is null until user info has been received.
     */
    private ClientConn mCommandConn;

    /**
     * Talk channel chosen by vehicle type when the talk reply arrives: 1 for the GA type string,
     * 36 otherwise.
     */
    private int mChannel = 0;

    /**
     * Command socket listener; only connection status and text data are handled, while raw video
     * and voice come through the services instead.
     */
    private ClientConn.Listener commandListener = new ClientConn.Listener() {
        @Override
        public void onConnectStatus(ClientConn conn, int status) {
            //更新连接状态
            LogUtil.i(TAG, "连接状态---" + status);
            // On status 2 the client registers itself and starts the heartbeat cycle; the handler
            // reschedules HEARTBEAT every 60 s from then on.
            if (status == 2) {
                mCommandConn.sendMsg(CommandUtils.getCommandUtils().register());
                handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
            }
        }

        @Override
        public void onData(String data) {
            commandData(data);
        }

        @Override
        public void onVideo(byte[] data, int offSet, int length, int encodeType) {
        }

        @Override
        public void onVoice(byte[] data, int channels) {
        }
    };

    private OnDataCallBack onDisconnect = new OnDataCallBack() {
        @Override
        public void onData(String data) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initData, since initData attaches a callback to mPlayBackSv,
        // and before the pagers, which take the mJsApi created there.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        initViews();
        initData();

        // initFloatView builds mLinearLayout, which showFloatView then hands to FloatWindow, so
        // the order of these two calls matters.
        initFloatView();
        showFloatView();

        //普通视频预览
        realTimeVideoPagers[0] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[1] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[2] = new RealTimeVideoPager(this, this);
        // The same adapter class backs both pagers; here it wraps the three realtime pages, and
        // this activity is notified of page changes to switch channel sets.
        mRealtimeViewPager.setAdapter(new RealTimeVideoAdapter(realTimeVideoPagers));
        mRealtimeViewPager.addOnPageChangeListener(this);

        // 远程布局
        webViewPager = new WebViewPager(this,mJsApi);
        backFilePager = new BackFilePager(this);

        webViewPager = new WebViewPager(this, mJsApi);
        // Index 1 of the playback pager is the file list; the case 4 search reply casts
        // mPlayBackPagers[1] to BackFilePager and switches to it.
        mPlayBackPagers = new BasePager[]{webViewPager, backFilePager};
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(mPlayBackPagers));

        //webView
        mDWebView.loadUrl("file:///android_asset/index.html");
        mImageWelcome.setImageResource(R.mipmap.welcome);

        // 检测更新
        checkUpdate();
    }

    /**
     * Synchronized so the surface callback and other callers cannot create two decoders; a decoder
     * is built only when the surface is valid and none exists, and stopCoder nulls it so the next
     * surfaceChanged builds a fresh one.
     */
    private synchronized void startCoder(SurfaceHolder holder) {
        if (holder != null && holder.getSurface().isValid()) {
            if (codecUtil == null) {
                LogUtils.d("startCoder");
                codecUtil = new MediaCodecUtil(holder);
                codecUtil.startCodec();
            }
        }
    }


    /**
     * Requests storage, location, phone-state and microphone access together if any of the three
     * checked permissions is missing, then starts the location service in either case without
     * waiting for the result.
     */
    private void checkFilePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, R.string.open_permissions, Toast.LENGTH_SHORT).show();
            }
            // The request code is shared with the microphone requests; onRequestPermissionsResult
            // does not branch on it.
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO},
                    REQUEST_ACCESS_COARSE_LOCATION);
        }
        mJsApi.startLocationService();
    }

    /**
     * Binds both media services, prepares the G.711 A-law MediaCodec and the AudioTrack used by
     * all audio paths, and initializes the G.726 decoder state; the codec and track live until
     * onDestroy releases them.
     */
    private void initData() {
        bindService(new Intent(this, VideoService.class), videoConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, VoiceService.class), voiceConnection, BIND_AUTO_CREATE);
        // 8000 Hz, 2-channel A-law input format with a 100 KiB input cap so whole received packets
        // fit in one codec input buffer.
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW, 8000, 2);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100 * 1024);
        try {
            mMcVoice = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_G711_ALAW);
            // Video decoding for the playback surface follows the surface lifecycle: the decoder
            // is started on surfaceChanged, not surfaceCreated, and stopped when the surface is
            // destroyed.
            mPlayBackSv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    LogUtils.d("surfaceCreated");
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    LogUtils.d("surfaceChanged");
                    startCoder(holder);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    stopCoder();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Configured with no surface because this codec outputs PCM, which playAudio copies into
        // audioTrack.
        mMcVoice.configure(mediaFormat, null, null, 0);
        mMcVoice.start();
        // The minimum buffer is computed for 8-bit mono but the track is 16-bit, so the size is
        // multiplied by 4 to give the stream enough headroom.
        int minBufferSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_8BIT);
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(8000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_DEFAULT)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // Stream mode lets packets of any length be written as they arrive; the last argument is
        // the fixed audio session id 1.
        audioTrack = new AudioTrack(
                audioAttributes, audioFormat, minBufferSize * 4, AudioTrack.MODE_STREAM, 1);
        audioTrack.play();
        // One G.726 state is shared by every G.726 decode call in onVoice and content, so
        // successive packets decode continuously.
        mBitstream_state_s = G726_32k.g726_init();
    }


    /**
     * When bound, the service is given this activity so it can call onVideo; until then
     * videoService is null and callers such as onPageSelected depend on it being set.
     */
    private ServiceConnection videoConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            videoService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VideoService.DataBinder dataBinder = (VideoService.DataBinder) service;
            videoService = dataBinder.getService();
            // init wires the service's frame callbacks back to this activity.
            videoService.init(MainActivity.this);
        }
    };
    private ServiceConnection voiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VoiceService.DataBinder dataBinder = (VoiceService.DataBinder) service;
            voiceService = dataBinder.getService();
            // init wires the service's voice callbacks back to this activity.
            voiceService.init(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            voiceService = null;
        }
    };

    private byte[] audioPcmData;
    private ByteBuffer audioInputBuffer;
    private ByteBuffer audioOutputBuffer;

    private ByteBuffer[] audioOutputBuffers;
    private MediaCodec mMcVoice;
    private int audioInputBufferIndex;
    private AudioTrack audioTrack;
    private MediaCodec.BufferInfo audioBufferInfo;
    private int audioOutputBufferIndex;
    private AudioRecorder audioRecorder;


    G726_state_s mBitstream_state_s;//定义G726的结构体

    /**
     * Feeds one encoded packet to the codec without waiting for a free input buffer (timeout 0),
     * so a packet is dropped when none is free; then drains every ready output buffer into
     * audioTrack until the codec reports no more.
     */
    public void playAudio(final MediaCodec codec, final byte[] audioData) {
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        //输入ByteBuffer
        audioInputBufferIndex = codec.dequeueInputBuffer(0);
        // Presentation time is the wall clock in seconds; the stream is played as it decodes, so
        // timestamps are not used for pacing.
        if (audioInputBufferIndex >= 0) {
            audioInputBuffer = inputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();
            audioInputBuffer.put(audioData, 0, audioData.length);
            codec.queueInputBuffer(audioInputBufferIndex, 0, audioData.length, System.currentTimeMillis() / 1000, 0);
        }
        // The output buffer array is re-read on each call because the codec may replace it after a
        // format change.
        audioOutputBuffers = codec.getOutputBuffers();

        audioBufferInfo = new MediaCodec.BufferInfo();

        audioOutputBufferIndex = codec.dequeueOutputBuffer(audioBufferInfo, 0);
        // A negative index ends the loop, which covers both "try again later" and the format or
        // buffer change notices.
        while (audioOutputBufferIndex >= 0) {
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);
            audioOutputBuffer.clear();
            audioTrack.write(audioPcmData, 0, audioPcmData.length);
            codec.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = codec.dequeueOutputBuffer(audioBufferInfo, 0);
        }
    }

    /**
     * Parses one command-socket reply into a map and routes it by the command type that
     * CommandUtils recorded for the reply's session id; runs on the socket thread, so UI changes
     * are posted to the main thread.
     */
    private void commandData(final String data) {
        //封装数据接收过程
        LogUtils.d("commandData", data);
        // Example: if the previous chunk was {"a":1 and this chunk is ,"b":2}, the joined text
        // parses and errStr is reset; if it still fails, the longer text is kept for the next
        // chunk.
        final String content = errStr != null ? errStr + data : data;

        Map<String, Object> map = null;
        try {
            Gson gson = new Gson();
            // Gson turns JSON numbers into Double inside this map, which is why status is compared
            // and cast as Double below.
            map = gson.fromJson(content, new TypeToken<HashMap<String, Object>>() {
            }.getType());
            errStr = null;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            //存储异常的数据
            errStr = content;
        }
        // A parse failure or empty input leaves map null, so nothing is routed until a complete
        // message arrives.
        if (map == null) {
            return;
        }
        // A session that CommandUtils does not know maps to 0, which falls to the default branch.
        Integer command = CommandUtils.getCommandUtils().getTypeMap().get(map.get("session"));
        if (command == null) {
            command = 0;
        }
        // Checked before the switch: a reply on the saved talk session with status 1 and an info
        // text other than the fixed close text starts the voice stream, starts the per-second talk
        // timer and marks the chat active.
        if (map.get("session").equals(mTalkSession)
                && ((Double) map.get("status")) == 1 && !"关闭对讲成功".equals(map.get("info"))) {
            openVoice(mVoiceAddress);
            //开始对讲计时
            mTalkTimeTimer.schedule(mTalkTimerTask, 0, 1000);
            isOnChat = true;
            return;
        }
        // Cases 1 and 5 open live and recorded video, 3 marks login, 4 fills the file list, 7
        // stores talk parameters; any other type reaches default.
        switch (command) {
            default:// 默认数据情况
                String msg = (String) map.get("info");
                // Status 17 on an unrouted reply closes the video and shows its info text as a
                // long toast, before the common dialog cleanup below.
                if (Double.valueOf(17).equals(map.get("status"))) {
                    closeVideo();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Every default reply dismisses the loading dialog; the info toast is shown only
                // on the playback tab.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        if (mFooterSelected == 2) {
                            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case 1:// 实时视频
                // A success info text marks the stream open even before the media address arrives.
                if ("打开成功".equals(map.get("info"))) {
                    isOpen = true;
                }

                // Status 2 carries media_address.video_address, whose underscore-separated second
                // field is the raw channel number used to pick a cell.
                if (((Double) map.get("status")) == 2) {//打开视频
                    String s = (String) (((LinkedTreeMap) (map.get("media_address"))).get("video_address"));
                    LogUtil.i("接收打开视频数据:" + s);
                    String[] strs = s.split("_");
                    int channel1 = Integer.parseInt(strs[1]);
                    isPlay = true;
                    LogUtils.d("MainActivity", "openChannel:" + channel1);
                    // The raw channel is recorded before folding so later stop messages use the
                    // number the device knows.
                    openChannelList.add(channel1);
                    //数组越界
                    if (channel1 > 8) {
                        channel1 = channel1 - 9;
                        openChannel[channel1] = channel1 + 9;
                    } else if (channel1 > 4) {
                        channel1 = channel1 - 5;
                        openChannel[channel1] = channel1 + 5;
                    } else {
                        channel1 = channel1 - 1;
                        openChannel[channel1] = channel1 + 1;
                    }
                    // Raw channels fold into cell index 0-3: 10 becomes 1 via the above-8 branch,
                    // 6 becomes 1 via the above-4 branch, 3 becomes 2.
                    session[channel1] = (String) map.get("session");
                    // Hands the full address to VideoService, which connects and delivers frames
                    // to onVideo for this cell.
                    openVideo(s, channel1);
                    openedVideo[channel1] = strs[0] + "_" + strs[1]
                            + "_" + (command == 1 ? 0 : 2);
                } else if (((Double) map.get("status")) != 1) {
                    // Any status other than 1 or 2 is shown as the failure text on all four cells
                    // of the visible page.
                    String info = (String) map.get("info");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                            for (int i = 0; i < 4; i++) {
                                realTimeVideoPagers[mRealtimeViewPager.getCurrentItem()].setInfo(i, info);
                            }
                            if (mFooterSelected == 2) {
                                Toast.makeText(MainActivity.this, info, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                break;
            case 3:
                //登录
                CommandUtils.getCommandUtils().setRegister(true);
                // The login reply only flips the register flag in CommandUtils and logs the info
                // text.
                String user = (String) map.get("info");
                LogUtil.i("接收到登录数据", new Gson().toJson(user));
                break;
            case 4:// 回放视频查找
                // The whole reply is parsed again as BackFile on the UI thread; a non-empty list
                // switches the playback pager to the file list page, an empty one shows a toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BackFile files = new Gson().fromJson(content, BackFile.class);
                        if (files.listFile != null && files.listFile.size() > 0) {
                            ((BackFilePager) mPlayBackPagers[1]).updateData(files.listFile);
                            mPlaybackViewPager.setCurrentItem(1);
                        } else {
                            ToastUtil.showShort(R.string.data_null);
                        }
                        cancelProgressDialog();
                    }
                });
                break;
            case 5:// 回放视频请求
                if ("打开成功".equals(map.get("info"))) {
                    isOpen = true;
                }
                // Playback channels fold into 1-4 before use: 130 becomes 3 after subtracting 127;
                // 10 becomes 2 after subtracting 8; 6 becomes 2 after subtracting 4; the cell
                // index is then channel - 1.
                if (((Double) map.get("status")) == 2) {
                    String s = (String) (((LinkedTreeMap) (map.get("media_address"))).get("video_address"));
                    String[] strs = s.split("_");
                    int channel = Integer.parseInt(strs[1]);
                    //数组越界
                    if (channel >= 128) {
                        channel = channel - 127;
                    }
                    if (channel > 8) {
                        channel = channel - 8;
                    }
                    if (channel > 4) {
                        channel = channel - 4;
                    }
                    isPlay = true;
                    session[channel - 1] = (String) map.get("session");
                    openVideo(s, channel - 1);
                    openedVideo[channel - 1] = strs[0] + "_" + strs[1]
                            + "_" + (command == 5 ? 2 : 0);
                } else if (((Double) map.get("status")) != 1) {
                    // A failed playback request closes any stream and, on the playback tab, shows
                    // the info text.
                    closeVideo();
                    String info = (String) map.get("info");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                            if (mFooterSelected == 2) {
                                Toast.makeText(MainActivity.this, info, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                break;
            case 7:// 对讲
                // The talk reply only stores the session and audio address; the voice stream opens
                // when a later status-1 reply on this session arrives, handled before the switch.
                mTalkSession = (String) map.get("session");
                LinkedTreeMap address = (LinkedTreeMap) map.get("media_address");
                mVoiceAddress = (String) address.get("audio_address");
                mChannel = "GA系列".equals(mVehicle.type) ? 1 : 36;
                break;
        }
    }

    private boolean isOnChat;

    /**
     * Paired with startCoder; nulling the field is what lets the next valid surface build a new
     * decoder.
     */
    private void stopCoder() {
        if (codecUtil != null) {
            codecUtil.stopCodec();
            codecUtil = null;
        }
    }


    /**
     * Request code passed to every permission request in this class.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 0X01;


    /**
     * Looks up views, wires click and seek listeners, configures the web view and injects JsApi
     * before the first page load, and sizes the realtime pager to three fifths of the screen
     * height.
     */
    private void initViews() {
        //webView
        mDWebView = findViewById(R.id.webview);
        mImageWelcome = findViewById(R.id.splash);
        //监控
        mLayoutRealTime = findViewById(R.id.layout_realtime);
        mRealtimeViewPager = findViewById(R.id.realtime_video_viewpager);
        mToggleRealtimePlay = findViewById(R.id.toggle_realtime_play);
        mImageViewTalkBack = findViewById(R.id.img_talk_back);

        //远程回放
        mLayoutPlyback = findViewById(R.id.layout_playback);
        mPlayBackSv = findViewById(R.id.playback_sv);
        mLayoutControl = findViewById(R.id.layout_control);

        mToggleBackVideoPlay = findViewById(R.id.toggle_fileback);
        mSeekBar = findViewById(R.id.playback_seekbar);
        mNowTimeTv = findViewById(R.id.tv_time_now);
        mEndTimeTv = findViewById(R.id.tv_time_max);
        mPlaybackViewPager = findViewById(R.id.playback_viewpager);

        rightTv = findViewById(R.id.rightTv);
        leftTv = findViewById(R.id.leftTv);

        mToggleBackVideoPlay.setOnClickListener(this);
        mToggleRealtimePlay.setOnClickListener(this);
        mImageViewTalkBack.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);

        //webView设置
        WebSettings webSettings = mDWebView.getSettings();
        webSettings.setAllowFileAccess(true);

        //可调试的包才开启debug模式
        DWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        //注入jsApi
        mJsApi = new JsApi(this);
        // JsApi is registered in the default namespace so page scripts call its methods directly;
        // it must exist before loadUrl in onCreate.
        mDWebView.addJavascriptObject(mJsApi, null);
        mDWebView.setWebViewClient(new mWebViewClient());

        //优化加载速度
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        LinearLayout.LayoutParams realTimeParams = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        // Integer math divides first: a 2000 px tall screen gives 2000 / 5 * 3 = 1200 px.
        realTimeParams.height = CommonUtil.getScreenHeight(this) / 5 * 3;
        mRealtimeViewPager.setLayoutParams(realTimeParams);
        mPlayBackSv.setOnClickListener(this);
        // The placeholder image stays as background until setWidthHeight clears it two seconds
        // after the first frame.
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);
        //录音工具类

        audioRecorder = new AudioRecorder(this);

        //默认是预览视频
        mPlaybackViewPager.setVisibility(View.GONE);
        // The playback list pager starts hidden; onHeaderViewToPlayView shows it for tab 2.
        rightTv.setText(getString(R.string.face_to_face_with_each_other) + ">");
        rightTv.setVisibility(View.VISIBLE);


    }

    /**
     * Builds and shows a two-button dialog from string resource ids; the positive label is fixed
     * to the connect string, and a null listener just dismisses.
     */
    public AlertDialog showAlert(int title, int message, DialogInterface.OnClickListener tryAgain, DialogInterface.OnClickListener cancle) {
        return new AlertDialog.Builder(this)
                .setTitle(getResources().getText(title))
                .setMessage(getResources().getText(message))
                .setPositiveButton(getResources().getText(R.string.connect), tryAgain)
                .setNegativeButton(getResources().getText(R.string.cancel), cancle)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stops at the first denied permission and shows one toast; the remaining results are not
        // checked.
        for (int i = 0; i < permissions.length; i++)
        {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, R.string.open_permissions, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * Talk dialog state: the dialog is kept after being hidden so the floating bubble can reopen
     * it, and the timer and task are recreated each time a new dialog is built.
     */
    private Dialog mDialogTalkBack;
    private TimerTask mTalkTimerTask;
    private Timer mTalkTimeTimer;
    private String mTalkSession;
    private String mVoiceAddress;
    private TextView mTvShowTlakTime;
    private LinearLayout mLinearLayout;
    private ImageView mGifView;
    /**
     * Listener required by the FloatWindow builder; every callback is empty.
     */
    private ViewStateListener mViewStateListener = new ViewStateListener() {
        @Override
        public void onPositionUpdate(int x, int y) {


        }

        @Override
        public void onShow() {

        }

        @Override
        public void onHide() {

        }

        @Override
        public void onDismiss() {

        }

        @Override
        public void onMoveAnimStart() {

        }

        @Override
        public void onMoveAnimEnd() {

        }

        @Override
        public void onBackToDesktop() {

        }
    };
    /**
     * Overlay permission results from FloatWindow are not acted on.
     */
    private PermissionListener mPermissionListener = new PermissionListener() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onFail() {

        }
    };

    /**
     * Called by the page from a non-UI thread, hence the post to hide the splash.
     */
    @Override
    public void onWebFinishLoad() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageWelcome.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Switches the native panel for footer tab index (a decimal string); any playing video is
     * closed first, and a repeated tab returns early after that close.
     */
    @Override
    public void onHeaderViewToPlayView(final String index) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isPlay) {
                    closeVideo();
                }

                int i = Integer.parseInt(index);

                if (mFooterSelected == i) {
                    return;
                }
                // Leaving the realtime tab untoggles play and resets the current page's cells;
                // going to 2 or 4 also reveals the playback surface.
                if (mFooterSelected == 3 && i != 3) {
                    mToggleRealtimePlay.setChecked(false);
                    realTimeVideoPagers[mPagerSelected].defultBackground();
                    if (i == 2 || i == 4) {
                        mPlayBackSv.setVisibility(View.VISIBLE);
                    }
                }

                if (mFooterSelected == 2 && i != 2) {
                    closeVideo();
                }

                // Visibility below: tabs 2 and 4 show the playback layout and surface, only 2
                // shows the file pager, only 3 shows the realtime grid.
                mFooterSelected = i;
                mLayoutPlyback.setVisibility((i == 2 || i == 4) ? View.VISIBLE : View.GONE);

                mPlaybackViewPager.setVisibility(i == 2 ? View.VISIBLE : View.GONE);
                mPlayBackSv.setVisibility((i == 2 || i == 4) ? View.VISIBLE : View.GONE);

                mLayoutRealTime.setVisibility(i == 3 ? View.VISIBLE : View.GONE);
                // Clearing the surface tag makes content() resize it again when the next playback
                // frame arrives.
                if (i == 2 || i == 4) {
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);
                    mPlayBackSv.setTag(null);
                }
                if (i == 3) {
                    mRealtimeViewPager.setCurrentItem(0);
                }
            }
        });

    }

    @Override
    public void onData(String data) {

    }

    /**
     * Called when the page selects a vehicle; a null vehicle clears mVehicle so later play and
     * search actions show the select-vehicle toast.
     */
    @Override
    public void onGetVehicleInfo(Vehicle vehicle) {
        if (vehicle == null) {
            mVehicle = null;
            return;
        }
        // Channel strings are kept as text and parsed to int when requests are built, so a
        // non-numeric entry fails at that parse.
        totalChannel = parseChannels(vehicle.cameraLine);
        LogUtils.d("MainActivity", "总的视频通道数:" + Arrays.toString(totalChannel));
        // Paging is enabled only for more than four channels, since one page holds four cells.
        if (totalChannel.length > 4) {
            mRealtimeViewPager.setScanScroll(true);
        } else {
            mRealtimeViewPager.setScanScroll(false);
        }
        mVehicle = vehicle;
        // CommandUtils keeps its own copy of the vehicle for building device commands.
        CommandUtils.getCommandUtils().setVehicle(vehicle);
        runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                // The red play style is used only when state is 1 or 2, ACC is 0 and the type is
                // not the GPRS type string; every other combination gets the normal style.
                if (mVehicle.state == 1 || mVehicle.state == 2) {
                    if (mVehicle.ACC != 0) {
                        //车辆支持实时视频播放时才设置此按钮的样式
                        if (!"GPRS-部标".equals(mVehicle.type)) {
                            mToggleRealtimePlay.setBackground(getDrawable(R.drawable.toggle_play_red));
                        }
                    } else {
                        mToggleRealtimePlay.setBackground(getDrawable(R.drawable.toggle_play));
                    }
                } else {
                    mToggleRealtimePlay.setBackground(getDrawable(R.drawable.toggle_play));
                }
                if (mFooterSelected == 3) {
                    mRealtimeViewPager.setCurrentItem(0);
                }
                // Each new vehicle resets the playback pager to the web page and the realtime page
                // cells to their default backgrounds.
                mPlaybackViewPager.setCurrentItem(0);
                if (realTimeVideoPagers[mPagerSelected] != null) {
                    realTimeVideoPagers[mPagerSelected].defultBackground();
                }
            }
        });
    }

    /**
     * Requests permissions first, then on a non-null user opens the command socket to
     * IContants.HOST; registration and the heartbeat start from the listener once connected.
     */
    @Override
    public void onGetUserInfo(User user) {
        checkFilePermission();
        if (user == null) return;
        handler.sendEmptyMessage(GET_USER_INFO);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("是否为主线程" + ThreadUtils.isMainThread());
            }
        });
        CommandUtils.getCommandUtils().setUser(user);

        ClientConn.Configuration configuration = new ClientConn.Configuration();
        configuration.host = IContants.HOST;
        // Command socket port; video and voice use the addresses returned in replies instead.
        configuration.port = 8900;
        // A new connection is created on every call, replacing the field; earlier connections are
        // not closed here.
        mCommandConn = new ClientConn(commandListener);
        mCommandConn.connect(configuration);
    }


    /**
     * 解析视频通道列表
     */
    private String[] parseChannels(String str) {
        // Turns a bracketed list such as [1,2,3] into {"1","2","3"}; null, empty or [] yields a
        // single empty string, which the play toggle treats as no channels.
        String[] split;
        if (str == null || "".equals(str) || "[]".equals(str)) {
            split = new String[]{""};
        } else {
            // Items are split on commas only, so a string like [1, 2] keeps the leading space in "
            // 2".
            str = str.substring(1, str.length() - 1);
            split = str.split(",");
        }
        return split;
    }

    /**
     * Re-opens the current realtime page for the vehicle already stored in CommandUtils; the
     * vehicle argument is not read.
     */
    @Override
    public void onPlayVideo(Vehicle vehicle) {
        if (CommandUtils.getCommandUtils().getVehicle() == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLayoutRealTime.setVisibility(View.VISIBLE);
            }
        });

        // Existing streams are stopped and the video socket closed before new requests, so frames
        // from the old set do not reach the new cells.
        for (int i = 0; i < openChannelList.size(); i++) {
            mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaCtrl(openChannelList.get(i), 1));
        }
        openChannelList.clear();
        if (videoService != null) {
            videoService.closeSocket();
        }
        //预览界面都默认为4个预览界面
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(getResources().getString(R.string.video_loading));
                        mToggleRealtimePlay.setTag(null);
                        mToggleRealtimePlay.setChecked(true);
                        for (int i = 0; i < 4; i++) {
                            realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                        }
                    }
                });
                // Page 0, 1 or 2 starts at channel position 0, 4 or 8; returnNum gives how many of
                // the following positions exist.
                int startPos = -1;
                if (mRealtimeViewPager.getCurrentItem() == 0) {
                    startPos = 0;
                } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                    startPos = 4;
                } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                    startPos = 8;
                }
                // Example: six channels on page 1 gives startPos 4 and returnNum 2, so channels at
                // positions 4 and 5 are requested.
                for (int i = 0; i < returnNum(); i++) {
                    mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaReq(Integer.parseInt(totalChannel[startPos + i]), 1));
                }
            }
        });
    }

    /**
     * Shifts the realtime panel down when the page's search panel expands (251 dp top margin and
     * -162 dp pager margin) and back when it collapses (90 dp and 0); on tab 3 it also hides the
     * panel while expanded.
     */
    @Override
    public void onSearchHight(final boolean send) {
        RelativeLayout.LayoutParams realTimeParams = (RelativeLayout.LayoutParams) mLayoutRealTime.getLayoutParams();
        // Layout params are computed on the calling thread but applied in the posted runnable,
        // which runs on the UI thread.
        realTimeParams.topMargin = DimensionUtils.dip2px(this, send ? 251 : 90);
        final LinearLayout.LayoutParams realTimeParams2 = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        realTimeParams2.topMargin = DimensionUtils.dip2px(this, send ? -162 : 0);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mLayoutRealTime.setLayoutParams(realTimeParams);
                mRealtimeViewPager.setLayoutParams(realTimeParams2);
                if (mFooterSelected == 3) {
                    if (send) {
                        mLayoutRealTime.setVisibility(View.GONE);
                    } else {
                        mLayoutRealTime.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Slides the realtime panel right by one screen width over 400 ms when the drawer is shown,
     * and back to 0 when it is hidden.
     */
    @Override
    public void onDrawIsShow(boolean isShow) {
        ObjectAnimator animator = null;
        if (isShow) {
            animator = ObjectAnimator.ofFloat(mLayoutRealTime,
                    "translationX", 0f, CommonUtil.getScreenWidth(this));
        } else {
            animator = ObjectAnimator.ofFloat(mLayoutRealTime,
                    "translationX", CommonUtil.getScreenWidth(this), 0f);
        }
        animator.setDuration(400);
        final ObjectAnimator realTimeMove = animator;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                realTimeMove.start();

            }
        });
    }

    private Search mSearch;

    /**
     * Validates the vehicle like checkVehicleStateAndIsWifi does, but with its own messages and no
     * Wi-Fi prompt, then sends the recorded-file query; the list arrives in commandData case 4.
     */
    @Override
    public void onVideoFileSearch(Search search) {

        if (mVehicle == null) {
            ToastUtil.showShort(R.string.select_vehicle);
            return;
        }
        mSearch = search;

        // The GPRS type string cannot play video, so the search stops here.
        if ("GPRS-部标".equals(mVehicle.type)) {
            ToastUtil.showShort(R.string.cannot_play_video);
            return;
        }

        if (mVehicle.state != 1 && mVehicle.state != 2) {
            ToastUtil.showShort(R.string.device_offline);
            return;
        }
        // Unlike the play path, a nonzero ACC blocks the search with a toast instead of sending a
        // wake command.
        if (mVehicle.ACC != 0) {
            ToastUtil.showShort(R.string.device_acc_offline);
            return;
        }
        mCommandConn.sendMsg(CommandUtils.getCommandUtils().devRecordQuery(mSearch));
        // mSearch is only needed to build this one query.
        mSearch = null;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads videoService without a null check, so this needs the service bound.
                if (videoService.isPlay) {
                    closeVideo();
                    mPlayBackSv.setTag(null);//关闭视频时重置此标识用于重新设置画面尺寸
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);
                }
                showProgressDialog(getResources().getString(R.string.video_loading));
            }
        });
    }

    /**
     * 程序退出
     */
    @Override
    public void onExitSystem() {
        // Exits the process from a worker thread so the calling bridge thread returns first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }).start();
    }

    /**
     * Shows a bottom popup offering three navigation apps to route to the vehicle's address; each
     * button checks that its app is installed before launching it.
     */
    @Override
    public void onNavigation(final LocationInfo locationInfo, final LatLng peoLatLng) {
        if (!CommonUtil.isNetworkConnected(this)) {
            ToastUtil.showShort(R.string.network_abnormal);
            return;
        }
        //判断手机是否安装了地图应用；
        mPhotoPopupWindow = new PhotoPopupWindow(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MapUtil.isGdMapInstalled()) {
                    // Only this route passes the user's position as the start; the other two pass
                    // 0,0 and leave the start to the map app.
                    MapUtil.openGaoDeNavi(MainActivity.this, peoLatLng.latitude, peoLatLng.longitude, null,
                            locationInfo.lat, locationInfo.lon, locationInfo.address);
                } else {
                    Toast.makeText(MainActivity.this, "尚未安装高德地图", Toast.LENGTH_SHORT).show();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MapUtil.isBaiduMapInstalled()) {
                    MapUtil.openBaiDuNavi(MainActivity.this, 0, 0, null,
                            locationInfo.lat, locationInfo.lon, locationInfo.address);
                } else {
                    Toast.makeText(MainActivity.this, "尚未安装百度地图", Toast.LENGTH_SHORT).show();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MapUtil.isTencentMapInstalled()) {
                    MapUtil.openTencentMap(MainActivity.this, 0, 0, null,
                            locationInfo.lat, locationInfo.lon, locationInfo.address);
                } else {
                    Toast.makeText(MainActivity.this, "尚未安装腾讯地图", Toast.LENGTH_SHORT).show();
                }
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A freshly inflated copy of the activity layout is used just as the anchor
                // argument for showAtLocation.
                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_main, null);
                mPhotoPopupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });


    }

    /**
     * Bridge entry point for talk; without the microphone permission it requests it and returns,
     * so the user has to trigger talk again after granting.
     */
    @Override
    public void onIntercom() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, R.string.open_microphone, Toast.LENGTH_SHORT).show();
            }

            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.RECORD_AUDIO},
                    REQUEST_ACCESS_COARSE_LOCATION);
            return;
        }

        openTalkBack(mVehicle);
    }

    /**
     * Switches the web view to the web bundle stored under IContants.FILE_PATH/download/dist.
     */
    @Override
    public void onToView() {
        mDWebView.loadUrl("file://" + IContants.FILE_PATH + "/download/dist/index.html");
    }

    /**
     * Hides or shows the realtime play toggle and talk button according to the permissions the
     * page reports.
     */
    @Override
    public void onGetPermissions(boolean realTime, boolean talkBack) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!realTime) {
                    mToggleRealtimePlay.setVisibility(View.GONE);
                } else {
                    mToggleRealtimePlay.setVisibility(View.VISIBLE);
                }
                if (!talkBack) {
                    mImageViewTalkBack.setVisibility(View.GONE);
                } else {
                    mImageViewTalkBack.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    PhotoPopupWindow mPhotoPopupWindow;

    /**
     * The argument is Base64 image data despite its name; a decode failure leaves bitmap null and
     * nothing is saved.
     */
    @Override
    public void onSaveQrcode(String path) {  //保存二维码
        Bitmap bitmap = null;
        try {
            byte[] bytes = Base64.decode(path, 0);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("saveQrcode", "saveQrcode: " + bitmap);
        if (bitmap != null) {
            saveImageToGallery(bitmap);
        }
    }

    /**
     * Unlike onExitSystem, waits one second before exiting, giving pending UI work a moment to
     * finish.
     */
    @Override
    public void onQuitProgram() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(1000);
                System.exit(0);
            }
        }).start();
    }

    /**
     * Requests sensor landscape when asked to go horizontal while in portrait, and sensor portrait
     * in the reverse case; a request matching the current orientation does nothing.
     */
    @Override
    public void onHorizontalOff(boolean isOff) {
        if (isOff) {
            if (isScreenOriatationPortrait()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);  //自动横屏
            }
        } else {
            if (!isScreenOriatationPortrait()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    /**
     * 当前是否为竖屏
     */
    private boolean isScreenOriatationPortrait() {
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 保存图片
     *
     * @param bmp
     */
    public void saveImageToGallery(Bitmap bmp) {
        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory(), "Boohee");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // Millisecond timestamps give each saved image its own file name, for example
        // 1700000000000.jpg.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // 最后通知图库更新
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getPath()))));

        // The scan broadcast makes the gallery index the new file; the toast is posted because
        // this may be called off the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "图片保存成功", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Frames from VideoService: on the playback tab a value above 100000 is treated as a playback
     * timestamp in seconds, otherwise it is a realtime channel number mapped to a cell.
     */
    @Override
    public void onVideo(byte[] data, int channelOrTime, int type, int encodeType) {
        // 远程回放时该参数为时间戳(秒)，实时视频时为通道号
        if (mFooterSelected == 2 && channelOrTime > 100000) {
            // Only type 0 frames update the playback clock; other types are still decoded below.
            if (type == 0) {
                // 减去东八区时差
                int begintime = channelOrTime - 28800 - (int) (mListFile.begintime / 1000);
                // When subtracting eight hours makes the offset negative, the raw difference is
                // used, so both timestamp conventions give an elapsed time from the file start.
                if (begintime < 0) {
                    begintime = channelOrTime - (int) (mListFile.begintime / 1000);
                }
                Log.i("begintime", "begintime: " + begintime);
                // The elapsed seconds go to the main-thread handler, which updates the time label
                // and seek bar.
                Message message = new Message();
                message.what = PLAY_BACK_TIME;
                message.obj = begintime;
                handler.sendMessage(message);
            }
            isOpen = true;
            content(type, data, true, encodeType);
            return;
        }
        // The raw channel's position in totalChannel is folded to a cell: position 9 becomes 1,
        // position 5 becomes 1; -1 (not found) is left and the frame is dropped below.
        int index = CommonUtil.indexOf(totalChannel, channelOrTime);
        if (index > 7) {
            index -= 8;
        } else if (index > 3) {
            index -= 4;
        }
        // A null tag marks the first frame since the last request; it dismisses the loading dialog
        // and sets the toggle once, then the tag is set to false.
        if (mToggleRealtimePlay.getTag() == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelProgressDialog();
                    mToggleRealtimePlay.setChecked(true);
                }
            });
            mToggleRealtimePlay.setTag(false);
        }
        if (index >= 0) {
            realTimeVideoPagers[mPagerSelected].content(type, index, data, encodeType);
        }
    }

    /**
     * Voice from VoiceService: type 1 goes through the A-law MediaCodec; 2 is decoded as G.726, 0
     * as ADPCM into a 1024-byte PCM buffer, and any other type is dropped.
     */
    @Override
    public void onVoice(byte[] data, int encodeType) {
        if (encodeType == 1) {
            playAudio(mMcVoice, data);
            return;
        }
        byte[] pcm = new byte[1024];
        int len;
        if (encodeType == 2) {
            len = G726_32k.decoder(mBitstream_state_s, pcm, data, 0, data.length);
        } else if (encodeType == 1) {
            len = G711A.decoder(data, 0, data.length, pcm);
        } else {
            if (encodeType != 0) {
                return;
            }
            len = Adpcm.decoder(data, 0, data.length, pcm);
        }
        // Only the decoded length is written, so a short decode plays only the valid bytes.
        audioTrack.write(pcm, 0, len);
    }

    /**
     * Starts the service stream for one cell from a reply's video address.
     */
    private void openVideo(String s, int channel) {
        videoService.start(channel, s);
    }

    /**
     * Opens a single cell on the current page; the channel number sent is the cell plus the page
     * offset plus one, so cell 2 on page 1 requests channel 7.
     */
    public void openVideo(final int channel) {
        if (mVehicle == null) {
            ToastUtil.showShort(R.string.select_vehicle);
            return;
        }


        // The cell is marked playing before validation, so the toggle and cell state change even
        // when a check below returns.
        mToggleRealtimePlay.setChecked(true);
        realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);

        int pos = -1;
        if (mRealtimeViewPager.getCurrentItem() == 0) {
            pos = 0;
        } else if (mRealtimeViewPager.getCurrentItem() == 1) {
            pos = 4;
        } else if (mRealtimeViewPager.getCurrentItem() == 2) {
            pos = 8;
        }
        // Rejects page 2 when fewer than eight channels exist and any cell index beyond the
        // channel count.
        if ((pos == 8 && totalChannel.length < 8) || channel >= totalChannel.length) {
            ToastUtil.showShort(R.string.channel_not_video);
            return;
        }
        final int finalPos = pos;
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog(getResources().getString(R.string.video_loading));
                mToggleRealtimePlay.setTag(null);
                mToggleRealtimePlay.setChecked(true);
                realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);
                mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaReq(channel + finalPos + 1, 1));
            }
        });
    }

    /**
     * Gatekeeper for every play request: returns silently on no vehicle, with a toast on the GPRS
     * type or offline state, then runs the action directly on Wi-Fi or after the user accepts
     * mobile data.
     */
    private void checkVehicleStateAndIsWifi(DialogInterface.OnClickListener onClickListener) {

        if (mVehicle == null) {
            return;
        }

        if ("GPRS-部标".equals(mVehicle.type)) {
            ToastUtil.showShort(R.string.cannot_play_video);
            return;
        }

        if (mVehicle.state != 1 && mVehicle.state != 2) {
            ToastUtil.showShort(R.string.device_offline);
            return;
        }
        // With ACC not 0, the page is asked through the CommandDown handler to send command 7 for
        // this vehicle and a toast is shown, but the request still proceeds below.
        if (mVehicle.ACC != 0) {
            Map map = new HashMap();
            map.put("vehicleId", mVehicle.vid + "");
            map.put("terminalNo", mVehicle.terminalNo);
            map.put("cmd", "7");
            map.put("commandMsg", "");
            Log.i(TAG, "checkVehicleStateAndIsWifi: " + new JSONObject[]{new JSONObject(map)});
            mDWebView.callHandler("CommandDown", new JSONObject[]{new JSONObject(map)}, new OnReturnValue<Object>() {
                @Override
                public void onValue(Object retValue) {

                }
            });
            ToastUtil.showShort(R.string.acc_close_play);
        }

        // After the user accepted mobile data once, every later request runs without asking again.
        if (isWifiPay) {
            onClickListener.onClick(null, 1);
            return;
        }
        // The cancel button has no listener, so declining just closes the dialog and nothing is
        // sent.
        if (!WifiSupport.isWifi(getApplicationContext())) {
            showAlert(R.string.mobile_traffic_watching, R.string.continue_playing,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isWifiPay = true;
                            onClickListener.onClick(dialog, which);
                        }
                    },
                    null);
            return;
        }
        onClickListener.onClick(null, 1);
    }

    /**
     * 关闭加载进度条
     */
    public void cancelProgressDialog() {
        // Dismiss errors, such as the window already being gone, are caught so callers from any
        // path can call this freely.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 展示加载进度条
     */
    public void showProgressDialog(String msg) {

        // One dialog instance is reused; its content and animation are rebuilt only when it is not
        // already visible.
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.progress_dialog);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.setContentView(R.layout.dialog_loading);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
            ImageView imageView = progressDialog.findViewById(R.id.id_iv_loading);
            Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.sw_rotate);
            LinearInterpolator interpolator = new LinearInterpolator();
            rotateAnimation.setInterpolator(interpolator);
            imageView.setVisibility(View.VISIBLE);
            imageView.setAnimation(rotateAnimation);
            imageView.animate();
            TextView loadingTextView = progressDialog
                    .findViewById(R.id.id_tv_loadingmsg);
            loadingTextView.setText(msg);
            progressDialog.show();
            // Each new showing restarts a 30 s timeout; if the dialog is still up then, the
            // handler dismisses it, unchecks play and shows the timeout toast.
            handler.removeMessages(TIMEOUT);
            handler.sendEmptyMessageDelayed(TIMEOUT, 30000L);
        }
    }

    /**
     * Stops all streams when the activity leaves the screen, once the video service is bound, and
     * resets the visible tab's placeholders.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (videoService == null) {
            return;
        }
        closeVideo();
        if (mFooterSelected == 3) {
            realTimeVideoPagers[0].defultBackground();
        } else if (mFooterSelected == 2) {
            mPlayBackSv.setTag(null);//关闭时,重置标识符，用于重新设置画面尺寸
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);
        }
        for (int i = 0; i < openChannelList.size(); i++) {
            mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaCtrl(openChannelList.get(i), 1));
        }
        openChannelList.clear();
    }

    /**
     * Closes the video socket, asks the device to stop each opened channel, clears session and
     * opened-stream state and unchecks play; safe to call repeatedly because an empty list sends
     * nothing.
     */
    private void closeVideo() {
        if (videoService != null) {
            videoService.closeSocket();
            videoService.isPlay = false;
        }
        // The session index follows list order, so the first n cell sessions are cleared for n
        // opened channels.
        for (int i = 0; i < openChannelList.size(); i++) {
            mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaCtrl(openChannelList.get(i), 1));
            session[i] = null;
        }
        openChannelList.clear();
        openedVideo = new String[]{"", "", "", ""};
        isOpen = false;
        // performClick runs the playback surface branch of onClick, which returns at once because
        // isOpen was just cleared.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToggleRealtimePlay.setChecked(false);
                mPlayBackSv.performClick();
            }
        });
        // Resetting the tag lets the next realtime frame dismiss the loading dialog again.
        mToggleRealtimePlay.setTag(null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    /**
     * Swiping to another realtime page stops the old page's channels and requests every channel of
     * the new page; videoService must be bound by now.
     */
    @Override
    public void onPageSelected(int position) {
        mPagerSelected = position;
        // A fresh array drops the previous page's sessions rather than clearing them one by one.
        session = new String[4];
        videoService.closeSocket();
        mToggleRealtimePlay.setTag(null);
        int startPos = -1;
        if (mPagerSelected == 0) {
            startPos = 0;
        } else if (mPagerSelected == 1) {
            startPos = 4;
        } else if (mPagerSelected == 2) {
            startPos = 8;
        }
        realTimeVideoPagers[mPagerSelected].defultBackground();
        for (int i = 0; i < openChannelList.size(); i++) {
            mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaCtrl(openChannelList.get(i), 1));
        }
        openChannelList.clear();
        // Page 1 with ten channels: startPos 4, returnNum 4, so positions 4-7 are requested and
        // cells 0-3 of page 1 are marked playing.
        for (int i = 0; i < returnNum(); i++) {
            realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
            mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaReq(Integer.parseInt(totalChannel[startPos + i]), 1));
        }
        showProgressDialog(getResources().getString(R.string.video_loading));
    }

    //根据屏幕页面，判断返回正确的通道
    private int returnNum() {
        // Counts how many channels the current page shows, capped at four per page; with 6
        // channels page 0 gives 4 and page 1 gives 2, and an unrecognized page returns the full
        // length.
        int pos = totalChannel.length;
        //判断返回的屏幕通道是几个通道的
        if (mRealtimeViewPager.getCurrentItem() == 0) {
            pos = totalChannel.length >= 4 ? 4 : totalChannel.length;
        } else if (mRealtimeViewPager.getCurrentItem() == 1) {
            pos = totalChannel.length >= 8 ? 4 : totalChannel.length - 4;
        } else if (mRealtimeViewPager.getCurrentItem() == 2) {
            pos = totalChannel.length >= 12 ? 4 : totalChannel.length - 8;
        }

        return pos;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        LogUtil.i(TAG, "onPageScrollStateChanged" + state);

    }

    /**
     * Web view client that only overrides SSL errors, cancelling the load.
     */
    private class mWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();//证书校验失败时取消加载
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop messages are sent only when a vehicle is set; the list is cleared either way.
        if (mVehicle != null) {
            for (int i = 0; i < openChannelList.size(); i++) {
                mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaCtrl(openChannelList.get(i), 1));
            }
        }
        openChannelList.clear();
        // Removing HEARTBEAT stops the one-minute cycle that reschedules itself.
        handler.removeMessages(HEARTBEAT);
        audioTrack.release();
        mMcVoice.release();
        mJsApi.stopLocationService();
        unbindService(videoConnection);
        unbindService(voiceConnection);
        FloatWindow.get().hide();
        FloatWindow.destroy();
    }

    private long exitTime = 0;

    /**
     * Back key asks the page whether it may exit; when it answers true, a second true answer
     * within 2 s finishes the activity, and the first one shows the press-again toast.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 网页返回 true 时，2 秒内再按一次返回键退出程序
            mDWebView.callHandler("PageGoBack", new OnReturnValue<Boolean>() {
                @Override
                public void onValue(Boolean canExit) {
                    if (canExit) {
                        if ((System.currentTimeMillis() - exitTime) > 2000) {
                            ToastUtil.showShort(R.string.exit_program);
                            exitTime = System.currentTimeMillis();
                        } else {
                            finish();
                        }
                    }
                }
            });
        }
        // Always reports the key as not handled; exiting relies on the page's answer through the
        // callback above.
        return false;
    }

    /**
     * Handles the talk dialog's two buttons: minimizing hides the dialog and shows the floating
     * bubble, hanging up tears the talk session down.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivToFloatView:
                    mDialogTalkBack.hide();
                    FloatWindow.get().show();
                    break;
                // Hang-up cancels the count timer, discards the dialog so the next talk builds a
                // new one, stops recording, sends the stop command with codeType, closes the voice
                // socket and clears isOnChat so the heartbeat stops reporting talk.
                case R.id.btnStopTalk://挂断功能
                    FloatWindow.get().hide();
                    mTalkTimerTask.cancel();
                    mTalkTimeTimer.cancel();
                    mDialogTalkBack.dismiss();
                    mDialogTalkBack = null;
                    //停止录音
                    if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_START) {
                        audioRecorder.stopRecord();
                    }
                    mCommandConn.sendMsg(CommandUtils.getCommandUtils().realTalkBackCtrl(codeType));
                    voiceService.closeSocket();
                    isOnChat = false;
                    break;
            }
        }
    };

    private ImageView ivToFloatView;
    private TextView tvShowTalkTime;
    private Button btnStopTalk;
    private TextView mTalkTimeStatus;
    /**
     * Static code passed with the talk stop command.
     */
    public static int codeType = 1;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Auto-hides the playback controls; each interaction reschedules this 5 s later.
                case CONTROL_HINT:
                    mLayoutControl.setVisibility(View.GONE);
                    break;
                case TIMEOUT:
                    // progressDialog exists here because the timeout is posted only from
                    // showProgressDialog.
                    if (progressDialog.isShowing()) {
                        cancelProgressDialog();
                        mToggleRealtimePlay.setChecked(false);
                        ToastUtil.showShort(R.string.request_timeout);
                    }
                    break;
                // Heartbeat id on the playback tab is the last non-empty opened stream; on the
                // realtime tab it joins all non-empty ones with |, for example a_1_0|a_2_0.
                case HEARTBEAT://heart beat
                    String id = "";
                    if (mFooterSelected == 2) {
                        for (int i = 0; i < 4; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                id = openedVideo[i];
                            }
                        }
                    } else if (mFooterSelected == 3) {
                        for (int i = 0; i < 4; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                id += openedVideo[i] + "|";
                            }
                        }
                        id = id.length() > 0 ? id.substring(0, id.length() - 1) : id;
                    }
                    // During talk the id is replaced by terminal_channel_3, with channel 1 or 36
                    // chosen by vehicle type string; other types keep the video id.
                    if (isOnChat) {
                        //当前在对讲界面
                        if ("GA系列".equals(mVehicle.type)) {
                            id = mVehicle.terminalNo + "_" + 1 + "_3";
                        } else if ("GF-1078".equals(mVehicle.type)) {
                            id = mVehicle.terminalNo + "_" + 36 + "_3";
                        }
                    }
                    mCommandConn.sendMsg(CommandUtils.getCommandUtils().cmdReqHeart(id));
                    // Re-arms itself, so one send after connecting starts a heartbeat every 60 s
                    // until the message is removed.
                    handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
                    break;

                // Formats elapsed seconds as mm:ss; 125 becomes 02:05, and the seek bar moves to
                // 125.
                case PLAY_BACK_TIME:
                    int begintime = (Integer) msg.obj;
                    int minute = begintime / 60;
                    int second = begintime % 60;
                    String begintimeStr = (minute < 10 ? ("0" + minute) : minute)
                            + ":" + (second < 10 ? "0" + second : second);
                    mNowTimeTv.setText(begintimeStr);
                    mSeekBar.setProgress(begintime);

                    // Reaching the last second, or one short of it, schedules PLAY_BACK_FINISH in
                    // 1 s; a repeat removes the pending one first so it fires once.
                    if (begintime == (mSeekBar.getMax() - 1) || (begintime == mSeekBar.getMax())) {
                        handler.removeMessages(PLAY_BACK_FINISH);
                        handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);
                    }

                    break;

                // End of a recorded file: closes the stream, restores the placeholder and clears
                // the tag so the next file resizes the surface.
                case PLAY_BACK_FINISH:

                    closeVideo();
                    mPlayBackSv.setTag(null);
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);
                    ToastUtil.showShort(R.string.end_playing);
                    break;
            }
        }
    };

    /**
     * Builds the floating talk bubble: a rounded colored box with the talk logo and a time label
     * that the talk timer updates; tapping it hides the bubble and reopens the talk dialog.
     */
    private void initFloatView() {
        int strokeWidth = 15; // 边框宽度
        int radius = 15; // 圆角半径
        int strokeColor = getResources().getColor(R.color.talk_gif);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(radius);
        gd.setColor(strokeColor);
        gd.setBounds(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        mLinearLayout = new LinearLayout(getApplicationContext());
        mLinearLayout.setBackgroundColor(getResources().getColor(R.color.talk_gif));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER);
        mLinearLayout.setBackgroundDrawable(gd);
        // 100x100 px layout for the bubble content; FloatWindow sizes the window itself to 130x130
        // in showFloatView.
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setImageResource(R.mipmap.talk_logo);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(80, 80);
        mLinearLayout.addView(imageView, params);

        mTvShowTlakTime = new TextView(getApplicationContext());
        mTvShowTlakTime.setText("00:00");
        mTvShowTlakTime.setGravity(Gravity.CENTER);
        mTvShowTlakTime.setTextSize(12);

        mTvShowTlakTime.setTextColor(getResources().getColor(R.color.antique_white));
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mLinearLayout.addView(mTvShowTlakTime, params2);

        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatWindow.get().hide();
                showDialogTalkBack();
            }
        });
    }

    @SuppressLint("WrongConstant")
    private void showFloatView() {
        // Registers the bubble with FloatWindow at 130x130 px starting at (100,100), allowed on
        // the desktop; it stays hidden until the talk dialog is minimized.
        FloatWindow
                .with(getApplicationContext())
                .setView(mLinearLayout)
                .setWidth(130)                               //设置控件宽高
                .setHeight(130)
                .setX(100)                                   //设置控件初始位置
                .setY(100)
                .setDesktopShow(true)                        //桌面显示
                .setFilter(false, MainActivity.class)  //Activity过滤器
                .setMoveType(3, 50, 50)
                .setMoveStyle(500, new BounceInterpolator())
                .setViewStateListener(mViewStateListener)    //监听悬浮球状态
                .setPermissionListener(mPermissionListener)  //监听权限申请结果
                .build();
    }

    private TextView mTvCancle;
    private TextView mTvContent;
    private TextView mTvSure;
    private TextView mTvTitle;
    private PopupWindow mPwAddRecord;
    private View views;

    /**
     * Fetches the update descriptor and, when its version is newer than the installed version,
     * offers a popup whose confirm button starts DownloadService in the background.
     */
    private void checkUpdate() {

        TrackingRequest.sendRecordRequest(this, IContants.UPDATE_URL, "", null,
                new TrackingRequest.SuccessResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // Text before the first </address> is kept and its first eight characters
                        // dropped; the rest is comma-separated, with index 1 the version and index
                        // 2 the download URL.
                        String value = response.split("</address>")[0];
                        String str = value.substring(8);
                        String[] split = str.split(",");
                        // Versions are compared as numbers with dots removed, so 1.2.3 becomes
                        // 123.
                        long newVersionCode = Long.valueOf(split[1].replace(".", "").trim());
                        final String downloadUrl = split[2];

                        if (Long.valueOf(CommonUtil.getCurrentVersionName(MainActivity.this)
                                .replace(".", "").trim()) < newVersionCode) {
                            showPopupWindow(R.string.warm_prompt, R.string.new_version, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                                    intent.putExtra("downloadUrl", downloadUrl);
                                    // The name keeps the leading slash, so .../files/app.apk gives
                                    // /app.apk.
                                    intent.putExtra("apkName", downloadUrl.substring(downloadUrl.lastIndexOf("/")));
                                    // DownloadReceiver is given a Handler so the service can
                                    // report progress back on the thread that created it.
                                    intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                                    startService(intent);
                                    mPwAddRecord.dismiss();
                                    // Restores full window alpha after the popup dimmed it to 0.2.
                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                    lp.alpha = 1f;
                                    getWindow().setAttributes(lp);
                                    mPwAddRecord.dismiss();
                                    ToastUtil.showShort(R.string.background_download);
                                }
                            });
                        }
                    }
                }, new TrackingRequest.ErrorResponseListener() {
                    @Override
                    public void onErrorResponse(String error) {
                        System.out.println(error);
                    }
                });
    }


    /**
     * Shows a centered popup 90% of the screen wide with title, message and confirm/cancel,
     * dimming the window to 0.2 alpha; cancel dismisses it and restores alpha 1, and confirm runs
     * the caller's listener.
     */
    private void showPopupWindow(int title, int content, View.OnClickListener onClickListener) {
        views = LinearLayout.inflate(this, R.layout.dialog_common, null);
        mPwAddRecord = new PopupWindow(views, (int) (CommonUtil.getScreenWidth(this) * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);

        mTvTitle = views.findViewById(R.id.dialog_common_title_tv);
        mTvContent = views.findViewById(R.id.dialog_common_content_tv);
        mTvCancle = views.findViewById(R.id.dialog_common_cancel_tv);
        mTvSure = views.findViewById(R.id.dialog_common_certain_tv);

        mPwAddRecord.setOutsideTouchable(false);
        mPwAddRecord.setFocusable(false);
        mPwAddRecord.setContentView(views);
        //设置显示位置
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.2f;
        getWindow().setAttributes(lp);
        mPwAddRecord.showAtLocation(views, Gravity.CENTER, 0, 0);
        mTvTitle.setText(getResources().getText(title));
        mTvContent.setText(getResources().getText(content));
        mTvSure.setText(getResources().getText(R.string.confirm));
        mTvCancle.setText(getResources().getText(R.string.cancel));
        mTvSure.setOnClickListener(onClickListener);
        mTvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwAddRecord.dismiss();
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Opens the system screen for allowing installs from unknown sources for the given package;
     * needs API 26.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        Uri packageURI = Uri.parse("package:" + "com.galravio.bysk_kssk");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Starts the voice stream to the address from the talk reply; voiceService must be bound.
     */
    private void openVoice(String voiceMsg) {
        voiceService.start(voiceMsg);
    }

    /**
     * Every recorded microphone chunk is sent through the voice service with the current vehicle;
     * the offset and length are not used.
     */
    @Override
    public void onRecording(byte[] data, int offset, int lenth) {
        voiceService.sendVoiceMsg(data, mVehicle);
    }

    /**
     * Opens one recorded file: closes any current stream and resets the surface, then after the
     * state and Wi-Fi checks sends the request and sets the time labels and seek bar range.
     */
    public void requestBackFile(final BackFile.ListFile listFile) {
        closeVideo();
        mPlayBackSv.setTag(null);
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCommandConn.sendMsg(CommandUtils.getCommandUtils().devRecReq(listFile));
                mToggleBackVideoPlay.setChecked(true);
                // Times are in milliseconds; 0 to 3,600,000 gives 3600 s, shown as 60:00 with a
                // seek bar max of 3600.
                int duration = (int) (listFile.endtime / 1000 - listFile.begintime / 1000);
                int minute = duration / 60;
                int second = duration % 60;
                String durationStr = (minute < 10 ? ("0" + minute) : minute)
                        + ":" + (second < 10 ? "0" + second : second);
                mEndTimeTv.setText(durationStr);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax(duration);
                // Kept for onVideo's elapsed time and for seeking in controlBackVideo.
                mListFile = listFile;
                showProgressDialog(getResources().getString(R.string.video_loading));
            }
        });
    }

    /**
     * Decodes one packet straight to the surface the codec was configured with; output buffers are
     * released with render true and no data is copied.
     */
    public void playVideo(MediaCodec codec, byte[] data) {
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        // The wall clock value is passed as the input-wait timeout, which is in microseconds.
        int inputIndex = codec.dequeueInputBuffer(System.currentTimeMillis());
        if (inputIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputIndex];
            inputBuffer.clear();
            inputBuffer.put(data, 0, data.length);
            codec.queueInputBuffer(inputIndex, 0, data.length, System.currentTimeMillis() / 1000, 0);
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        for (int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0); outputIndex >= 0;
             outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0)) {
            codec.releaseOutputBuffer(outputIndex, true);
        }
    }

    /**
     * Playback frame sink: types 0 and 1 are video fed to the surface decoder, type 3 is audio
     * decoded by encodeType, other types are ignored.
     */
    public void content(int type, byte[] data, boolean isPlayback, int encodeType) {
        // 远程回放暂停时在此等待
        while (!isPlay && mFooterSelected == 2 && videoService.isPlay) {
            Log.i("onPause", "onPause");
        }
        if (type == 0 || type == 1) {
            // A null tag means the surface has not been sized for this stream; setWidthHeight sets
            // the tag to false so this runs once per stream.
            if (mPlayBackSv.getTag() == null) {
                setWidthHeight(mPlayBackSv, 20);
            }
            // codecUtil exists only after the surface reached surfaceChanged.
            codecUtil.onFrame(data, 0, data.length, 1);
        } else if (type == 3) {
            // Audio types here match onVoice: 0 ADPCM, 2 G.726 with the shared state, 1 A-law
            // through MediaCodec, others dropped; this buffer is 1280 bytes.
            switch (encodeType) {
                case 0:
                case 2:
                    byte[] pcm = new byte[1280];
                    int len;
                    if (encodeType == 2) {
                        len = G726_32k.decoder(mBitstream_state_s, pcm, data, 0, data.length);
                    } else {
                        len = Adpcm.decoder(data, 0, data.length, pcm);
                    }
                    audioTrack.write(pcm, 0, len);
                    break;
                case 1:
                    playAudio(mMcVoice, data);
                    break;
                default:
                    break;
            }
        }
    }

    // 根据视频分辨率类型设置画面宽高
    private void setWidthHeight(final SurfaceView surfaceView, final int type) {
        // Maps a resolution code to an aspect ratio; content() passes 20 (352x240). Type 20 fills
        // the screen width, other codes use half the width.
        LogUtil.i("type:" + type);
        double videoWidth;
        double videoHeight;
        switch (type) {
            case 0:
            case 1:
                videoWidth = 176.0;
                videoHeight = 120.0;
                break;
            case 2:
                videoWidth = 352.0;
                videoHeight = 120.0;
                break;
            case 3:
                videoWidth = 352.0;
                videoHeight = 240.0;
                break;
            case 4:
            case 5:
                videoWidth = 213.3;
                videoHeight = 120.0;
                break;
            case 6:
                videoWidth = 192.0;
                videoHeight = 108.0;
                break;
            case 18:
                videoWidth = 320.0;
                videoHeight = 240.0;
                break;
            case 19:
                videoWidth = 240.0;
                videoHeight = 160.0;
                break;
            case 20:
                videoWidth = 352.0;
                videoHeight = 240.0;
                break;
            default:
                videoWidth = 1.0;
                videoHeight = 1.0;
                break;
        }
        final double finalVideoHeight = videoHeight;
        final double finalVideoWidth = videoWidth;
        // The resize is posted at once, and two seconds later the placeholder background is
        // cleared so it hides the surface until the first frames are drawn.
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                        // With a 1080 px wide screen and type 20: width 1075, height 1080 * 240 /
                        // 352 = 736.
                        if (type == 20) {
                            layoutParams.width = CommonUtil.getScreenWidth(MainActivity.this) - 5;
                            layoutParams.height = (int) (CommonUtil.getScreenWidth(MainActivity.this)
                                    * (finalVideoHeight / finalVideoWidth));
                        } else if (type == 21) {
                            layoutParams.width = 1;
                            layoutParams.height = 1;
                        } else {
                            layoutParams.width = CommonUtil.getScreenWidth(MainActivity.this) / 2 - 5;
                            layoutParams.height = (int) (CommonUtil.getScreenWidth(MainActivity.this) / 2
                                    * (finalVideoHeight / finalVideoWidth));
                        }
                        cancelProgressDialog();
                        surfaceView.setLayoutParams(layoutParams);
                        surfaceView.setVisibility(View.VISIBLE);
                        mLayoutControl.setOnClickListener(MainActivity.this);
                    }
                });
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        surfaceView.setBackground(null);
                    }
                });
            }
        }.start();
        // Marks the surface as sized so content() does not repeat this for the same stream.
        surfaceView.setTag(false);
    }

    /**
     * Dragging the seek bar stops the current stream and removes every pending handler message,
     * including the pending control hide.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        closeVideo();
        handler.removeCallbacksAndMessages(null);
        handler.removeMessages(CONTROL_HINT);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the bar re-requests the file from the chosen second and restores the
        // placeholder until new frames resize the surface.
        controlBackVideo(seekBar.getProgress());
        prePos = seekBar.getProgress();
        showProgressDialog(getResources().getString(R.string.video_loading));
        handler.removeMessages(CONTROL_HINT);
        handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
        mPlayBackSv.setTag(null);
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);
    }

    // 从指定秒数处重新请求回放
    private void controlBackVideo(int progress) {
        // A clone is shifted so mListFile keeps the original start; with no file chosen nothing is
        // sent.
        BackFile.ListFile file = mListFile == null ? null : (BackFile.ListFile) mListFile.clone();
        if (file == null) {
            return;
        }
        // Progress is in seconds and begintime in milliseconds; progress 30 adds 30000.
        file.begintime += progress * 1000;
        mCommandConn.sendMsg(CommandUtils.getCommandUtils().devRecReq(file));
        mToggleBackVideoPlay.setChecked(true);
    }

    @Override
    public void finishRecord() {

    }

    /**
     * Click handler for the realtime play toggle, talk button, playback pause toggle and the
     * playback surface itself.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toggle_realtime_play:
                ToggleButton toggleButton = ((ToggleButton) v);
                final boolean checked = toggleButton.isChecked();
                LogUtil.i("onCheckedChanged");
                if (checked) {
                    if (mVehicle == null) {
                        ToastUtil.showShort(R.string.select_vehicle);
                        toggleButton.setChecked(false);
                        return;
                    }
                    // An empty first channel is what parseChannels returns for no channels, so
                    // play does nothing then.
                    if ("".equals(totalChannel[0]) || totalChannel.length <= 0) {
                        return;
                    }
                    checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgressDialog(getResources().getString(R.string.video_loading));
                            mToggleRealtimePlay.setTag(null);
                            // Same page-offset scheme as onPlayVideo: page 0, 1 or 2 begins at
                            // position 0, 4 or 8.
                            int totalPos = -1;
                            if (mRealtimeViewPager.getCurrentItem() == 0) {
                                totalPos = 0;
                            } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                                totalPos = 4;
                            } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                                totalPos = 8;
                            }
                            for (int i = 0; i < returnNum(); i++) {
                                //判断返回的屏幕通道是几个通道的
                                LogUtils.d("MainActivity", "returnNum:" + returnNum());
                                realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                                mCommandConn.sendMsg(CommandUtils.getCommandUtils().realMediaReq(Integer.parseInt(totalChannel[i + totalPos]), 1));
                            }
                        }
                    });
                } else {
                    if (!checked) {
                        closeVideo();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                realTimeVideoPagers[mPagerSelected].defultBackground();
                            }
                        });
                    }
                }
                // After either branch every cell on the current page is set to the toggle state,
                // even for pages with fewer than four channels.
                for (int i = 0; i < 4; i++) {
                    realTimeVideoPagers[mPagerSelected].controlPlay(i, checked);
                }
                break;

            case R.id.img_talk_back://对讲


                // Same permission gate as onIntercom; only the microphone is needed for talk.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this, R.string.open_microphone, Toast.LENGTH_SHORT).show();
                    }

                    ActivityCompat.requestPermissions(this, new String[]{
                                    Manifest.permission.RECORD_AUDIO},
                            REQUEST_ACCESS_COARSE_LOCATION);
                    return;
                }
                openTalkBack(mVehicle);
                break;
            case R.id.toggle_fileback:
                // Pause and resume for playback: false makes content() wait, true lets frames
                // through again.
                isPlay = ((ToggleButton) v).isChecked();

                handler.removeMessages(CONTROL_HINT);
                handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);

                break;
            case R.id.playback_sv:
                // The control bar toggles only while a stream is open; otherwise the click is
                // ignored.
                if (!isOpen) return;
                mLayoutControl.setVisibility(mLayoutControl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                handler.removeMessages(CONTROL_HINT);
                handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
                break;


        }
    }

    /**
     * Stores the vehicle and, if it has a terminal number, is online (state 1 or 2), is not the
     * GPRS type and has ACC 0, opens the talk dialog on the UI thread.
     */
    public void openTalkBack(Vehicle vehicle) {
        mVehicle = vehicle;
        if (mVehicle == null || mVehicle.terminalNo == null) {
            ToastUtil.showShort(R.string.select_vehicle);
            return;
        }
        if (mVehicle.state != 1 && mVehicle.state != 2) {
            ToastUtil.showShort(R.string.device_offline);
            return;
        }

        if ("GPRS-部标".equals(mVehicle.type)) {
            ToastUtil.showShort(R.string.device_cant_talk);
            return;
        }

        if (mVehicle.ACC != 0) {
            ToastUtil.showShort(R.string.device_acc_offline);
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FloatWindow.get().hide();
                showDialogTalkBack();
            }
        });
    }

    /**
     * 显示对讲弹窗
     */
    private void showDialogTalkBack() {
        // A dialog kept after minimizing is shown again as is, so its timer and recording
        // continue.
        if (mDialogTalkBack != null) {
            mDialogTalkBack.show();
            return;
        }
        // Building a new dialog also starts a new session: a fresh timer, recording if the
        // recorder is idle, and the talk request at the end.
        mDialogTalkBack = new Dialog(MainActivity.this, R.style.edit_AlertDialog_style);
        mDialogTalkBack.setContentView(R.layout.dialog_show_talk_back);
        ivToFloatView = mDialogTalkBack.findViewById(R.id.ivToFloatView);
        tvShowTalkTime = mDialogTalkBack.findViewById(R.id.tvShowTalkTime);
        btnStopTalk = mDialogTalkBack.findViewById(R.id.btnStopTalk);
        mTalkTimeStatus = mDialogTalkBack.findViewById(R.id.tvShowTalkStatus);
        tvShowTalkTime.setText(R.string.connecting);
        btnStopTalk.setText(R.string.hang_up);


        ivToFloatView.setOnClickListener(clickListener);
        btnStopTalk.setOnClickListener(clickListener);
        mGifView = mDialogTalkBack.findViewById(R.id.test_gif);

        Glide.with(this).load(R.drawable.talk_gif).into(mGifView);

        mDialogTalkBack.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = mDialogTalkBack.getWindow().getAttributes();
        // -1 is MATCH_PARENT, so the dialog window fills the screen.
        params.height = -1;
        params.width = -1;
        mDialogTalkBack.onWindowAttributesChanged(params);
        mDialogTalkBack.show();
        mTalkTimeTimer = new Timer();

        // Recording starts only from the idle state; the file name is a timestamp in
        // yyyyMMddhhmmss form.
        if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_NO_READY) {
            //创建文件
            String fileName = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
            audioRecorder.createDefaultAudio(fileName);
            audioRecorder.startRecord();
        }
        // The task only counts seconds for both the dialog and the bubble label; it is scheduled
        // each second when the talk reply arrives in commandData.
        mTalkTimerTask = new TimerTask() {
            int count = 0;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvShowTalkTime.setText(CommonUtil.getStringTime(++count));
                        mTvShowTlakTime.setText(CommonUtil.getStringTime2(count));
                    }
                });
            }
        };
        // 计时任务就绪后再请求对讲: 就绪应答在 socket 线程里启动计时
        mCommandConn.sendMsg(CommandUtils.getCommandUtils().realTalkBack());
    }

    /**
     * The remaining listener callbacks are required by the interfaces and do nothing in this
     * activity.
     */
    @Override
    public void onAgreement() {
    }

    @Override
    public void onExitAdasCalibration() {
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onScreen(boolean isFull, int index) {
    }
}
