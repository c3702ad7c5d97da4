/*
 * STAND-IN endpoints of the theme and skin stores and the share service (part of the loopback
 * server stand-in, see StandInServer): theme store pages (uris[20] "/theme/list?tag=T&page=N"),
 * skin store list (uris[29] "/skin/list"), package and thumbnail downloads ("/theme/files/"), and
 * share records (uris[22] "/share?type=..&name=..&iscustom=..[&token=..]").
 * Tests hand packages in (zip bytes, the formats the program reads): THEMES and SKINS. The lists are
 * built from each package's own entries: "info" (Name=...), "desc" (the token, also the file name)
 * and "size" (the thumbnail).
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Serves store pages, downloads and share replies built only from the zip packages tests hand in,
 * so the skin fields are made up rather than kept by a store: downloads is 1000 minus ten per list
 * position (1000, 990, ...), score is always 4.5, desc joins the token and the name, and the
 * thumbnail is the only picture. Every request reopens each handed zip, and a share reply carries
 * the thumbnail of the last package whose name matches.
 */
public final class ThemeEndpoints {
    /** Handed data: theme packages (List of byte[] zips). */
    public static final String THEMES = "themes.themes";
    /** Handed data: skin packages (List of byte[] zips). */
    public static final String SKINS = "themes.skins";
    /** Kept data: the share requests' parameters (List of Map). */
    public static final String SHARES = "themes.shares";
    /** Items per theme store page. */
    static final int PAGE = 6;

    private ThemeEndpoints() {
    }

    /** A package's entries by name. */
    static Map<String, byte[]> entries(byte[] zip) throws Exception {
        Map<String, byte[]> m = new HashMap<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            m.put(e.getName(), StandInServer.readAll(in));
        }
        return m;
    }

    static String text(Map<String, byte[]> m, String name) {
        byte[] b = m.get(name);
        return b == null ? "" : new String(b, StandardCharsets.UTF_8).trim();
    }

    static String nameOf(Map<String, byte[]> m) {
        String info = text(m, "info");
        int i = info.indexOf("Name=");
        return i < 0 ? text(m, "desc") : info.substring(i + 5).split("\n")[0].trim();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** One list item in the store's keys; skins add downloads, score, desc and detail pictures. */
    static String item(byte[] pkg, String ext, boolean skin, int rank) throws Exception {
        Map<String, byte[]> m = entries(pkg);
        String token = text(m, "desc");
        byte[] thumb = m.get("size");
        StringBuilder b = new StringBuilder("{\"name\":").append(quote(nameOf(m)))
                .append(",\"thumb\":").append(quote(token + ".png"))
                .append(",\"thumbsize\":").append(thumb == null ? 0 : thumb.length)
                .append(",\"package\":").append(quote("theme/files/" + token + ext))
                .append(",\"size\":").append(quote((pkg.length + 999) / 1000 + "K"))
                .append(",\"file\":").append(quote(token));
        if (skin) {
            b.append(",\"downloads\":").append(1000 - rank * 10).append(",\"score\":4.5")
                    .append(",\"desc\":").append(quote(text(m, "desc") + ": " + nameOf(m)))
                    .append(",\"pics\":[").append(quote(token + ".png")).append(']');
        }
        return b.append('}').toString();
    }

    static String list(StandInServer s, List<byte[]> pkgs, String ext, boolean skin, int page) throws Exception {
        StringBuilder items = new StringBuilder();
        int from = skin ? 0 : (page - 1) * PAGE;
        int to = skin ? pkgs.size() : Math.min(pkgs.size(), from + PAGE);
        for (int i = from; i < to; i++) {
            items.append(i > from ? "," : "").append(item(pkgs.get(i), ext, skin, i));
        }
        int pages = Math.max(1, (pkgs.size() + PAGE - 1) / PAGE);
        return "{\"data\":{\"domain\":" + quote(s.base()) + ",\"thumbdir\":\"theme/files/thumbs/\",\"list\":["
                + items + "]},\"pageinfo\":{\"current\":" + page + ",\"total\":" + pages
                + "},\"types\":{\"1\":\"\u7cbe\u9009\",\"2\":\"\u98ce\u666f\"}}";
    }

    static List<byte[]> held(StandInServer s, String key) {
        List<byte[]> l = s.get(key);
        return l == null ? new ArrayList<byte[]>() : l;
    }

    /** The package (or its thumbnail, under thumbs/) whose token names the file. */
    static byte[] file(StandInServer s, String name) throws Exception {
        boolean thumb = name.startsWith("thumbs/");
        String base = name.substring(thumb ? 7 : 0, name.lastIndexOf('.'));
        for (String key : new String[] {THEMES, SKINS}) {
            for (byte[] pkg : held(s, key)) {
                Map<String, byte[]> m = entries(pkg);
                if (text(m, "desc").equals(base)) {
                    return thumb ? m.get("size") : pkg;
                }
            }
        }
        return null;
    }

    static void register(StandInServer s) {
        s.on("/theme/list", r -> {
            String page = r.param("page");
            return StandInServer.Reply.json(list(s, held(s, THEMES), ".bdt", false,
                    page == null ? 1 : Integer.parseInt(page)));
        });
        s.on("/skin/list", r -> StandInServer.Reply.json(list(s, held(s, SKINS), ".bds", true, 1)));
        s.on("/theme/files/", r -> {
            byte[] b = file(s, r.path.substring("/theme/files/".length()));
            return b == null ? StandInServer.Reply.status(404) : StandInServer.Reply.download(r, b, 0L);
        });
        // records: [type][u32 LE length][payload]; 1 the share text, 4 the package's thumbnail
        s.on("/share", r -> {
            List<Map<String, String>> shares = s.get(SHARES);
            if (shares == null) {
                shares = new ArrayList<>();
                s.put(SHARES, shares);
            }
            shares.add(new HashMap<>(r.params));
            String name = r.param("name");
            byte[] image = null;
            for (byte[] pkg : held(s, "theme".equals(r.param("type")) ? THEMES : SKINS)) {
                Map<String, byte[]> m = entries(pkg);
                if (nameOf(m).equals(name)) {
                    image = m.get("size");
                }
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(image == null ? 1 : 2);
            record(o, 1, ("\u6211\u5728\u7528\u8f93\u5165\u6cd5\u76ae\u80a4\u300c" + name + "\u300d " + s.base()
                    + "theme/files/" + (r.param("token") == null ? "" : r.param("token"))).getBytes(StandardCharsets.UTF_8));
            if (image != null) {
                record(o, 4, image);
            }
            return StandInServer.Reply.bytes(o.toByteArray());
        });
    }

    static void record(ByteArrayOutputStream o, int type, byte[] data) {
        o.write(type);
        for (int i = 0; i < 4; i++) {
            o.write(data.length >> (8 * i));
        }
        o.write(data, 0, data.length);
    }
}
