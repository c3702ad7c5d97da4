/*
 * STAND-IN: the voice recognition server (uris[14], POST /voice), which cannot be had here. Part of
 * the loopback StandInServer. It recognises no speech; its rule:
 *  The program posts each audio chunk (16-bit PCM, 16 kHz mono) as multipart form data with fields
 *  idx (1, 2, ...; the last chunk of a recording negative) and global_key (the 12-character session
 *  id + a 4-character recording key). Audio is collected per global_key.
 *  A chunk with idx > 0 is acknowledged: {"sn", "idxs":[{"result":{"err_no":0,"idx":<idx>}}]}.
 *  The last chunk (idx < 0) is answered with idx -1 and the text handed as TEXT ("voice.text"):
 *  words separated by spaces, each word's alternatives separated by '|', scored 0.9, 0.8, ... in
 *  the order given: "content":[[{"w1":0.9},{"w1b":0.8}],[{"w2":0.9}]]; corpus_no is the count of
 *  audio bytes received for the key. The chunks may come in any order: the last (idx -n) is answered
 *  once the n chunks of its recording have come (or after 3 s). Without handed text, or without audio,
 *  the last chunk's answer has no content (the program reports "no result").
 *  "sn" is the global_key followed by "00", so its characters 12-15 are the recording key (the
 *  program matches them to its pending recordings). A request without global_key or idx gets 400.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replies never depend on what the audio holds: only a byte count and a chunk count per global_key
 * are kept, in maps shared by all requests, and the last chunk's alternatives are scored 0.9, 0.8
 * and so on down to 0.0 at the tenth, whatever was sent.
 */
public final class VoiceEndpoints {
    /** The text the server "recognises" (String, see above). */
    public static final String TEXT = "voice.text";
    /** Map global_key -> audio bytes received (kept by the endpoint). */
    public static final String AUDIO = "voice.audio";

    private VoiceEndpoints() {
    }

    static void register(StandInServer s) {
        Map<String, Integer> audio = new ConcurrentHashMap<>();
        Map<String, Integer> chunks = new ConcurrentHashMap<>();
        s.put(AUDIO, audio);
        s.on("/voice", r -> {
            StandInServer.Part key = r.parts.get("global_key"), idx = r.parts.get("idx"), content = r.parts.get("content");
            if (key == null || idx == null) {
                return StandInServer.Reply.status(400);
            }
            int n = Integer.parseInt(idx.text().trim());
            audio.merge(key.text(), content == null ? 0 : content.data.length, Integer::sum);
            synchronized (chunks) {
                chunks.merge(key.text(), 1, Integer::sum);
                chunks.notifyAll();
                // the program's workers send a recording's chunks at once: the last waits for those before it
                for (long end = System.currentTimeMillis() + 3000; n < 0 && chunks.get(key.text()) < -n
                        && System.currentTimeMillis() < end; ) {
                    chunks.wait(100);
                }
            }
            int bytes = audio.get(key.text());
            StringBuilder b = new StringBuilder("{\"sn\":").append(quote(key.text() + "00"))
                    .append(",\"idxs\":[{\"result\":{\"err_no\":0,\"idx\":").append(n < 0 ? -1 : n);
            String text = s.get(TEXT);
            if (n < 0) {
                b.append(",\"corpus_no\":\"").append(bytes).append('"');
            }
            b.append('}');
            if (n < 0 && text != null && bytes > 0) {
                b.append(",\"content\":[");
                String[] words = text.trim().split(" +");
                for (int w = 0; w < words.length; w++) {
                    String[] alts = words[w].split("\\|");
                    b.append(w > 0 ? ",[" : "[");
                    for (int a = 0; a < alts.length; a++) {
                        b.append(a > 0 ? ",{" : "{").append(quote(alts[a])).append(':').append((9 - a) / 10.0).append('}');
                    }
                    b.append(']');
                }
                b.append(']');
            }
            return StandInServer.Reply.json(b.append("}]}").toString());
        });
    }

    /** A JSON string: non-ASCII and control characters as \\uXXXX. */
    static String quote(String v) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            if (c < 0x20 || c > 0x7e || c == '"' || c == '\\') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
