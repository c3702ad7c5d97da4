/*
 * STAND-IN endpoints of the notification area (part of the loopback server stand-in, see
 * StandInServer): the notice feed (uris[8], NotiStatsRequest) and the application update check
 * (uris[0], UpdateRequest type 5), and application links as notices and the update screen type 17
 * give them out (/apps/NAME, redirecting to the download /files/NAME). All answer from data handed in.
 */
package standin;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public final class NotiEndpoints {
    /** Handed data: the feed JSON text served to a valid report (String); default "{}" (no items). */
    public static final String FEED = "noti.feed";
    /** Kept data: the report JSON of every feed request, "noti=" stripped (List of String). */
    public static final String REPORTS = "noti.reports";
    /** Handed data: the newest application version code (Integer); no update when absent. */
    public static final String APP_CODE = "noti.appCode";
    /** Handed data: its version name (String). */
    public static final String APP_NAME = "noti.appName";
    /** Handed data: the path under /files/ holding its package (handed as "file:/files/NAME"). */
    public static final String APP_FILE = "noti.appFile";

    /** Handed data: while this CountDownLatch is not released, /apps/ links wait (a slow link), at most 20 s. */
    public static final String HOLD = "noti.hold";

    private NotiEndpoints() {
    }

    static void register(StandInServer s) {
        // the client posts "noti=" + its JSON report (device, versions, cells); a body that is not a
        // report is refused, so a client that sends nothing gets no feed
        s.on("/noti", r -> {
            String body = r.text();
            if (!"POST".equals(r.method) || !body.startsWith("noti={") || !body.endsWith("}")
                    || r.param("sp") == null) {
                return StandInServer.Reply.status(400);
            }
            synchronized (s) {
                List<String> reports = s.get(REPORTS);
                if (reports == null) {
                    reports = new ArrayList<>();
                    s.put(REPORTS, reports);
                }
                reports.add(body.substring(5));
            }
            String feed = s.get(FEED);
            return StandInServer.Reply.json(feed != null ? feed : "{}");
        });
        // an application link: resolves (302) to the download of the handed file of that name
        s.on("/apps/", r -> {
            java.util.concurrent.CountDownLatch hold = s.get(HOLD);
            if (hold != null) {
                hold.await(20, java.util.concurrent.TimeUnit.SECONDS);
            }
            String name = r.path.substring("/apps/".length());
            if (s.get(NetworkEndpoints.FILE + "/files/" + name) == null) {
                return StandInServer.Reply.status(404);
            }
            StandInServer.Reply moved = StandInServer.Reply.status(302);
            moved.headers.put("Location", s.base() + "files/" + name);
            return moved;
        });
        // update check: offers the handed version when its code is above the client's version_code
        s.on("/update", r -> {
            String code = r.param("version_code");
            Integer newest = s.get(APP_CODE);
            String file = s.get(APP_FILE);
            byte[] apk = file != null ? s.get(NetworkEndpoints.FILE + "/files/" + file) : null;
            if (code == null || r.param("type") == null) {
                return StandInServer.Reply.status(400);
            }
            if (newest == null || apk == null || newest <= Integer.parseInt(code.trim())) {
                return StandInServer.Reply.json("{\"update\":\"0\"}");
            }
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(apk)) {
                md5.append(String.format("%02x", b & 0xff));
            }
            String name = s.get(APP_NAME);
            return StandInServer.Reply.json("{\"update\":\"1\",\"vercode\":\"" + newest
                    + "\",\"version\":\"" + name + "\",\"dlink\":\"" + s.base() + "files/" + file
                    + "\",\"token\":\"" + md5 + "\",\"size\":\"" + apk.length
                    + "\",\"summary\":\"" + name + "\"}");
        });
    }
}
