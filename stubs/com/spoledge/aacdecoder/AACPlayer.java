// Stand-in for the aacdecoder-android AACPlayer: plays no sound, but reads the ICY stream and reports its metadata.
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes and plays no audio, unlike the library's AACPlayer: stream bytes are read and dropped,
 * and playerPCMFeedBuffer is never called.
 */
public class AACPlayer {
    private volatile PlayerCallback callback;
    private Run current;

    /** State of one playAsync call. */
    private static class Run {
        volatile boolean stopped;
        volatile HttpURLConnection conn;
    }

    public AACPlayer() {
    }

    public void setPlayerCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    public synchronized void playAsync(final String url) {
        final Run run = new Run();
        current = run;
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(run, url);
            }
        }, "AACPlayer").start();
    }

    public synchronized void stop() {
        Run run = current;
        current = null;
        if (run != null) {
            run.stopped = true;
            HttpURLConnection c = run.conn;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private void play(Run run, String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("Icy-MetaData", "1");
            run.conn = c;
            if (!run.stopped) {
                read(run, c);
            }
        } catch (Throwable t) {
            if (!run.stopped) {
                PlayerCallback cb = callback;
                if (cb != null) {
                    cb.playerException(t);
                }
                return;
            }
        } finally {
            HttpURLConnection c = run.conn;
            if (c != null) {
                c.disconnect();
            }
        }
        PlayerCallback cb = callback;
        if (cb != null) {
            // Always passes 0 as perf, where the library reports decoding performance.
            cb.playerStopped(0);
        }
    }

    /** Reads the stream until it ends or the run is stopped. */
    private void read(Run run, HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code);
        }
        PlayerCallback cb = callback;
        if (cb != null && !run.stopped) {
            cb.playerStarted();
        }
        int metaInt = c.getHeaderFieldInt("icy-metaint", 0);
        InputStream in = c.getInputStream();
        byte[] buf = new byte[8192];
        while (!run.stopped) {
            if (metaInt <= 0) {
                if (in.read(buf) < 0) {
                    return;
                }
                continue;
            }
            int len = readFully(in, buf, metaInt, false) ? in.read() : -1;
            if (len < 0) {
                return;
            }
            byte[] meta = new byte[len * 16];
            if (!readFully(in, meta, meta.length, true)) {
                return;
            }
            String title = streamTitle(new String(meta, "UTF-8"));
            cb = callback;
            if (title != null && cb != null && !run.stopped) {
                cb.playerMetadata("StreamTitle", title);
            }
        }
    }

    /** Reads n bytes (into buf when keep, else through it); false if the stream ended first. */
    private static boolean readFully(InputStream in, byte[] buf, int n, boolean keep) throws IOException {
        int off = 0;
        while (off < n) {
            int r = keep ? in.read(buf, off, n - off) : in.read(buf, 0, Math.min(n - off, buf.length));
            if (r < 0) {
                return false;
            }
            off += r;
        }
        return true;
    }

    private static String streamTitle(String meta) {
        String key = "StreamTitle='";
        int start = meta.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        int end = meta.indexOf("';", start);
        return end < 0 ? null : meta.substring(start, end);
    }
}
