package server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in server (see StubServer): stands in for the car site's product servers (the intf-product-*
 * interfaces) and the IT-product lists of the older PConline product tab. Brand list, a brand's series
 * by manufacturer, a series' models, the model/product pages (HTML with the app's pcaction:// hooks, the price of the
 * chosen area), picture lists by category, the choose-by-conditions criteria with counts, and the condition/keyword
 * search (sorted, paged). Everything is computed from data/product.json and the request.
 */
class ProductStub {
    static void register(final StubServer s) {
        // bare: car brands by index letter; <productId>?orderId&itemSize&pageNo: IT-product list of a category
        s.handle("/product/list/", r -> {
            JSONObject d = s.readJson("product.json");
            if (r.path.isEmpty()) {
                r.json(brandSections(s, d));
            } else {
                JSONObject cat = category(d, r.path);
                List<JSONObject> items = cat == null ? new ArrayList<JSONObject>() : products(s, cat);
                sort(items, r.intParam("orderId", 1), true);
                r.json(page(items, r.intParam("pageNo", 1), r.intParam("pageSize", d.optInt("pageSize", 10)),
                        r.intParam("itemSize", 0)));
            }
        });
        s.handle("/product/brand/", r -> {
            JSONObject brand = find(s.readJson("product.json").getJSONArray("brands"), "id", r.path);
            if (brand == null) {
                r.notFound();
                return;
            }
            JSONArray makers = new JSONArray();
            for (JSONObject m : StubServer.items(brand.getJSONArray("manufacturers"))) {
                JSONArray serials = new JSONArray();
                for (JSONObject se : StubServer.items(m.getJSONArray("serials"))) {
                    serials.put(new JSONObject().put("id", se.getInt("id")).put("name", se.getString("name"))
                            .put("count", se.getJSONArray("models").length()).put("photo", s.url(se.getString("photo"))));
                }
                makers.put(new JSONObject().put("name", m.getString("name")).put("serials", serials));
            }
            r.json(new JSONObject().put("manufacturers", makers));
        });
        s.handle("/product/serial/", r -> {
            List<JSONObject> models = new ArrayList<JSONObject>();
            for (JSONObject c : cars(s, s.readJson("product.json"))) {
                if (c.getString("serialId").equals(r.path)) {
                    models.add(c);
                }
            }
            if (models.isEmpty()) {
                r.notFound();
                return;
            }
            JSONObject first = models.get(0);
            JSONArray data = new JSONArray();
            double min = Double.MAX_VALUE, max = 0;
            int photos = 0;
            for (JSONObject c : models) {
                min = Math.min(min, c.getDouble("price"));
                max = Math.max(max, c.getDouble("price"));
                photos += pictures(c, 0).size();
                data.put(new JSONObject().put("id", c.getInt("id")).put("title", c.getString("modelTitle"))
                        .put("price", num(c.getDouble("price")) + "万").put("displacement", c.optString("displacement"))
                        .put("gearBox", c.optString("gearBox")).put("horsePower", c.optString("horsePower"))
                        .put("torquemoment", c.optString("torquemoment")).put("photo", c.getString("photo"))
                        .put("kind", c.getString("kind")).put("size", c.optString("size")));
            }
            r.json(new JSONObject().put("serialGroupName", first.getString("serial")).put("kind", first.getString("kind"))
                    .put("photo", first.getString("serialPhoto")).put("bbsId", String.valueOf(first.optLong("bbsId")))
                    .put("priceRange", (min == max ? num(min) : num(min) + "-" + num(max)) + "万")
                    .put("modelTotal", models.size()).put("photoTotal", photos).put("data", data));
        });
        StubServer.Handler page = r -> {
            JSONObject d = s.readJson("product.json");
            boolean pic = r.path.endsWith("_pic.html");
            String id = pic ? r.path.substring(0, r.path.length() - "_pic.html".length()) : r.path;
            JSONObject item = find(all(s, d), "id", id);
            if (item == null) {
                r.notFound();
            } else {
                r.html(pic ? picturePage(s, item) : detailPage(d, item, r));
            }
        };
        s.handle("/product/model/", page);
        s.handle("/product/page/", page);
        // ?serialGroupId=<serial>|modelId=<model or product>[&typeId=1..4][&pageNo&pageSize]
        s.handle("/product/pictures", r -> {
            String serial = r.param("serialGroupId", null);
            String model = r.param("modelId", "");
            JSONArray data = new JSONArray();
            for (JSONObject it : all(s, s.readJson("product.json"))) {
                if (serial != null ? serial.equals(it.optString("serialId")) : model.equals(it.getString("id"))) {
                    for (String[] p : pictures(it, r.intParam("typeId", 0))) {
                        data.put(new JSONObject().put("smallPath", s.url(p[0])).put("bigPath", s.url(p[1])));
                    }
                }
            }
            int size = r.intParam("pageSize", data.length());
            int from = Math.min(data.length(), (r.intParam("pageNo", 1) - 1) * size);
            JSONArray out = new JSONArray();
            for (int i = from; i < data.length() && i < from + size; i++) {
                out.put(data.get(i));
            }
            r.json(new JSONObject().put("total", data.length()).put("data", out));
        });
        // bare: car criteria; <productId>: criteria of an IT category; counts from the data
        s.handle("/product/criteria/", r -> {
            JSONObject d = s.readJson("product.json");
            JSONObject cat = category(d, r.path);
            if (!r.path.isEmpty() && cat == null) {
                r.notFound();
                return;
            }
            JSONArray defs = cat == null ? d.getJSONArray("carCriteria") : cat.getJSONArray("criteria");
            List<JSONObject> set = cat == null ? cars(s, d) : products(s, cat);
            JSONArray out = new JSONArray();
            for (JSONObject c : StubServer.items(defs)) {
                JSONArray cris = new JSONArray();
                int i = 0;
                for (JSONObject o : StubServer.items(c.getJSONArray("cris"))) {
                    int count = 0;
                    for (JSONObject it : set) {
                        count += matches(it.opt(c.getString("value")), o.getString("value")) ? 1 : 0;
                    }
                    cris.put(new JSONObject().put("name", o.getString("name")).put("value", o.getString("value"))
                            .put("criId", c.getString("value") + "-" + (i++)).put("count", String.valueOf(count)));
                }
                out.put(new JSONObject().put("name", c.getString("name")).put("value", c.getString("value")).put("cris", cris));
            }
            r.json(new JSONObject().put("criterion", out));
        });
        // [/<productId>]?queryJson={"field":["option",..]}|q=<keyword> &pageNo&pageSize&orderId
        s.handle("/product/search", r -> {
            JSONObject d = s.readJson("product.json");
            String productId = r.path.startsWith("/") ? r.path.substring(1) : r.path;
            String q = r.param("q", null);
            List<JSONObject> set;
            if (!productId.isEmpty()) {
                JSONObject cat = category(d, productId);
                set = cat == null ? new ArrayList<JSONObject>() : products(s, cat);
            } else {
                set = q != null ? all(s, d) : cars(s, d);
            }
            String queryJson = r.param("queryJson", "");
            JSONObject query = queryJson.isEmpty() ? new JSONObject() : new JSONObject(queryJson);
            for (Iterator<JSONObject> i = set.iterator(); i.hasNext();) {
                JSONObject it = i.next();
                boolean keep = q == null || it.getString("keywords").toLowerCase().contains(q.trim().toLowerCase());
                for (Iterator<String> keys = query.keys(); keep && keys.hasNext();) {
                    String key = keys.next();
                    JSONArray options = query.getJSONArray(key);
                    boolean any = false;
                    for (int j = 0; j < options.length(); j++) {
                        any |= matches(it.opt(key), options.getString(j));
                    }
                    keep = any;
                }
                if (!keep) {
                    i.remove();
                }
            }
            sort(set, r.intParam("orderId", 1), !productId.isEmpty());
            r.json(page(set, r.intParam("pageNo", 1), r.intParam("pageSize", d.optInt("pageSize", 10)), 0));
        });
    }

