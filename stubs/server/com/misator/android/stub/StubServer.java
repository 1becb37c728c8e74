// Stand-in for the app's servers: the socket.io 0.9 node (xhr-polling, as AndroidAsync's SocketIOClient
// speaks it), the HTTP API under /v1 and the CDN, in one in-process HttpServer that tests start.
package com.misator.android.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.whereteam.library.Base91;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Reads members, channels and sticker sets from the folder named by wtt.stub_data; keeps messages,
 * uploads, read marks and socket sessions in memory.
 */
public class StubServer {
    /**
     * Separates socket.io frames that share one body. Each frame is written as SEP, its length,
     * SEP, then the frame itself. poll joins frames this way and frames() splits them.
     */
    private static final String SEP = "\ufffd";
    private static final JsonParser PARSER = new JsonParser();

    /**
     * Root folder for the JSON seed files, member.png and the sticker folders. The system property
     * wtt.stub_data overrides the relative default, which resolves against the working directory.
     */
    private final File data = new File(System.getProperty("wtt.stub_data", "stubs/server/data"));
    /**
     * Keyed by "id" in file order, and LinkedHashMap keeps that order for memberByKey and
     * channelsOf. channels also receives the p2p channels that openP2p adds.
     */
    private final Map<String, JsonObject> members = new LinkedHashMap<>();
    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    private final JsonArray stickerSets;
    /**
     * Channel id to messages in arrival order. Because now() strictly increases, list order is
     * also time order, which readCounts and the lastMsg fields rely on.
     */
    private final Map<String, List<JsonObject>> messages = new HashMap<>();
    /**
     * Ids are "f" plus the map size, so they count up from f1 while no entry is removed.
     */
    private final Map<String, Upload> uploads = new HashMap<>();
    /** member id → channel id → time up to which the member has read it */
    private final Map<String, Map<String, Long>> reads = new HashMap<>();
    /**
     * Audio id to the decoded bytes gathered from streaming_audio chunks, held until the chunk
     * with end true arrives.
     */
    private final Map<String, ByteArrayOutputStream> audio = new HashMap<>();
    /**
     * Concurrent because handshakes add sessions and disconnect frames remove them outside the
     * server lock, while other threads iterate over the map.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Threads are daemons so a test JVM can exit without stop(). A cached pool is used because
     * each long poll holds a thread for up to 20 s.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer http;
    /**
     * Last time handed out by now(). It is only touched inside the server lock, like the other
     * in-memory maps.
     */
    private long lastTime;

    private record Upload(byte[] bytes, String name, String type) {}

    private record Part(String filename, String type, byte[] bytes) {
        String text() { return new String(bytes, UTF_8); }
    }

