/*
 * STAND-IN endpoints of the dictionary servers (part of the loopback server stand-in, see
 * StandInServer): fresh words (uris[3]) and their cell (uris[4]), cell update check (uris[1]),
 * cell download (uris[2]), the cell store pages (uris[21]), the bigram dictionary (uris[15]) and the
 * cloud sync of the user's words (uris[16]). The cells are held here in the text format the stand-in engine
 * installs (a "bipt" magic line, a "#cell" header, then "pinyin<TAB>words" lines); tests may hand in
 * others under CELLS and FRESH.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DictEndpoints {
    /** Handed data: the server's cells, id -> Cell (Map); default SAMPLE_CELLS. */
    public static final String CELLS = "dict.cells";
    /** Handed data: the fresh words, newest last (List of FreshWord); default SAMPLE_FRESH. */
    public static final String FRESH = "dict.fresh";
    /** Handed data: the bigram dictionary text ("#gram <version>" first); default SAMPLE_GRAM. */
    public static final String GRAM = "dict.gram";
    /** Handed data: the user's words the cloud holds ("word<TAB>pinyin<TAB>count" lines). */
    public static final String CLOUD_WORDS = "dict.cloudWords";
    /** Kept data: the last dictionary backup uploaded (byte[]). */
    public static final String BACKUP = "dict.backup";
    /** Cells listed per store page. */
    static final int PAGE = 10;

    /** A cell the server offers: its id, version, name and dictionary lines. */
    public static final class Cell {
        public final int id;
        public final int version;
        public final String name;
        public final String lines;

        public Cell(int id, int version, String name, String lines) {
            this.id = id;
            this.version = version;
            this.name = name;
            this.lines = lines;
        }

        /** The downloadable file. */
        byte[] file() {
            return ("bipt\n#cell\t0\t1\t" + id + "\t" + version + "\t" + name + "\tstand-in\t" + name + "\n" + lines)
                    .getBytes(StandardCharsets.UTF_8);
        }
    }

    /** A fresh word: its pinyin (for the cell), the word, a description, a date and a link. */
    public static final class FreshWord {
        public final String pinyin;
        public final String word;
        public final String desc;
        public final String time;
        public final String url;

        public FreshWord(String pinyin, String word, String desc, String time, String url) {
            this.pinyin = pinyin;
            this.word = word;
            this.desc = desc;
            this.time = time;
            this.url = url;
        }
    }

    static final Map<Integer, Cell> SAMPLE_CELLS = new LinkedHashMap<>();
    static final List<FreshWord> SAMPLE_FRESH = new ArrayList<>();
    static final String SAMPLE_GRAM = "#gram 20120820\nni'hao\t你好 朋友\n";

    static {
        SAMPLE_CELLS.put(7, new Cell(7, 2, "城市", "bei'hai\t北海\nxi'hu\t西湖\n"));
        SAMPLE_CELLS.put(8, new Cell(8, 1, "电视", "dian'shi'ju\t电视剧\n"));
        SAMPLE_FRESH.add(new FreshWord("wei'bo", "微博", "短消息网站", "2013-08-08", "http://127.0.0.1/weibo"));
    }

    private DictEndpoints() {
    }

    static void register(StandInServer s) {
        // fresh words newer than the version asked for: {status, wfmaxnums, wfmaxdays, lastversion, words}
        s.on("/freshwords", r -> {
            List<FreshWord> fresh = fresh(s);
            int ver = number(r.param("ver"));
            if (ver >= fresh.size()) {
                return StandInServer.Reply.json("{\"status\":0,\"msg\":\"暂无新的热词\"}");
            }
            StringBuilder words = new StringBuilder();
            for (int i = ver; i < fresh.size(); i++) {
                FreshWord w = fresh.get(i);
                words.append(words.length() > 0 ? "," : "").append("{\"word\":").append(quote(w.word))
                        .append(",\"desc\":").append(quote(w.desc)).append(",\"time\":").append(quote(w.time))
                        .append(",\"url\":").append(quote(w.url)).append('}');
            }
            return StandInServer.Reply.json("{\"status\":1,\"wfmaxnums\":30,\"wfmaxdays\":7,\"lastversion\":"
                    + fresh.size() + ",\"words\":[" + words + "]}");
        });
        // the fresh words as one cell
        s.on("/freshcell", r -> {
            StringBuilder lines = new StringBuilder();
            for (FreshWord w : fresh(s)) {
                lines.append(w.pinyin).append('\t').append(w.word).append('\n');
            }
            return StandInServer.Reply.bytes(new Cell(900, fresh(s).size(), "热词", lines.toString()).file());
        });
        // update check of an installed cell: status > 0 when the server has a newer version. The cloud
        // sync check (CloudSyncDialog) sends the system dictionary version as "wid": any id that is
        // none of the server's cells is let through.
        s.on("/cell/check", r -> {
            Cell c = cells(s).get(number(r.param("wid")));
            if (c == null) {
                return StandInServer.Reply.json("{\"status\":1,\"msg\":\"\"}");
            }
            return StandInServer.Reply.json(c.version > number(r.param("ver")) ? "{\"status\":1,\"msg\":\"\"}"
                    : "{\"status\":0,\"msg\":\"已是最新版本\"}");
        });
        // a cell file; an unknown id answers the error text after '|'
        s.on("/cell/get", r -> {
            Cell c = cells(s).get(number(r.param("wid")));
            return c != null ? StandInServer.Reply.bytes(c.file())
                    : StandInServer.Reply.bytes("error|没有这个词库".getBytes(StandardCharsets.UTF_8));
        });
        // store page N (1-based) of PAGE cells
        s.on("/cell/store", r -> {
            List<Cell> all = new ArrayList<>(cells(s).values());
            int total = Math.max(1, (all.size() + PAGE - 1) / PAGE);
            int page = Math.min(Math.max(1, number(r.param("page"))), total);
            StringBuilder list = new StringBuilder();
            for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) {
                Cell c = all.get(i);
                list.append(list.length() > 0 ? "," : "").append("{\"id\":").append(c.id).append(",\"name\":")
                        .append(quote(c.name)).append(",\"dlink\":\"cell/get?ver=0&wid=").append(c.id).append("\"}");
            }
            return StandInServer.Reply.json("{\"pageinfo\":{\"total\":" + total + ",\"current\":" + page
                    + "},\"cellinfo\":{\"domain\":" + quote(s.base()) + ",\"celllist\":[" + list + "]}}");
        });
        // bigram dictionary: where to fetch it, its MD5 (hex) and size; then the file itself
        s.on("/bigram", r -> {
            byte[] gram = gram(s);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(gram)) {
                md5.append(String.format("%02x", b));
            }
            return StandInServer.Reply.json("{\"status\":1,\"dlink\":" + quote(s.base() + "bigram.txt")
                    + ",\"token\":\"" + md5 + "\",\"filesize\":\"" + gram.length + "\"}");
        });
        s.on("/bigram.txt", r -> StandInServer.Reply.download(r, gram(s), 0));
        // cloud sync of the user's words: keeps the upload (part "dy01", sealed by the program's
        // cipher) and answers the words the cloud holds, as a "bipt" file of "word<TAB>pinyin<TAB>count" lines
        s.on("/cell/backup", r -> {
            StandInServer.Part part = r.parts.get("dy01");
            if (part != null) {
                s.put(BACKUP, part.data);
            }
            String words = s.get(CLOUD_WORDS);
            return StandInServer.Reply.bytes(("bipt\n" + (words != null ? words : "微博\twei'bo\t1\n"))
                    .getBytes(StandardCharsets.UTF_8));
        });
    }

    static Map<Integer, Cell> cells(StandInServer s) {
        Map<Integer, Cell> cells = s.get(CELLS);
        return cells != null ? cells : SAMPLE_CELLS;
    }

    static List<FreshWord> fresh(StandInServer s) {
        List<FreshWord> fresh = s.get(FRESH);
        return fresh != null ? fresh : SAMPLE_FRESH;
    }

    static byte[] gram(StandInServer s) {
        String gram = s.get(GRAM);
        return (gram != null ? gram : SAMPLE_GRAM).getBytes(StandardCharsets.UTF_8);
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\');
            }
            b.append(c < ' ' ? ' ' : c);
        }
        return b.append('"').toString();
    }
}
