/*
 * Stand-in for the game's servers, which these machines lack: the web server
 * (https://www.cardgame.example: config and profiles; http://www.cardgame.example: profile sync
 * and avatar upload; http://avatars.example: avatars) and the game server (www.server.example:8880).
 * It works from what the app sends; stubs/hosts points those names at 127.0.0.1.
 *
 * Run: java -cp <org.json> StandIns.java <keystore.p12> <AndroidManifest.xml> <config.json>
 * The config is read from its file at each request; while the file is missing it is the
 * manifest's versionCode with "mes":"ok" and a text for each level and mode ("1" to "3", "-1" to "-3").
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandIns {
    static final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    static final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
    static final Map<Long, Table> tables = new ConcurrentHashMap<>();
    static final List<Client> watchers = new ArrayList<>();
    static long nextTableId = 1;
    static Path config;
    static int versionCode;

    public static void main(String[] args) throws Exception {
        config = Path.of(args[2]);
        Matcher version = Pattern.compile("versionCode=\"(\\d+)\"").matcher(Files.readString(Path.of(args[1])));
        versionCode = version.find() ? Integer.parseInt(version.group(1)) : 1;

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args[0]), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StandIns::web);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", StandIns::web);
        http.start();

        ServerSocket game = new ServerSocket(8880);
        while (true) new Client(game.accept()).start();
    }

    // ---- web ----

    static void web(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getRawPath().split("/");
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (p.length == 3 && p[1].equals("css")) {
                String json = Files.exists(config) ? Files.readString(config)
                        : new JSONObject().put("version", versionCode).put("mes", "ok")
                                .put("1", "level 1").put("2", "level 2").put("3", "level 3")
                                .put("-1", "level -1").put("-2", "level -2").put("-3", "level -3").toString();
                reply(ex, 200, json.getBytes(StandardCharsets.UTF_8));
            } else if (p.length == 4 && p[1].equals("images")) {
                byte[] avatar = avatars.get(p[3].replace(".png", ""));
                reply(ex, avatar == null ? 404 : 200, avatar);
            } else if (method.equals("GET") && p.length == 6 && p[4].equals("0")) {
                JSONObject profile = profiles.get(p[5]);
                reply(ex, profile == null ? 204 : 200, profile == null ? null : profile.toString().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("PUT") && p.length == 10 && p[7].equals(md5(p[4] + p[6] + "art"))) {
                profiles.put(p[4], new JSONObject().put("nickname", URLDecoder.decode(p[5], StandardCharsets.UTF_8)).put("ochki", Integer.parseInt(p[6]))
                        .put("lastlogin", System.currentTimeMillis()).put("version", p[8]).put("token", p[9]));
                reply(ex, 200, null);
            } else if (method.equals("POST") && p.length == 7 && p[6].equals(md5(p[4] + p[5] + "art"))) {
                avatars.put(p[4], filePart(body, ex.getRequestHeaders().getFirst("Content-Type")));
                reply(ex, 200, null);
            } else {
                reply(ex, p.length >= 7 ? 403 : 404, null);
            }
        } catch (JSONException | RuntimeException e) {
            reply(ex, 400, null);
        }
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }

    /** The content of the multipart's one file part. */
    static byte[] filePart(byte[] body, String contentType) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"uploadedFile\"")) + 4;
        return text.substring(start, text.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** As the app makes it: lowercase hex of each byte, without padding. */
    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) hex.append(Integer.toHexString(b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- game ----

    static final class Table {
        final long id;
        final int level, maxGamers, maxCoins;
        final Client[] seats;

        Table(long id, JSONObject request) throws JSONException {
            this.id = id;
            level = request.getInt("level");
            maxGamers = request.getInt("maxgamers");
            maxCoins = request.getInt("maxcoins");
            seats = new Client[maxGamers];
        }

        /** TableInfo counts the pieces of names split by ',' less one: each name is followed by ", ". */
        JSONObject info() throws JSONException {
            StringBuilder names = new StringBuilder();
            for (Client c : seats) if (c != null) names.append(c.user.getString("name")).append(", ");
            return new JSONObject().put("table_id", id).put("maxcoins", maxCoins).put("maxgamers", maxGamers).put("names", names.toString());
        }

        int freeSeat() {
            for (int i = 0; i < seats.length; i++) if (seats[i] == null) return i;
            return -1;
        }
    }

    static final class Client extends Thread {
        final Socket socket;
        final BlockingQueue<String> outbox = new LinkedBlockingQueue<>();
        Table table;
        int seat;
        int level;
        JSONObject user;

        Client(Socket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        /** Messages queued within 150 ms of each other go out in one write, as a busy server's may. */
        void send(JSONObject message) {
            outbox.add(message.toString());
        }

        @Override
        public void run() {
            Thread writer = new Thread(() -> {
                try {
                    OutputStream out = socket.getOutputStream();
                    while (true) {
                        StringBuilder batch = new StringBuilder(outbox.take());
                        Thread.sleep(150);
                        for (String more; (more = outbox.poll()) != null; ) batch.append(more);
                        out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                } catch (Exception e) {
                    close();
                }
            });
            writer.setDaemon(true);
            writer.start();
            try {
                Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder pending = new StringBuilder();
                char[] buf = new char[1024];
                int read;
                while ((read = in.read(buf)) != -1) {
                    pending.append(buf, 0, read);
                    for (String object; (object = nextObject(pending)) != null; ) handle(new JSONObject(object));
                }
            } catch (IOException | JSONException e) {
                // the connection ends
            } finally {
                writer.interrupt();
                close();
            }
        }

        void handle(JSONObject m) throws JSONException {
            String sc = m.optString("#sc");
            synchronized (tables) {
                if (sc.equals("stolchoise")) {
                    level = m.getInt("level");
                    JSONArray list = new JSONArray();
                    for (Table t : tables.values()) if (t.level == level) list.put(t.info());
                    send(new JSONObject().put("tables_info", list));
                    watchers.add(this);
                } else if (sc.equals("new_stol") || sc.equals("enter_stol")) {
                    Table t = sc.equals("new_stol") ? new Table(nextTableId++, m) : tables.get(m.optLong("table_id"));
                    seat = t == null ? -1 : t.freeSeat();
                    if (seat < 0) {
                        close();
                        return;
                    }
                    user = m.getJSONObject("userinfo");
                    send(new JSONObject().put("kreslo", seat));
                    JSONArray users = new JSONArray();
                    for (int i = 0; i < t.seats.length; i++) {
                        if (t.seats[i] == null) continue;
                        users.put(t.seats[i].seated());
                        t.seats[i].send(new JSONObject().put("userinfo", seated()));
                    }
                    if (users.length() > 0) send(new JSONObject().put("tables_info", new JSONObject().put("users", users)));
                    table = t;
                    t.seats[seat] = this;
                    tables.put(t.id, t);
                    changed(t);
                } else if (sc.equals("close")) {
                    close();
                } else if (sc.equals("checkstol")) {
                    if (table != null && table.seats[m.getInt("stul")] != null) table.seats[m.getInt("stul")].close();
                } else if (table != null) {
                    for (Client c : table.seats) if (c != null && c != this) c.send(m);
                }
            }
        }

        JSONObject seated() throws JSONException {
            return new JSONObject().put("stul", seat).put("name", user.getString("name"))
                    .put("googleid", user.getString("googleid")).put("score", user.getInt("score"));
        }

        /** Ends the connection once; a seat it held is freed and the others told. */
        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (tables) {
                watchers.remove(this);
                if (table == null) return;
                Table t = table;
                table = null;
                t.seats[seat] = null;
                try {
                    for (Client c : t.seats) if (c != null) c.send(new JSONObject().put("stulsvoboden", seat));
                    if (countFree(t) == t.seats.length) tables.remove(t.id);
                    changed(t);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    static int countFree(Table t) {
        int free = 0;
        for (Client c : t.seats) if (c == null) free++;
        return free;
    }

    /** List watchers of the table's level get its new state. */
    static void changed(Table t) throws JSONException {
        for (Client w : watchers) if (w.level == t.level) w.send(t.info());
    }

    /** Cuts the first whole JSON object off the front of the text, or gives null. */
    static String nextObject(StringBuilder text) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\\') i++;
                else if (c == '"') quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                String object = text.substring(text.indexOf("{"), i + 1);
                text.delete(0, i + 1);
                return object;
            }
        }
        return null;
    }
}