    /**
     * Seed data loads before binding, so a missing or malformed file makes start() fail. Port 0
     * lets the OS pick a free port, which url() reads back.
     */
    private StubServer() throws IOException {
        for (JsonElement e : read("members.json")) members.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : read("channels.json")) channels.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        stickerSets = read("sticker_sets.json");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Binds 127.0.0.1 on a free port and serves until {@link #stop()}. */
    public static StubServer start() {
        // The constructor's IOException (a missing seed file or a bind failure) becomes unchecked,
        // so callers need no throws clause.
        try {
            return new StubServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Base of all three surfaces. It is also embedded in the calling_server and thumbnail URLs
     * sent to the app.
     */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Closing sessions first wakes every poll waiting in Session.poll, so each answers "0::".
     * http.stop then waits up to 1 s for open exchanges before the pool's threads are interrupted.
     */
    public void stop() {
        for (Session s : sessions.values()) s.close();
        http.stop(1);
        pool.shutdownNow();
    }

    /** The messages stored for a channel, oldest first. */
    public synchronized List<JsonObject> messages(String channelId) {
        // Returns a copy, so callers can iterate while handler threads append.
        return new ArrayList<>(messages.getOrDefault(channelId, List.of()));
    }

    /**
     * A session counts only after a successful authen has set its memberId.
     */
    public synchronized boolean isOnline(String memberId) {
        return !sessionsOf(memberId).isEmpty();
    }

    /** Sends an event to every authenticated session of the member. */
    public synchronized void emitTo(String memberId, String event, JsonObject arg) {
        // Frames are only queued; each reaches the client on that session's next poll.
        for (Session s : sessionsOf(memberId)) s.emit(event, arg);
    }

    /** One socket.io client: frames waiting for its next poll, who it authenticated as, its talk channel. */
    private static class Session {
        /**
         * 32 hex characters, sent in the handshake reply and then used as the last segment of the
         * polling path.
         */
        final String id = UUID.randomUUID().toString().replace("-", "");
        /**
         * Pending frames, guarded by the session's own monitor, which poll waits on.
         */
        final List<String> queue = new ArrayList<>();
        /**
         * Stays null until authen succeeds, and a failed authen sets it back to null. onEvent
         * ignores every other event while it is null.
         */
        String memberId;
        /**
         * Last channel named by join_talk_channel. It is used only to count who is in that
         * channel.
         */
        String talkChannel;
        /**
         * Once set, poll answers the disconnect frame at once and drops any queued frames.
         */
        boolean closed;
        /** Set by the client's first frame: until then it may have missed its connect frame. */
        volatile boolean heard;

        synchronized void send(String frame) {
            queue.add(frame);
            notifyAll();
        }

        /**
         * Wraps arg as the only argument of an event frame (type 5, empty id and endpoint). For
         * example, an authen fail queues 5:::{"name":"authen","args":[{"result":"fail"}]}.
         */
        void emit(String event, JsonObject arg) {
            JsonArray args = new JsonArray();
            args.add(arg);
            send("5:::" + obj("name", event, "args", args));
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        /**
         * Waits up to 20 s for frames and joins them; a noop frame when none came, a disconnect once
         * closed. Until the client speaks, an idle poll repeats the connect frame after 200 ms:
         * AndroidAsync's xhr-polling client drops frames that come before it attaches its callback.
         */
        synchronized String poll() throws InterruptedException {
            // heard picks the wait: 20 s for a client that has spoken, 200 ms before that so the
            // connect frame is resent quickly.
            long end = System.currentTimeMillis() + (heard ? 20000 : 200);
            // wait releases the monitor so send and close can run. The loop rechecks after
            // spurious wakeups, and max(1, …) avoids wait(0), which would block with no timeout.
            while (queue.isEmpty() && !closed && System.currentTimeMillis() < end)
                wait(Math.max(1, end - System.currentTimeMillis()));
            if (closed)
                return "0::";
            // On timeout a heard client gets the heartbeat "8::"; otherwise the connect frame
            // "1::" is sent again.
            if (queue.isEmpty())
                return heard ? "8::" : "1::";
            // A single frame goes out bare; two or more are each length-prefixed. For example,
            // "1::" and "8::" become SEP 3 SEP 1:: SEP 3 SEP 8::. Lengths are String lengths,
            // which frames() counts the same way.
            String out = queue.size() == 1 ? queue.get(0)
                    : queue.stream().map(f -> SEP + f.length() + SEP + f).collect(Collectors.joining());
            queue.clear();
            return out;
        }
    }

    /**
     * Routes by path prefix. Any exception is printed and swallowed, and the finally block ends
     * the exchange even when no reply was sent.
     */
    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            // The path splits into "", "socket.io", "1", then the transport and session id at
            // index 4. For the API, "/v1/channels/7/messages" becomes channels, 7, messages.
            if (path.startsWith("/socket.io/1"))
                socket(ex, path.split("/"));
            else if (path.startsWith("/v1/"))
                api(ex, path.substring(4).split("/"));
            else
                cdn(ex, path);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    // socket.io: /socket.io/1/ is the handshake, /socket.io/1/xhr-polling/<sid> polls (GET) and takes frames (POST)
    private void socket(HttpExchange ex, String[] p) throws Exception {
        // Fewer than five parts means a handshake; "/socket.io/1/" splits into three. The new
        // session gets the connect frame queued at once, and the reply gives heartbeat and close
        // timeouts of 60 and xhr-polling as the only transport.
        if (p.length < 5) {
            Session s = new Session();
            sessions.put(s.id, s);
            s.send("1::");
            reply(ex, 200, "text/plain; charset=utf-8", (s.id + ":60:60:xhr-polling").getBytes(UTF_8));
            return;
        }
        Session s = sessions.get(p[4]);
        if (s == null)
            return; // no answer closes the connection, which ends a dropped client's polling
        // Frames are handled in body order on this request thread; onEvent takes the server lock
        // for each one.
        if ("POST".equals(ex.getRequestMethod())) {
            for (String f : frames(new String(ex.getRequestBody().readAllBytes(), UTF_8)))
                onFrame(s, f);
            // the client reads the answer to a non-event post as frames
            reply(ex, 200, "text/plain; charset=utf-8", "8::".getBytes(UTF_8));
        } else {
            // The GET blocks in poll, holding this pool thread for up to 20 s.
            reply(ex, 200, "text/plain; charset=utf-8", s.poll().getBytes(UTF_8));
        }
    }

    /**
     * Example: for SEP 3 SEP 1:: SEP 3 SEP 8::, i=0 finds the second SEP at j=2 and reads length
     * 3, so the frame is "1::" and the next i is 6.
     */
    private static List<String> frames(String body) {
        if (!body.startsWith(SEP))
            return List.of(body);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < body.length(); ) {
            // Searching from i+1 skips the opening SEP and finds the one that ends the length.
            int j = body.indexOf(SEP, i + 1);
            int end = j + 1 + Integer.parseInt(body.substring(i + 1, j));
            out.add(body.substring(j + 1, end));
            i = end;
        }
        return out;
    }

    /**
     * Any frame marks the session heard, so from then on idle polls wait 20 s and send heartbeats
     * instead of the connect frame.
     */
    private void onFrame(Session s, String frame) {
        s.heard = true;
        // Frame layout is type:id:endpoint:data. The limit of 4 keeps colons inside the JSON data
        // intact.
        String[] f = frame.split(":", 4);
        // Disconnect: the session leaves the map at once, so it stops counting as online, and
        // close wakes its poll with "0::".
        if (f[0].equals("0")) {
            sessions.remove(s.id);
            s.close();
        } else if (f[0].equals("5") && f.length == 4) {
            JsonObject ev = PARSER.parse(f[3]).getAsJsonObject();
            JsonArray args = ev.getAsJsonArray("args");
            // The first argument is used only when it is an object. Otherwise handlers get an
            // empty object, so str() on any of its keys gives null.
            boolean one = args != null && args.size() > 0 && args.get(0).isJsonObject();
            onEvent(s, str(ev, "name"), one ? args.get(0).getAsJsonObject() : new JsonObject());
        }
    }

    /**
     * Synchronized with the API's block, so each event reads and changes the maps atomically. emit
     * only queues frames, so holding the lock never waits on a client.
     */
    private synchronized void onEvent(Session s, String name, JsonObject a) {
        if (name.equals("authen")) {
            // A wrong key clears memberId, so a session that was authenticated stops being served.
            // A success returns the member's channels with their unread counts.
            JsonObject m = memberByKey(str(a, "pass_key"));
            s.memberId = m == null ? null : str(m, "id");
            if (m == null)
                s.emit("authen", obj("result", "fail"));
            else
                s.emit("authen", obj("result", "ok", "member_id", s.memberId, "user_id", str(m, "user_id"),
                        "member_name", str(m, "name"), "channels", channelsOf(s.memberId, false)));
            return;
        }
        if (s.memberId == null)
            return;
        String me = s.memberId;
        String ch = str(a, "channel_id");
        switch (name) {
            case "message" -> {
                // The client's object is copied, then given sender, server time and status 2
                // before being stored. The sender's session gets message_sent with that time.
                // Other members' sessions get a status-3 copy; the sender's other sessions get
                // nothing.
                JsonObject m = copy(a);
                m.addProperty("member_id", me);
                m.addProperty("member_name", str(members.get(me), "name"));
                m.addProperty("time", now());
                m.addProperty("status", 2);
                store(m);
                s.emit("message_sent", obj("msg_id", str(m, "msg_id"), "time", m.get("time")));
                for (Session o : online(ch))
                    if (!o.memberId.equals(me))
                        o.emit("message", withStatus(m, 3));
            }
            case "read_all" -> {
                // The mark is the current time, so every message already stored in the channel
                // counts as read by this member. Every online session of the channel, the reader's
                // included, gets fresh counts.
                reads.computeIfAbsent(me, k -> new HashMap<>()).put(ch, now());
                JsonObject counts = obj("channel_id", ch, "data", readCounts(ch));
                for (Session o : online(ch))
                    o.emit("read_count", counts);
            }
            case "join_talk_channel" -> {
                // A session is in at most one talk channel. n counts distinct members, the caller
                // included, so two sessions of one member count once.
                s.talkChannel = ch;
                long n = sessions.values().stream().filter(o -> o.memberId != null && ch.equals(o.talkChannel))
                        .map(o -> o.memberId).distinct().count();
                s.emit("join_talk_channel", obj("channel_id", ch, "online", n));
            }
            case "member_list" -> {
                JsonArray list = new JsonArray();
                for (String id : memberIds(ch))
                    list.add(profile(members.get(id)));
                s.emit("member_list", obj("channel_id", ch, "members", list));
            }
            case "streaming_audio" -> streamingAudio(s, a, ch);
            case "calling" -> {
                // The p2p id puts the smaller number first: member 12 calling 7 opens "7#12", so
                // both directions name the same channel. Non-numeric ids make parseLong throw, and
                // handle prints the exception.
                String callee = str(a, "member_id");
                long x = Long.parseLong(me), y = Long.parseLong(callee);
                openP2p(Math.min(x, y) + "#" + Math.max(x, y));
                // The call goes to every session of the callee. calling_server points at /call
                // here, which answers {}.
                JsonObject call = obj("calling_id", str(a, "calling_id"), "calling_server", url() + "/call",
                        "member_id", me, "member_name", str(members.get(me), "name"));
                for (Session o : sessionsOf(callee))
                    o.emit("calling", call);
            }
            default -> { }
        }
    }

    /** Relays a chunk live; at the end the whole recording becomes a message of the channel. */
    private void streamingAudio(Session s, JsonObject a, String ch) {
        // Audio opens a p2p channel just as a message does. Each chunk is relayed as received to
        // the other members' online sessions.
        openP2p(ch);
        for (Session o : online(ch))
            if (!o.memberId.equals(s.memberId))
                o.emit("streaming_audio", a);
        String audioId = str(a, "audio_id");
        // Chunks collect per audio_id. data is Base91 text decoded to bytes, and a chunk without
        // data is only relayed.
        ByteArrayOutputStream buf = audio.computeIfAbsent(audioId, k -> new ByteArrayOutputStream());
        if (a.has("data"))
            buf.writeBytes(Base91.decode(str(a, "data").getBytes(UTF_8)));
        // A missing or false end keeps the recording open. The final chunk re-encodes all gathered
        // bytes as one Base91 string.
        if (!a.has("end") || !a.get("end").getAsBoolean())
            return;
        audio.remove(audioId);
        JsonObject d = obj("audio_id", audioId, "frame_length", a.get("frame_length"),
                "data", new String(Base91.encode(buf.toByteArray()), UTF_8));
        // msg_id is the audio id, and data holds d as JSON text rather than an object. The
        // sender's sessions get status 2, others get 3.
        JsonObject m = obj("msg_id", audioId, "channel_id", ch, "type", "streaming_audio", "data", d.toString(),
                "time", now(), "member_id", s.memberId, "member_name", str(members.get(s.memberId), "name"),
                "extra", "{}", "status", 2);
        store(m);
        for (Session o : online(ch))
            o.emit("message", withStatus(m, o.memberId.equals(s.memberId) ? 2 : 3));
    }

    /**
     * pass_key is taken from the header, then the query, then a form field, in that order.
     * multipart reads the body before routing, so upload can use it.
     */
    private void api(HttpExchange ex, String[] p) throws IOException {
        Map<String, Part> form = multipart(ex);
        String key = ex.getRequestHeaders().getFirst("pass_key");
        if (key == null)
            key = query(ex).get("pass_key");
        if (key == null && form.containsKey("pass_key"))
            key = form.get("pass_key").text();
        JsonObject out = null;
        // Lookups and uploads run under the lock so they cannot race socket events; the reply is
        // written after the lock is released.
        synchronized (this) {
            JsonObject me = memberByKey(key);
            if (me == null) {
                json(ex, 401, obj("error", "missing or wrong pass_key"));
                return;
            }
            String arg = p.length > 1 ? p[1] : "";
            // The route key is part count plus first segment; "/v1/messages/m1/readers" gives "3
            // messages". Anything unmatched, or matched with another subpath, leaves out null and
            // answers 404.
            switch (p.length + " " + p[0]) {
                case "1 sticker_sets" -> out = obj("data", stickerSets);
                // The last set with a matching id wins; no match gives 404.
                case "2 sticker_sets" -> {
                    for (JsonElement e : stickerSets)
                        if (arg.equals(str(e.getAsJsonObject(), "id")))
                            out = e.getAsJsonObject();
                }
                case "2 members" -> {
                    if (members.containsKey(arg)) {
                        out = profile(members.get(arg));
                        // cdn serves the same member.png for every known member at this URL.
                        out.addProperty("thumbnail", url() + "/thumbnail/" + arg + ".png");
                    }
                }
                case "2 files" -> out = arg.equals("upload") ? upload(form) : null;
                case "2 groups" -> out = arg.equals("talk_list") ? obj("data", channelsOf(str(me, "id"), true)) : null;
                case "3 channels" -> out = p[2].equals("messages") ? obj("data", history(arg, str(me, "id"))) : null;
                case "3 messages" -> out = p[2].equals("readers") ? obj("data", readersOf(arg)) : null;
                default -> { }
            }
        }
        json(ex, out == null ? 404 : 200, out == null ? obj("error", "not found") : out);
    }

    private JsonObject upload(Map<String, Part> form) {
        Part f = form.get("upload_file");
        if (f == null)
            return null;
        String id = "f" + (uploads.size() + 1);
        // The name and file_type fields, when sent, override the part's own filename and content
        // type.
        String name = form.containsKey("name") ? form.get("name").text() : f.filename();
        String type = form.containsKey("file_type") ? form.get("file_type").text() : f.type();
        uploads.put(id, new Upload(f.bytes(), name, type));
        return obj("id", id, "name", name);
    }

    /**
     * Each message gets status 2 if it is the viewer's own, otherwise 3. It also gets id copied
     * from msg_id and read_count from the current read marks.
     */
    private JsonArray history(String ch, String viewer) {
        JsonArray out = new JsonArray();
        for (JsonObject m : messages.getOrDefault(ch, List.of())) {
            JsonObject o = withStatus(m, viewer.equals(str(m, "member_id")) ? 2 : 3);
            o.add("id", m.get("msg_id"));
            o.addProperty("read_count", readers(m).size());
            out.add(o);
        }
        return out;
    }

    /**
     * Searches every channel; a msg_id stored in several channels yields the readers of each.
     */
    private JsonArray readersOf(String msgId) {
        JsonArray out = new JsonArray();
        for (List<JsonObject> list : messages.values())
            for (JsonObject m : list)
                if (msgId.equals(str(m, "msg_id")))
                    for (String id : readers(m))
                        out.add(obj("id", id, "name", str(members.get(id), "name")));
        return out;
    }

    private void cdn(HttpExchange ex, String path) throws IOException {
        String[] p = path.split("/");
        if (path.equals("/call")) {
            json(ex, 200, new JsonObject());
            return;
        }
        // /download/<id> serves the stored bytes with a type guessed from the name. A longer path
        // such as /download/<id>/x is served only when the guessed or stored type contains
        // "image".
        if (path.startsWith("/download/") && p.length > 2) {
            Upload u;
            synchronized (this) {
                u = uploads.get(p[2]);
            }
            if (u != null && (p.length == 3 || (mime(u.name()) + u.type()).contains("image"))) {
                reply(ex, 200, mime(u.name()), u.bytes());
                return;
            }
        } else if (path.startsWith("/thumbnail/") && p.length == 3 && members.containsKey(p[2].replace(".png", ""))) {
            reply(ex, 200, "image/png", Files.readAllBytes(new File(data, "member.png").toPath()));
            return;
        } else if (path.startsWith("/files/sticker/zip/") && p.length == 5 && new File(data, "sticker/" + p[4].replace(".zip", "")).isDirectory()) {
            zip(ex, new File(data, "sticker/" + p[4].replace(".zip", "")).toPath());
            return;
        } else if (path.startsWith("/files/sticker/") || path.startsWith("/sticker/")) {
            // The part from "sticker/" on maps into the data folder; /files/sticker/3/a.png reads
            // data/sticker/3/a.png.
            File f = new File(data, path.substring(path.indexOf("sticker/")));
            if (f.isFile()) {
                reply(ex, 200, mime(f.getName()), Files.readAllBytes(f.toPath()));
                return;
            }
        }
        reply(ex, 404, "text/plain", "not found".getBytes(UTF_8));
    }

    /**
     * Built in memory. Entries are sorted and named relative to the folder with forward slashes,
     * so names are the same on every OS.
     */
    private static void zip(HttpExchange ex, Path dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out); Stream<Path> files = Files.walk(dir)) {
            // The cast turns the stream into an Iterable, so the loop body may throw IOException.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                z.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
                z.write(Files.readAllBytes(f));
            }
        }
        reply(ex, 200, "application/zip", out.toByteArray());
    }

