// Backend stand-in (stubs/server): a stand-in for the app maker's servers, for the tests and the start.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the backend stand-in (a stand-in for the app maker's servers, used by the tests and the
 * start; see Backend). The web pages the app's web views and Jsoup load (home page, privacy page,
 * product and store pages, the stores' item pages, the app-store page read by EZVersionChecker)
 * and the catalogue's images, drawn as small PNGs.
 */
final class Pages {
    /** The app version the app-store page lists: system property backend.store.version, else this. */
    static final String DEFAULT_STORE_VERSION = "2.0.0";

    private final Catalogue cat;

    Pages(Catalogue cat) {
        this.cat = cat;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"zh-Hant\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
    }

    private static String price(int p) {
        return String.format("$%,d", p);
    }

    /** m.pricecompare.example/indexApp.php: the home tab; products whose lowest price fell most in 30 days. */
    String home() {
        List<Catalogue.Product> ps = new ArrayList<>(cat.products.values());
        ps.removeIf(p -> cat.cheapest(p, Catalogue.ids("")) == null);
        ps.sort((a, b) -> drop(b) - drop(a));
        StringBuilder b = new StringBuilder("<h1>今日降價好物</h1>\n<ul class=\"deals\">\n");
        for (Catalogue.Product p : ps.subList(0, Math.min(8, ps.size()))) {
            Catalogue.Listing l = cat.cheapest(p, Catalogue.ids(""));
            b.append("<li><a href=\"").append(esc(p.url())).append("\"><img src=\"").append(esc(p.image()))
                    .append("\" width=\"64\" height=\"64\" alt=\"\">").append(esc(p.name)).append("</a> <b>")
                    .append(price(l.price)).append("</b> ").append(esc(l.store.name));
            if (drop(p) > 0) b.append(" <span class=\"drop\">30天降").append(price(drop(p))).append("</span>");
            b.append("</li>\n");
        }
        return page("比價首頁", b.append("</ul>").toString());
    }

    private static int drop(Catalogue.Product p) {
        int[] s = Catalogue.lowestSeries(p);
        return s[s.length - 31] - s[s.length - 1];
    }

    /** shopping-site.example/app_privacy.html */
    String privacy() {
        return page("隱私權政策", "<h1>隱私權政策</h1>\n"
                + "<p>本服務僅為提供比價、收藏、降價通知與會員功能而蒐集您提供的電子郵件、暱稱與裝置推播代碼。</p>\n"
                + "<p>您的密碼僅以雜湊值保存；您可隨時於會員頁修改密碼或登出。</p>\n"
                + "<p>我們不會將您的個人資料提供給第三方，但依法令要求者不在此限。</p>");
    }

    /** m.pricecompare.example/pd/<id>: a product and its offers. */
    String product(String id) {
        Catalogue.Product p = cat.products.get(id);
        if (p == null) return null;
        StringBuilder b = new StringBuilder("<h1>" + esc(p.name) + "</h1>\n<img src=\"" + esc(p.image()) + "\" alt=\"\">\n<table>\n");
        for (boolean online : new boolean[]{true, false})
            for (Catalogue.Listing l : cat.offers(p, online))
                b.append("<tr><td>").append(esc(l.store.name)).append("</td><td>").append(price(l.price))
                        .append("</td><td><a href=\"").append(esc(l.url())).append("\">").append(online ? "前往購買" : esc(l.store.address))
                        .append("</a></td></tr>\n");
        return page(p.name + " 比價", b.append("</table>").toString());
    }

    /** m.pricecompare.example/store/<mid>: a store, with its address for a physical store. */
    String store(String mid) {
        Catalogue.Store s = cat.stores.get(mid);
        if (s == null) return null;
        StringBuilder b = new StringBuilder("<h1>" + esc(s.name) + "</h1>\n");
        if (s.address != null) b.append("<p class=\"address\">").append(esc(s.address)).append("</p>\n");
        b.append("<ul>\n");
        for (Catalogue.Listing l : cat.listings.values())
            if (l.store == s && l.stock) b.append("<li>").append(esc(l.name)).append(" ").append(price(l.price)).append("</li>\n");
        return page(s.name, b.append("</ul>").toString());
    }

    /** A store site (its host): "/" lists its items, "/item/<snum>" shows one. */
    String storeSite(Catalogue.Store s, String path) {
        if (path.equals("/") || path.isEmpty()) {
            StringBuilder b = new StringBuilder("<h1>" + esc(s.name) + "</h1>\n<ul>\n");
            for (Catalogue.Listing l : cat.listings.values())
                if (l.store == s) b.append("<li><a href=\"").append(esc(l.url())).append("\">").append(esc(l.name)).append("</a> ")
                        .append(price(l.price)).append("</li>\n");
            return page(s.name + " 線上購物", b.append("</ul>").toString());
        }
        if (!path.startsWith("/item/")) return null;
        Catalogue.Listing l = cat.listings.get(path.substring("/item/".length()));
        if (l == null || l.store != s) return null;
        String body = "<h1>" + esc(l.name) + "</h1>\n<img src=\"" + esc(l.image()) + "\" alt=\"\">\n"
                + "<p class=\"price\">" + price(l.price) + "</p>\n"
                + (l.shop != null ? "<p class=\"shop\">賣家：" + esc(l.shop) + "</p>\n" : "")
                + "<p class=\"fee\">" + (l.fee == null || l.fee.equals("N") ? "" : l.fee.equals("免運") ? "免運費" : "運費 " + esc(l.fee)) + "</p>\n"
                + (l.stock ? "<button>加入購物車</button>" : "<p class=\"soldout\">已售完</p>");
        return page(l.name + " - " + s.name, body);
    }

    /** play.google.com/store/apps/details?id=ez.ezprice2: what EZVersionChecker selects. */
    String appStore(String id) {
        if (!"ez.ezprice2".equals(id)) return null;
        String version = System.getProperty("backend.store.version", DEFAULT_STORE_VERSION);
        // The release notes are not the publisher's real ones: they come from the system property
        // backend.store.notes as a "|"-separated list, falling back to the fixed default below.
        // Each entry is trimmed, blank entries are dropped, and every remaining entry becomes its
        // own recent-change div. The version on the line above likewise comes from
        // backend.store.version rather than from any published release.
        String notes = System.getProperty("backend.store.notes", "新增降價鬧鐘走勢圖|收藏清單可批次搬移|修正部分畫面問題");
        StringBuilder b = new StringBuilder("<h1 itemprop=\"name\">比價 App</h1>\n<div class=\"details-section\">\n");
        b.append("<div itemprop=\"softwareVersion\">").append(esc(version)).append("</div>\n");
        for (String n : notes.split("\\|")) if (!n.trim().isEmpty()) b.append("<div class=\"recent-change\">").append(esc(n.trim())).append("</div>\n");
        return page("比價 App - Apps on Google Play", b.append("</div>").toString());
    }

    /** Any small image: a 48x48 PNG whose colours come from the path, so each image differs. */
    static byte[] png(String path) throws IOException {
        int w = 48, h = 48, seed = path.hashCode();
        int r = 80 + (seed & 0x7f), g = 80 + ((seed >> 8) & 0x7f), bl = 80 + ((seed >> 16) & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                boolean frame = x < 4 || y < 4 || x >= w - 4 || y >= h - 4;
                raw.write(frame ? 255 : r);
                raw.write(frame ? 255 : g);
                raw.write(frame ? 255 : bl);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
