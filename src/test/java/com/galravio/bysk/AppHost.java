package com.galravio.bysk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.galravio.bysk.service.DownloadService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.service.VoiceService;
import com.galravio.bysk.socket.ClientConn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.PlatformStandIn;

import wendu.dsbridge.DWebView;

/**
 * The host's part that Robolectric does not do by itself, shared by the launcher and the tests:
 * starts MainActivity as Android would (the bound services' binders, a user's grants, a GPS fix,
 * a paced microphone), gives the SurfaceViews their surfaces, answers the page's handlers as the
 * stand-in page would, and advances the main looper with the real clock.
 */
public final class AppHost {
    private static final Pattern HANDLER_CALL = Pattern.compile("_dsHandlerCall\\((\\d+),\"(\\w+)\"");
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DWebView webView;
    /** Whether the host answers PageGoBack and CommandDown as the stand-in page does. */
    public boolean pageAnswers = true;
    private final Set<SurfaceHolder.Callback> surfaced = new HashSet<>();
    /** The host started last; its connections would go on reconnecting to the next test's stand-in. */
    private static AppHost last;
    private final VideoService videoService = Robolectric.setupService(VideoService.class);
    private final VoiceService voiceService = Robolectric.setupService(VoiceService.class);
    private String lastScript;

    private AppHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, VideoService.class),
                new ComponentName(app, VideoService.class), videoService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, VoiceService.class),
                new ComponentName(app, VoiceService.class), voiceService.onBind(null));
        // the microphone gives 20 ms of silence every 20 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                sleep(20);
                return Math.min(size, 320);
            }
        });
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        step();
    }

    public static AppHost start() {
        if (last != null) {
            List<Object> conns = new ArrayList<>(Arrays.asList(last.videoConns()));
            conns.add(ReflectionHelpers.getField(last.voiceService, "clientConn"));
            conns.add(ReflectionHelpers.getField(last.activity, "mCommandConn"));
            for (Object conn : conns) if (conn != null) ((ClientConn) conn).stop();
        }
        return last = new AppHost();
    }

    /** VideoService's four connections, one a window */
    public ClientConn[] videoConns() {
        return ReflectionHelpers.getField(videoService, "clientConns");
    }

    /** Calls a bridge method as the page does; answers what the bridge returns. */
    public String call(String method, Object data) throws Exception {
        String arg = new org.json.JSONObject().put("data", data).put("callback", "cb").toString();
        Object bridge = shadowOf((android.webkit.WebView) webView).getJavascriptInterface("_dsbridge");
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true); // the WebView reaches the interface whatever its class's access
        String ret = (String) call.invoke(bridge, method, arg);
        step();
        return ret;
    }

    /** Answers the page handler call with the given id. */
    public void answer(int id, String json) throws Exception {
        Object bridge = shadowOf((android.webkit.WebView) webView).getJavascriptInterface("_dsbridge");
        java.lang.reflect.Method returnValue = bridge.getClass().getMethod("returnValue", int.class, String.class);
        returnValue.setAccessible(true);
        returnValue.invoke(bridge, id, json);
        step();
    }

    /** The lines the stand-in has printed so far that contain part. */
    public static List<String> printed(PlatformStandIn standIn, String part) {
        synchronized (standIn.printed) {
            return standIn.printed.stream().filter(line -> line.contains(part)).collect(Collectors.toList());
        }
    }

    /** The texts of every toast shown so far. */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        return texts;
    }

    public String lastScript() {
        return shadowOf((android.webkit.WebView) webView).getLastEvaluatedJavascript();
    }

    /** Advances the main looper by about ms milliseconds of real and looper time. */
    public void idle(long ms) {
        for (long t = 0; t < ms; t += 20) {
            step();
            sleep(20);
        }
        step();
    }

    /** Idles until the condition holds, at most ms; answers whether it held. */
    public boolean waitFor(BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms; t += 20) {
            if (condition.getAsBoolean()) return true;
            idle(20);
        }
        return condition.getAsBoolean();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // a started DownloadService handles its intent as Android runs it (the bound services' binders are set above)
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(DownloadService.class.getName())) {
                Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent().destroy();
            }
        }
        giveSurfaces(activity.getWindow().getDecorView());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (fix != null && System.currentTimeMillis() - fix.getTime() >= 1000) { // GPS gives a fresh fix every second; AMap, started at login, takes only those after it asks
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        }
        String script = lastScript();
        if (pageAnswers && script != null && !script.equals(lastScript)) {
            lastScript = script;
            Matcher m = HANDLER_CALL.matcher(script);
            if (m.find()) {
                try {
                    answer(Integer.parseInt(m.group(1)), "true");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Every SurfaceView under root gets a valid surface and its callbacks, once. */
    public void giveSurfaces(View root) {
        for (View view : views(root)) {
            if (!(view instanceof SurfaceView)) continue;
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (surfaced.add(callback)) {
                    SurfaceHolder valid = new ValidHolder(holder);
                    callback.surfaceCreated(valid);
                    callback.surfaceChanged(valid, 0, 352, 288);
                }
            }
        }
    }

    /** The views under root (root too) with the given id. */
    public static List<View> views(View root, int id) {
        List<View> list = new ArrayList<>();
        for (View v : views(root)) if (v.getId() == id) list.add(v);
        return list;
    }

    /** Touches the live windows' pager; answers whether it takes the touch, that is, whether it swipes. */
    public boolean swipes() {
        long now = SystemClock.uptimeMillis();
        return activity.findViewById(R.id.realtime_video_viewpager).onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    public static List<View> views(View root) {
        List<View> list = new ArrayList<>();
        list.add(root);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) list.get(i);
                for (int j = 0; j < group.getChildCount(); j++) list.add(group.getChildAt(j));
            }
        }
        return list;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The fake holder with a surface that is valid. */
    private static final class ValidHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(false));
        private final SurfaceHolder fake;

        ValidHolder(SurfaceHolder fake) {
            this.fake = fake;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void addCallback(SurfaceHolder.Callback callback) {
            fake.addCallback(callback);
        }
    }
}
