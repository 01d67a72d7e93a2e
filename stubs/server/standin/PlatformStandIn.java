/*
 * Stands in for the platform server (which commands the vehicles' devices and is not rebuilt
 * here) and for the update server. It follows the protocol as the app's code reads and writes it
 * (socket/ClientConn, service/DataService, VideoService, VoiceService, MainActivity).
 * Run it with `java stubs/server/standin/PlatformStandIn.java`; tests start it in-process.
 * Ports on 127.0.0.1 (or the address in standin.host): 8900 command, 8901 media, 8303 update (HTTP/1.0).
 * System properties: standin.devices (default "13800138000:8,13900139000:4": terminal number and
 * its camera count), standin.version (default "1.0.0": the version the update server publishes).
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class PlatformStandIn implements Closeable {
    /** Every line printed, in order; tests wait for lines here. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Integer> devices = new LinkedHashMap<>();
    private final String version = System.getProperty("standin.version", "1.0.0");
    private final String host = System.getProperty("standin.host", "127.0.0.1");
    private final List<ServerSocket> servers = new ArrayList<>();
    private final Set<Socket> conns = ConcurrentHashMap.newKeySet();
    private final Map<String, String> talks = new ConcurrentHashMap<>();    // talk session -> audio address
    private final Map<String, long[]> playback = new ConcurrentHashMap<>(); // playback address -> {begin, end} s
    private final Map<Socket, String> streams = new ConcurrentHashMap<>();  // media connection -> its address
    private volatile boolean closed;

    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);
    private static final byte[] TONE = new byte[320]; // 400 Hz at 8 kHz in G.711 A-law: 16 whole periods

    static {
        for (int i = 0; i < 320; i++) TONE[i] = alawEncode((int) Math.round(16384 * Math.sin(2 * Math.PI * 400 * i / 8000.0)));
    }

    private interface Handler { void handle(Socket s) throws Exception; }

    private interface Task { void run() throws Exception; }

    public static PlatformStandIn start() throws IOException {
        PlatformStandIn s = new PlatformStandIn();
        for (String d : System.getProperty("standin.devices", "13800138000:8,13900139000:4").split(",")) {
            String[] p = d.trim().split(":");
            s.devices.put(p[0].trim(), Integer.parseInt(p[1].trim()));
        }
        try {
            s.listen(8900, s::command);
            s.listen(8901, s::media);
            s.listen(8303, s::update);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        s.print("standin on " + s.host + ": 8900 command, 8901 media, 8303 update; devices " + s.devices + ", version " + s.version);
        return s;
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        servers.forEach(PlatformStandIn::quiet);
        conns.forEach(PlatformStandIn::quiet);
        print("standin closed");
    }

    private void print(String line) {
        synchronized (printed) {
            System.out.println(line);
            printed.add(line);
        }
    }

    private void listen(int port, Handler h) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        servers.add(ss);
        ss.bind(new InetSocketAddress(host, port));
        daemon(() -> {
            while (!closed) {
                Socket s = ss.accept();
                conns.add(s);
                if (closed) quiet(s);
                daemon(() -> {
                    try {
                        s.setTcpNoDelay(true);
                        h.handle(s);
                    } finally {
                        conns.remove(s);
                        streams.remove(s);
                        quiet(s);
                    }
                });
            }
        });
    }

    private void daemon(Task t) {
        Thread th = new Thread(() -> {
            try {
                t.run();
            } catch (Exception e) {
                if (!closed && !(e instanceof SocketException || e instanceof EOFException)) print("standin !! " + e);
            }
        }, "standin");
        th.setDaemon(true);
        th.start();
    }

    /** Closes the media connections streaming this address, which ends their streams. */
    private void stopStreams(String addr) {
        streams.forEach((s, a) -> {
            if (a.equals(addr) && streams.remove(s) != null) {
                print("media -- stop " + addr);
                quiet(s);
            }
        });
    }

    // ---------------- command, port 8900
    private void command(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        print("cmd -- connected " + s.getRemoteSocketAddress());
        for (byte[] f; (f = readFrame(in)) != null; ) {
            String body = new String(f, 11, f.length - 11, UTF_8);
            print("cmd <- " + body);
            answer(f, body, s.getOutputStream());
        }
        print("cmd -- disconnected " + s.getRemoteSocketAddress());
    }

    private void answer(byte[] req, String body, OutputStream out) throws IOException {
        int qm = body.indexOf('?');
        String path = (qm < 0 ? body : body.substring(0, qm)).replaceFirst(";$", "");
        Map<String, String> p = new HashMap<>();
        if (qm >= 0)
            for (String kv : body.substring(qm + 1).replaceFirst(";$", "").split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) p.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        String session = p.getOrDefault("session", ""), dev = p.get("device");
        Integer cams = dev == null ? null : devices.get(dev);
        int ch = (int) num(p.get("channel"));
        long begin = num(p.get("begintime")), end = num(p.get("endtime"));
        boolean camOk = cams != null && ch >= 1 && ch <= cams;
        String noCam = cams == null ? json(session, 3, "设备不在线", null) : json(session, 4, "通道不存在", null);
        String reply;
        switch (path) {
            case "/v3/register.do" -> reply = json(session, 1, "注册成功", null);
            case "/v3/cmdReqHeart.do" -> reply = json(session, 1, "心跳成功", null);
            case "/v3/realMediaReq.do" -> {
                if (cams != null && ("2".equals(p.get("datatype")) || ch == 36)) { // talk
                    String addr = dev + "_" + ch + "_3", ready = json(session, 1, "对讲已就绪", audio(addr));
                    talks.put(session, addr);
                    reply = json(session, 2, "打开成功", audio(addr));
                    daemon(() -> {
                        Thread.sleep(300);
                        send(req, ready, out);
                    });
                } else {
                    reply = camOk ? json(session, 2, "打开成功", video(dev + "_" + ch + "_0")) : noCam;
                }
            }
            case "/v3/realMediaCtrl.do" -> {
                String addr = talks.remove(session);
                stopStreams(addr != null ? addr : dev + "_" + ch + "_0");
                reply = addr != null ? json(session, 1, "关闭对讲成功", audio(addr)) : json(session, 1, "关闭成功", null);
            }
            case "/v3/devRecordQuery.do" -> {
                // The recording list is generated from the requested range, one 30 s file at the
                // start of each 10-minute slot, and is not read from any terminal's storage. For
                // example, begin 100 and end 1300 round up to 600 and give files at 600 and 1200,
                // while 1800 is past the end.
                List<String> files = new ArrayList<>(); // one 30 s file at the start of every 10-minute slot
                for (long t = (begin + 599) / 600 * 600; camOk && begin >= 0 && t + 30 <= end && files.size() < 500; t += 600)
                    files.add(String.format("{\"channel\":%d,\"begintime\":%d,\"endtime\":%d,\"fileName\":\"%d_%s.h264\"}",
                            ch, t * 1000, (t + 30) * 1000, ch, FILE_TIME.format(Instant.ofEpochSecond(t))));
                String list = ",\"listFile\":[" + String.join(",", files) + "]}";
                reply = (camOk ? json(session, 1, "查询成功", null) : noCam).replaceFirst("}$", list);
            }
            case "/v3/devRecReq.do" -> {
                String addr = dev + "_" + (127 + ch) + "_2";
                if (camOk && begin >= 0 && end >= begin) playback.put(addr, new long[]{begin, end}); // a newer one seeks
                reply = !camOk ? noCam : begin < 0 || end < begin ? json(session, 5, "时间参数错误", null)
                        : json(session, 2, "打开成功", video(addr));
            }
            default -> reply = json(session, 0, "未知请求", null);
        }
        send(req, reply, out);
    }

    /** Reply frame: FD FD, the request's terminal bytes 2..7, 01, body length, UTF-8 body, 00 0D. */
    private void send(byte[] req, String json, OutputStream out) throws IOException {
        byte[] body = json.getBytes(UTF_8);
        ByteBuffer f = ByteBuffer.allocate(body.length + 13).put(req, 0, 8).put((byte) 1)
                .putShort((short) body.length).put(body).put((byte) 0).put((byte) 0x0D);
        print("cmd -> " + json); // before it goes, so that whatever the app does with it comes after
        synchronized (out) {
            out.write(f.array());
            out.flush();
        }
    }

    private static String json(String session, int status, String info, String extra) {
        return "{\"session\":" + q(session) + ",\"status\":" + status + ",\"info\":" + q(info) + (extra == null ? "" : "," + extra) + "}";
    }

    private static String video(String addr) { return "\"media_address\":{\"video_address\":" + q(addr) + "}"; }

    private static String audio(String addr) { return "\"media_address\":{\"audio_address\":" + q(addr) + "}"; }

    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /** One frame FD FD, 6 BCD, type, 2-byte length, body, 00 0D; returns head + body, null at end of stream. */
    private byte[] readFrame(DataInputStream in) throws IOException {
        for (int prev = 0, b = 0; prev != 0xFD || b != 0xFD; ) { // skip to FD FD
            prev = b;
            if ((b = in.read()) < 0) return null;
        }
        byte[] f = new byte[11];
        f[0] = f[1] = (byte) 0xFD;
        in.readFully(f, 2, 9);
        f = Arrays.copyOf(f, 11 + ((f[9] & 0xFF) << 8 | f[10] & 0xFF));
        in.readFully(f, 11, f.length - 11);
        if (in.readShort() != 0x0D) print("standin !! frame tail is not 00 0D");
        return f;
    }

    private static long num(String v) {
        try { return Long.parseLong(v.trim()); } catch (RuntimeException e) { return -1; }
    }

    // ---------------- media, port 8901
    private void media(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        StringBuilder req = new StringBuilder();
        for (int b; (b = in.read()) != ';'; req.append((char) b))
            if (b < 0 || req.length() > 200) return;
        print("media <- " + req + ";");
        String addr = req.toString().trim().replaceFirst("^/", "");
        String[] a = (addr + "_x_x").split("_"); // terminal, channel, kind (0 live, 2 playback, 3 talk)
        Integer cams = devices.get(a[0]);
        int ch = (int) num(a[1]);
        Task sender = cams == null || !addr.equals(a[0] + "_" + a[1] + "_" + a[2]) ? null : switch (a[2]) {
            case "0" -> ch < 1 || ch > cams ? null : () -> live(s, addr, ch);
            case "2" -> !playback.containsKey(addr) ? null : () -> replay(s, addr, ch);
            // Talk downlink repeats one fixed 400 Hz A-law tone frame on a timer, not audio
            // captured by the terminal. The client's uplink voice is only measured and printed.
            case "3" -> () -> { // talk: a 320-byte A-law frame about every 64 ms
                while (!s.isClosed()) {
                    frame(s, addr, ch, 5, 1, System.currentTimeMillis(), TONE);
                    Thread.sleep(64);
                }
            };
            default -> null;
        };
        if (sender == null) {
            print("media !! no stream " + addr + ", closing");
            return;
        }
        streams.put(s, addr);
        daemon(() -> {
            try { sender.run(); } finally { print("media -- " + addr + " stream ended"); }
        });
        int n = 0;
        for (byte[] f; a[2].equals("3") && (f = readFrame(in)) != null; ) // the client's uplink voice
            print("talk <- uplink #" + ++n + " " + (f.length - 11) + " bytes level=" + level(f, 11) + " dBFS");
        while (in.read() >= 0) { /* nothing else is expected */ }
        print("media -- " + addr + " client closed");
    }

    private void live(Socket s, String addr, int ch) throws Exception {
        for (int i = 0; !s.isClosed(); i++) { // 5 frames a second, an I-frame each second
            frame(s, addr, ch, i % 5 == 0 ? 0 : 1, 0, System.currentTimeMillis(), h264(i % 5 == 0, ch, i));
            Thread.sleep(200);
        }
    }

    private void replay(Socket s, String addr, int ch) throws Exception {
        long[] range = null;
        long sec = 0;
        while (!s.isClosed()) {
            if (playback.get(addr) != range) { // first run, or a newer devRecReq for this address: a seek
                if (range != null) print("media -- " + addr + " seek to " + playback.get(addr)[0]);
                range = playback.get(addr);
                sec = range[0];
            }
            if (sec > range[1]) { // done: nothing more to send unless a seek comes
                Thread.sleep(100);
                continue;
            }
            frame(s, addr, ch, 0, 0, sec * 1000, h264(true, ch, (int) sec));
            frame(s, addr, ch, 1, 0, sec * 1000 + 500, h264(false, ch, (int) sec));
            if (++sec > range[1]) print("media -- " + addr + " playback done at " + range[1]);
            Thread.sleep(40);
        }
    }

    /** FD FD 0F 00, 6 BCD, size N, channel, type, encoding, resolution, stream type, ts, id, payload, 00 0D. */
    private void frame(Socket s, String addr, int ch, int type, int enc, long ts, byte[] payload) throws IOException {
        ByteBuffer f = ByteBuffer.allocate(37 + payload.length)
                .put(new byte[]{(byte) 0xFD, (byte) 0xFD, 0x0F, 0}).put(bcd(addr.split("_")[0])).putInt(21 + payload.length)
                .put((byte) ch).put((byte) type).put((byte) enc).put((byte) 1).put((byte) 0)
                .putLong(ts).putLong(0).put(payload).put((byte) 0).put((byte) 0x0D);
        s.getOutputStream().write(f.array());
        print("media -> " + addr + " ch=" + ch + " type=" + type + " ts=" + ts + " bytes=" + payload.length);
    }

    /** A fake H.264 access unit: start code, NAL header 0x65 (IDR) or 0x41 (P), then bytes without zeros. */
    private static byte[] h264(boolean key, int ch, int seq) {
        // The payload has an H.264 start code and a NAL header, but the rest is filler with no SPS
        // or PPS, so unlike a camera stream it does not decode to a picture.
        byte[] b = new byte[key ? 400 : 120];
        b[3] = 1;
        b[4] = (byte) (key ? 0x65 : 0x41);
        for (int i = 5; i < b.length; i++) b[i] = (byte) (0x10 + (seq * 31 + i * 7 + ch * 13) % 0xE0);
        return b;
    }

    private static byte[] bcd(String terminal) {
        String d = "0".repeat(Math.max(0, 12 - terminal.length())) + terminal;
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++)
            b[i] = (byte) (Character.digit(d.charAt(2 * i), 16) << 4 | Character.digit(d.charAt(2 * i + 1), 16));
        return b;
    }

    static byte alawEncode(int pcm) { // G.711 A-law, as in the reference g711.c
        int mask = pcm >= 0 ? 0xD5 : 0x55, seg = 0;
        pcm = pcm >= 0 ? pcm >> 3 : -(pcm >> 3) - 1;
        while (seg < 8 && pcm >= 0x20 << seg) seg++;
        return (byte) ((seg >= 8 ? 0x7F : seg << 4 | (pcm >> (seg < 2 ? 1 : seg)) & 0x0F) ^ mask);
    }

    static int alawDecode(byte b) {
        int a = (b ^ 0x55) & 0xFF, t = (a & 0x0F) << 4, seg = (a & 0x70) >> 4;
        t = seg == 0 ? t + 8 : (t + 0x108) << (seg - 1);
        return (a & 0x80) != 0 ? t : -t;
    }

    private static String level(byte[] f, int off) { // RMS in dBFS
        double sum = 0;
        for (int i = off; i < f.length; i++) sum += Math.pow(alawDecode(f[i]), 2);
        double ms = sum / (f.length - off) / (32768.0 * 32768.0);
        return f.length == off ? "-inf" : String.format(Locale.ROOT, "%.1f", 10 * Math.log10(ms));
    }

    // ---------------- update, port 8303
    private void update(Socket s) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
        String line = r.readLine();
        if (line == null) return;
        // Request headers are read past and ignored, and the query string is dropped below. The
        // same request line therefore gets the same answer whatever the client sends with it.
        for (String h; (h = r.readLine()) != null && !h.isEmpty(); ) { /* headers are not needed */ }
        print("update <- " + line.replaceFirst(" HTTP/\\S+$", ""));
        String[] req = (line + " x").split(" ");
        String get = req[0].equals("GET") ? req[1].replaceFirst("\\?.*", "") : "", apk = "bysk_" + version + ".apk";
        String status = "200 OK", type = "text/plain; charset=utf-8", said;
        byte[] body = null;
        if (get.equals("/")) {
            said = "<address>bysk," + version + ",http://" + host + ":8303/" + apk + "</address>";
        } else if (get.equals("/" + apk)) {
            type = "application/vnd.android.package-archive";
            body = new byte[65536];
            // The served file is 65536 generated bytes that only begin with the ZIP signature PK.
            // Unlike a real APK it is not a valid ZIP archive, so the Android package installer
            // cannot install it.
            for (int i = 0; i < body.length; i++) body[i] = (byte) (i < 2 ? "PK".charAt(i) : i * 131 + (i >> 8));
            said = apk + " " + body.length + " bytes";
        } else {
            status = said = "404 Not Found";
        }
        if (body == null) body = said.getBytes(UTF_8);
        print("update -> " + said);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
        out.write(body);
    }

    private static void quiet(Closeable c) {
        try { c.close(); } catch (IOException ignored) { }
    }
}
