// Backend stand-in (stubs/server): a stand-in for the app maker's servers, for the tests and the start.
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the backend stand-in (a stand-in for the app maker's servers, used by the tests and the
 * start; see Backend). The product catalogue read from stubs/server/data/catalogue.json: stores,
 * categories, brands, products ("P"), store listings ("L") with their price history, coupons;
 * and the work done on it: search, a product's sellers, price series, suggestions.
 */
final class Catalogue {
    static final String IMG = "https://img.pricecompare.example/";
    static final String SITE = "https://m.pricecompare.example/";
    static final int PAGE_SIZE = 20;
    static final int HISTORY_DAYS = 90;

    static final class Store {
        String id, name, type, host, address;
        boolean local() { return type.equals("local"); }
        String logo() { return IMG + "store/" + id + ".png"; }
    }

    static final class Category {
        String id, name, parent;
    }

    static final class Brand {
        String id, name, alias;
    }

    static final class Product {
        String id, name, cat, brand;
        boolean link;
        final List<Listing> sellers = new ArrayList<>();
        String image() { return IMG + "pd/" + id + ".png"; }
        String url() { return SITE + "pd/" + id; }
    }

    static final class Listing {
        String snum, name, cat, brand, time, fee, shop;
        Product pd;
        Store store;
        int price;
        int[][] hist;
        List<String> pay = new ArrayList<>();
        boolean stock = true;
        String image() { return IMG + "l/" + snum + ".png"; }
        String url() { return store.local() ? SITE + "store/" + store.id : "https://" + store.host + "/item/" + snum; }
        boolean online() { return !store.local(); }
        /** Price in effect daysAgo days ago; the latest change point counts from its day on. */
        int priceOn(int daysAgo) {
            int p = hist[0][1];
            for (int[] h : hist) if (h[0] >= daysAgo) p = h[1];
            return p;
        }
    }

    static final class Coupon {
        String id, title, type, content, code;
        Store store;
        int days, qty;
    }

    /** One row of a search result: a product (P) or a single store listing (L). */
    static final class Row {
        Product p;
        Listing l;
        Listing best;
        int price, score;
    }

    final Map<String, Store> stores = new LinkedHashMap<>();
    final Map<String, Category> categories = new LinkedHashMap<>();
    final Map<String, Brand> brands = new LinkedHashMap<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Listing> listings = new LinkedHashMap<>();
    final Map<String, Coupon> coupons = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    Catalogue(Path file) throws Exception {
        Map<String, Object> root = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        for (Object o : (List<Object>) root.get("stores")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Store s = new Store();
            s.id = str(m, "id"); s.name = str(m, "name"); s.type = str(m, "type"); s.host = str(m, "host");
            s.address = str(m, "address");
            stores.put(s.id, s);
        }
        for (Object o : (List<Object>) root.get("categories")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Category c = new Category();
            c.id = str(m, "id"); c.name = str(m, "name"); c.parent = str(m, "parent");
            categories.put(c.id, c);
        }
        for (Object o : (List<Object>) root.get("brands")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Brand b = new Brand();
            b.id = str(m, "id"); b.name = str(m, "name"); b.alias = str(m, "alias");
            brands.put(b.id, b);
        }
        for (Object o : (List<Object>) root.get("products")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Product p = new Product();
            p.id = str(m, "id"); p.name = str(m, "name"); p.cat = str(m, "cat"); p.brand = str(m, "brand");
            p.link = Boolean.TRUE.equals(m.get("link"));
            products.put(p.id, p);
        }
        for (Object o : (List<Object>) root.get("listings")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Listing l = new Listing();
            l.snum = str(m, "snum"); l.name = str(m, "name");
            l.store = stores.get(str(m, "mid"));
            l.pd = products.get(str(m, "pd"));
            l.cat = l.pd != null ? l.pd.cat : str(m, "cat");
            l.brand = l.pd != null ? l.pd.brand : str(m, "brand");
            l.time = str(m, "time"); l.fee = str(m, "fee"); l.shop = str(m, "shop");
            l.price = ((Number) m.get("price")).intValue();
            List<Object> h = (List<Object>) m.get("hist");
            l.hist = new int[h.size()][];
            for (int k = 0; k < h.size(); k++) {
                List<Object> pt = (List<Object>) h.get(k);
                l.hist[k] = new int[]{((Number) pt.get(0)).intValue(), ((Number) pt.get(1)).intValue()};
            }
            if (m.get("pay") != null) for (Object x : (List<Object>) m.get("pay")) l.pay.add((String) x);
            l.stock = !Boolean.FALSE.equals(m.get("stock"));
            if (!l.snum.startsWith(l.store.id) || l.snum.length() != l.store.id.length() + 8)
                throw new IllegalArgumentException("snum must be the merchant id and 8 digits: " + l.snum);
            listings.put(l.snum, l);
            if (l.pd != null) l.pd.sellers.add(l);
        }
        for (Object o : (List<Object>) root.get("coupons")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Coupon c = new Coupon();
            c.id = str(m, "id"); c.title = str(m, "title"); c.type = str(m, "type"); c.content = str(m, "content");
            c.code = str(m, "code"); c.store = stores.get(str(m, "mid"));
            c.days = ((Number) m.get("days")).intValue(); c.qty = ((Number) m.get("qty")).intValue();
            coupons.put(c.id, c);
        }
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? null : v.toString();
    }

