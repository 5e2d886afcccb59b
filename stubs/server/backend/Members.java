// Backend stand-in (stubs/server): a stand-in for the app maker's servers, for the tests and the start.
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Part of the backend stand-in (a stand-in for the app maker's servers, used by the tests and the
 * start; see Backend). What lives in the server while it runs: members with their passwords,
 * folders, collected items with their price alarms, device tokens, claimed coupons, password
 * tokens, feedback and ratings; and the member, collect, alarm and coupon calls working on it.
 * Callers hold the instance's lock.
 */
final class Members {
    static final String ALL_FOLDER = "全部商品";
    static final String COMPARE_FOLDER = "比價清單";
    static final Pattern EMAIL = Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", Pattern.CASE_INSENSITIVE);

    static final class User {
        int ezid;
        String mail, pwMd5, nick, fid, image;
        final List<Folder> folders = new ArrayList<>();
        final List<Item> items = new ArrayList<>();
        final List<String[]> tokens = new ArrayList<>();
        final Map<String, String> coupons = new LinkedHashMap<>();
        final List<Map<String, Object>> shoplist = new ArrayList<>();
    }

    static final class Folder {
        String id, name;
        boolean fixed;
    }

    /** A collected product (P, id = ezpdid) or store listing (L, id = snum); io 1 = price alarm on. */
    static final class Item {
        String type, id, folderId, name, image;
        int addPrice, wanted;
        long added;
        boolean io, track;
    }

    private static final Set<String> NONE = Collections.emptySet();
    private final Catalogue cat;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Long> adminTokens = new HashMap<>();
    private final Map<String, Integer> couponTaken = new HashMap<>();
    final List<Map<String, Object>> outbox = new ArrayList<>();
    final List<Map<String, Object>> feedback = new ArrayList<>();
    final List<Map<String, Object>> ratings = new ArrayList<>();
    final List<Map<String, Object>> devices = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> deviceShoplists = new HashMap<>();
    private int nextUser = 10001, nextFolder = 501;

