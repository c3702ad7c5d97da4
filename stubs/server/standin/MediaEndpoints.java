/*
 * STAND-IN: the multimedia screen's online services (short-link upload, map and place search,
 * network location, blessing list), which cannot be had here. Part of the loopback StandInServer.
 * Rules:
 *  /mm/upload?type=N&verifycode=0|1 (uris[7], multipart "mm" file + "key" AES block + "ukey"):
 *     the key block must decrypt (the cipher stand-in's AES) to 24 bytes that match the file (LE
 *     length, first 8 and last 8 bytes); the file is kept and served at GET /mm/<id>, the reply is
 *     {status:0, msg, dwz: <link>, verifycode: 4 digits when verifycode=1, expired_time}; a
 *     mismatch answers {status:1, msg}.
 *  /shorturl?q=<AES-Base64 query> (uris[6]): "location=lng,lat&width&height&zoom[&addr]" answers
 *     {url, paras, label} of the map at GET /map (a JPEG drawn here: a grid and the centre); with
 *     "query=" it answers {results:[...]} of the handed places (key PLACES: String[] rows of
 *     name, address, lng, lat) whose name or address contains the query, nearest first.
 *  /geo/sdk.php (uris[13], form bloc=<JSON of cell, wifi, gps>): a GPS fix is the answer; else the
 *     average of the handed access points (key APS: Map mac -> "lng,lat") and cells (key CELLS:
 *     Map "mcc-mnc-lac-cid" -> "lng,lat") seen; the answer is {content:{point:{x,y}}}, or
 *     {error:"unknown"} when nothing is known.
 *  /bless/list?size=&lastid=N (uris[33]): the next handed blessing after id N (key BLESSINGS:
 *     String[] rows of name, content, share text), its picture at GET /bless/pic/<id>.png.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class MediaEndpoints {
    public static final String PLACES = "media.places";
    public static final String APS = "media.aps";
    public static final String CELLS = "media.cells";
    public static final String BLESSINGS = "media.blessings";
    /** Map id -> the uploaded file (kept by the upload endpoint). */
    public static final String FILES = "media.files";

    private MediaEndpoints() {
    }

    static void register(StandInServer s) {
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        s.put(FILES, files);
        AtomicInteger ids = new AtomicInteger(1000);
        s.on("/mm/upload", r -> {
            StandInServer.Part mm = r.parts.get("mm"), key = r.parts.get("key");
            byte[] k = key == null ? null : aes(Cipher.DECRYPT_MODE, key.data);
            if (mm == null || k == null || k.length != 24 || !keyMatches(k, mm.data)) {
                return StandInServer.Reply.json("{\"status\":1,\"msg\":\"bad key\"}");
            }
            String id = Integer.toString(ids.incrementAndGet());
            files.put(id, mm.data);
            String code = "1".equals(r.param("verifycode"))
                    ? ",\"verifycode\":\"" + String.format("%04d", Integer.parseInt(id) % 10000) + "\"" : "";
            return StandInServer.Reply.json("{\"status\":0,\"msg\":\"ok\",\"dwz\":" + q(s.base() + "mm/" + id)
                    + code + ",\"expired_time\":" + 7 * 24 * 3600 + "}");
        });
        s.on("/mm/", r -> {
            byte[] f = files.get(r.path.substring(4));
            return f == null ? StandInServer.Reply.status(404) : StandInServer.Reply.bytes(f);
        });
        s.on("/shorturl", r -> {
            String q = new String(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(
                    r.param("q").replace(' ', '+').trim())), StandardCharsets.UTF_8); // '+' comes unencoded
            Map<String, String> p = new java.util.HashMap<>();
            for (String kv : q.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    p.put(kv.substring(0, eq), java.net.URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
            String[] at = p.getOrDefault("location", "").split(",");
            return StandInServer.Reply.json(p.containsKey("query") ? places(s, p.get("query"), at)
                    : "{\"url\":" + q(s.base() + "map") + ",\"paras\":" + q("?center=" + p.get("location")
                            + "&width=" + p.get("width") + "&height=" + p.get("height") + "&zoom=" + p.get("zoom"))
                            + ",\"label\":" + q(URLEncoder.encode(p.getOrDefault("addr", labelOf(s, at)), "UTF-8")) + "}");
        });
        s.on("/map", r -> {
            int w = Integer.parseInt(r.param("width")), h = Integer.parseInt(r.param("height"));
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xF2EFE9));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(0xB0B0B0));
            int step = Math.max(4, 256 >> (18 - Integer.parseInt(r.param("zoom"))));
            for (int i = 0; i < Math.max(w, h); i += step) {
                g.drawLine(i, 0, i, h);
                g.drawLine(0, i, w, i);
            }
            g.setColor(Color.RED);
            g.fillOval(w / 2 - 4, h / 2 - 4, 8, 8);
            return StandInServer.Reply.bytes(jpeg(img));
        });
        s.on("/geo/sdk.php", r -> {
            String bloc = r.param("bloc");
            double[] sum = new double[3];
            Matcher gps = Pattern.compile("\"gps\":\\{([^}]*)\\}").matcher(bloc);
            if (gps.find()) {
                add(sum, field(gps.group(1), "lng") + "," + field(gps.group(1), "lat"));
            } else {
                Map<String, String> aps = s.get(APS), cells = s.get(CELLS);
                Matcher mac = Pattern.compile("\"mac\":\"([0-9a-f]+)\"").matcher(bloc);
                while (aps != null && mac.find()) {
                    add(sum, aps.get(mac.group(1)));
                }
                Matcher c = Pattern.compile("\"cell\":\\{([^}]*)\\}").matcher(bloc);
                if (c.find() && cells != null) {
                    String f = c.group(1);
                    add(sum, cells.get(field(f, "mcc") + "-" + field(f, "mnc") + "-" + field(f, "lac") + "-"
                            + field(f, "cid")));
                }
            }
            return StandInServer.Reply.json(sum[2] == 0 ? "{\"error\":\"unknown\"}"
                    : "{\"content\":{\"point\":{\"x\":" + q(String.valueOf(sum[0] / sum[2])) + ",\"y\":"
                            + q(String.valueOf(sum[1] / sum[2])) + "}}}");
        });
        s.on("/bless/list", r -> {
            String[][] rows = s.get(BLESSINGS);
            int next = r.param("lastid") == null ? 0 : Integer.parseInt(r.param("lastid")) + 1;
            if (rows == null || rows.length == 0) {
                return StandInServer.Reply.json("{}");
            }
            int id = next % rows.length;
            return StandInServer.Reply.json("{\"id\":" + id + ",\"name\":" + q(rows[id][0]) + ",\"content\":"
                    + q(rows[id][1]) + ",\"share_content\":" + q(rows[id][2]) + ",\"pic\":"
                    + q(s.base() + "bless/pic/" + id + ".png") + "}");
        });
        s.on("/bless/pic/", r -> {
            BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xD02020));
            g.fillRoundRect(0, 0, 120, 80, 16, 16);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return StandInServer.Reply.bytes(out.toByteArray());
        });
    }

    /** The places whose name or address holds the query, nearest to `at` first. */
    private static String places(StandInServer s, String query, String[] at) {
        String[][] rows = s.get(PLACES);
        List<String[]> found = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length; i++) {
            if (rows[i][0].contains(query) || rows[i][1].contains(query)) {
                found.add(rows[i]);
            }
        }
        found.sort((a, b) -> Double.compare(distance(at, a), distance(at, b)));
        StringBuilder b = new StringBuilder("{\"results\":[");
        for (String[] p : found) {
            b.append(b.length() > 12 ? "," : "").append("{\"name\":").append(q(p[0])).append(",\"address\":")
                    .append(q(p[1])).append(",\"uid\":").append(q(Integer.toHexString(p[0].hashCode())))
                    .append(",\"distance_readable\":").append(q(Math.round(distance(at, p)) + "m"))
                    .append(",\"location\":").append(q("{\"lng\":\"" + p[2] + "\",\"lat\":\"" + p[3] + "\"}"))
                    .append('}');
        }
        return b.append("]}").toString();
    }

    /** The name of the nearest handed place, or the coordinates. */
    private static String labelOf(StandInServer s, String[] at) {
        String[][] rows = s.get(PLACES);
        String[] best = null;
        for (int i = 0; rows != null && i < rows.length; i++) {
            if (best == null || distance(at, rows[i]) < distance(at, best)) {
                best = rows[i];
            }
        }
        return best != null ? best[0] : String.join(",", at);
    }

    /** Metres between "lng,lat" and a place row (equirectangular; infinite without a position). */
    private static double distance(String[] at, String[] p) {
        if (at.length < 2) {
            return Double.MAX_VALUE;
        }
        double lat = Math.toRadians(Double.parseDouble(at[1]));
        double dx = Math.toRadians(Double.parseDouble(p[2]) - Double.parseDouble(at[0])) * Math.cos(lat);
        double dy = Math.toRadians(Double.parseDouble(p[3]) - Double.parseDouble(at[1]));
        return 6371000 * Math.sqrt(dx * dx + dy * dy);
    }

    /** A JSON string literal. */
    private static String q(String v) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 32) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** A plain field of a flat JSON object's text (quotes dropped), or "". */
    private static String field(String object, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",]*)").matcher(object);
        return m.find() ? m.group(1) : "";
    }

    private static void add(double[] sum, String lngLat) {
        if (lngLat != null) {
            String[] v = lngLat.split(",");
            sum[0] += Double.parseDouble(v[0]);
            sum[1] += Double.parseDouble(v[1]);
            sum[2]++;
        }
    }

    private static boolean keyMatches(byte[] k, byte[] file) {
        int len = (k[0] & 255) | (k[1] & 255) << 8 | (k[2] & 255) << 16 | (k[3] & 255) << 24;
        for (int i = 0; i < 8 && len == file.length; i++) {
            if (k[4 + i] != file[i] || k[12 + i] != file[len - 8 + i]) {
                return false;
            }
        }
        return len == file.length;
    }

    private static byte[] jpeg(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The cipher stand-in's AES (stubs/chiperencoder_v1_2.c); null when the data does not decrypt. */
    private static byte[] aes(int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec("stand-in-aes-key".getBytes(StandardCharsets.US_ASCII), "AES"));
            return c.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
