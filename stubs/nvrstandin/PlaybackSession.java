// Stand-in NVR (network video recorder, a device that can't be had here): one playback session of
// qplay.cgi. Its position is a recording time that runs on with the wall clock times the speed
// while playing, stands still while paused, and skips the gaps between the channel's recordings.
// A session opens paused: the app sends play after open (but not after the end of a recording).
package nvrstandin;

import java.util.ArrayList;
import java.util.List;

final class PlaybackSession {
    final String id;
    final NvrData.Channel channel;
    final NvrData.Stream stream;
    final long start, end;                        // the asked range, epoch ms
    private final List<long[]> parts = new ArrayList<long[]>(); // recordings clipped to the range
    private long pos, tick;
    private int speed = 1;
    private boolean paused = true;
    volatile boolean closed;
    volatile long lastUsed;

    PlaybackSession(String id, NvrData.Channel channel, NvrData.Stream stream, long start, long end,
                    List<NvrData.Recording> recordings, long now) {
        this.id = id;
        this.channel = channel;
        this.stream = stream;
        this.start = start;
        this.end = end;
        for (NvrData.Recording r : recordings)
            parts.add(new long[]{Math.max(r.start, start), Math.min(r.end, end)});
        pos = start;
        tick = now;
        lastUsed = now;
        normalize();
    }

    /** The position now (epoch ms of recording time), or -1 when the recordings have ended. */
    synchronized long position(long now) {
        lastUsed = now;
        if (!paused) pos += (now - tick) * speed;
        tick = now;
        normalize();
        return pos >= limit() ? -1 : pos;
    }

    /** What a frame shows of the state: "paused" or the speed, e.g. "2x". */
    synchronized String mode() {
        return paused ? "paused" : speed + "x";
    }

    synchronized void play(long now) {
        position(now);
        paused = false;
    }

    synchronized void pause(long now) {
        position(now);
        paused = true;
    }

    /** speed=0..4 of the app means 1x..5x. */
    synchronized void speed(long now, int mode) {
        position(now);
        speed = Math.max(1, Math.min(5, mode + 1));
    }

    synchronized void seek(long now, long t) {
        position(now);
        pos = Math.max(start, Math.min(t, end));
        normalize();
    }

    /** To the start of the next recording; stays where it is if there is none. */
    synchronized void next(long now) {
        position(now);
        for (long[] p : parts) {
            if (p[0] > pos) {
                pos = p[0];
                return;
            }
        }
    }

    /** To the start of the current recording, or of the one before when already near its start. */
    synchronized void prev(long now) {
        position(now);
        long target = parts.isEmpty() ? start : parts.get(0)[0];
        for (long[] p : parts) {
            if (p[0] >= pos - 3000) break;
            target = p[0];
        }
        pos = target;
    }

    private long limit() {
        return parts.isEmpty() ? start : parts.get(parts.size() - 1)[1];
    }

    /** Moves a position in a gap to the next recording's start. */
    private void normalize() {
        for (long[] p : parts) {
            if (pos < p[0]) {
                pos = p[0];
                return;
            }
            if (pos < p[1]) return;
        }
    }
}