    /**
     * A null key matches no member.
     */
    private JsonObject memberByKey(String key) {
        for (JsonObject m : members.values())
            if (key != null && key.equals(str(m, "pass_key")))
                return m;
        return null;
    }

    /**
     * Works on a copy, so the key is dropped from the reply while the stored member keeps it.
     */
    private static JsonObject profile(JsonObject member) {
        JsonObject o = copy(member);
        o.remove("pass_key");
        return o;
    }

    /**
     * A known channel lists its members. An unknown id shaped digits#digits gives its two ids; any
     * other unknown id, or null, gives none.
     */
    private List<String> memberIds(String ch) {
        JsonObject c = ch == null ? null : channels.get(ch);
        if (c != null)
            return strings(c.getAsJsonArray("members"));
        return ch != null && ch.matches("\\d+#\\d+") ? List.of(ch.split("#")) : List.of();
    }

    /** Creates the p2p channel "a#b" the first time a message or call names it. */
    private void openP2p(String ch) {
        // Type 2 marks p2p; the empty title is replaced in channelsOf by the other member's name.
        if (!channels.containsKey(ch) && ch.matches("\\d+#\\d+")) {
            JsonArray ids = new JsonArray();
            for (String id : ch.split("#"))
                ids.add(new JsonPrimitive(id));
            channels.put(ch, obj("id", ch, "type", 2, "title", "", "members", ids));
        }
    }