    /** {"sections":[{"index":"A","brands":[{"id","name","logo"}]}]}, sections in letter order */
    static JSONObject brandSections(StubServer s, JSONObject d) throws Exception {
        Map<String, JSONArray> byIndex = new TreeMap<String, JSONArray>();
        for (JSONObject b : StubServer.items(d.getJSONArray("brands"))) {
            if (!byIndex.containsKey(b.getString("index"))) {
                byIndex.put(b.getString("index"), new JSONArray());
            }
            byIndex.get(b.getString("index")).put(new JSONObject().put("id", b.getInt("id")).put("name", b.getString("name"))
                    .put("logo", s.url(b.getString("logo"))));
        }
        JSONArray sections = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byIndex.entrySet()) {
            sections.put(new JSONObject().put("index", e.getKey()).put("brands", e.getValue()));
        }
        return new JSONObject().put("sections", sections);
    }

    /** every car model, with its series and brand fields, as one flat item */
    static List<JSONObject> cars(StubServer s, JSONObject d) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject b : StubServer.items(d.getJSONArray("brands"))) {
            for (JSONObject m : StubServer.items(b.getJSONArray("manufacturers"))) {
                for (JSONObject se : StubServer.items(m.getJSONArray("serials"))) {
                    for (JSONObject mo : StubServer.items(se.getJSONArray("models"))) {
                        JSONObject c = new JSONObject(mo.toString());
                        String title = se.getString("name") + " " + mo.getString("title");
                        c.put("id", String.valueOf(mo.getInt("id"))).put("car", true).put("modelTitle", mo.getString("title"))
                                .put("title", title).put("brand", b.getString("name")).put("serial", se.getString("name"))
                                .put("serialId", String.valueOf(se.getInt("id"))).put("serialPhoto", s.url(se.getString("photo")))
                                .put("kind", mo.optString("kind", se.getString("kind"))).put("bbsId", se.optLong("bbsId"))
                                .put("photo", s.url("/img/model-" + mo.getInt("id") + ".png"))
                                .put("url", s.url("/product/model/" + mo.getInt("id")))
                                .put("keywords", b.getString("name") + " " + m.getString("name") + " " + title)
                                .put("items", new JSONArray().put("排量").put(mo.optString("displacement")).put("变速箱")
                                        .put(mo.optString("gearBox")).put("马力").put(mo.optString("horsePower")));
                        out.add(c);
                    }
                }
            }
        }
        return out;
    }

    /** the IT products of a category as flat items */
    static List<JSONObject> products(StubServer s, JSONObject cat) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject p : StubServer.items(cat.getJSONArray("products"))) {
            JSONObject c = new JSONObject(p.toString());
            c.put("id", String.valueOf(p.getInt("id"))).put("title", p.getString("shortName")).put("kind", cat.getString("name"))
                    .put("photo", s.url("/img/product-" + p.getInt("id") + ".png"))
                    .put("url", s.url("/product/page/" + p.getInt("id")))
                    .put("keywords", cat.getString("name") + " " + p.optString("brand") + " " + p.getString("shortName"));
            out.add(c);
        }
        return out;
    }

    static List<JSONObject> all(StubServer s, JSONObject d) throws Exception {
        List<JSONObject> out = cars(s, d);
        for (JSONObject cat : StubServer.items(d.getJSONArray("categories"))) {
            out.addAll(products(s, cat));
        }
        return out;
    }

    static JSONObject category(JSONObject d, String id) throws Exception {
        return find(d.getJSONArray("categories"), "id", id);
    }

    static JSONObject find(JSONArray array, String key, String value) throws Exception {
        return find(java.util.Arrays.asList(StubServer.items(array)), key, value);
    }

    static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) {
            if (o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** an option against a field: "lo_hi" is the range (lo, hi] of a number (hi empty = no limit), else a part of the text */
    static boolean matches(Object field, String option) {
        if (field instanceof Number) {
            double v = ((Number) field).doubleValue();
            String[] range = option.split("_", -1);
            if (range.length != 2) {
                return option.equals(num(v));
            }
            return v > Double.parseDouble(range[0]) && (range[1].isEmpty() || v <= Double.parseDouble(range[1]));
        }
        return field != null && String.valueOf(field).contains(option);
    }

    /** orderId: IT lists 1 hot, 2 least hot, 3 dearest, 4 cheapest, 5 newest, 6 oldest; cars 1 hot, 2 newest, 3 cheapest, 4 dearest */
    static void sort(List<JSONObject> items, int orderId, boolean it) {
        final String[] keys = it ? new String[] {"hot", "hot", "price", "price", "date", "date"} : new String[] {"hot", "date", "price", "price"};
        final boolean[] desc = it ? new boolean[] {true, false, true, false, true, false} : new boolean[] {true, true, false, true};
        final int o = orderId >= 1 && orderId <= keys.length ? orderId - 1 : 0;
        items.sort(new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                Object x = a.opt(keys[o]), y = b.opt(keys[o]);
                int c = x instanceof Number ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
                        : String.valueOf(x).compareTo(String.valueOf(y));
                return desc[o] ? -c : c;
            }
        });
    }

    /** one page in the shape every caller reads (car results, IT lists and searches) */
    static JSONObject page(List<JSONObject> items, int pageNo, int pageSize, int itemSize) throws Exception {
        pageSize = Math.max(1, pageSize);
        JSONArray data = new JSONArray();
        for (int i = (pageNo - 1) * pageSize; i >= 0 && i < items.size() && i < pageNo * pageSize; i++) {
            JSONObject it = items.get(i);
            JSONArray specs = it.getJSONArray("items");
            if (itemSize > 0 && specs.length() > itemSize * 2) {
                JSONArray cut = new JSONArray();
                for (int j = 0; j < itemSize * 2; j++) {
                    cut.put(specs.get(j));
                }
                specs = cut;
            }
            double price = it.getDouble("price");
            data.put(new JSONObject().put("id", it.getInt("id")).put("title", it.getString("title"))
                    .put("shortName", it.getString("title")).put("idxPic", it.getString("photo")).put("photo", it.getString("photo"))
                    .put("items", specs).put("price", price).put("hotNew", it.optInt("hotNew"))
                    .put("noPriceMsg", price == 0 ? "暂无报价" : "").put("url", it.getString("url"))
                    .put("displacement", it.optString("displacement")).put("horsePower", it.optString("horsePower"))
                    .put("gearbox", it.optString("gearBox")).put("kind", it.optString("kind")).put("size", it.optString("size")));
        }
        return new JSONObject().put("total", items.size()).put("pageCount", (items.size() + pageSize - 1) / pageSize)
                .put("pageNo", pageNo).put("pageSize", pageSize).put("data", data);
    }

    /** [small, big] image paths of an item's pictures of one category (typeId 1..4, 0 = all) */
    static List<String[]> pictures(JSONObject it, int typeId) {
        List<String[]> out = new ArrayList<String[]>();
        JSONArray counts = it.optJSONArray("pictures");
        for (int t = 1; counts != null && t <= counts.length(); t++) {
            for (int i = 0; (typeId == 0 || typeId == t) && i < counts.optInt(t - 1); i++) {
                String name = "/img/pic-" + it.optString("id") + "-" + t + "-" + i;
                out.add(new String[] {name + "-s.png", name + ".png"});
            }
        }
        return out;
    }

    /** the model/product page: price in the area of ?areaId= or ?areaName= (default the first area), and the app's hooks */
    static String detailPage(JSONObject d, JSONObject it, StubServer.Request r) throws Exception {
        JSONObject[] areas = StubServer.items(d.getJSONArray("areas"));
        JSONObject area = areas[0];
        JSONArray select = new JSONArray();
        for (JSONObject a : areas) {
            select.put(a.getString("name")).put(a.getString("id"));
            if (r.query.containsKey("areaId") ? a.getString("id").equals(r.param("areaId", ""))
                    : a.getString("name").equals(r.param("areaName", ""))) {
                area = a;
            }
        }
        String id = it.getString("id");
        String unit = it.optBoolean("car") ? "万" : "元";
        double price = it.getDouble("price");
        double local = new BigDecimal(price * (100 - area.optDouble("discount", 0)) / 100).setScale(2, RoundingMode.HALF_UP).doubleValue();
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"/><title>").append(esc(it.getString("title")))
                .append("</title><script>var APP={selectCallback:function(tag,id){location.href='").append(id)
                .append("?areaId='+id;}};function vote(n){document.getElementById('score').innerHTML='您的评分:'+n;}</script>")
                .append("</head><body><h1>").append(esc(it.getString("title"))).append("</h1>");
        h.append("<p id=\"price\">").append(price == 0 ? "暂无报价" : "参考价: " + num(price) + unit).append("</p>");
        if (price != 0) {
            h.append("<p id=\"areaPrice\">").append(esc(area.getString("name"))).append("报价: ").append(num(local)).append(unit).append("</p>");
        }
        JSONArray specs = it.getJSONArray("items");
        for (int i = 0; i + 1 < specs.length(); i += 2) {
            h.append("<p>").append(esc(specs.getString(i))).append(": ").append(esc(specs.getString(i + 1))).append("</p>");
        }
        h.append("<a href=\"pcaction://webview_select?json=")
                .append(enc(new JSONObject().put("tag", "area").put("select", select).toString())).append("\">切换城市</a> ")
                .append("<a href=\"pcaction://webview_pic/").append(id).append("\">图片(").append(pictures(it, 0).size()).append("张)</a> ")
                .append("<a href=\"").append(id).append("_pic.html\">图片浏览</a> ")
                .append("<a href=\"pcaction://webview_pconline_star\">评分</a><span id=\"score\"></span> ")
                .append("<a href=\"pcaction://webview_bbs/pcauto?json=")
                .append(enc(new JSONObject().put("bbsId", it.optLong("bbsId")).toString())).append("\">论坛</a> ")
                .append("<a href=\"pcaction://webview_tel/").append(area.getString("tel")).append("\">经销商电话 ")
                .append(area.getString("tel")).append("</a></body></html>");
        return h.toString();
    }

    /** the pictures page: loadImages() gives the big images, link libimages-<n> opens the n-th */
    static String picturePage(StubServer s, JSONObject it) throws Exception {
        List<String[]> pics = pictures(it, 0);
        JSONArray images = new JSONArray();
        StringBuilder links = new StringBuilder();
        for (int i = 0; i < pics.size(); i++) {
            images.put(new JSONObject().put("image", s.url(pics.get(i)[1])));
            links.append("<a href=\"libimages-").append(i).append("\"><img src=\"").append(s.url(pics.get(i)[0])).append("\"/></a>");
        }
        return "<html><head><meta charset=\"utf-8\"/><title>" + esc(it.getString("title")) + "</title><script>function loadImages(){return '"
                + new JSONObject().put("images", images) + "';}</script></head><body>" + links + "</body></html>";
    }

    static String num(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
