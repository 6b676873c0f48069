/*
 * Test helpers for the servers the app talks to. config writes the servers' JSON config file under
 * target/standins, and defaultConfig deletes it. call makes one HTTP request and returns its
 * status and body, and putProfile stores a profile through the same REST path and checksum the app
 * uses. Peer is a raw socket client that exchanges JSON objects with the game server while letting
 * the app's main looper run.
 */
package con.andraft.durak;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;

/** The tests' side of the stand-in servers: their config file, web calls and a game client. */
final class Servers {
    static final Path CONFIG = Path.of("target/standins/config.json");

    /**
     * Creates the directory if needed and overwrites the whole file; tests remove it afterwards
     * through defaultConfig.
     */
    static void config(String json) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, json);
    }

    /**
     * A missing file is not an error, so this can run after tests that never wrote a config.
     */
    static void defaultConfig() throws IOException {
        Files.deleteIfExists(CONFIG);
    }

    /** Status and body of a web call. */
    static String[] call(String method, String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        int status = c.getResponseCode();
        InputStream in = status < 300 ? c.getInputStream() : c.getErrorStream();
        return new String[] {String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)};
    }

    /** Stores a profile as the app's own sync does. */
    static void putProfile(String id, String name, int score) throws Exception {
        call("PUT", "http://www.cardgame.example/durak/rest/x/" + id + "/" + name + "/" + score + "/" + md5(id + score + "art") + "/1/token");
    }

    /**
     * Integer.toHexString does not pad, so a byte 0x0a becomes "a", not "0a", and the result can
     * be shorter than 32 characters. getBytes uses the platform's default charset.
     */
    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) hex.append(Integer.toHexString(b & 0xff));
        return hex.toString();
    }

    /** A plain game client speaking the app's messages. */
    static final class Peer implements AutoCloseable {
        final Socket socket;
        /**
         * Text received but not yet returned; one read can hold part of an object or several
         * objects.
         */
        private final StringBuilder pending = new StringBuilder();

        Peer(JSONObject first) throws IOException {
            socket = new Socket("www.server.example", 8880);
            // The 20 ms read timeout keeps each blocking read short, so next() can let the main
            // looper run between reads.
            socket.setSoTimeout(20);
            send(first);
        }

        void send(JSONObject message) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(message.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** The next whole object the server sends; the app's main looper runs while it waits, for 15 s at most. */
        JSONObject next() throws IOException, JSONException {
            byte[] buf = new byte[1024];
            for (long end = System.currentTimeMillis() + 15000; ; ) {
                int depth = 0;
                for (int i = 0; i < pending.length(); i++) {
                    char c = pending.charAt(i);
                    if (c == '{') depth++;
                    if (c == '}' && --depth == 0) {
                        // Only the complete object is parsed and removed; anything after it stays
                        // buffered for the next call.
                        JSONObject o = new JSONObject(pending.substring(0, i + 1));
                        pending.delete(0, i + 1);
                        return o;
                    }
                }
                int read;
                try {
                    read = socket.getInputStream().read(buf);
                } catch (SocketTimeoutException e) {
                    if (System.currentTimeMillis() > end) throw e;
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    continue;
                }
                // A negative count means the server closed the stream; null is returned and any
                // partial text stays unreturned.
                if (read < 0) return null;
                pending.append(new String(buf, 0, read, StandardCharsets.UTF_8));
            }
        }

        /** The next object that has the key. */
        JSONObject next(String key) throws IOException, JSONException {
            for (JSONObject o = next(); o != null; o = next()) if (o.has(key)) return o;
            return null;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * The name doubles as googleid, so each name gives a distinct id; secret and hash are fixed.
     */
    static JSONObject user(String name, int score) throws JSONException {
        return new JSONObject().put("name", name).put("secret", "s").put("hash", 1).put("score", score).put("googleid", name);
    }
}
