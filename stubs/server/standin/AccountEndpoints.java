/*
 * STAND-IN endpoints of the account server and the cloud dictionary (part of the loopback server
 * stand-in, see StandInServer). A plain sign-in service with these rules:
 * - Accounts are handed in (addAccount) or made by registering with an SMS code; a hand start holds
 *   none. Sign-in (uris[5], user=&pass=&isphone=) is accepted when the name (isphone=0) or the phone
 *   number (isphone=1) belongs to an account and the password (AES-Base64 with the cipher stand-in's
 *   key, as the program sends it) matches; it is refused with errcode 1 (no such account) or 4 (wrong
 *   password). From the third refused password on, the refusal also carries a vcodestr, and the next
 *   sign-ins of that account need verifycode = the digits of the picture at uris[28]+vcodestr
 *   (errcode 6 otherwise). An accepted sign-in issues new random tokens (bduss, ptoken, stoken).
 * - bduss= (uris[5], uris[27]) is accepted while it is a token this server issued.
 * - SMS (uris[23]): an 11-digit number starting with 1 gets a random 6-digit code, printed on
 *   standard output ("SMS to <phone>: <code>") and readable by tests with smsCode(). Checking
 *   (uris[25]) refuses a number already registered (110003) or a password under 6 characters
 *   (110012); registering (uris[24]) needs the code last sent to the number (110031 otherwise).
 * - Cloud dictionary (uris[30] "syn" / "delete", multipart words + ukey = bduss): each account holds
 *   a cloud copy of word lines; a sync adds the uploaded words to it and answers the cloud words the
 *   upload lacked, in the layout SyncRequest.parseHeader/extractSection read (32-hex MD5, 4-byte LE
 *   length, JSON, sections deflated with a 4-byte LE size and AES encrypted); delete empties it.
 *   Status nibbles: bit 4 words checked in, bit 8 words checked out, bit 12 cloud copy deleted.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class AccountEndpoints {
    /** The key of the cipher stand-in (stubs/chiperencoder_v1_2.c): the server shares it. */
    private static final byte[] KEY = "stand-in-aes-key".getBytes(StandardCharsets.US_ASCII);
    private static final String STATE = "account.state";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One account and its cloud copy of the dictionary (word -> line; Chinese and English). */
    public static final class Account {
        public final String name;
        public final String phone;
        public final String password;
        public final String uid;
        public final Map<String, String> cloudCn = new LinkedHashMap<>();
        public final Map<String, String> cloudEn = new LinkedHashMap<>();
        int refused;
        String vcodestr;

        Account(String name, String phone, String password) {
            this.name = name;
            this.phone = phone;
            this.password = password;
            uid = Long.toString(1000000 + RANDOM.nextInt(9000000));
        }
    }

    private static final class State {
        final Map<String, Account> accounts = new LinkedHashMap<>();
        final Map<String, Account> sessions = new LinkedHashMap<>();
        final Map<String, String> sms = new LinkedHashMap<>();
        final Map<String, String> pendingPasswords = new LinkedHashMap<>();
        final Map<String, String> captchas = new LinkedHashMap<>();
    }

    private AccountEndpoints() {
    }

    private static State state(StandInServer s) {
        synchronized (s) {
            State st = s.get(STATE);
            if (st == null) {
                st = new State();
                s.put(STATE, st);
            }
            return st;
        }
    }

    /** Hands in an account (phone may be null). */
    public static Account addAccount(StandInServer s, String name, String phone, String password) {
        State st = state(s);
        synchronized (st) {
            Account a = new Account(name, phone, password);
            st.accounts.put(name, a);
            return a;
        }
    }

    /** Signs the account in as an accepted sign-in does; returns its new bduss. */
    public static String signIn(StandInServer s, String name) {
        State st = state(s);
        synchronized (st) {
            return (String) issue(st, st.accounts.get(name)).get("bduss");
        }
    }

    public static Account account(StandInServer s, String name) {
        State st = state(s);
        synchronized (st) {
            return st.accounts.get(name);
        }
    }

    /** The SMS code last sent to the number, or null. */
    public static String smsCode(StandInServer s, String phone) {
        State st = state(s);
        synchronized (st) {
            return st.sms.get(phone);
        }
    }

    /** The digits drawn in the verification picture of vcodestr, or null. */
    public static String captchaCode(StandInServer s, String vcodestr) {
        State st = state(s);
        synchronized (st) {
            return st.captchas.get(vcodestr);
        }
    }

    static void register(StandInServer s) {
        State st = state(s);
        StandInServer.Endpoint login = r -> {
            synchronized (st) {
                return StandInServer.Reply.json(login(st, r).toString());
            }
        };
        s.on("/account/login", login);
        s.on("/account/login2", login);
        s.on("/account/info", r -> {
            synchronized (st) {
                Account a = st.sessions.get(r.param("bduss"));
                if (a == null) {
                    return StandInServer.Reply.json(error(110, "登录已失效").toString());
                }
                return StandInServer.Reply.json(new J().put("status", 0).put("baiduuid", a.uid)
                        .put("uname", a.name).put("mobile", a.phone == null ? "" : a.phone).put("email", "")
                        .toString());
            }
        });
        s.on("/account/sms", r -> {
            synchronized (st) {
                String phone = r.param("phonenum");
                if (!isPhone(phone)) {
                    return StandInServer.Reply.json(error(103, "手机号格式不正确").toString());
                }
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                st.sms.put(phone, code);
                // The code reaches only standard output and the stored state. No message leaves
                // this process, whereas an SMS service delivers the code to the phone.
                System.out.println("SMS to " + phone + ": " + code);
                return StandInServer.Reply.json("{\"status\":0}");
            }
        });
        s.on("/account/verify", r -> {
            synchronized (st) {
                String fields = r.param("fields");
                if (fields != null && !fields.startsWith("{")) {
                    fields = decryptB64(fields);
                }
                String phone = field(fields, "phonenum");
                String password = field(fields, "password");
                J reply;
                if (!isPhone(phone)) {
                    reply = error(110002, "手机号格式不正确");
                } else if (findPhone(st, phone) != null) {
                    reply = error(110003, "该手机号已注册");
                } else if (password.length() < 6) {
                    reply = error(110012, "密码格式不正确");
                } else {
                    st.pendingPasswords.put(phone, password);
                    reply = new J().put("status", 0);
                }
                return StandInServer.Reply.json(reply.toString());
            }
        });
        s.on("/account/register", r -> {
            synchronized (st) {
                String phone = r.param("phonenum");
                String code = st.sms.get(phone);
                if (code == null || !code.equals(r.param("smscode"))) {
                    return StandInServer.Reply.json(error(110031, "短信验证码错误").toString());
                }
                String password = decryptB64(r.param("passwd"));
                if (password == null) {
                    password = st.pendingPasswords.get(phone);
                }
                if (password == null || findPhone(st, phone) != null) {
                    return StandInServer.Reply.json(error(110003, "该手机号已注册").toString());
                }
                st.sms.remove(phone);
                st.pendingPasswords.remove(phone);
                st.accounts.put(phone, new Account(phone, phone, password));
                return StandInServer.Reply.json("{\"status\":0}");
            }
        });
        s.on("/account/captcha", r -> {
            synchronized (st) {
                String code = st.captchas.get(r.param("vcodestr"));
                return code == null ? StandInServer.Reply.status(404)
                        : new StandInServer.Reply(200, "image/png", picture(code));
            }
        });
        s.on("/sync", r -> {
            StandInServer.Part ukey = r.parts.get("ukey");
            synchronized (st) {
                Account a = ukey == null ? null : st.sessions.get(ukey.text());
                if (a == null) {
                    return StandInServer.Reply.status(403);
                }
                if ("delete".equals(r.param("op"))) {
                    a.cloudCn.clear();
                    a.cloudEn.clear();
                    return StandInServer.Reply.bytes(pack(new J().put("status", 1 << 12), null, null));
                }
                StandInServer.Part words = r.parts.get("words");
                if (!"syn".equals(r.param("op")) || words == null || !checkMd5(words.data)) {
                    return StandInServer.Reply.status(400);
                }
                byte[] d = words.data;
                int hl = le(d, 32);
                String head0 = new String(d, 36, hl, StandardCharsets.UTF_8);
                int cn = Integer.parseInt(field(head0, "cn"));
                int en = Integer.parseInt(field(head0, "en"));
                int at = 36 + hl;
                int[] counts = new int[2];
                String outCn = merge(a.cloudCn, open(d, at, cn), counts);
                String outEn = merge(a.cloudEn, open(d, at + cn, en), counts);
                int status = (counts[0] > 0 ? 1 << 4 : 0) | (counts[1] > 0 ? 1 << 8 : 0);
                String example = "";
                for (String w : a.cloudCn.keySet()) {
                    if (outCn.contains(w + "\t")) {
                        example = w;
                        break;
                    }
                }
                J head = new J().put("status", status)
                        .put("version", (int) (System.currentTimeMillis() / 1000))
                        .put("checkin_num", counts[0]).put("checkout_num", counts[1])
                        .put("checkout_example", example);
                return StandInServer.Reply.bytes(pack(head, outCn, outEn));
            }
        });
    }

    // ---- sign-in

    private static J login(State st, StandInServer.Request r) throws Exception {
        String bduss = r.param("bduss");
        if (bduss != null) {
            Account a = st.sessions.get(bduss);
            return a == null ? error(110, "登录已失效") : session(bduss, a);
        }
        String user = r.param("user");
        Account a = "1".equals(r.param("isphone")) ? findPhone(st, user) : st.accounts.get(user);
        if (a == null) {
            return error(1, "用户名不存在");
        }
        if (a.vcodestr != null) {
            String code = st.captchas.get(a.vcodestr);
            if (!a.vcodestr.equals(r.param("vcodestr")) || code == null || !code.equals(r.param("verifycode"))) {
                return captcha(st, a, error(6, "验证码错误"));
            }
        }
        if (!a.password.equals(decryptB64(r.param("pass")))) {
            a.refused++;
            J e = error(4, "密码错误");
            return a.refused >= 3 ? captcha(st, a, e) : e;
        }
        a.refused = 0;
        if (a.vcodestr != null) {
            st.captchas.remove(a.vcodestr);
            a.vcodestr = null;
        }
        return issue(st, a);
    }

    private static J captcha(State st, Account a, J e) throws Exception {
        if (a.vcodestr != null) {
            st.captchas.remove(a.vcodestr);
        }
        a.vcodestr = hex(8);
        st.captchas.put(a.vcodestr, String.format("%04d", RANDOM.nextInt(10000)));
        return e.put("vcodestr", a.vcodestr);
    }

    private static J issue(State st, Account a) {
        String bduss = hex(32);
        st.sessions.put(bduss, a);
        return session(bduss, a);
    }

    private static J session(String bduss, Account a) {
        return new J().put("status", 0).put("baiduuid", a.uid).put("bduss", bduss)
                .put("ptoken", hex(16)).put("stoken", hex(16));
    }

    private static J error(int code, String msg) throws Exception {
        return new J().put("status", 1).put("errcode", code).put("msg", msg);
    }

    private static Account findPhone(State st, String phone) {
        for (Account a : st.accounts.values()) {
            if (phone != null && phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    private static String hex(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
        }
        return sb.toString();
    }

    /** Four digits drawn as blocks of a 3x5 grid each, black on white, as a PNG. */
    private static byte[] picture(String code) throws Exception {
        String[] glyphs = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
            "111101111001111"};
        BufferedImage img = new BufferedImage(code.length() * 16 + 4, 24, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, 0xFFFFFF);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            String g = glyphs[code.charAt(i) - '0'];
            for (int k = 0; k < 15; k++) {
                if (g.charAt(k) == '1') {
                    for (int y = 0; y < 4; y++) {
                        for (int x = 0; x < 4; x++) {
                            img.setRGB(4 + i * 16 + (k % 3) * 4 + x, 2 + (k / 3) * 4 + y, 0);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- cloud dictionary

    /** Adds the uploaded lines the cloud lacks (counts[0]); returns the cloud lines the upload lacked. */
    private static String merge(Map<String, String> cloud, String upload, int[] counts) {
        Map<String, String> sent = new LinkedHashMap<>();
        for (String line : upload.split("\r?\n")) {
            String word = line.split("[\t ]", 2)[0];
            if (!word.isEmpty()) {
                sent.put(word, line);
            }
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : cloud.entrySet()) {
            if (!sent.containsKey(e.getKey())) {
                out.append(e.getValue()).append('\n');
                counts[1]++;
            }
        }
        for (Map.Entry<String, String> e : sent.entrySet()) {
            if (cloud.putIfAbsent(e.getKey(), e.getValue()) == null) {
                counts[0]++;
            }
        }
        return out.toString();
    }

    /** The text of an uploaded section: AES, then a 4-byte LE size and a zlib stream. */
    private static String open(byte[] d, int at, int len) throws Exception {
        if (len <= 0) {
            return "";
        }
        byte[] plain = aes(Cipher.DECRYPT_MODE, java.util.Arrays.copyOfRange(d, at, at + len));
        byte[] text = new byte[le(plain, 0)];
        Inflater inf = new Inflater();
        inf.setInput(plain, 4, plain.length - 4);
        inf.inflate(text);
        inf.end();
        return new String(text, StandardCharsets.UTF_8);
    }

    private static byte[] seal(String text) throws Exception {
        if (text == null || text.isEmpty()) {
            return new byte[0];
        }
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        Deflater def = new Deflater();
        def.setInput(plain);
        def.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeLe(out, plain.length);
        byte[] buf = new byte[4096];
        while (!def.finished()) {
            out.write(buf, 0, def.deflate(buf));
        }
        def.end();
        return aes(Cipher.ENCRYPT_MODE, out.toByteArray());
    }

    /** MD5 hex, LE header length, header JSON (with data_len), then the sections. */
    private static byte[] pack(J head, String cn, String en) throws Exception {
        byte[] c = seal(cn);
        byte[] e = seal(en);
        head.put("data_len", new J().put("cn", c.length).put("en", e.length));
        byte[] json = head.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeLe(body, json.length);
        body.write(json);
        body.write(c);
        body.write(e);
        byte[] rest = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(md5(rest).getBytes(StandardCharsets.US_ASCII));
        out.write(rest);
        return out.toByteArray();
    }

    private static boolean checkMd5(byte[] d) throws Exception {
        return d.length > 36 && new String(d, 0, 32, StandardCharsets.US_ASCII)
                .equalsIgnoreCase(md5(java.util.Arrays.copyOfRange(d, 32, d.length)));
    }

    private static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    private static int le(byte[] d, int at) {
        return (d[at] & 0xFF) | (d[at + 1] & 0xFF) << 8 | (d[at + 2] & 0xFF) << 16 | (d[at + 3] & 0xFF) << 24;
    }

    private static void writeLe(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) {
            out.write((v >> (8 * i)) & 0xFF);
        }
    }

    // ---- JSON, the little the endpoints need

    /** A flat JSON object under construction (values: numbers, strings, J). */
    private static final class J {
        private final Map<String, Object> values = new LinkedHashMap<>();

        J put(String k, Object v) {
            values.put(k, v);
            return this;
        }

        Object get(String k) {
            return values.get(k);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(quote(e.getKey())).append(':');
                Object v = e.getValue();
                sb.append(v instanceof String ? quote((String) v) : String.valueOf(v));
            }
            return sb.append('}').toString();
        }

        private static String quote(String s) {
            return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
    }

    /** The value of "key" (a string or a number) in a flat JSON text, or "". */
    static String field(String json, String key) {
        if (json == null) {
            return "";
        }
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(json);
        if (!m.find()) {
            return "";
        }
        return m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(1);
    }

    // ---- the shared cipher

    private static byte[] aes(int mode, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY, "AES"));
        return c.doFinal(in);
    }

    /** AES-Base64 text as the program sends it (already URL-decoded), or null. */
    static String decryptB64(String s) {
        try {
            return new String(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(s.trim())),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