    /** The member's channels as the app's ChannelItem reads them; talkOnly keeps the public talk channels. */
    private JsonArray channelsOf(String member, boolean talkOnly) {
        // unreadCount counts others' messages newer than the member's mark. For p2p "7#12" seen by
        // member 7, the title is member 12's name. Type 4 channels are the ones kept when talkOnly
        // is true.
        JsonArray out = new JsonArray();
        for (JsonObject c : channels.values()) {
            String id = str(c, "id");
            List<String> ids = memberIds(id);
            if (!ids.contains(member) || (talkOnly && c.get("type").getAsInt() != 4))
                continue;
            String title = str(c, "title");
            for (String other : ids)
                if (c.get("type").getAsInt() == 2 && !other.equals(member))
                    title = str(members.get(other), "name");
            List<JsonObject> list = messages.getOrDefault(id, List.of());
            long mark = mark(member, id);
            JsonObject o = obj("id", id, "type", c.get("type"), "title", title, "memberCount", ids.size(), "unreadCount",
                    list.stream().filter(m -> !member.equals(str(m, "member_id")) && time(m) > mark).count());
            if (!list.isEmpty()) {
                o.addProperty("lastMsgTime", time(list.get(list.size() - 1)));
                o.addProperty("lastMsg", str(list.get(list.size() - 1), "data"));
            }
            out.add(o);
        }
        return out;
    }

