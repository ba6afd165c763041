/*
 * Each request goes to handle, which picks a reply builder from the Host header and path. The
 * builders read the data folder afresh on every call and return a Reply, or null for a 404; any
 * exception they throw becomes a 500 carrying its text. Unlike the real services, nothing is
 * computed live: provisioning, now playing, song info, web admin config, weather and plain files
 * all come from stored files, and only times and the audio body are generated.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the outside servers the app talks to (app config and static files, Triton
 * provisioning, now playing and NPE, station web admin, Weather Underground, the live streams).
 * Not part of the app: a build step compiles and starts it. It listens on 127.0.0.1:80 (http) and,
 * given a keystore, 127.0.0.1:443 (https), answers each request from the data folder by its Host
 * header and path, and exits when the process that started it exits.
 *
 * Usage: java standin.StandInServer [dataDir] [keystore.p12]
 * Settings: -Dstandin.data, -Dstandin.keystore, -Dstandin.password (default "standin"),
 * -Dstandin.log (append the request lines to this file instead of stdout).
 */
public class StandInServer {
    private static final String STREAM_HOST = "live.stream.example";
    private static final long START_SEC = System.currentTimeMillis() / 1000;
    private static File sData;


    public static void main(String[] args) throws Exception {
        sData = new File(args.length > 0 ? args[0] : System.getProperty("standin.data", "stubs/data"));
        String keystore = args.length > 1 ? args[1] : System.getProperty("standin.keystore");
        char[] password = System.getProperty("standin.password", "standin").toCharArray();
        String log = System.getProperty("standin.log");
        if (log != null) {
            System.setOut(new PrintStream(new FileOutputStream(log, true), true));
        }

        // Ends with the process that started it (the build).
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));

        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            http.createContext("/", StandInServer::handle);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();

            if (keystore != null) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(keystore)) {
                    ks.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);

                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", StandInServer::handle);
                https.setExecutor(Executors.newCachedThreadPool());
                https.start();
            }
        } catch (BindException e) {
            System.err.println("StandInServer: port 80 or 443 is taken (" + e.getMessage() + "), exiting");
            System.exit(1);
        }
        System.out.println("StandInServer: serving " + sData.getAbsolutePath());
    }


    private static void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = (host == null) ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());

        Reply reply;
        try {
            if (path.contains("..")) {
                reply = null;
            } else if (host.equals("playerservices.streamtheworld.com") || path.equals("/api/livestream")) {
                // Provisioning also at whatever host the app config's ProvisioningUri names
                reply = streamTheWorld(path, query);
            } else if (host.equals("pwav4.brivalor.com")) {
                reply = path.equals("/xmlconfig.php") ? file("webadmin/" + name(query.get("callsign")) + ".xml") : null;
            } else if (host.equals("api.wunderground.com")) {
                reply = weather(path);
            } else if (host.equals(STREAM_HOST)) {
                // A real live stream keeps sending; here a mount listed as ok in provisioning.txt
                // gets a finished body of 10 s of silence (10 * 44100 / 1024 = 430 frames of 16
                // bytes, 6880 bytes), and then the response ends.
                reply = "ok".equals(mountStatus(path.substring(1))) ? new Reply("audio/aac", aacSilence(10)) : null;
            } else {
                reply = file("files" + (path.endsWith("/") ? path + "index.html" : path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (reply == null) {
            reply = new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }

        String raw = ex.getRequestURI().getRawQuery();
        System.out.println(ex.getRequestMethod() + " " + host + " " + path + (raw == null ? "" : "?" + raw) + " " + reply.status);

        ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) {
                out.write(reply.body);
            }
        }
    }


    // === playerservices.streamtheworld.com ======================================================

    private static Reply streamTheWorld(String path, Map<String, String> query) throws Exception {
        if (path.equals("/api/livestream")) {
            return provisioning(query.get("mount"));
        } else if (path.equals("/public/nowplaying")) {
            String count = query.get("numberToFetch");
            return nowPlaying(query.get("mountName"), (count == null) ? 10 : Integer.parseInt(count), query.get("eventType"));
        } else if (path.equals("/npe/song")) {
            // The index lists "artist<TAB>title<TAB>song id", one song a line.
            for (String line : lines("npe/songs.tsv")) {
                String[] cols = line.split("\t");
                if (cols.length == 3 && cols[0].equalsIgnoreCase(query.get("artist")) && cols[1].equalsIgnoreCase(query.get("title"))) {
                    return file("npe/song/" + cols[2] + ".json");
                }
            }
            return null;
        } else if (path.startsWith("/npe/")) {
            // /npe/song/<id>, /npe/album/<id>, /npe/artist/<id>, /npe/{album,artist}/<id>/picture/<pid>
            return file(path.substring(1) + ".json");
        }
        return null;
    }


    /** The status of a mount in provisioning.txt ("MOUNT status" lines), null when not listed. */
    private static String mountStatus(String mount) throws IOException {
        for (String line : lines("provisioning.txt")) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length == 2 && cols[0].equals(mount)) {
                return cols[1];
            }
        }
        return null;
    }


    private static Reply provisioning(String mount) throws IOException {
        String status = mountStatus(mount);
        String code = "ok".equals(status) ? "200" : "geoblocked".equals(status) ? "453" : "404";
        String message = "ok".equals(status) ? "OK" : "geoblocked".equals(status) ? "Geoblocked" : "Mount not found";

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<live_stream_config version=\"1.9\"><mountpoints><mountpoint>");
        xml.append("<status><status-code>").append(code).append("</status-code><status-message>").append(message).append("</status-message></status>");
        if (code.equals("200")) {
            xml.append("<servers><server><ip>").append(STREAM_HOST).append("</ip><ports><port>80</port></ports></server></servers>");
        }
        xml.append("<mount>").append(escape(String.valueOf(mount))).append("</mount></mountpoint></mountpoints></live_stream_config>");
        return xml(xml.toString());
    }


    /**
     * The newest events of nowplaying/<mount>.xml (listed newest first). An event without a
     * timestamp started when the next newer one ended, the newest 30 s before the server started;
     * cue_time_start is added from the timestamp when missing.
     */
    private static Reply nowPlaying(String mount, int count, String type) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><nowplaying-info-list>");
        File file = new File(sData, "nowplaying/" + name(mount) + ".xml");
        if (file.isFile()) {
            NodeList events = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("nowplaying-info");
            long timestamp = START_SEC - 30;
            long nextStart = timestamp;
            for (int i = 0; i < events.getLength() && count > 0; i++) {
                Element event = (Element) events.item(i);
                NodeList props = event.getElementsByTagName("property");
                Map<String, String> values = new HashMap<>();
                for (int j = 0; j < props.getLength(); j++) {
                    Element prop = (Element) props.item(j);
                    values.put(prop.getAttribute("name"), prop.getTextContent().trim());
                }
                String duration = values.get("cue_time_duration");
                // Real now-playing history holds recorded times; here an event without a timestamp
                // attribute gets one worked out backwards. The first listed starts at START_SEC -
                // 30, and each older one starts its own cue_time_duration (ms, turned into
                // seconds) before the next newer one. For example, a 180000 ms song listed second
                // starts at START_SEC - 210. Events skipped by the type filter still move this
                // chain, so filtering never shifts the times of the rest.
                timestamp = event.hasAttribute("timestamp") ? Long.parseLong(event.getAttribute("timestamp"))
                        : (i == 0) ? nextStart : nextStart - ((duration == null) ? 0 : Long.parseLong(duration) / 1000);
                nextStart = timestamp;

                String eventType = event.hasAttribute("type") ? event.getAttribute("type") : "track";
                if (type != null && !type.equals(eventType)) {
                    continue;
                }
                count--;
                xml.append("<nowplaying-info type=\"").append(escape(eventType)).append("\" timestamp=\"").append(timestamp).append("\">");
                for (int j = 0; j < props.getLength(); j++) {
                    Element prop = (Element) props.item(j);
                    appendProperty(xml, prop.getAttribute("name"), prop.getTextContent().trim());
                }
                if (!values.containsKey("cue_time_start")) {
                    appendProperty(xml, "cue_time_start", String.valueOf(timestamp * 1000));
                }
                xml.append("</nowplaying-info>");
            }
        }
        return xml(xml.append("</nowplaying-info-list>").toString());
    }


    private static void appendProperty(StringBuilder xml, String name, String value) {
        xml.append("<property name=\"").append(escape(name)).append("\">").append(escape(value)).append("</property>");
    }


    // === api.wunderground.com ===================================================================

    private static final Pattern WEATHER_PATH = Pattern.compile("/api/[^/]+/.*/q/(-?[\\d.]+),(-?[\\d.]+)\\.json");
    private static final Pattern LATITUDE = Pattern.compile("\"latitude\"\\s*:\\s*\"?(-?[\\d.]+)");
    private static final Pattern LONGITUDE = Pattern.compile("\"longitude\"\\s*:\\s*\"?(-?[\\d.]+)");
    private static final Pattern OBSERVATION_EPOCH = Pattern.compile("\"observation_epoch\"\\s*:\\s*\"?(\\d+)");
    private static final Pattern EPOCH = Pattern.compile("(\"(?:observation_)?epoch\"\\s*:\\s*\"?)(\\d+)");


    /**
     * The weather/*.json file whose display_location is nearest to the location asked, with its
     * "epoch" and "observation_epoch" values moved so that the observation is of the current hour.
     */
    private static Reply weather(String path) throws IOException {
        Matcher m = WEATHER_PATH.matcher(path);
        File[] files = new File(sData, "weather").listFiles((dir, n) -> n.endsWith(".json"));
        if (!m.matches() || files == null) {
            return null;
        }
        double lat = Double.parseDouble(m.group(1));
        double lon = Double.parseDouble(m.group(2));

        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (File f : files) {
            String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Matcher latM = LATITUDE.matcher(json);
            Matcher lonM = LONGITUDE.matcher(json);
            if (latM.find() && lonM.find()) {
                double dLat = Double.parseDouble(latM.group(1)) - lat;
                double dLon = (Double.parseDouble(lonM.group(1)) - lon) * Math.cos(Math.toRadians(lat));
                double distance = dLat * dLat + dLon * dLon;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = json;
                }
            }
        }
        if (best == null) {
            return null;
        }

        Matcher observation = OBSERVATION_EPOCH.matcher(best);
        if (observation.find()) {
            // A real feed reports actual times; here every "epoch" and "observation_epoch" value
            // moves by one delta: the start of the current UTC hour minus the stored
            // observation_epoch. If that hour began 7200 s after the stored observation, each
            // value rises by 7200, so their spacing is kept. Keys such as local_epoch do not
            // match, because the pattern needs a quote right before epoch, and they stay as
            // stored.
            long delta = System.currentTimeMillis() / 3600000 * 3600 - Long.parseLong(observation.group(1));
            Matcher epoch = EPOCH.matcher(best);
            StringBuffer shifted = new StringBuffer();
            while (epoch.find()) {
                epoch.appendReplacement(shifted, Matcher.quoteReplacement(epoch.group(1) + (Long.parseLong(epoch.group(2)) + delta)));
            }
            best = epoch.appendTail(shifted).toString();
        }
        return new Reply("application/json; charset=UTF-8", best.getBytes(StandardCharsets.UTF_8));
    }


    // === live.stream.example ====================================================================

    /** ADTS frames of silent AAC-LC (44.1 kHz, stereo). */
    private static byte[] aacSilence(int seconds) {
        byte[] payload = {0x21, 0x00, 0x49, (byte) 0x90, 0x02, 0x19, 0x00, 0x23, (byte) 0x80};
        int length = 7 + payload.length;
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | (length >> 11)), (byte) (length >> 3),
                (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC};
        int frames = seconds * 44100 / 1024;
        byte[] body = new byte[frames * length];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(frame, 0, body, i * length, frame.length);
            System.arraycopy(payload, 0, body, i * length + frame.length, payload.length);
        }
        return body;
    }


    // === Helpers ================================================================================

    private static Reply file(String relativePath) throws IOException {
        File f = new File(sData, relativePath);
        if (!f.isFile()) {
            return null;
        }
        String n = f.getName();
        String ext = n.substring(n.lastIndexOf('.') + 1).toLowerCase();
        String type = ext.equals("json") ? "application/json; charset=UTF-8"
                : ext.equals("xml") ? "text/xml; charset=UTF-8"
                : ext.equals("rss") ? "application/rss+xml; charset=UTF-8"
                : ext.equals("atom") ? "application/atom+xml; charset=UTF-8"
                : ext.equals("html") ? "text/html; charset=UTF-8"
                : ext.equals("txt") ? "text/plain; charset=UTF-8"
                : ext.equals("png") ? "image/png"
                : ext.equals("jpg") ? "image/jpeg"
                : ext.equals("mp3") ? "audio/mpeg"
                : ext.equals("mp4") ? "video/mp4"
                : "application/octet-stream";
        return new Reply(type, Files.readAllBytes(f.toPath()));
    }


    private static List<String> lines(String relativePath) throws IOException {
        File f = new File(sData, relativePath);
        return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
    }


    private static Reply xml(String xml) {
        return new Reply("text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }


    /** Keeps a request value usable as a file name. */
    private static String name(String value) {
        return (value == null) ? "" : value.replaceAll("[^A-Za-z0-9_.-]", "_");
    }


    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }


    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }


    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(String type, byte[] body) {
            this(200, type, body);
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
