// Stand-in NVR (network video recorder, a device that can't be had here): a small HTTP server on
// 127.0.0.1, built on the JDK's own com.sun.net.httpserver, that answers the app's cgi-bin
// requests in the reply formats its parsers read (see shared notes dataservice-and-protocol.md
// sections 0, 1, 6 and service-layer.md section 3). Every answer comes from a data file in
// java.util.Properties form (see NvrData and sample-nvr.properties); another file gives other
// answers. Basic auth is checked (a wrong password gets 401), authLogin.cgi hands out sids.
//
// Push pairing: the app's UpdatePushNotificationTask has no URL in the code (only its commands
// get_device_list and update_device_list), so this stand-in defines it:
//   GET /cgi-bin/notify_device.cgi?cmd=get_device_list&device_id=<id>
//   GET /cgi-bin/notify_device.cgi?cmd=update_device_list&device_id=<id>&enable=<0|1>
// (other parameters are ignored; add_device_list and del_device_list are taken too). The pairing
// state is kept per device id in memory, and the answer is
//   <QDocRoot><device_id>ID</device_id><enable>0|1</enable></QDocRoot>
// Basic auth or a sid is checked there only when the request carries one.
//
// Start: NvrStandIn.start(dataFile, port) (port 0 picks a free one), then getPort() and stop();
// startHttps(data, port, keyStore, password) serves https with the PKCS12 key store's (self-signed) certificate;
// or from the command line: java nvrstandin.NvrStandIn <data file> <port> (type "stop" to end).
package nvrstandin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class NvrStandIn {

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    private final NvrData data;
    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Boolean> sids = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, Integer> pairing = new ConcurrentHashMap<String, Integer>();
    private final Map<String, PlaybackSession> sessions = new ConcurrentHashMap<String, PlaybackSession>();
    private final Ptz[] ptz;
    private volatile boolean running = true;
    private volatile boolean verbose;

    /** Starts a stand-in on 127.0.0.1 with the answers of the data file; port 0 picks a free one. */
    public static NvrStandIn start(File dataFile, int port) throws IOException {
        return new NvrStandIn(NvrData.load(dataFile), port, null);
    }

    /** The same with the data given as Properties (the keys of the data file). */
    public static NvrStandIn start(Properties data, int port) throws IOException {
        return new NvrStandIn(new NvrData(data), port, null);
    }

    /** The same over https, with the key and certificate of a PKCS12 key store. */
    public static NvrStandIn startHttps(Properties data, int port, File keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return new NvrStandIn(new NvrData(data), port, ssl);
    }

    private NvrStandIn(NvrData data, int port, SSLContext ssl) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.data = data;
        ptz = new Ptz[data.channels.size()];
        for (int i = 0; i < ptz.length; i++) ptz[i] = new Ptz();
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "nvr-standin");
                t.setDaemon(true);
                return t;
            }
        });
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        server = ssl == null ? HttpServer.create(address, 50) : HttpsServer.create(address, 50);
        if (ssl != null) ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                // each answer ends its connection: no TLS socket stays in the client's keep-alive cache,
                // and no idle connection is still answered in the second that stop gives
                ex.getResponseHeaders().set("Connection", "close");
                serve(ex);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Stops listening and ends every open stream. The server's stop(0) can leave a connection
     * that it accepts just then open and unanswered, so the server gets a second, in the
     * background, to answer what came in; this returns once the port refuses connections.
     */
    public synchronized void stop() {
        if (!running) return;
        running = false;
        final int port = getPort();
        Thread stopping = new Thread(new Runnable() {
            public void run() {
                server.stop(1);
                pool.shutdownNow();
            }
        }, "nvr-standin-stop");
        stopping.setDaemon(true);
        stopping.start();
        while (stopping.isAlive()) {
            try (Socket probe = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
                Thread.sleep(5);
            } catch (IOException | InterruptedException e) {
                return;   // refused: no longer listening
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java nvrstandin.NvrStandIn <data file> <port (0 = free port)>");
            System.exit(2);
        }
        final NvrStandIn nvr = start(new File(args[0]), Integer.parseInt(args[1]));
        nvr.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                nvr.stop();
            }
        });
        System.out.println("NVR stand-in listening on 127.0.0.1:" + nvr.getPort());
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
            if (line.trim().equals("stop") || line.trim().equals("quit")) break;
        if (line == null) Thread.sleep(Long.MAX_VALUE);   // no console: run until killed
        nvr.stop();
    }

    // ---------------------------------------------------------------- dispatch

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (verbose)
                System.err.println(ex.getRequestMethod() + " " + String.valueOf(ex.getRequestURI())
                        .replaceAll("(pwd|sid)=[^&]*", "$1=***"));
            String name = path.startsWith("/cgi-bin/") ? path.substring(9) : path;
            if (name.equals("authLogin.cgi")) authLogin(ex, q);
            else if (name.equals("authLogout.cgi")) authLogout(ex, q);
            else if (name.equals("filemanager/wfm2Login.cgi")) wfm2Login(ex, q);
            else if (name.equals("notify_device.cgi")) {
                if (checkIfCarried(ex, q)) notifyDevice(ex, q);
            } else if (name.matches("getliveimage\\.cgi|rec_file\\.cgi|filemanager/utilRequest\\.cgi")
                    || name.equals("qplay.cgi") && "searchfile".equals(q.get("cmd"))) {
                if (!authorized(ex, q, true)) unauthorized(ex);
                else if (name.equals("getliveimage.cgi")) liveImage(ex, q);
                else if (name.equals("rec_file.cgi")) recFile(ex, q);
                else if (name.equals("qplay.cgi")) searchFile(ex, q);
                else utilRequest(ex, q);
            } else if (!path.startsWith("/cgi-bin/") || !name.endsWith(".cgi")) {
                text(ex, 404, "404 Not Found\n");
            } else if (!authorized(ex, q, false)) {
                unauthorized(ex);
            } else if (name.equals("getparam.cgi")) getParam(ex, q);
            else if (name.equals("param.cgi")) param(ex, q);
            else if (name.equals("q_status.cgi")) qStatus(ex);
            else if (name.equals("get_pb_auth.cgi")) pbAuth(ex);
            else if (name.equals("qstatusex.cgi")) statusEx(ex);
            else if (name.equals("qcapabilities.cgi")) capabilities(ex);
            else if (name.equals("getmultistreaminfo.cgi")) streamInfo(ex, q);
            else if (name.equals("notify.cgi")) notifyStream(ex);
            else if (name.equals("nvrlog_xml.cgi")) eventLogs(ex, q);
            else if (name.equals("ptz.cgi")) ptz(ex, q);
            else if (name.equals("qlive.cgi")) qlive(ex, q);
            else if (name.equals("getstream.cgi")) getStream(ex, q);
            else if (name.equals("qplay.cgi")) qplay(ex, q);
            else text(ex, 404, "404 Not Found\n");
        } catch (IOException e) {
            // the client went away
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                text(ex, 500, "500 " + e + "\n");
            } catch (IOException | RuntimeException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- authentication

    private boolean basicOk(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        String got = b64(h.substring(6).trim());
        return got != null && got.equals(data.user + ":" + data.password);
    }

    private boolean sidOk(Map<String, String> q) {
        String sid = q.get("sid");
        return sid != null && sids.containsKey(sid);
    }

    /** Basic auth, or where allowed a sid of authLogin.cgi; a wrong Authorization header fails. */
    private boolean authorized(HttpExchange ex, Map<String, String> q, boolean sidAllowed) {
        if (ex.getRequestHeaders().getFirst("Authorization") != null) return basicOk(ex);
        return sidAllowed && sidOk(q);
    }

    private boolean checkIfCarried(HttpExchange ex, Map<String, String> q) throws IOException {
        boolean carried = ex.getRequestHeaders().getFirst("Authorization") != null || q.containsKey("sid");
        if (!carried || authorized(ex, q, true)) return true;
        unauthorized(ex);
        return false;
    }

    private void unauthorized(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"NVR\"");
        text(ex, 401, "401 Unauthorized\n");
    }

    private boolean passwordOk(String user, String pwd) {
        if (user == null || pwd == null || !user.equals(data.user)) return false;
        return data.password.equals(pwd) || data.password.equals(b64(pwd));
    }

    private String randomId() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 16; i++) b.append(Character.forDigit(random.nextInt(36), 36));
        return b.toString();
    }

    private String newSid() {
        String sid = randomId();
        sids.put(sid, Boolean.TRUE);
        return sid;
    }

    /** authLogin.cgi: probe (no query), login (user, pwd = Base64 of the password), keep-alive (sid). */
    private void authLogin(HttpExchange ex, Map<String, String> q) throws IOException {
        StringBuilder b = new StringBuilder(XML + "<QDocRoot>");
        if (q.containsKey("user") || q.containsKey("pwd")) {
            if (passwordOk(q.get("user"), q.get("pwd")))
                b.append("<authPassed>1</authPassed><authSid>").append(newSid()).append("</authSid><username>")
                        .append(esc(data.user)).append("</username>");
            else
                b.append("<authPassed>0</authPassed><authMessageRet>wrong account or password</authMessageRet>");
        } else if (q.containsKey("sid")) {
            b.append("<authPassed>").append(sidOk(q) ? 1 : 0).append("</authPassed>");
        } else {
            b.append("<authPassed>0</authPassed>");
        }
        b.append("<NVREnabled>1</NVREnabled></QDocRoot>\n");
        text(ex, 200, b.toString());
    }

    private void authLogout(HttpExchange ex, Map<String, String> q) throws IOException {
        if (q.get("sid") != null) sids.remove(q.get("sid"));
        text(ex, 200, XML + "<QDocRoot><authPassed>0</authPassed></QDocRoot>\n");
    }

    /** Old layer's login: the reply must hold `sid": "SID", "servername":`. */
    private void wfm2Login(HttpExchange ex, Map<String, String> q) throws IOException {
        if (passwordOk(q.get("user"), q.get("pwd")))
            text(ex, 200, "{\"status\": 1, \"sid\": \"" + newSid() + "\", \"servername\": \"" + json(data.name) + "\"}\n");
        else
            text(ex, 200, "{\"status\": 0}\n");
    }

    // ---------------------------------------------------------------- system and channel information

    /**
     * getparam.cgi. The old reader (asks channel_no) wants server_name, channel_no, model_name,
     * chN.name; the newer one wants system_version, server_name, chN.name..., model_name; the
     * name-only one wants server_name and then nothing but one line per channel.
     */
    private void getParam(HttpExchange ex, Map<String, String> q) throws IOException {
        StringBuilder b = new StringBuilder();
        if (q.containsKey("channel_no")) {
            b.append("server_name=").append(data.name).append('\n');
            b.append("channel_no=").append(data.channels.size()).append('\n');
            b.append("model_name=").append(data.model).append('\n');
            appendNames(b);
        } else {
            if (q.containsKey("system_version")) b.append("system_version=").append(data.firmware).append('\n');
            if (q.containsKey("server_name")) b.append("server_name=").append(data.name).append('\n');
            if (q.containsKey("channel_names")) appendNames(b);
            if (q.containsKey("model_name")) b.append("model_name=").append(data.model).append('\n');
            if (q.containsKey("ss_host")) b.append("ss_host=\n");
        }
        text(ex, 200, b.toString());
    }

    private void appendNames(StringBuilder b) {
        for (NvrData.Channel c : data.channels) b.append("ch").append(c.index).append(".name=").append(c.name).append('\n');
    }

    /** param.cgi: one element a line, each line starting at column 0. */
    private void param(HttpExchange ex, Map<String, String> q) throws IOException {
        String group = q.get("group") == null ? "" : q.get("group");
        StringBuilder b = new StringBuilder(XML + "<QDocRoot>\n");
        if (group.equals("System")) {
            b.append(el("return", "0")).append(el("server_name", data.name)).append(el("model_name", data.model))
                    .append(el("system_version", data.firmware)).append(el("mac_address", data.mac))
                    .append(el("channel_no", "" + data.channels.size()));
        } else if (group.equals("User.Authentication")) {
            StringBuilder mon = new StringBuilder(), au = new StringBuilder(), pb = new StringBuilder(), pt = new StringBuilder();
            for (NvrData.Channel c : data.channels) {
                mon.append(c.monitor ? '1' : '0');
                au.append(c.audio ? '1' : '0');
                pb.append(c.playback ? '1' : '0');
                pt.append(c.ptz ? '1' : '0');
            }
            b.append(el("return", "0")).append(el("username", data.user)).append(el("monitor_auth", mon.toString()))
                    .append(el("audio_auth", au.toString())).append(el("playback_auth", pb.toString()))
                    .append(el("ptz_auth", pt.toString()));
        } else if (group.equals("DDNS")) {
            b.append(el("return", "0")).append(el("enable", data.ddnsHost.isEmpty() ? "0" : "1"))
                    .append(el("host", data.ddnsHost));
        } else if (group.equals("Channel.Connection")) {
            NvrData.Channel c = channel(q, "channel_id");
            if (c == null) b.append(el("return", "-1"));
            else {
                b.append(el("return", "0")).append(el("channel_id", "" + c.index));
                // a channel with no camera set up has no address at all
                if (!c.status.equals("notset")) b.append(el("ipaddress", "127.0.0.1"));
            }
        } else {
            b.append(el("return", "-1"));
        }
        text(ex, 200, b.append("</QDocRoot>\n").toString());
    }

    private boolean recordingNow(int channel, boolean alarm) {
        long now = System.currentTimeMillis();
        for (NvrData.Recording r : data.recordings)
            if (r.channel == channel && r.alarm == alarm && r.start <= now && now < r.end) return true;
        return false;
    }

    /**
     * q_status.cgi: an empty line, a two-character line (the old reader skips 3 bytes after the
     * first newline), then "NNN" channel count and one hex digit per channel for record status,
     * manual record, event type, event trigger and monitor permission; then one name a line.
     */
    private void qStatus(HttpExchange ex) throws IOException {
        StringBuilder rec = new StringBuilder(), man = new StringBuilder(), type = new StringBuilder(),
                trig = new StringBuilder(), mon = new StringBuilder(), names = new StringBuilder();
        for (NvrData.Channel c : data.channels) {
            int r = (recordingNow(c.index, true) ? 1 : 0) | (recordingNow(c.index, false) ? 4 : 0);
            rec.append(c.recordStatus != null ? c.recordStatus : Integer.toHexString(r));
            man.append(c.manualRecord != null ? c.manualRecord : "0");
            type.append(c.eventType != null ? c.eventType : "0");
            trig.append(c.eventTrigger != null ? c.eventTrigger : "0");
            mon.append(c.monitor ? '1' : '0');
            names.append(c.name).append('\n');
        }
        text(ex, 200, String.format("\n00\n%03d", data.channels.size()) + rec + man + type + trig + mon + "\n" + names);
    }

    /** get_pb_auth.cgi (old layer): one ignored character, then one '1'/'0' a channel. */
    private void pbAuth(HttpExchange ex) throws IOException {
        StringBuilder b = new StringBuilder("0");
        for (NvrData.Channel c : data.channels) b.append(c.playback ? '1' : '0');
        text(ex, 200, b.append('\n').toString());
    }

    /**
     * qstatusex.cgi?group=Channel: per channel recording_status (1 recording now), connection_status
     * (1 connected, 0 not) and umsid_undefined (1 = no camera set up on the channel).
     */
    private void statusEx(HttpExchange ex) throws IOException {
        StringBuilder b = new StringBuilder(XML + "<QDocRoot>\n");
        for (NvrData.Channel c : data.channels) {
            boolean rec = recordingNow(c.index, true) || recordingNow(c.index, false);
            b.append("<ch").append(c.index).append(">\n").append(el("recording_status", rec ? "1" : "0"))
                    .append(el("connection_status", c.status.equals("connected") ? "1" : "0"))
                    .append(el("umsid_undefined", c.status.equals("notset") ? "1" : "0"))
                    .append("</ch").append(c.index).append(">\n");
        }
        text(ex, 200, b.append("</QDocRoot>\n").toString());
    }

    /** qcapabilities.cgi?group=Camera: per channel audio (1/0) and ptz (capability bits). */
    private void capabilities(HttpExchange ex) throws IOException {
        StringBuilder b = new StringBuilder(XML + "<QDocRoot>\n");
        for (NvrData.Channel c : data.channels)
            b.append("<ch").append(c.index).append(">\n").append(el("audio", c.audioCapability ? "1" : "0"))
                    .append(el("ptz", "" + c.ptzCapability)).append("</ch").append(c.index).append(">\n");
        text(ex, 200, b.append("</QDocRoot>\n").toString());
    }

    /**
     * getmultistreaminfo.cgi[?ch=N]: one element a line at column 0, &lt;chN&gt; holding &lt;streamM&gt;
     * with id, fcc and resolution code; no other element name holds "ch".
     */
    private void streamInfo(HttpExchange ex, Map<String, String> q) throws IOException {
        StringBuilder b = new StringBuilder(XML + "<nvr>\n<return>0</return>\n");
        NvrData.Channel only = q.containsKey("ch") ? channel(q, "ch") : null;
        for (NvrData.Channel c : data.channels) {
            if (only != null && only != c) continue;
            b.append("<ch").append(c.index).append(">\n");
            for (int i = 0; i < c.streams.size(); i++) {
                NvrData.Stream s = c.streams.get(i);
                b.append("<stream").append(i).append(">\n").append(el("id", "" + s.id)).append(el("fcc", s.fcc))
                        .append(el("resolution", "" + s.resolutionCode())).append("</stream").append(i).append(">\n");
            }
            b.append("</ch").append(c.index).append(">\n");
        }
        text(ex, 200, b.append("</nvr>\n").toString());
    }

    /** utilRequest.cgi?func=get_domain_ip_list: flat JSON of the data file's domain.* keys. */
    private void utilRequest(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!"get_domain_ip_list".equals(q.get("func"))) {
            text(ex, 200, "{\"status\": 0}\n");
            return;
        }
        StringBuilder b = new StringBuilder("{\"status\": 1");
        for (Map.Entry<String, String> e : data.domain.entrySet()) {
            String v = e.getValue().equals("@port") ? "" + getPort() : e.getValue();
            b.append(", \"").append(json(e.getKey())).append("\": \"").append(json(v)).append('"');
        }
        text(ex, 200, b.append("}\n").toString());
    }

    // ---------------------------------------------------------------- events

    /** nvrlog_xml.cgi?sec=S: the event logs of the last S seconds (all when sec is missing). */
    private void eventLogs(HttpExchange ex, Map<String, String> q) throws IOException {
        long now = System.currentTimeMillis();
        List<NvrData.EventLog> logs = data.logs(now, intParam(q, "sec", -1));
        int max = 0;
        for (NvrData.EventLog l : data.logs(now, -1)) max = l.seq;
        StringBuilder b = new StringBuilder(XML + "<log>\n").append(el("num", "" + logs.size()))
                .append(el("max_seq_num", "" + max));
        for (NvrData.EventLog l : logs)
            b.append("<info>\n").append(el("event_ID", l.id)).append(el("type", l.type))
                    .append(el("camera", "" + (l.channel + 1))).append(el("level", "" + l.level))
                    .append(el("date_time", FrameMaker.timeText(l.time))).append(el("msg", l.msg))
                    .append(el("seq_num", "" + l.seq)).append("</info>\n");
        text(ex, 200, b.append("</log>\n").toString());
    }

    /**
     * notify.cgi: held open; a 10-byte record every 10 s, "200 OK\r\n1\n" when an event log fell
     * due since the last record, else "200 OK\r\n0\n"; closed after 5 minutes.
     */
    private void notifyStream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        long last = System.currentTimeMillis();
        for (int i = 0; i < 30 && running; i++) {
            long now = System.currentTimeMillis();
            int code = 0;
            for (NvrData.EventLog l : data.logs) if (l.time > last && l.time <= now) code = 1;
            last = now;
            out.write(("200 OK\r\n" + code + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            if (!sleep(10000)) break;
        }
    }

    /** notify_device.cgi: the push pairing, see the top of this file. */
    private void notifyDevice(HttpExchange ex, Map<String, String> q) throws IOException {
        String id = q.get("device_id") == null ? "" : q.get("device_id");
        String cmd = q.get("cmd") == null ? "" : q.get("cmd");
        if (cmd.equals("update_device_list") || cmd.equals("add_device_list")) {
            Integer old = pairing.get(id);   // without enable=: unchanged (add: enabled)
            int def = old != null ? old : cmd.equals("add_device_list") ? 1 : 0;
            pairing.put(id, intParam(q, "enable", def) == 0 ? 0 : 1);
        } else if (cmd.equals("del_device_list"))
            pairing.remove(id);
        else if (!cmd.equals("get_device_list")) {
            text(ex, 400, "400 unknown cmd\n");
            return;
        }
        Integer en = pairing.get(id);
        text(ex, 200, "<QDocRoot><device_id>" + esc(id) + "</device_id><enable>" + (en == null ? 0 : en)
                + "</enable></QDocRoot>\n");
    }

    // ---------------------------------------------------------------- PTZ

    /** PTZ position of a channel; continuous moves (23 start, 24 stop) run with the clock. */
    private static final class Ptz {
        double pan, tilt, zoom = 1, focus;
        String preset = "";
        int moving = -1;
        long since;

        synchronized void settle(long now) {
            if (moving >= 0) move(moving, (now - since) / 1000.0 * 20);
            since = now;
        }

        void move(int cmd, double a) {
            switch (cmd) {
                case 0: tilt = Math.min(90, tilt + a); break;
                case 1: tilt = Math.max(-90, tilt - a); break;
                case 2: pan = Math.max(-180, pan - a); break;
                case 3: pan = Math.min(180, pan + a); break;
                case 8: zoom = Math.min(10, zoom + a / 10); break;
                case 9: zoom = Math.max(1, zoom - a / 10); break;
                case 10: focus = Math.min(10, focus + a / 5); break;
                case 11: focus = Math.max(-10, focus - a / 5); break;
                default: return;   // 4..7: accepted, nothing moves
            }
            preset = "";
        }
    }

    /**
     * ptz.cgi?ch=N&command=C[&arg=A]: 16 capability bits ("bits\r\n"), 15 preset table (one line),
     * 12 go to preset A, 0..11 and 13 steps, 23/24 start/stop a continuous move in direction A.
     * Commands answer "0" (done) or "-1" (no PTZ, no permission or bad argument).
     */
    private void ptz(HttpExchange ex, Map<String, String> q) throws IOException {
        NvrData.Channel c = channel(q, "ch");
        int cmd = intParam(q, "command", -1), arg = intParam(q, "arg", -1);
        if (c == null) {
            text(ex, 200, "-1\n");
            return;
        }
        if (cmd == 16) {
            text(ex, 200, c.ptzCapability + "\r\n");
            return;
        }
        if (cmd == 15) {
            StringBuilder b = new StringBuilder(String.format("%03d", c.presets.size()));
            for (String name : c.presets) {
                byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
                if (name.isEmpty()) b.append("--");
                else if (name.equalsIgnoreCase("xx")) b.append("xx");
                else {
                    b.append(String.format("%02d", Math.min(99, n.length)));
                    for (int i = 0; i < Math.min(99, n.length); i++) b.append(String.format("%02X", n[i] & 0xFF));
                }
            }
            text(ex, 200, b.append('\n').toString());
            return;
        }
        Ptz p = ptz[c.index];
        long now = System.currentTimeMillis();
        boolean ok = c.ptz && c.ptzCapability != 0;
        synchronized (p) {
            p.settle(now);
            if (!ok) {
                // no PTZ on this channel for this account
            } else if (cmd == 12) {
                ok = arg >= 0 && arg < c.presets.size() && !c.presets.get(arg).isEmpty();
                if (ok) {
                    p.pan = (arg * 37) % 360 - 180;
                    p.tilt = (arg * 17) % 60 - 30;
                    p.zoom = 1;
                    p.preset = c.presets.get(arg);
                }
            } else if (cmd == 13) {
                p.pan = p.tilt = p.focus = 0;
                p.zoom = 1;
                p.preset = "";
            } else if (cmd >= 0 && cmd <= 11) {
                p.move(cmd, 5);
            } else if (cmd == 23 && arg >= 0 && arg <= 11) {
                p.moving = arg;
            } else if (cmd == 24) {
                p.moving = -1;
            } else {
                ok = false;
            }
        }
        text(ex, 200, ok ? "0\n" : "-1\n");
    }

    // ---------------------------------------------------------------- live pictures

    private BufferedImage livePicture(NvrData.Channel c, NvrData.Stream s, long now, String mode) {
        Ptz p = ptz[c.index];
        synchronized (p) {
            p.settle(now);
            return FrameMaker.draw(c, s.width, s.height, now, p.pan, p.tilt, p.zoom,
                    mode != null ? mode : "LIVE " + s.width + "x" + s.height + (s.fcc.equals("q264") ? " H.264" : " JPEG"),
                    c.ptzCapability == 0 ? "" : String.format("PTZ pan %d tilt %d zoom %.1fx",
                            Math.round(p.pan), Math.round(p.tilt), p.zoom),
                    p.preset.isEmpty() ? "" : "preset " + p.preset);
        }
    }

    /**
     * qlive.cgi?ch=N&frames=F&resolution=R: "\n0\n", then per frame the lines name, time, status
     * and JPEG length, and the JPEG. F frames are sent with their length; F = 0 streams until the
     * client leaves, under a Content-Length too large to reach. Frames are not aligned to the
     * app's 4096-byte reads, so header lines may be cut between reads, as on a real NVR.
     */
    private void qlive(HttpExchange ex, Map<String, String> q) throws IOException {
        NvrData.Channel c = channel(q, "ch");
        if (c == null || !c.monitor) {
            text(ex, 200, "\n-1\n");
            return;
        }
        int frames = intParam(q, "frames", 0);
        int res = Math.max(0, Math.min(c.streams.size() - 1, intParam(q, "resolution", 0)));
        NvrData.Stream s = c.streams.get(res);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("\n0\n".getBytes(StandardCharsets.US_ASCII));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (frames > 0) {
            for (int i = 0; i < frames; i++) body.write(qliveFrame(c, s, System.currentTimeMillis()));
            ex.sendResponseHeaders(200, body.size());
            body.writeTo(ex.getResponseBody());
            return;
        }
        ex.sendResponseHeaders(200, 1L << 40);
        OutputStream out = ex.getResponseBody();
        while (running) {
            long now = System.currentTimeMillis();
            body.write(qliveFrame(c, s, now));
            body.writeTo(out);
            out.flush();
            body.reset();
            if (!sleep(now + 1000 / data.fps - System.currentTimeMillis())) break;
        }
    }

    private byte[] qliveFrame(NvrData.Channel c, NvrData.Stream s, long now) throws IOException {
        byte[] jpeg = FrameMaker.jpeg(livePicture(c, s, now, "LIVE " + s.width + "x" + s.height + " MJPEG"));
        byte[] head = (c.name + "\n" + FrameMaker.timeText(now) + "\n0\n").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(head);
        f.write((jpeg.length + "\n").getBytes(StandardCharsets.US_ASCII));
        f.write(jpeg);
        return f.toByteArray();
    }

    /** getliveimage.cgi?ch=N&sid=S: one JPEG of the channel at its smallest stream. */
    private void liveImage(HttpExchange ex, Map<String, String> q) throws IOException {
        NvrData.Channel c = channel(q, "ch");
        if (c == null || !c.monitor) {
            text(ex, c == null ? 404 : 403, "no picture\n");
            return;
        }
        NvrData.Stream s = c.streams.get(0);
        for (NvrData.Stream t : c.streams) if (t.width < s.width) s = t;
        byte[] jpeg = FrameMaker.jpeg(livePicture(c, s, System.currentTimeMillis(), null));
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, jpeg.length);
        ex.getResponseBody().write(jpeg);
    }

    /**
     * getstream.cgi?ch=N&stream_id=I&audio=A: binary frames, each a 56-byte header (see
     * FrameMaker.header) and its payload (JPEG for qIVG, H.264 IDR for q264); with audio=1 on a
     * channel with audio, G711 frames (width and height 0) follow each picture.
     */
    private void getStream(HttpExchange ex, Map<String, String> q) throws IOException {
        NvrData.Channel c = channel(q, "ch");
        if (c == null || !c.monitor) {
            text(ex, c == null ? 404 : 403, "no stream\n");
            return;
        }
        NvrData.Stream s = c.stream(intParam(q, "stream_id", 0));
        boolean audio = intParam(q, "audio", 0) == 1 && c.audio && c.audioCapability;
        FrameMaker.H264 h264 = s.fcc.equals("q264") ? new FrameMaker.H264() : null;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        long interval = 1000 / data.fps;
        while (running) {
            long now = System.currentTimeMillis();
            writeFrame(out, null, s, h264, livePicture(c, s, now, null), now, c.name);
            if (audio) {
                byte[] a = FrameMaker.audioG711(c.index, now, (int) (8 * interval));
                out.write(FrameMaker.header("G711", 1, 0, 0, now, c.name, a.length));
                out.write(a);
            }
            out.flush();
            if (!sleep(now + interval - System.currentTimeMillis())) break;
        }
    }

    private void writeFrame(OutputStream out, byte[] prefix, NvrData.Stream s, FrameMaker.H264 h264,
                            BufferedImage img, long t, String osd) throws IOException {
        byte[] payload = h264 != null ? h264.encode(img) : FrameMaker.jpeg(img);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        if (prefix != null) f.write(prefix);
        f.write(FrameMaker.header(s.fcc, 1, s.width, s.height, t, osd, payload.length));
        f.write(payload);
        out.write(f.toByteArray());
    }

    // ---------------------------------------------------------------- playback

    /** rec_file.cgi?func=2&channel=N(1-based)&start=yyyyMMdd&end=yyyyMMdd: count, then a line a file. */
    private void recFile(HttpExchange ex, Map<String, String> q) throws IOException {
        int ch = intParam(q, "channel", 0) - 1;
        long from = parseTime(q.get("start"), "yyyyMMdd"), to = parseTime(q.get("end"), "yyyyMMdd");
        if (ch < 0 || ch >= data.channels.size() || from < 0 || to < 0) {
            text(ex, 200, "0\n");
            return;
        }
        List<NvrData.Recording> list = data.recordings(ch, from, to + 86400000L, false);
        StringBuilder b = new StringBuilder().append(list.size()).append('\n');
        for (NvrData.Recording r : list) b.append(stamp(r.start)).append(' ').append(stamp(r.end)).append('\n');
        text(ex, 200, b.toString());
    }

    /** qplay.cgi?cmd=searchfile&recording_type=&ch=&start_time=&end_time=: JSON, "count" a string. */
    private void searchFile(HttpExchange ex, Map<String, String> q) throws IOException {
        NvrData.Channel c = channel(q, "ch");
        long from = parseTime(q.get("start_time"), "yyyyMMddHHmmss"), to = parseTime(q.get("end_time"), "yyyyMMddHHmmss");
        StringBuilder files = new StringBuilder();
        int n = 0;
        if (c != null && c.playback && from >= 0 && to >= 0) {
            for (NvrData.Recording r : data.recordings(c.index, from, to, intParam(q, "recording_type", 0) == 1)) {
                files.append(n++ == 0 ? "" : ", ").append("{\"start_time\": \"").append(stamp(r.start))
                        .append("\", \"end_time\": \"").append(stamp(r.end)).append("\", \"recording_type\": ")
                        .append(r.alarm ? 1 : 0).append('}');
            }
        }
        text(ex, 200, "{\"count\": \"" + n + "\", \"files\": [" + files + "]}\n");
    }

    /**
     * qplay.cgi: open answers "\n0\n<session>\n" ("\n-1\n" when there is nothing to play); get
     * streams "\n0\n" then frames as getstream.cgi following the session's time and speed, and a
     * header with size 0 at the end; play, pause, seek (seek_time=yyyyMMddHHmmss), prev, next,
     * speed (speed=0..4 for 1x..5x), live (keep-alive) and close answer "\n0\n" ("\n-1\n" for an
     * unknown session).
     */
    private void qplay(HttpExchange ex, Map<String, String> q) throws IOException {
        String cmd = q.get("cmd") == null ? "" : q.get("cmd");
        long now = System.currentTimeMillis();
        if (cmd.equals("open")) {
            openSession(ex, q, now);
            return;
        }
        PlaybackSession ps = q.get("session") == null ? null : sessions.get(q.get("session"));
        if (cmd.equals("get")) {
            if (ps == null) text(ex, 404, "no such session\n");
            else playStream(ex, ps);
            return;
        }
        if (ps == null) {
            text(ex, 200, "\n-1\n");
            return;
        }
        boolean ok = true;
        if (cmd.equals("play")) ps.play(now);
        else if (cmd.equals("pause")) ps.pause(now);
        else if (cmd.equals("speed")) ps.speed(now, intParam(q, "speed", 0));
        else if (cmd.equals("next")) ps.next(now);
        else if (cmd.equals("prev")) ps.prev(now);
        else if (cmd.equals("live")) ps.position(now);
        else if (cmd.equals("seek")) {
            long t = parseTime(q.get("seek_time"), "yyyyMMddHHmmss");
            ok = t >= 0;
            if (ok) ps.seek(now, t);
        } else if (cmd.equals("close")) {
            ps.closed = true;
            sessions.remove(ps.id);
        } else ok = false;
        text(ex, 200, ok ? "\n0\n" : "\n-1\n");
    }

    private void openSession(HttpExchange ex, Map<String, String> q, long now) throws IOException {
        for (Iterator<PlaybackSession> it = sessions.values().iterator(); it.hasNext(); )
            if (now - it.next().lastUsed > 30 * 60000L) it.remove();
        NvrData.Channel c = channel(q, "ch");
        long from, to;
        if ("1".equals(q.get("query_type"))) {         // around an event log
            long t = parseTime(q.get("event_time"), "yyyyMMddHHmmss");
            for (NvrData.EventLog l : data.logs)
                if (l.id.equals(q.get("event_id")) || String.valueOf(l.seq).equals(q.get("seq_num"))) {
                    if (t < 0) t = l.time;
                    if (c == null) c = data.channels.get(l.channel);
                }
            from = t < 0 ? -1 : t - 30000;
            to = t < 0 ? -1 : t + 5 * 60000;
        } else {
            from = parseTime(q.get("start_time"), "yyyyMMddHHmmss");
            to = parseTime(q.get("end_time"), "yyyyMMddHHmmss");
        }
        List<NvrData.Recording> recs = c == null || from < 0 || to <= from ? null
                : data.recordings(c.index, from, to, intParam(q, "alarm_only", 0) == 1);
        if (c == null || !c.playback || recs == null || recs.isEmpty()) {
            text(ex, 200, "\n-1\n");
            return;
        }
        int si = intParam(q, "stream", 0);
        if (intParam(q, "data_type", 1) == 3) si = c.streams.size() - 1;   // low quality: the last stream
        NvrData.Stream s = c.streams.get(Math.max(0, Math.min(c.streams.size() - 1, si)));
        PlaybackSession ps = new PlaybackSession(randomId(), c, s, from, to, recs, now);
        sessions.put(ps.id, ps);
        text(ex, 200, "\n0\n" + ps.id + "\n");
    }

    private void playStream(HttpExchange ex, PlaybackSession ps) throws IOException {
        FrameMaker.H264 h264 = ps.stream.fcc.equals("q264") ? new FrameMaker.H264() : null;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        byte[] prefix = "\n0\n".getBytes(StandardCharsets.US_ASCII);   // 3 bytes the app skips
        NvrData.Stream s = ps.stream;
        while (running && !ps.closed) {
            long now = System.currentTimeMillis(), pos = ps.position(now);
            if (pos < 0) {     // the recordings ended: a header with no payload, then close
                ByteArrayOutputStream f = new ByteArrayOutputStream();
                if (prefix != null) f.write(prefix);
                f.write(FrameMaker.header(s.fcc, 1, s.width, s.height, now, ps.channel.name, 0));
                out.write(f.toByteArray());
                out.flush();
                return;
            }
            String mode = ps.mode();
            writeFrame(out, prefix, s, h264, FrameMaker.draw(ps.channel, s.width, s.height, pos, 0, 0, 1,
                    "PLAYBACK " + mode), pos, ps.channel.name);
            out.flush();
            prefix = null;
            if (!sleep(now + (mode.equals("paused") ? 1000 : 1000 / data.fps) - System.currentTimeMillis())) break;
        }
    }

    // ---------------------------------------------------------------- helpers

    private NvrData.Channel channel(Map<String, String> q, String key) {
        int i = intParam(q, key, -1);
        return i >= 0 && i < data.channels.size() ? data.channels.get(i) : null;
    }

    /** The leading integer of a parameter ("0frames=0" reads 0), or def. */
    private static int intParam(Map<String, String> q, String key, int def) {
        String v = q.get(key);
        if (v == null) return def;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(-?\\d{1,9})").matcher(v);
        return m.find() ? Integer.parseInt(m.group(1)) : def;
    }

    private static long parseTime(String v, String pattern) {
        if (v == null || v.length() != pattern.length()) return -1;
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            return f.parse(v).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private static String stamp(long t) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(t));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // keep it raw
            }
            if (!q.containsKey(k)) q.put(k, v);
        }
        return q;
    }

    private static String b64(String s) {
        try {
            return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            try {
                return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e2) {
                return null;
            }
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">\n";
    }

    private boolean sleep(long ms) {
        if (ms <= 0) return running;
        try {
            Thread.sleep(ms);
            return running;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static void text(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (ex.getResponseHeaders().getFirst("Content-Type") == null)
            ex.getResponseHeaders().set("Content-Type", body.startsWith("<") || body.startsWith(XML)
                    ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
