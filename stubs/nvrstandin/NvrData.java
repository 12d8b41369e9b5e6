// Stand-in NVR (network video recorder, a device that can't be had here): the answers it gives,
// read from a data file in java.util.Properties form that the person running it writes. See
// sample-nvr.properties beside this file for every key; nothing the stand-in answers is fixed in
// code. Times are either absolute ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm", local time) or
// a signed number of minutes from the moment the file is loaded ("-90" = 90 minutes ago).
package nvrstandin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

final class NvrData {

    static final class Stream {
        int id;
        String fcc;          // qIVG (JPEG frames) or q264 (H.264 frames)
        int width, height;

        /** Resolution code of getmultistreaminfo: 1 QCIF, 2 CIF, 3 VGA, 4 HD, 5 Full HD. */
        int resolutionCode() {
            if (width <= 176) return 1;
            if (width <= 352) return 2;
            if (width <= 720) return 3;
            if (width <= 1280) return 4;
            return 5;
        }
    }

    static final class Channel {
        int index;                                    // 0-based, as on the wire (ch=0 is the first)
        String name;
        boolean monitor, playback, ptz, audio;        // permissions of the account
        String status;                                // connected, disconnected or notset
        boolean audioCapability;
        int ptzCapability;                            // bits: 1 pan, 2 tilt, 4 zoom, 8 focus, 0x10 preset,
                                                      // 0x20 home, 0x40 set position, 0x100 continuous
        List<String> presets = new ArrayList<String>(); // "" = preset not set
        List<Stream> streams = new ArrayList<Stream>();
        String recordStatus, manualRecord, eventType, eventTrigger; // one hex digit each, or null

        Stream stream(int id) {
            for (Stream s : streams) if (s.id == id) return s;
            return streams.get(0);
        }
    }

    static final class EventLog {
        String id, type, msg;
        int channel, level, seq;
        long time;
    }

    static final class Recording {
        int channel;
        long start, end;
        boolean alarm;
    }

    final long loadedAt;
    final String name, model, firmware, mac, user, password, ddnsHost;
    final int fps;
    final List<Channel> channels = new ArrayList<Channel>();
    final List<EventLog> logs = new ArrayList<EventLog>();       // sorted by time, seq 1..n
    final List<Recording> recordings = new ArrayList<Recording>(); // sorted by start
    final Map<String, String> domain = new LinkedHashMap<String, String>();

    static NvrData load(File file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return new NvrData(p);
    }

    NvrData(Properties p) {
        loadedAt = System.currentTimeMillis() / 60000L * 60000L;
        name = req(p, "nvr.name");
        model = req(p, "nvr.model");
        firmware = req(p, "nvr.firmware");
        mac = p.getProperty("nvr.mac", "00:00:00:00:00:00").trim();
        user = req(p, "account.user");
        password = p.getProperty("account.password", "");
        ddnsHost = p.getProperty("ddns.host", "").trim();
        fps = Math.max(1, Integer.parseInt(p.getProperty("fps", "5").trim()));
        for (int i = 0; p.getProperty("channel." + i + ".name") != null; i++) {
            String k = "channel." + i + ".";
            Channel c = new Channel();
            c.index = i;
            c.name = req(p, k + "name");
            c.monitor = flag(p, k + "monitor", true);
            c.playback = flag(p, k + "playback", true);
            c.ptz = flag(p, k + "ptz", true);
            c.audio = flag(p, k + "audio", true);
            c.status = p.getProperty(k + "status", "connected").trim();
            if (!c.status.matches("connected|disconnected|notset"))
                throw new IllegalArgumentException(k + "status must be connected, disconnected or notset");
            c.audioCapability = flag(p, k + "audio_capability", false);
            c.ptzCapability = Integer.decode(p.getProperty(k + "ptz_capability", "0").trim());
            String presets = p.getProperty(k + "presets", "").trim();
            if (presets.length() > 0)
                for (String s : presets.split(",", -1)) c.presets.add(s.trim());
            if (c.presets.size() > 255) throw new IllegalArgumentException(k + "presets: at most 255");
            c.recordStatus = hexDigit(p, k + "record_status");
            c.manualRecord = hexDigit(p, k + "manual_record");
            c.eventType = hexDigit(p, k + "event_type");
            c.eventTrigger = hexDigit(p, k + "event_trigger");
            for (int j = 0; p.getProperty(k + "stream." + j) != null; j++) {
                String[] f = fields(p, k + "stream." + j, 3);
                Stream s = new Stream();
                s.id = Integer.parseInt(f[0]);
                String codec = f[1].toLowerCase();
                if (codec.matches("jpeg|mjpeg|qivg")) s.fcc = "qIVG";
                else if (codec.matches("h264|h\\.264|q264")) s.fcc = "q264";
                else throw new IllegalArgumentException(k + "stream." + j + ": codec must be jpeg or h264");
                String[] wh = f[2].toLowerCase().split("x");
                s.width = Integer.parseInt(wh[0].trim()) & ~1;
                s.height = Integer.parseInt(wh[1].trim()) & ~1;
                if (s.width < 16 || s.height < 16 || s.width > 4096 || s.height > 2160)
                    throw new IllegalArgumentException(k + "stream." + j + ": resolution out of range");
                c.streams.add(s);
            }
            if (c.streams.isEmpty()) throw new IllegalArgumentException(k + "stream.0 is missing");
            channels.add(c);
        }
        if (channels.isEmpty()) throw new IllegalArgumentException("channel.0.name is missing");
        if (channels.size() > 999) throw new IllegalArgumentException("at most 999 channels");

        for (String key : sortedKeys(p, "log.")) {
            String[] f = fields(p, key, 5);   // time, type, channel, level, message
            EventLog l = new EventLog();
            l.id = key.substring(4);
            l.time = time(f[0], key);
            l.type = f[1];
            l.channel = channel(f[2], key);
            l.level = Integer.parseInt(f[3]);
            l.msg = f[4];
            logs.add(l);
        }
        Collections.sort(logs, new Comparator<EventLog>() {
            public int compare(EventLog a, EventLog b) { return Long.compare(a.time, b.time); }
        });
        for (int i = 0; i < logs.size(); i++) logs.get(i).seq = i + 1;

        for (String key : sortedKeys(p, "recording.")) {
            String[] f = fields(p, key, 4);   // channel, start, end, normal|alarm
            Recording r = new Recording();
            r.channel = channel(f[0], key);
            r.start = time(f[1], key);
            r.end = time(f[2], key);
            r.alarm = f[3].equalsIgnoreCase("alarm");
            if (r.end <= r.start) throw new IllegalArgumentException(key + ": end must be after start");
            recordings.add(r);
        }
        Collections.sort(recordings, new Comparator<Recording>() {
            public int compare(Recording a, Recording b) { return Long.compare(a.start, b.start); }
        });

        for (String key : sortedKeys(p, "domain."))
            domain.put(key.substring(7), p.getProperty(key).trim());
    }