    // ---------------------------------------------------------------- offers and prices

    /** The product's cheapest online offer in stock, among the given stores when mids is not empty. */
    Listing cheapest(Product p, Set<String> mids) {
        Listing best = null;
        for (Listing l : p.sellers)
            if (l.online() && l.stock && (mids.isEmpty() || mids.contains(l.store.id)) && (best == null || l.price < best.price))
                best = l;
        return best;
    }

    /** Sorted online or physical offers of a product, cheapest first. */
    List<Listing> offers(Product p, boolean online) {
        List<Listing> r = new ArrayList<>();
        for (Listing l : p.sellers) if (l.online() == online && l.stock) r.add(l);
        r.sort(Comparator.comparingInt((Listing l) -> l.price).thenComparing(l -> l.snum));
        return r;
    }

    /** Daily series, oldest first, of a listing's own price. */
    static int[] series(Listing l) {
        int[] r = new int[HISTORY_DAYS + 1];
        for (int d = HISTORY_DAYS; d >= 0; d--) r[HISTORY_DAYS - d] = l.priceOn(d);
        return r;
    }

    /** Daily series of the lowest online price in stock of a product. */
    static int[] lowestSeries(Product p) {
        int[] r = new int[HISTORY_DAYS + 1];
        for (int d = HISTORY_DAYS; d >= 0; d--) {
            int min = Integer.MAX_VALUE;
            for (Listing l : p.sellers) if (l.online() && l.stock) min = Math.min(min, l.priceOn(d));
            r[HISTORY_DAYS - d] = min == Integer.MAX_VALUE ? 0 : min;
        }
        return r;
    }

    /** A series as {k0:{price,date},...}, oldest first, the last entry being today. */
    static Map<String, Object> seriesJson(int[] prices) {
        List<Object> l = new ArrayList<>();
        LocalDate today = LocalDate.now();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("MM/dd");
        for (int k = 0; k < prices.length; k++)
            l.add(Json.obj("price", "" + prices[k], "date", today.minusDays(prices.length - 1 - k).format(f)));
        return Json.keyed(l);
    }

    // ---------------------------------------------------------------- search

    static Set<String> ids(String csv) {
        Set<String> s = new HashSet<>();
        if (csv != null) for (String t : csv.split(",")) if (!t.trim().isEmpty()) s.add(t.trim());
        return s;
    }