    /** Members other than the sender whose read mark has reached the message. */
    private List<String> readers(JsonObject m) {
        String ch = str(m, "channel_id");
        // Uses >=, so a message whose time equals the mark counts as read.
        return memberIds(ch).stream().filter(id -> !id.equals(str(m, "member_id")) && mark(id, ch) >= time(m))
                .collect(Collectors.toList());
    }

    /** Consecutive messages with the same number of readers as {_id: n, min_time, max_time}, n > 0. */
    private JsonArray readCounts(String ch) {
        // Example: reader counts 0,1,1,2,0 give {1, t2, t3} and {2, t4, t4}. Zero ranges are still
        // tracked, so a following 0 extends them, but they are never output.
        JsonArray out = new JsonArray();
        JsonObject range = null;
        for (JsonObject m : messages.getOrDefault(ch, List.of())) {
            int n = readers(m).size();
            if (range != null && range.get("_id").getAsInt() == n) {
                range.addProperty("max_time", time(m));
            } else {
                range = obj("_id", n, "min_time", time(m), "max_time", time(m));
                if (n > 0)
                    out.add(range);
            }
        }
        return out;
    }

    private void store(JsonObject m) {
        String ch = str(m, "channel_id");
        // Opening the p2p channel here means a first message to "a#b" creates it.
        openP2p(ch);
        messages.computeIfAbsent(ch, k -> new ArrayList<>()).add(m);
    }

