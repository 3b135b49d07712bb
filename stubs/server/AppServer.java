/*
 * Stand-in for the app's two servers, which can't be had here: the user server (m/user/newuser.php,
 * m/user/saveuserinfo.php, m/lottery/getdate.php, m/lottery/lottery.php) and the video server
 * (m/ku6/createvideo.php, the upload it hands out, m/ku6/videourl.php), served together from
 * memory. JDK only; start it with `java stubs/server/AppServer.java <port> <prizes>`.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {
    private static final String ACCESS_KEY_ID = "stand-in";
    private static final byte[] SECRET = "stand-in secret".getBytes(StandardCharsets.UTF_8);

    private final HttpServer http;
    private int prizesLeft;
    private int lastVid = 0;
    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, String>> addresses = new ConcurrentHashMap<>();
    private final Map<String, String> lastDraw = new ConcurrentHashMap<>();
    /** sid of each upload handed out, to its vid and the file size it was asked for. */
    private final Map<String, String[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> videos = new ConcurrentHashMap<>();

    public AppServer(int port, int prizes) throws IOException {
        prizesLeft = prizes;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address to give the app's server setting, e.g. http://127.0.0.1:8080. */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving both servers at " + server.address());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply;
        try {
            if (path.startsWith("/v/")) {
                byte[] video = videos.get(path.substring(3));
                send(exchange, video == null ? 404 : 200, video == null ? new byte[0] : video);
                return;
            }
            if (path.equals("/upload")) {
                reply = upload(form(exchange.getRequestURI().getRawQuery()),
                        exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                switch (path) {
                    case "/m/user/newuser.php": reply = newUser(form); break;
                    case "/m/user/saveuserinfo.php": reply = saveUserInfo(form); break;
                    case "/m/lottery/getdate.php": reply = json("date", lastDraw.getOrDefault(form.get("openudid"), "")); break;
                    case "/m/lottery/lottery.php": reply = lottery(form); break;
                    case "/m/ku6/createvideo.php": reply = createVideo(form, exchange.getRequestHeaders().getFirst("Host")); break;
                    case "/m/ku6/videourl.php": reply = videoUrl(form, exchange.getRequestHeaders().getFirst("Host")); break;
                    default: send(exchange, 404, new byte[0]); return;
                }
            }
        } catch (RuntimeException e) {
            reply = json("returncode", "500", "message", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
    }

    private String newUser(Map<String, String> form) {
        String openudid = form.getOrDefault("openudid", "");
        if (openudid.isEmpty()) {
            return json("returncode", "001", "message", "openudid missing");
        }
        devices.add(openudid);
        return json("returncode", "000");
    }

    private String saveUserInfo(Map<String, String> form) {
        for (String field : new String[] {"openudid", "username", "sex", "address", "zip", "mobile",
                "is_ba", "wantba", "province", "city", "region"}) {
            if (form.getOrDefault(field, "").isEmpty()) {
                return json("returncode", "002", "message", field + " missing");
            }
        }
        addresses.put(form.get("openudid"), form);
        return json("returncode", "000", "message", "saved");
    }

    private synchronized String lottery(Map<String, String> form) {
        String openudid = form.getOrDefault("openudid", "");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (openudid.isEmpty() || today.equals(lastDraw.get(openudid))) {
            return json("returncode", "003", "message", "one draw a day");
        }
        lastDraw.put(openudid, today);
        boolean win = prizesLeft > 0;
        if (win) {
            prizesLeft--;
        }
        return json("returncode", "000", "win", win ? "y" : "n");
    }

    private synchronized String createVideo(Map<String, String> form, String host) {
        String filesize = form.getOrDefault("filesize", "");
        String sid = UUID.randomUUID().toString();
        String vid = String.valueOf(++lastVid);
        uploads.put(sid, new String[] {vid, filesize});
        return json("uploadUrl", "http://" + host + "/upload", "sid", sid, "vid", vid, "ext", "mp4",
                "SndaAccessKeyId", ACCESS_KEY_ID, "SignatureMethod", "HmacSHA1",
                "Signature", sign(sid + ":" + filesize));
    }

    private String upload(Map<String, String> query, String contentType, byte[] body) {
        String sid = query.getOrDefault("sid", "");
        String[] upload = uploads.get(sid);
        if (upload == null || !sign(sid + ":" + query.get("filesize")).equals(query.get("Signature"))) {
            return json("code", "403");
        }
        byte[] file = filePart(contentType, body);
        if (file == null || !String.valueOf(file.length).equals(upload[1])) {
            return json("code", "400");
        }
        uploads.remove(sid);
        videos.put(upload[0], file);
        return json("code", "200");
    }

    private String videoUrl(Map<String, String> form, String host) {
        String vid = form.getOrDefault("vid", "");
        if (!videos.containsKey(vid)) {
            return json("returncode", "004", "message", "not uploaded");
        }
        return json("returncode", "000", "marykanurl", "http://" + host + "/v/" + vid);
    }

    /** The content of the multipart part named "file", or null. */
    private static byte[] filePart(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] boundary = ("--" + contentType.substring(at + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, start + boundary.length);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A flat JSON object of the given names and string values. */
    private static String json(String... namesAndValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            out.append(i == 0 ? "\"" : ",\"").append(namesAndValues[i]).append("\":\"")
                    .append(namesAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return out.append('}').toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] reply) throws IOException {
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