    private static int num(String v) {
        try {
            return v == null || v.trim().isEmpty() ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String text(String name, String cat, String brand) {
        StringBuilder b = new StringBuilder(name);
        Category c = categories.get(cat);
        if (c != null) b.append(' ').append(c.name);
        Brand br = brands.get(brand);
        if (br != null) b.append(' ').append(br.name).append(' ').append(br.alias);
        return b.toString().toLowerCase(Locale.ROOT);
    }

    /** Relevance: 0 when a keyword token is missing, more for tokens in the name itself. */
    private int score(List<String> tokens, String name, String cat, String brand) {
        String all = text(name, cat, brand);
        String n = name.toLowerCase(Locale.ROOT);
        int score = 1;
        for (String t : tokens) {
            if (!all.contains(t)) return 0;
            score += n.contains(t) ? 10 : 3;
        }
        return score;
    }

    private boolean inCategory(String cat, Set<String> cids) {
        if (cids.isEmpty()) return true;
        Category c = categories.get(cat);
        return c != null && (cids.contains(c.id) || cids.contains(c.parent));
    }

    /**
     * The search of SearchFragment (and, with mode linkout or detail, the other offers of the
     * product named by kw): kw, p, cid, mid, bid, lp, hp, st (1 price low to high, 2 high to low,
     * 4 relevance).
     */
    Map<String, Object> search(Map<String, String> q) {
        String kw = q.getOrDefault("kw", "").trim();
        if (kw.equals("null")) kw = "";
        List<String> tokens = new ArrayList<>();
        for (String t : kw.toLowerCase(Locale.ROOT).split("\\s+")) if (!t.isEmpty()) tokens.add(t);
        Set<String> cids = ids(q.get("cid")), mids = ids(q.get("mid")), bids = ids(q.get("bid"));
        int lp = num(q.get("lp")), hp = num(q.get("hp"));
        String st = q.getOrDefault("st", "4");
        String mode = q.getOrDefault("mode", "");
        int page = Math.max(1, num(q.get("p")));

        List<Row> rows = new ArrayList<>();
        Product same = null;
        if (mode.equals("linkout") || mode.equals("detail")) {
            for (Product p : products.values()) if (p.name.equalsIgnoreCase(kw)) same = p;
            if (same == null) for (Listing l : listings.values()) if (l.name.equalsIgnoreCase(kw) && l.pd != null) same = l.pd;
        }
        if (same != null) {
            for (Listing l : offers(same, true)) {
                Row r = new Row();
                r.l = l; r.price = l.price; r.score = 1;
                if (mids.isEmpty() || mids.contains(l.store.id)) rows.add(r);
            }
        } else {
            if (mode.isEmpty()) {
                for (Product p : products.values()) {
                    Row r = new Row();
                    r.p = p;
                    r.score = score(tokens, p.name, p.cat, p.brand);
                    r.best = cheapest(p, mids);
                    if (r.score == 0 || r.best == null) continue;
                    r.price = r.best.price;
                    r.score += 5;
                    if (inCategory(p.cat, cids) && (bids.isEmpty() || bids.contains(p.brand))) rows.add(r);
                }
            }
            for (Listing l : listings.values()) {
                if (!l.online() || !l.stock) continue;
                Row r = new Row();
                r.l = l; r.price = l.price;
                r.score = score(tokens, l.name, l.cat, l.brand);
                if (r.score == 0) continue;
                if ((mids.isEmpty() || mids.contains(l.store.id)) && inCategory(l.cat, cids) && (bids.isEmpty() || bids.contains(l.brand)))
                    rows.add(r);
            }
        }
        rows.removeIf(r -> (lp > 0 && r.price < lp) || (hp > 0 && r.price > hp));
        Comparator<Row> byPrice = Comparator.comparingInt(r -> r.price);
        if (st.equals("1")) rows.sort(byPrice);
        else if (st.equals("2")) rows.sort(byPrice.reversed());
        else rows.sort(Comparator.comparingInt((Row r) -> -r.score).thenComparing(byPrice));

        int total = rows.size();
        if (total == 0)
            return Json.obj("ERR", "1", "ERRMSG", "查無符合的商品", "TOTALCOUNT", "0", "TOTALPAGE", "0",
                    "SYSCONF", Json.obj("page", "" + page, "priceRange", Json.obj("from", "0", "to", "0")));
        int pages = (total + PAGE_SIZE - 1) / PAGE_SIZE;
        List<Object> res = new ArrayList<>();
        for (int k = (page - 1) * PAGE_SIZE; k < Math.min(total, page * PAGE_SIZE); k++) res.add(rowJson(rows.get(k)));
        int min = Integer.MAX_VALUE, max = 0;
        for (Row r : rows) { min = Math.min(min, r.price); max = Math.max(max, r.price); }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ERR", "0");
        out.put("SYSCONF", Json.obj("page", "" + page, "pageSize", "" + PAGE_SIZE,
                "priceRange", Json.obj("from", "" + min, "to", "" + max)));
        out.put("TOTALPAGE", "" + pages);
        out.put("TOTALCOUNT", "" + total);
        out.put("RES", Json.keyed(res));
        out.put("CIDRES", categoryFacet(rows));
        out.put("BIDRES", brandFacet(rows));
        out.put("MIDRES", storeFacet(rows, mids));
        return out;
    }

    private Map<String, Object> rowJson(Row r) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (r.p != null) {
            Listing b = r.best;
            m.put("datatype", "P");
            m.put("ezpdid", r.p.id);
            m.put("pid", r.p.id);
            m.put("id", b.snum);
            m.put("pname", r.p.name);
            m.put("price", "" + r.price);
            m.put("image", r.p.image());
            m.put("linkurl", r.p.link ? b.url() : "N");
            m.put("url", r.p.url());
            m.put("merchant", r.p.link ? b.store.name : "N");
            m.put("merchant_id", b.store.id);
            m.put("time", b.time);
            m.put("fee", b.fee);
            m.put("sellers", "" + offers(r.p, true).size());
        } else {
            Listing l = r.l;
            m.put("datatype", "L");
            m.put("ezpdid", l.pd == null ? "0" : l.pd.id);
            m.put("pid", l.pd == null ? "0" : l.pd.id);
            m.put("id", l.snum);
            m.put("pname", l.name);
            m.put("price", "" + l.price);
            m.put("image", l.image());
            m.put("linkurl", l.url());
            m.put("url", l.url());
            m.put("merchant", l.store.name);
            m.put("merchant_id", l.store.id);
            m.put("time", l.time);
            m.put("fee", l.fee);
        }
        return m;
    }

    private Map<String, Object> categoryFacet(List<Row> rows) {
        Map<String, Integer> count = new LinkedHashMap<>();
        for (Row r : rows) count.merge(r.p != null ? r.p.cat : r.l.cat, 1, Integer::sum);
        List<Object> l = new ArrayList<>();
        for (Category parent : categories.values()) {
            if (!parent.parent.equals("0")) continue;
            List<Object> children = new ArrayList<>();
            int sum = 0;
            for (Category c : categories.values()) {
                Integer n = count.get(c.id);
                if (c.parent.equals(parent.id) && n != null) {
                    children.add(Json.obj("cate_id", c.id, "category", c.name, "isparent", "N", "parent_id", parent.id, "pdcount", n));
                    sum += n;
                }
            }
            if (children.isEmpty()) continue;
            l.add(Json.obj("cate_id", parent.id, "category", parent.name, "isparent", "Y", "parent_id", "0", "pdcount", sum));
            l.addAll(children);
        }
        return Json.keyed(l);
    }

    private Map<String, Object> brandFacet(List<Row> rows) {
        Map<String, Integer> count = new LinkedHashMap<>();
        for (Row r : rows) {
            String b = r.p != null ? r.p.brand : r.l.brand;
            if (b != null) count.merge(b, 1, Integer::sum);
        }
        List<Object> l = new ArrayList<>();
        for (Brand b : brands.values())
            if (count.containsKey(b.id)) l.add(Json.obj("brand_id", b.id, "brand", b.name, "pdcount", count.get(b.id)));
        return Json.keyed(l);
    }

    /** Per store: the rows sold there (a product counts for every store, of those asked for, that offers it). */
    private Map<String, Object> storeFacet(List<Row> rows, Set<String> mids) {
        Map<String, Integer> count = new LinkedHashMap<>();
        for (Row r : rows) {
            if (r.l != null) count.merge(r.l.store.id, 1, Integer::sum);
            else {
                Set<String> seen = new HashSet<>();
                for (Listing l : offers(r.p, true))
                    if ((mids.isEmpty() || mids.contains(l.store.id)) && seen.add(l.store.id)) count.merge(l.store.id, 1, Integer::sum);
            }
        }
        List<Object> l = new ArrayList<>();
        for (Store s : stores.values())
            if (count.containsKey(s.id)) l.add(Json.obj("merchant_id", s.id, "shopname", s.name, "pdcount", count.get(s.id)));
        return Json.keyed(l);
    }

    // ---------------------------------------------------------------- a product's sellers

    /** The seller lists of ProductList: all online offers, the mall stores' offers, the physical stores. */
    Map<String, Object> productList(String id) {
        Product p = products.get(id);
        if (p == null) return Json.obj("code", "404", "message", "product not found");
        List<Object> all = new ArrayList<>(), mall = new ArrayList<>(), local = new ArrayList<>();
        for (Listing l : offers(p, true)) {
            all.add(sellerJson(l));
            if (l.store.type.equals("mall")) mall.add(sellerJson(l));
        }
        for (Listing l : offers(p, false)) local.add(sellerJson(l));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("product", Json.obj("ezpdid", p.id, "pname", p.name, "image", p.image()));
        data.put("sellers", Json.obj("count", all.size(), "data", Json.keyed(all)));
        data.put("localSellers", Json.obj("count", local.size(), "data", Json.keyed(local)));
        data.put("blockMallSellers", Json.keyed(mall));
        return Json.obj("code", "200", "data", data);
    }

    private Map<String, Object> sellerJson(Listing l) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("price", list("" + l.price));
        m.put("merchant_id", list(l.store.id));
        m.put("pid", list(l.pd.id));
        m.put("snum", list(l.snum));
        m.put("pname", list(l.name));
        m.put("url", list(l.url()));
        m.put("originalUrl", list(l.url()));
        m.put("merchant", l.store.name);
        m.put("store", l.shop);
        m.put("image", l.store.logo());
        if (l.store.local()) m.put("address", l.store.address);
        String fee = l.fee == null || l.fee.equals("N") ? null : l.fee.equals("免運") ? l.fee : "運費" + l.fee;
        String time = l.time == null || l.time.equals("F") ? null : "24小時到貨";
        m.put("offer", Json.obj("data", Json.obj("time", time, "fee", fee, "payment", new ArrayList<>(l.pay))));
        return m;
    }

    private static List<Object> list(Object v) {
        List<Object> l = new ArrayList<>();
        l.add(v);
        return l;
    }

    // ---------------------------------------------------------------- suggestions

    /** Catalogue names (products, brands, categories, single listings) containing kw, prefix matches first. */
    List<String> suggest(String kw, int max) {
        String k = kw == null ? "" : kw.trim().toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        if (k.isEmpty()) return names;
        for (Brand b : brands.values()) { names.add(b.name); names.add(b.alias); }
        for (Category c : categories.values()) names.add(c.name);
        for (Product p : products.values()) names.add(p.name);
        for (Listing l : listings.values()) if (l.pd == null && l.online()) names.add(l.name);
        List<String> hits = new ArrayList<>();
        for (String n : names) if (n.toLowerCase(Locale.ROOT).contains(k) && !hits.contains(n)) hits.add(n);
        hits.sort(Comparator.comparingInt((String n) -> n.toLowerCase(Locale.ROOT).startsWith(k) ? 0 : 1)
                .thenComparingInt(String::length));
        return hits.size() > max ? hits.subList(0, max) : hits;
    }
}
