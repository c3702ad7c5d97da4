/*
 * STAND-IN endpoints of the network task layer (part of the loopback server stand-in, see
 * StandInServer): server time (uris[9]), status (uris[32]), statistics log (uris[17], uris[18]),
 * crash log upload (uris[19]), cloud candidates (HTTP uris[11] and the UDP packet endpoint, from a
 * small table held here or handed in) and file downloads of data handed in under "file:<path>".
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NetworkEndpoints {
    /** Handed data: server time in seconds (Long); default the current time. */
    public static final String TIME = "network.time";
    /** Handed data: the status StatusRequestTask reads (Integer); default 0. */
    public static final String STATUS = "network.status";
    /** Kept data: the records of every crash-log upload, tag -> data (List of Map). */
    public static final String CRASH_UPLOADS = "network.crashUploads";
    /** Handed data: a download's bytes under "file:" + path, e.g. "file:/files/a.bin". */
    public static final String FILE = "file:";
    /** Handed data: Last-Modified millis of a download under "modified:" + path (Long). */
    public static final String MODIFIED = "modified:";

    /**
     * Handed data: cloud candidates, input -> candidate (Map of String); default CLOUD_WORDS. The input
     * is what CloudInputClient sends: upper-case pinyin letters, "a|b" shuangpin or nine-key letter
     * groups, one per key ("mno,ghi"), which match a pinyin with one letter in each group.
     */
    public static final String CLOUD = "network.cloud";
    /** The candidates the stand-in holds when none are handed in. */
    static final Map<String, String> CLOUD_WORDS = new LinkedHashMap<>();

    static {
        CLOUD_WORDS.put("NIHAO", "\u4f60\u597d");
        CLOUD_WORDS.put("ZHONGGUO", "\u4e2d\u56fd");
        CLOUD_WORDS.put("DIANSHI", "\u7535\u89c6");
    }

    private NetworkEndpoints() {
    }

    static void register(StandInServer s) {
        s.on("/time", r -> {
            Long seconds = s.get(TIME);
            long now = seconds != null ? seconds : System.currentTimeMillis() / 1000;
            return StandInServer.Reply.json("{\"actime\":\"" + now + "\"}");
        });
        s.on("/status", r -> {
            Integer status = s.get(STATUS);
            return StandInServer.Reply.json("{\"status\":" + (status != null ? status : 0) + "}");
        });
        // statistics: the program ignores the answer
        s.on("/log", r -> StandInServer.Reply.json("{}"));
        s.on("/upload/log", r -> StandInServer.Reply.json("{}"));
        s.on("/upload/crash", r -> {
            StandInServer.Part part = r.parts.get("bn3");
            if (part == null) {
                return StandInServer.Reply.status(400);
            }
            Map<String, byte[]> records = parseRecords(part.data);
            if (records == null) {
                return StandInServer.Reply.status(400);
            }
            synchronized (s) {
                List<Map<String, byte[]>> uploads = s.get(CRASH_UPLOADS);
                if (uploads == null) {
                    uploads = new ArrayList<>();
                    s.put(CRASH_UPLOADS, uploads);
                }
                uploads.add(records);
            }
            return StandInServer.Reply.json("{\"status\":1}");
        });
        // cloud candidates over HTTP (used when a proxy is set): \\uXXXX escapes, as resultcoding=unicode asks
        s.on("/cloud", r -> StandInServer.Reply.text(cloudReply(s, r.param("input"), true)));
        // cloud candidates over UDP: 12-byte header (version, session, checksum, length), body XOR 0xAD
        s.onPacket(packet -> {
            if (packet.length < 12 || packet[0] != 1) {
                return null;
            }
            int len = (packet[10] & 0xff) << 8 | (packet[11] & 0xff);
            if (len > packet.length - 12) {
                return null;
            }
            byte[] body = new byte[len];
            System.arraycopy(packet, 12, body, 0, len);
            int checksum = (packet[6] & 0xff) << 24 | (packet[7] & 0xff) << 16 | (packet[8] & 0xff) << 8
                    | (packet[9] & 0xff);
            if (checksum != lanes(body)) {
                return null;
            }
            xor(body);
            Map<String, String> fields = new LinkedHashMap<>();
            for (String field : new String(body, StandardCharsets.UTF_8).split("\t")) {
                int eq = field.indexOf('=');
                if (eq > 0) {
                    fields.put(field.substring(0, eq), field.substring(eq + 1));
                }
            }
            byte[] answer = cloudReply(s, fields.get("input"), false).getBytes(StandardCharsets.UTF_8);
            xor(answer);
            int chk = lanes(answer);
            byte[] out = new byte[12 + answer.length];
            System.arraycopy(packet, 0, out, 0, 6);
            out[6] = (byte) (chk >>> 24);
            out[7] = (byte) (chk >>> 16);
            out[8] = (byte) (chk >>> 8);
            out[9] = (byte) chk;
            out[10] = (byte) (answer.length >> 8);
            out[11] = (byte) answer.length;
            System.arraycopy(answer, 0, out, 12, answer.length);
            return out;
        });
        s.on("/files/", r -> {
            byte[] file = s.get(FILE + r.path);
            if (file == null) {
                return StandInServer.Reply.status(404);
            }
            Long modified = s.get(MODIFIED + r.path);
            StandInServer.Reply reply = StandInServer.Reply.download(r, file, modified != null ? modified : 0);
            // what DownloadRequest reads of a link: the MD5 as lower-case hex, and the file name
            reply.headers.put("Content-MD5", md5Hex(file));
            reply.headers.put("Content-Disposition",
                    "attachment; filename=\"" + r.path.substring(r.path.lastIndexOf('/') + 1) + "\"");
            return reply;
        });
    }

    /**
     * The cloud reply: status "T" with the candidate and the number of input segments it covers, or
     * status "F" when the input is unknown.
     */
    static String cloudReply(StandInServer s, String input, boolean escaped) {
        Map<String, String> words = s.get(CLOUD);
        Map<String, String> table = words != null ? words : CLOUD_WORDS;
        String word = input == null ? null : input.indexOf(',') > 0 && input.indexOf('|') < 0
                ? nineKeyWord(table, input) : table.get(input);
        if (word == null) {
            return "{\"status\":\"F\",\"errno\":\"1\",\"errmsg\":\"no result\",\"result\":[]}";
        }
        if (escaped) {
            StringBuilder sb = new StringBuilder();
            for (char c : word.toCharArray()) {
                sb.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
            }
            word = sb.toString();
        }
        int segments = input.indexOf('|') > 0 || input.indexOf(',') > 0 ? input.split(",").length : input.length();
        return "{\"status\":\"T\",\"errno\":\"0\",\"errmsg\":\"\",\"result\":[[\"" + word + "\","
                + segments + "]]}";
    }

    /** The word whose pinyin has one letter in each key's group, in order; a "'" group only parts syllables. */
    static String nineKeyWord(Map<String, String> table, String input) {
        List<String> groups = new ArrayList<>();
        for (String group : input.split(",")) {
            if (!group.equals("'")) {
                groups.add(group.toUpperCase(Locale.ROOT));
            }
        }
        for (Map.Entry<String, String> e : table.entrySet()) {
            String pinyin = e.getKey();
            boolean match = pinyin.length() == groups.size();
            for (int i = 0; match && i < pinyin.length(); i++) {
                match = groups.get(i).indexOf(pinyin.charAt(i)) >= 0;
            }
            if (match) {
                return e.getValue();
            }
        }
        return null;
    }

    private static void xor(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= (byte) 0xAD;
        }
    }

    /** XOR of the bytes in four lanes by position, big-endian: the packet checksum. */
    private static int lanes(byte[] data) {
        int[] lane = new int[4];
        for (int i = 0; i < data.length; i++) {
            lane[i & 3] ^= data[i] & 0xff;
        }
        return lane[0] << 24 | lane[1] << 16 | lane[2] << 8 | lane[3];
    }

    static String md5Hex(byte[] data) throws java.security.NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Crash-log records: an 8-byte tag, a 4-byte little-endian length, the data; null if malformed. */
    static Map<String, byte[]> parseRecords(byte[] data) {
        Map<String, byte[]> records = new LinkedHashMap<>();
        int pos = 0;
        while (pos < data.length) {
            if (pos + 12 > data.length) {
                return null;
            }
            String tag = new String(data, pos, 8, StandardCharsets.ISO_8859_1);
            int len = (data[pos + 8] & 0xff) | (data[pos + 9] & 0xff) << 8 | (data[pos + 10] & 0xff) << 16
                    | (data[pos + 11] & 0xff) << 24;
            pos += 12;
            if (len < 0 || pos + len > data.length) {
                return null;
            }
            byte[] record = new byte[len];
            System.arraycopy(data, pos, record, 0, len);
            records.put(tag, record);
            pos += len;
        }
        return records;
    }
}