    /** Recordings of a channel overlapping [from, to), alarm ones only if asked. */
    List<Recording> recordings(int channel, long from, long to, boolean alarmOnly) {
        List<Recording> out = new ArrayList<Recording>();
        for (Recording r : recordings)
            if (r.channel == channel && r.end > from && r.start < to && (!alarmOnly || r.alarm)) out.add(r);
        return out;
    }

    /** Event logs whose time lies in (now - seconds, now]; all past ones if seconds < 0. */
    List<EventLog> logs(long now, long seconds) {
        List<EventLog> out = new ArrayList<EventLog>();
        for (EventLog l : logs)
            if (l.time <= now && (seconds < 0 || l.time > now - seconds * 1000L)) out.add(l);
        return out;
    }

    private long time(String s, String key) {
        if (s.matches("[+-]?\\d+")) return loadedAt + Long.parseLong(s.replace("+", "")) * 60000L;
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
        for (String pat : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pat);
                f.setLenient(false);
                return f.parse(s).getTime();
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new IllegalArgumentException(key + ": bad time '" + s + "'");
    }

    private int channel(String s, String key) {
        int c = Integer.parseInt(s);
        if (c < 0 || c >= channels.size()) throw new IllegalArgumentException(key + ": no channel " + s);
        return c;
    }

    private static String req(Properties p, String key) {
        String v = p.getProperty(key);
        if (v == null || v.trim().isEmpty()) throw new IllegalArgumentException(key + " is missing");
        return v.trim();
    }

    private static boolean flag(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        return v == null ? def : v.trim().matches("1|true|yes");
    }

    private static String hexDigit(Properties p, String key) {
        String v = p.getProperty(key);
        if (v == null) return null;
        v = v.trim();
        if (!v.matches("[0-9a-fA-F]")) throw new IllegalArgumentException(key + " must be one hex digit");
        return v;
    }

    private static String[] fields(Properties p, String key, int n) {
        String[] f = p.getProperty(key).split(",", n);
        if (f.length != n) throw new IllegalArgumentException(key + ": needs " + n + " comma-separated fields");
        for (int i = 0; i < n; i++) f[i] = f[i].trim();
        return f;
    }

    /** Keys with the prefix, ordered by their suffix (numerically where it is a number). */
    private static List<String> sortedKeys(Properties p, String prefix) {
        TreeMap<String, String> m = new TreeMap<String, String>(new Comparator<String>() {
            public int compare(String a, String b) {
                if (a.matches("\\d+") && b.matches("\\d+") && a.length() != b.length())
                    return a.length() - b.length();
                return a.compareTo(b);
            }
        });
        for (String k : p.stringPropertyNames())
            if (k.startsWith(prefix)) m.put(k.substring(prefix.length()), k);
        return new ArrayList<String>(m.values());
    }
}