    Members(Catalogue cat) {
        this.cat = cat;
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A check value matches the MD5 of text, in either case, with or without leading zeros. */
    static boolean checks(String ck, String text) {
        if (ck == null) return false;
        String m = md5(text);
        return ck.equalsIgnoreCase(m) || ck.equalsIgnoreCase(m.replaceFirst("^0+", ""));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    User user(String uid) {
        try {
            return users.get(Integer.parseInt(uid == null ? "" : uid.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private User byMail(String mail) {
        for (User u : users.values()) if (u.mail != null && u.mail.equalsIgnoreCase(mail)) return u;
        return null;
    }

    private User newUser(String mail, String nick) {
        User u = new User();
        u.ezid = nextUser++;
        u.mail = mail;
        u.nick = nick;
        u.image = Catalogue.IMG + "avatar/" + u.ezid + ".png";
        Folder f = new Folder();
        f.id = "" + nextFolder++;
        f.name = COMPARE_FOLDER;
        f.fixed = true;
        u.folders.add(f);
        users.put(u.ezid, u);
        return u;
    }

    private static Map<String, Object> err(String code, String key, String msg) {
        return Json.obj("ERR", code, key, msg);
    }

    private static Map<String, Object> res(User u, boolean image) {
        Map<String, Object> r = Json.obj("ezid", "" + u.ezid, "mail", u.mail == null ? "(null)" : u.mail, "nick", u.nick);
        if (image) r.put("image", u.image);
        return Json.obj("ERR", "0", "RES", r);
    }

    // ---------------------------------------------------------------- members

    /** app_login.php: lt L logs in, lt N registers; email, pw. */
    Map<String, Object> login(Map<String, String> q) {
        String mail = q.getOrDefault("email", "").trim(), pw = q.getOrDefault("pw", "");
        if (!EMAIL.matcher(mail).matches()) return err("1", "ERRMSG", "電子郵件格式錯誤");
        User u = byMail(mail);
        if ("N".equals(q.get("lt"))) {
            if (u != null) return err("2", "ERRMSG", "此電子郵件已經註冊過了");
            if (pw.length() < 6 || pw.length() > 14) return err("3", "ERRMSG", "密碼長度需為6至14個字元");
            u = newUser(mail, mail.substring(0, mail.indexOf('@')));
            u.pwMd5 = md5(pw);
            return res(u, false);
        }
        if (u == null || u.pwMd5 == null || !u.pwMd5.equals(md5(pw))) return err("1", "ERRMSG", "帳號或密碼錯誤");
        return res(u, false);
    }

    /** app_login_fb.php: type FB, fid, email (or "(null)"), nm. */
    Map<String, Object> loginFb(Map<String, String> q) {
        String fid = q.getOrDefault("fid", "").trim(), mail = q.getOrDefault("email", "(null)").trim();
        if (!"FB".equals(q.get("type")) || fid.isEmpty()) return err("1", "ERRMSG", "登入資料不完整");
        if (!EMAIL.matcher(mail).matches()) mail = null;
        for (User u : users.values()) if (fid.equals(u.fid)) return res(u, true);
        User u = mail == null ? null : byMail(mail);
        if (u == null) u = newUser(mail, q.getOrDefault("nm", "").isEmpty() ? "FB" + fid : q.get("nm"));
        u.fid = fid;
        return res(u, true);
    }

    /** ezapp_email_update.php: email, u, c, ck = md5(c:ez#price:u). */
    Map<String, Object> emailUpdate(Map<String, String> q) {
        User u = user(q.get("u"));
        String mail = q.getOrDefault("email", "").trim();
        if (u == null) return err("1", "MSG", "找不到此帳號");
        if (!checks(q.get("ck"), q.get("c") + ":ez#price:" + q.get("u"))) return err("1", "MSG", "驗證失敗，請重新登入");
        if (!EMAIL.matcher(mail).matches()) return err("2", "MSG", "電子郵件格式錯誤");
        User other = byMail(mail);
        if (other != null && other != u) return err("3", "MSG", "此電子郵件已被其他帳號使用");
        u.mail = mail;
        return res(u, true);
    }

    /** reset_pass.php: email; a reset mail goes to the outbox when the account exists. */
    Map<String, Object> resetPassword(Map<String, String> q) {
        User u = byMail(q.getOrDefault("email", "").trim());
        if (u == null) return err("1", "MSG", "查無此電子郵件");
        outbox.add(Json.obj("to", u.mail, "subject", "重設密碼", "token", UUID.randomUUID().toString()));
        return Json.obj("ERR", "0", "MSG", "重設密碼信已寄出");
    }

    /** shop-api method=admin (password=change): a token for one password change, valid 10 minutes (301 after). */
    Map<String, Object> adminToken() {
        String t = UUID.randomUUID().toString().replace("-", "");
        adminTokens.put(t, now() + 600);
        return Json.obj("status", "200", "ato", t);
    }

    /** shop-api method=profile typ 1: uid, ato, uem, upa = md5(old), unp = md5(new). */
    Map<String, Object> changePassword(Map<String, String> q) {
        String ato = q.getOrDefault("ato", "");
        Long until = adminTokens.get(ato);
        if (until == null || until < now()) return Json.obj("status", "301", "message", "token expired");
        User u = user(q.get("uid"));
        if (u == null || !"1".equals(q.get("typ")) || u.mail == null || !u.mail.equalsIgnoreCase(q.getOrDefault("uem", "")))
            return Json.obj("status", "404", "message", "account not found");
        if (u.pwMd5 == null || !u.pwMd5.equalsIgnoreCase(q.getOrDefault("upa", "")))
            return Json.obj("status", "302", "message", "wrong password");
        String unp = q.getOrDefault("unp", "");
        if (!unp.matches("[0-9a-fA-F]{32}")) return Json.obj("status", "400", "message", "bad new password");
        u.pwMd5 = unp.toLowerCase();
        adminTokens.remove(ato);
        return Json.obj("status", "200", "message", "ok");
    }

    /** app_sendcontact.php: u, cc, subject, email, content, dv. */
    Map<String, Object> contact(Map<String, String> q) {
        if (q.getOrDefault("content", "").trim().isEmpty()) return err("1", "MSG", "請輸入內容");
        feedback.add(new LinkedHashMap<>(q));
        return Json.obj("ERR", "0", "MSG", "感謝您的回饋");
    }

    /** method=comment: typ 1, act 1 score usc (1..5), act 2 opinion uco. */
    Map<String, Object> comment(Map<String, String> q) {
        String act = q.getOrDefault("act", "");
        if (act.equals("1") && !q.getOrDefault("usc", "").matches("[1-5]")) return Json.obj("response", Json.obj("status", "400"));
        if (act.equals("2") && q.getOrDefault("uco", "").trim().isEmpty()) return Json.obj("response", Json.obj("status", "400"));
        if (!act.equals("1") && !act.equals("2")) return Json.obj("response", Json.obj("status", "400"));
        ratings.add(new LinkedHashMap<>(q));
        return Json.obj("response", Json.obj("status", "200", "count", "" + ratings.size()));
    }

    /** regdev_new.php: ue, tk, os. */
    Map<String, Object> registerDevice(Map<String, String> q) {
        if (q.getOrDefault("tk", "").isEmpty()) return err("1", "MSG", "no token");
        devices.removeIf(d -> q.get("tk").equals(d.get("tk")));
        devices.add(new LinkedHashMap<>(q));
        return Json.obj("ERR", "0");
    }

    /** The stores a member can switch on or off (the online stores). */
    Map<String, Object> storeList() {
        List<Object> l = new ArrayList<>();
        for (Catalogue.Store s : cat.stores.values())
            if (!s.local()) l.add(Json.obj("merchant_id", s.id, "storename", s.name));
        return Json.obj("ERR", "0", "RES", Json.keyed(l));
    }

    /** ezapp_shoplist_act2.php: a page kept in the device's shopping list (c). */
    Map<String, Object> shoplistAdd(Map<String, String> q) {
        String c = q.getOrDefault("c", "");
        if (c.isEmpty() || q.getOrDefault("u", "").isEmpty()) return err("1", "ERRMSG", "資料不完整");
        Map<String, Object> e = Json.obj("tit", q.get("tit"), "u", q.get("u"), "pd", q.get("pd"), "url", q.get("url"),
                "img", q.get("img"), "prc", q.get("prc"), "s", q.get("s"), "pal", q.getOrDefault("pal", "N"));
        deviceShoplists.computeIfAbsent(c, k -> new ArrayList<>()).add(e);
        return Json.obj("ERR", "0");
    }

    /** ezapp_shoplist_send.php: the shopping list mailed to em. */
    Map<String, Object> shoplistSend(Map<String, String> q) {
        String em = q.getOrDefault("em", "");
        if (!EMAIL.matcher(em).matches()) return err("1", "ERRMSG", "電子郵件格式錯誤");
        List<Map<String, Object>> l = deviceShoplists.getOrDefault(q.getOrDefault("c", ""), new ArrayList<>());
        outbox.add(Json.obj("to", em, "subject", "購物清單", "items", new ArrayList<Object>(l)));
        return Json.obj("ERR", "0");
    }

    /** app_shoplist_sync.php act gl: the device lists (c, old key oc) join the member's list, which is returned. */
    Map<String, Object> shoplistSync(Map<String, String> q) {
        User u = user(q.get("u"));
        if (u == null) return err("1", "ERRMSG", "找不到此帳號");
        if (!checks(q.get("ck"), q.get("c") + ":ez#price:" + q.get("u"))) return err("1", "ERRMSG", "驗證失敗");
        for (String key : new String[]{q.get("oc"), q.get("c")}) {
            List<Map<String, Object>> l = key == null ? null : deviceShoplists.remove(key);
            if (l != null) u.shoplist.addAll(l);
        }
        return Json.obj("ERR", "0", "RES", Json.keyed(u.shoplist));
    }

    // ---------------------------------------------------------------- coupons

    private String etime(Catalogue.Coupon c) {
        return LocalDate.now().plusDays(c.days).toString();
    }

    private String couponUrl(Catalogue.Coupon c) {
        return "https://" + c.store.host + "/";
    }

    private Map<String, Object> couponCheck(Map<String, String> q) {
        if (!checks(q.get("ck"), q.get("c") + ":CHECK_SALT:" + q.get("u"))) return err("1", "MSG", "驗證失敗");
        return null;
    }

    /** ezapp_coupon_sync_2016.php: c, u, ck → COUPONRES (every coupon, status Y when claimed) and RECEIVERES. */
    Map<String, Object> coupons(Map<String, String> q) {
        Map<String, Object> bad = couponCheck(q);
        if (bad != null) return bad;
        User u = user(q.get("u"));
        List<Object> all = new ArrayList<>(), taken = new ArrayList<>();
        for (Catalogue.Coupon c : cat.coupons.values()) {
            boolean claimed = u != null && u.coupons.containsKey(c.id);
            all.add(Json.obj("coupon_id", c.id, "title", c.title, "shopname", c.store.name, "url", couponUrl(c),
                    "etime", etime(c), "type", c.type, "status", claimed ? "Y" : "N", "content", c.content));
            if (claimed)
                taken.add(Json.obj("coupon_id", c.id, "receive_id", u.ezid + "-" + c.id, "title", c.title,
                        "coupon", u.coupons.get(c.id), "shopname", c.store.name, "url", couponUrl(c)));
        }
        return Json.obj("ERR", "0", "COUPONRES", Json.keyed(all), "RECEIVERES", Json.keyed(taken));
    }

    /** ezapp_coupon_get.php: c, u, cp, ck → RES{coupon (the code), url, title, content, shopname}. */
    Map<String, Object> claimCoupon(Map<String, String> q) {
        Map<String, Object> bad = couponCheck(q);
        if (bad != null) return bad;
        User u = user(q.get("u"));
        Catalogue.Coupon c = cat.coupons.get(q.getOrDefault("cp", ""));
        if (u == null) return err("1", "MSG", "請先登入會員");
        if (c == null || !c.type.equals("3")) return err("2", "MSG", "找不到此好康");
        if (!u.coupons.containsKey(c.id)) {
            int taken = couponTaken.getOrDefault(c.id, 0);
            if (taken >= c.qty) return err("3", "MSG", "好康已被領取完畢");
            couponTaken.put(c.id, taken + 1);
            String tail = Long.toString(Math.abs((long) (u.ezid + ":" + c.id).hashCode()), 36).toUpperCase();
            u.coupons.put(c.id, c.code + "-" + (tail + "000000").substring(0, 6));
        }
        return Json.obj("ERR", "0", "RES", Json.obj("coupon", u.coupons.get(c.id), "url", couponUrl(c), "title", c.title,
                "content", c.content, "shopname", c.store.name));
    }

    /** ezapp_coupon_delete.php: c, u, id (coupon id), ck → the claim is removed. */
    Map<String, Object> deleteCoupon(Map<String, String> q) {
        Map<String, Object> bad = couponCheck(q);
        if (bad != null) return bad;
        User u = user(q.get("u"));
        if (u == null || u.coupons.remove(q.getOrDefault("id", "")) == null) return err("1", "MSG", "找不到此好康");
        couponTaken.merge(q.get("id"), -1, Integer::sum);
        return Json.obj("ERR", "0");
    }

    // ---------------------------------------------------------------- folders and items

    private static Map<String, Object> status(String s) {
        return Json.obj("response", Json.obj("status", s));
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> r = Json.obj("status", "200");
        r.putAll(Json.obj(kv));
        return Json.obj("response", r);
    }

    private Folder folder(User u, String id) {
        for (Folder f : u.folders) if (f.id.equals(id)) return f;
        return null;
    }

    private Item item(User u, String type, String id) {
        for (Item it : u.items) if (it.type.equals(type) && it.id.equals(id)) return it;
        return null;
    }

    private List<Item> itemsIn(User u, String folderId) {
        List<Item> l = new ArrayList<>();
        for (int k = u.items.size() - 1; k >= 0; k--) {
            Item it = u.items.get(k);
            if (folderId == null || it.folderId.equals(folderId)) l.add(it);
        }
        return l;
    }

    private Folder addFolder(User u, String name) {
        Folder f = new Folder();
        f.id = "" + nextFolder++;
        f.name = name;
        u.folders.add(f);
        return f;
    }

    private static String[] csv(Map<String, String> q, String k) {
        return q.getOrDefault(k, "").split(",", -1);
    }

    private static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim().replace(",", ""));
        } catch (Exception e) {
            return dflt;
        }
    }

    private Map<String, Object> folderJson(String id, String name, List<Item> items) {
        List<Object> thumbs = new ArrayList<>();
        for (int k = 0; k < Math.min(3, items.size()); k++) thumbs.add(Json.obj("image", view(items.get(k)).get("image")));
        return Json.obj("id", id, "name", name, "count", "" + items.size(), "list", Json.keyed(thumbs));
    }

    /** The folder list; the all-items folder (id 0) first unless a picker asks (mod 1). */
    private Map<String, Object> folders(User u, boolean picker) {
        List<Object> l = new ArrayList<>();
        if (!picker) l.add(folderJson("0", ALL_FOLDER, itemsIn(u, null)));
        for (Folder f : u.folders) l.add(folderJson(f.id, f.name, itemsIn(u, f.id)));
        return Json.keyed(l);
    }

    /** Puts an item into a folder, or moves it there when it is collected already. */
    private Item collect(User u, Map<String, String> q, String folderId) {
        String type = q.getOrDefault("tty", ""), id = q.getOrDefault("tid", "");
        Item it = item(u, type, id);
        if (it == null) {
            it = new Item();
            it.type = type;
            it.id = id;
            it.name = q.getOrDefault("tna", "");
            it.image = q.getOrDefault("tim", "");
            it.added = now();
            u.items.add(it);
        }
        it.addPrice = num(q.getOrDefault("tpr", ""), it.addPrice);
        it.folderId = folderId;
        return it;
    }

    private boolean known(Map<String, String> q) {
        String type = q.getOrDefault("tty", ""), id = q.getOrDefault("tid", "");
        return (type.equals("P") || type.equals("L")) && !id.isEmpty() && !id.contains(",");
    }

    /** api.pricecompare.example method=album: folders (typ 1) and collected items (typ 2). */
    Map<String, Object> album(Map<String, String> q) {
        User u = user(q.get("uid"));
        if (u == null) return status("401");
        String op = q.getOrDefault("typ", "") + "/" + q.getOrDefault("act", "");
        boolean mod1 = "1".equals(q.get("mod"));
        String lid = q.getOrDefault("lid", ""), lin = q.getOrDefault("lin", "").trim();
        Folder f = folder(u, lid);
        switch (op) {
            case "1/4":
                return ok("folder", folders(u, mod1));
            case "1/1": {
                if (lin.isEmpty() || lin.equals(ALL_FOLDER)) return status("400");
                Folder n = addFolder(u, lin);
                return ok("folderId", n.id, "folderName", n.name);
            }
            case "1/3":
                if (f == null || f.fixed || lin.isEmpty() || lin.equals(ALL_FOLDER)) return status("400");
                f.name = lin;
                return ok("folderId", f.id, "folderName", f.name);
            case "1/2":
                if (f == null || f.fixed) return status("400");
                u.items.removeIf(it -> it.folderId.equals(f.id));
                u.folders.remove(f);
                return ok();
            case "2/1": {
                if (!known(q)) return status("400");
                if (mod1) {
                    if (lin.isEmpty() || lin.equals(ALL_FOLDER)) return status("400");
                    Folder n = addFolder(u, lin);
                    collect(u, q, n.id);
                    return ok("insertFolder", Json.obj("folderId", n.id, "folderName", n.name));
                }
                if (f == null) return status("404");
                collect(u, q, f.id);
                return ok("folderId", f.id);
            }
            case "2/3": {
                String[] ids = csv(q, "tid"), types = csv(q, "tty");
                Folder to;
                if (mod1) {
                    if (lin.isEmpty() || lin.equals(ALL_FOLDER)) return status("400");
                    to = addFolder(u, lin);
                } else {
                    to = folder(u, q.getOrDefault("lde", ""));
                }
                if (to == null || ids.length != types.length) return status("404");
                int moved = 0;
                for (int k = 0; k < ids.length; k++) {
                    Item it = item(u, types[k], ids[k]);
                    if (it != null) { it.folderId = to.id; moved++; }
                }
                if (moved == 0) return status("404");
                if (mod1) return ok("insertResponse", Json.obj("insertFolder", Json.obj("folderId", to.id, "folderName", to.name)));
                return ok("moved", "" + moved);
            }
            case "2/2": {
                if (mod1) {
                    if (f == null) return status("404");
                    u.items.removeIf(it -> it.folderId.equals(f.id));
                    return ok();
                }
                String[] ids = csv(q, "tid"), types = csv(q, "tty");
                if (ids.length != types.length) return status("400");
                int removed = 0;
                for (int k = 0; k < ids.length; k++) {
                    Item it = item(u, types[k], ids[k]);
                    if (it != null && u.items.remove(it)) removed++;
                }
                return removed == 0 ? status("404") : ok("deleted", "" + removed);
            }
            case "2/4":
                if (f == null) return status("404");
                return ok("data", itemList(itemsIn(u, f.id), ALL), "filter", itemList(itemsIn(u, f.id), ALARM_ON));
            case "2/5":
                return ok("data", itemList(itemsIn(u, null), ALL), "filter", itemList(itemsIn(u, null), ALARM_ON));
            default:
                return status("400");
        }
    }

    /** api.shop-alarm.example method=album: device token (1/5), alarms (2/x) and one alarm (3/x). */
    Map<String, Object> alarm(Map<String, String> q) {
        User u = user(q.get("uid"));
        if (u == null) return status("401");
        String op = q.getOrDefault("typ", "") + "/" + q.getOrDefault("act", "");
        String lid = q.getOrDefault("lid", "");
        switch (op) {
            case "1/5": {
                String dto = q.getOrDefault("dto", "");
                if (dto.isEmpty() || dto.equals("null")) return status("400");
                u.tokens.removeIf(t -> t[0].equals(dto));
                u.tokens.add(new String[]{dto, q.getOrDefault("dty", "")});
                return ok();
            }
            case "2/1": {
                if (!known(q)) return status("400");
                Folder f = folder(u, lid);
                if (f == null) f = u.folders.get(0);
                Item it = collect(u, q, f.id);
                it.io = !"0".equals(q.getOrDefault("tio", "1"));
                it.wanted = num(q.getOrDefault("twa", ""), it.addPrice);
                it.track = "1".equals(q.get("ttr"));
                return ok("listId", f.id);
            }
            case "2/5":
                return ok("data", itemList(itemsIn(u, null), ALARM_ON), "filter", itemList(itemsIn(u, null), REACHED));
            case "2/4":
                if (folder(u, lid) == null) return status("404");
                return ok("data", itemList(itemsIn(u, lid), ALARM_ON), "filter", itemList(itemsIn(u, lid), REACHED));
            case "3/4": {
                Item it = item(u, q.getOrDefault("tty", ""), q.getOrDefault("tid", ""));
                if (it == null) return status("404");
                return ok("data", detail(it));
            }
            case "3/3": {
                if ("1".equals(q.get("mod"))) {
                    String[] ids = csv(q, "tid"), types = csv(q, "tty");
                    if (ids.length != types.length) return status("400");
                    int n = 0;
                    for (int k = 0; k < ids.length; k++) {
                        Item it = item(u, types[k], ids[k]);
                        if (it != null) { it.io = false; n++; }
                    }
                    return n == 0 ? status("404") : ok("changed", "" + n);
                }
                if (!q.containsKey("tid")) return status("400");
                Item it = item(u, q.getOrDefault("tty", ""), q.get("tid"));
                if (it == null) return status("404");
                if (q.containsKey("twa")) {
                    int w = num(q.get("twa"), -1);
                    if (w <= 0) return status("400");
                    it.wanted = w;
                }
                if (q.containsKey("tio")) it.io = !"0".equals(q.get("tio"));
                if (q.containsKey("ttr")) it.track = "1".equals(q.get("ttr"));
                return ok();
            }
            default:
                return status("400");
        }
    }

    static final int ALL = 0, ALARM_ON = 1, REACHED = 2;

    /** Items as k0..k(n-1): all of them, those with the alarm on, or those whose alarm is reached. */
    private Map<String, Object> itemList(List<Item> items, int which) {
        List<Object> l = new ArrayList<>();
        for (Item it : items) {
            if (which != ALL && !it.io) continue;
            Map<String, Object> v = view(it);
            if (which == REACHED && !reached(v)) continue;
            l.add(v);
        }
        return Json.keyed(l);
    }

    @SuppressWarnings("unchecked")
    private static boolean reached(Map<String, Object> v) {
        Map<String, Object> d = (Map<String, Object>) v.get("detail");
        return "1".equals(v.get("io")) && "1".equals(d.get("stock"))
                && Integer.parseInt((String) d.get("price")) <= Integer.parseInt((String) d.get("wanted"));
    }

    /** The offer an alarm watches: the listing itself, or with track (and for products) the product's cheapest. */
    private Catalogue.Listing watched(Item it) {
        if (it.type.equals("P")) {
            Catalogue.Product p = cat.products.get(it.id);
            return p == null ? null : cat.cheapest(p, NONE);
        }
        Catalogue.Listing l = cat.listings.get(it.id);
        if (l == null) return null;
        if (it.track && l.pd != null) return cat.cheapest(l.pd, NONE);
        return l.stock ? l : null;
    }

    /** One collected item with every key the collect and alarm screens read; the wanted price is in detail only. */
    Map<String, Object> view(Item it) {
        Map<String, Object> m = new LinkedHashMap<>();
        Catalogue.Product p = it.type.equals("P") ? cat.products.get(it.id) : null;
        Catalogue.Listing l = it.type.equals("L") ? cat.listings.get(it.id) : p != null ? cat.cheapest(p, NONE) : null;
        boolean inStock = it.type.equals("P") ? l != null : l != null && l.stock;
        m.put("type", it.type);
        m.put("ezpdid", p != null ? p.id : l != null && l.pd != null ? l.pd.id : it.type.equals("P") ? it.id : "0");
        m.put("snum", l != null ? l.snum : it.type.equals("L") ? it.id : "");
        m.put("pname", p != null ? p.name : l != null ? l.name : it.name);
        m.put("price", "" + (l != null ? l.price : it.addPrice));
        m.put("image", p != null ? p.image() : l != null ? l.image() : it.image);
        m.put("stock", inStock ? "1" : "0");
        m.put("io", it.io ? "1" : "0");
        m.put("folderId", it.folderId);
        m.put("merchant", l != null ? l.store.name : "");
        m.put("merchantId", l != null ? l.store.id : "");
        m.put("url", l != null ? l.url() : "");
        m.put("shipping", l != null && l.fee != null ? l.fee : "N");
        m.put("time", "" + it.added);
        m.put("track", it.track ? "1" : "2");
        m.put("originalPrice", "" + it.addPrice);
        Catalogue.Listing w = watched(it);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("stock", w != null ? "1" : "0");
        d.put("wanted", "" + it.wanted);
        d.put("price", "" + (w != null ? w.price : l != null ? l.price : it.addPrice));
        d.put("merchant", w != null ? w.store.name : "");
        d.put("snum", w != null ? w.snum : "");
        d.put("pname", w != null ? w.name : "");
        d.put("image", w != null ? w.image() : "");
        d.put("url", w != null ? w.url() : "");
        d.put("merchantId", w != null ? w.store.id : "");
        d.put("originalPrice", "" + it.addPrice);
        d.put("track", it.track ? "1" : "2");
        m.put("detail", d);
        return m;
    }

    /** The alarm detail: the item (product) and its price series (lock: the item, unlock: the lowest of the product). */
    private Map<String, Object> detail(Item it) {
        Map<String, Object> product = view(it);
        Catalogue.Product p = it.type.equals("P") ? cat.products.get(it.id) : null;
        Catalogue.Listing l = it.type.equals("L") ? cat.listings.get(it.id) : null;
        if (l != null) p = l.pd;
        Object lock = "N", unlock = "N";
        if (l != null) lock = Catalogue.seriesJson(Catalogue.series(l));
        if (p != null) unlock = Catalogue.seriesJson(Catalogue.lowestSeries(p));
        else if (l != null) unlock = lock;
        if (it.type.equals("P")) lock = unlock;
        return Json.obj("product", product, "history", Json.obj("lock", lock, "unlock", unlock));
    }
}