    private List<Session> online(String ch) {
        List<String> ids = memberIds(ch);
        // Returns authenticated sessions of any channel member; a member with several sessions
        // appears several times.
        return sessions.values().stream().filter(s -> s.memberId != null && ids.contains(s.memberId)).collect(Collectors.toList());
    }

    private List<Session> sessionsOf(String memberId) {
        return sessions.values().stream().filter(s -> memberId.equals(s.memberId)).collect(Collectors.toList());
    }

    private long mark(String member, String ch) {
        // 0 when there is no mark, so nothing counts as read.
        return reads.getOrDefault(member, Map.of()).getOrDefault(ch, 0L);
    }

    /** Server time in ms, strictly increasing so that messages and read marks keep their order. */
    private long now() {
        // Two calls in the same millisecond 1000 give 1000 and 1001; a clock that steps back still
        // yields increasing values.
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static long time(JsonObject m) {
        return m.get("time").getAsLong();
    }

    private static JsonObject withStatus(JsonObject m, int status) {
        JsonObject o = copy(m);
        o.addProperty("status", status);
        return o;
    }

    private JsonArray read(String name) throws IOException {
        // Each seed file must hold a JSON array.
        return PARSER.parse(Files.readString(new File(data, name).toPath())).getAsJsonArray();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        // Pairs without '=' or with an empty name are dropped; a repeated key keeps its last
        // value.
        if (raw != null)
            for (String kv : raw.split("&"))
                if (kv.indexOf('=') > 0)
                    q.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), UTF_8), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8));
        return q;
    }

    /** The parts of a multipart/form-data body by field name; empty for other bodies. */
    private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        Map<String, Part> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data"))
            return parts;
        // ISO_8859_1 maps each byte to one char and back, so binary parts survive. The leading
        // CRLF lets the first boundary match the same "\r\n--" delimiter as the others.
        String body = "\r\n" + new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        String delim = "\r\n--" + match(type, "boundary=\"?([^\";]+)");
        // Stops at the closing delimiter, which ends in "--", or when no delimiter is left. Each
        // part runs to the next delimiter, and its head ends at the first blank line.
        for (int i = body.indexOf(delim), next; i >= 0 && !body.startsWith("--", i + delim.length()); i = next) {
            next = body.indexOf(delim, i + delim.length());
            String part = body.substring(i + delim.length(), next);
            int h = part.indexOf("\r\n\r\n");
            String head = part.substring(0, h);
            // Keyed by field name, so a repeated name keeps the last part. filename and type are
            // null when absent.
            parts.put(match(head, "name=\"([^\"]*)\""), new Part(match(head, "filename=\"([^\"]*)\""),
                    match(head, "(?i)content-type: *([^\r\n]+)"), part.substring(h + 4).getBytes(ISO_8859_1)));
        }
        return parts;
    }

    private static String match(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        // Returns the first capture group of the first match, or null.
        return m.find() ? m.group(1) : null;
    }

    private static String mime(String name) {
        // The guess comes from the file extension; an unknown one gives octet-stream.
        String type = name == null ? null : URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        reply(ex, code, "application/json; charset=utf-8", body.toString().getBytes(UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        // A zero length, from an empty body, makes HttpServer use chunked transfer. Connection
        // close ends each connection with its exchange.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Primitives come back as text, so id 7 gives "7". Objects and arrays give their JSON
        // text; a missing key, JSON null or a null object gives null.
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a)
            out.add(e.getAsString());
        return out;
    }

    private static JsonObject copy(JsonObject o) {
        // Deep copy by reparsing, so changes to the copy leave stored objects untouched.
        return PARSER.parse(o.toString()).getAsJsonObject();
    }

    /** A JSON object from key, value pairs (JsonElement, Number, Boolean or String values). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        // Pairs are read in order. A null value falls through to the String cast and becomes JSON
        // null through addProperty.
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            if (kv[i + 1] instanceof JsonElement e)
                o.add(k, e);
            else if (kv[i + 1] instanceof Number n)
                o.addProperty(k, n);
            else if (kv[i + 1] instanceof Boolean b)
                o.addProperty(k, b);
            else
                o.addProperty(k, (String) kv[i + 1]);
        }
        return o;
    }
}
