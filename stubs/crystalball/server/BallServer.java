// Stand-in for the app's backend service (can't be had): answers POST /service_ball/ball/<site> from data.json, state in memory.
package crystalball.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BallServer {
    private static final File DIR = new File("stubs/crystalball/server");
    private static final int PAGE_SIZE = 10;
    private static final int SIGN_POINTS = 10;

    private final HttpServer server;
    private final String base;
    private final File uploads;
    private final JsonObject data;
    private final Map<String, JsonObject> products = new LinkedHashMap<>(), topics = new LinkedHashMap<>(),
            users = new LinkedHashMap<>(), mall = new LinkedHashMap<>(), pictures = new LinkedHashMap<>();
    private final List<JsonObject> feedback = new ArrayList<>(), events = new ArrayList<>(), shares = new ArrayList<>();
    private final List<String> asked = new ArrayList<>();
    private int nextUid, nextTid, nextFile;

    /** 在 port 上启动（0 = 任一空闲端口）。 */
    public static BallServer start(int port) throws IOException {
        return new BallServer(port);
    }

    private BallServer(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), UTF_8)).getAsJsonObject();
        index(products, "products", "productid");
        index(topics, "topics", "topicid");
        index(users, "users", "uid");
        index(mall, "mall", "productid");
        index(pictures, "pictures", "pictureid");
        for (String uid : users.keySet()) nextUid = Math.max(nextUid, Integer.parseInt(uid));
        uploads = Files.createTempDirectory("ballserver").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + getPort() + "/";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BallServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("BallServer serving at " + s.base);
    }

    // State the tests check (copies).
    public synchronized JsonObject user(String uid) { return copy(users.get(uid)); }
    public synchronized JsonObject product(String id) { return copy(products.get(id)); }
    public synchronized JsonObject topic(String id) { return copy(topics.get(id)); }
    public synchronized JsonObject mallItem(String id) { return copy(mall.get(id)); }
    public synchronized List<JsonObject> feedback() { return new ArrayList<>(feedback); }
    public synchronized List<JsonObject> events() { return new ArrayList<>(events); }
    public synchronized List<JsonObject> shares() { return new ArrayList<>(shares); }
    /** Sites asked with a valid key, as "site" or "site?pageno=n". */
    public synchronized List<String> asked() { return new ArrayList<>(asked); }

    private void index(Map<String, JsonObject> map, String name, String key) {
        for (JsonElement e : data.getAsJsonArray(name)) map.put(str(e.getAsJsonObject(), key), e.getAsJsonObject());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                String name = new File(path).getName();
                File f = path.startsWith("/images/") ? new File(DIR, "images/" + name)
                        : path.startsWith("/uploads/") ? new File(uploads, name) : null;
                if (f == null || !f.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                String type = URLConnection.guessContentTypeFromName(name);
                send(ex, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            JsonObject reply;
            synchronized (this) {
                try {
                    reply = answer(path, form(ex.getRequestHeaders().getFirst("Content-Type"), body));
                } catch (Exception e) {
                    reply = fail(1, "bad request: " + e);
                }
            }
            String json = reply.toString();
            JsonObject env = new JsonObject();
            env.addProperty("key", md5(json));
            env.addProperty("p", Base64.getEncoder().encodeToString(json.getBytes(UTF_8)));
            send(ex, "application/json; charset=utf-8", env.toString().getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** 表单字段：urlencoded 或 multipart；文件部分存入 uploads，值为 "uploads/<name>"。 */
    private Map<String, String> form(String contentType, byte[] body) throws IOException {
        Map<String, String> form = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (contentType != null && contentType.startsWith("multipart/") && b.find()) {
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
                if (h < 0 || !name.find() || name.start() > h) continue;
                byte[] value = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
                if (file.find()) {
                    String stored = (++nextFile) + "_" + file.group(1).replaceAll(".*[/\\\\]", "").replaceAll("[^\\w.-]", "_");
                    Files.write(new File(uploads, stored).toPath(), value);
                    form.put(name.group(1), "uploads/" + stored);
                } else {
                    form.put(name.group(1), new String(value, UTF_8));
                }
            }
        } else {
            for (String pair : new String(body, UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return form;
    }

    private JsonObject answer(String path, Map<String, String> form) {
        String prefix = "/service_ball/ball/";
        if (!path.startsWith(prefix)) return fail(1, "unknown address " + path);
        String site = path.substring(prefix.length());
        if (site.equals("feedback/savefeedback.do")) {
            JsonObject f = new JsonObject();
            for (String k : new String[]{"uid", "content", "qq"}) f.addProperty(k, form.getOrDefault(k, ""));
            if (form.containsKey("image")) f.addProperty("image", base + form.get("image"));
            feedback.add(f);
            return ok("感谢您的反馈");
        }
        if (site.equals("user/updateAccountIcon.do")) {
            JsonObject user = null;
            for (JsonObject u : users.values()) if (str(u, "account").equals(form.get("account"))) user = u;
            if (user == null) return fail(1, "用户不存在");
            if (!form.containsKey("image")) return fail(1, "没有图片");
            user.addProperty("avatar", form.get("image"));
            JsonObject r = ok("头像已更新");
            r.addProperty("imgurl", base + form.get("image"));
            return r;
        }
        String p = form.get("p"), key = form.get("key");
        if (p == null || key == null) return fail(1, "缺少 key 或 p");
        String json = new String(Base64.getDecoder().decode(p), UTF_8);
        if (!md5(json).equalsIgnoreCase(key)) return fail(1, "key 与 p 不符");
        JsonObject q = JsonParser.parseString(json).getAsJsonObject();
        JsonObject device = q.has("deviceinfo") ? q.getAsJsonObject("deviceinfo") : null;
        JsonObject user = users.get(str(device, "uid"));
        String id = str(q, "id"), pageno = str(q, "pageno");
        int status = q.has("status") ? q.get("status").getAsInt() : 0;
        asked.add(pageno.isEmpty() ? site : site + "?pageno=" + pageno);
        JsonObject r = ok("成功");
        switch (site) {
            case "main/index.do": {
                r.add("top", pictures("top"));
                JsonArray center = new JsonArray();
                for (JsonElement s : data.getAsJsonArray("subjects")) center.add(abs(copy(s.getAsJsonObject()), "path"));
                r.add("center", center);
                String tid = str(device, "tid");
                r.addProperty("tid", tid.isEmpty() ? "t" + (++nextTid) : tid);
                return productPage(r, new ArrayList<>(products.values()), "1", user);
            }
            case "goods/goodslist.do":
                return productPage(r, new ArrayList<>(products.values()), pageno, user);
            case "goods/searchgoodslist.do": {
                String word = str(q, "word").toLowerCase();
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject g : products.values())
                    if ((str(g, "goodsname") + " " + str(g, "info") + " " + category(g)).toLowerCase().contains(word)) found.add(g);
                return productPage(r, found, pageno, user);
            }
            case "goods/searchword.do": {
                JsonArray words = new JsonArray();
                for (JsonElement w : data.getAsJsonArray("hotwords")) {
                    JsonObject o = new JsonObject();
                    o.add("word", w);
                    words.add(o);
                }
                r.add("search", words);
                return r;
            }
            case "goods/getgoodsdetail.do":
                if (!products.containsKey(id)) return fail(1, "商品不存在");
                r.add("product", productView(products.get(id), user));
                return r;
            case "goods/storegoods.do":
                return toggle(user, "products", products.get(str(q, "productid")), str(q, "productid"), status);
            case "topic/storetopic.do":
                return toggle(user, "topics", topics.get(id), id, status);
            case "goods/storegoodslist.do":
            case "topic/storetopiclist.do": {
                if (user == null) return fail(1, "请先登录");
                boolean goods = site.startsWith("goods");
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement e : user.getAsJsonArray(goods ? "products" : "topics"))
                    list.add((goods ? products : topics).get(e.getAsString()));
                return goods ? productPage(r, list, pageno, user) : topicPage(r, list, pageno, user);
            }
            case "topic/gettopiclist.do":
                return topicPage(r, new ArrayList<>(topics.values()), pageno, user);
            case "topic/getsubtopic.do":
                return topicPage(r, topicsWith("subjectid", id), pageno, user);
            case "topic/gettopicbycate.do":
                return topicPage(r, topicsWith("categoryid", id), pageno, user);
            case "topic/getpictopic.do": {
                JsonObject pic = pictures.get(id);
                if (pic == null) return topicPage(r, topicsWith("subjectid", id), pageno, user);
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement e : pic.getAsJsonArray("topics")) list.add(topics.get(e.getAsString()));
                return topicPage(r, list, pageno, user);
            }
            case "goods/goodslistbypic.do":
            case "goods/goodslistbytopic.do": {
                JsonObject pic = site.endsWith("bypic.do") ? pictures.get(id) : null;
                JsonObject topic = topics.get(pic != null ? str(pic, "topicid") : id);
                if (topic == null) return fail(1, "专题不存在");
                r.add("topic", topicView(topic, user));
                JsonArray list = new JsonArray();
                for (JsonObject g : products.values())
                    if (str(g, "topicid").equals(str(topic, "topicid"))) list.add(productView(g, user));
                r.add("product", list);
                return r;
            }
            case "goods/getshare.do": {
                JsonObject item = status == 1 ? topics.get(id) : status == 2 ? products.get(id) : null;
                if (item == null) return fail(1, "分享内容不存在");
                JsonObject share = new JsonObject();
                share.addProperty("title", str(item, status == 1 ? "info" : "goodsname"));
                share.addProperty("url", str(item, status == 1 ? "url" : "producturl"));
                share.addProperty("info", str(item, "info"));
                share.addProperty("image", base + str(item, status == 1 ? "cover" : "img1"));
                r.add("share", share);
                return r;
            }
            case "goods/sharerpt.do": {
                JsonObject item = status == 1 ? topics.get(id) : status == 2 ? products.get(id) : null;
                if (item != null) item.addProperty("sharenum", item.get("sharenum").getAsInt() + 1);
                JsonObject s = new JsonObject();
                s.addProperty("uid", str(device, "uid"));
                s.addProperty("id", id);
                s.addProperty("type", status);
                s.addProperty("platform", str(q, "platform"));
                shares.add(s);
                return r;
            }
            case "find/getfind.do": {
                JsonArray cats = new JsonArray();
                for (JsonElement c : data.getAsJsonArray("categories")) cats.add(c.deepCopy());
                r.add("category", cats);
                r.add("top", pictures("find").get(0));
                r.add("tab", pictures("tab"));
                return r;
            }
            case "sign/getsignlist.do": {
                JsonObject ad = pictures("sign").get(0).getAsJsonObject();
                r.add("image", ad.get("path"));
                for (String k : new String[]{"website", "topicid", "subjectid", "title", "action"}) r.add(k, ad.get(k));
                JsonObject signs = user == null ? new JsonObject() : user.getAsJsonObject("signs");
                LocalDate today = LocalDate.now();
                r.addProperty("points", user == null ? 0 : user.get("score").getAsInt());
                r.addProperty("days", String.valueOf(streak(signs, today)));
                r.addProperty("month", today.getMonthValue() + "月");
                r.addProperty("today", today.getDayOfMonth());
                r.addProperty("feel", signs.has(today.toString()) ? signs.get(today.toString()).getAsInt() : 0);
                JsonArray days = new JsonArray();
                for (int d = 1; d <= today.lengthOfMonth(); d++) {
                    String date = today.withDayOfMonth(d).toString();
                    JsonObject day = new JsonObject();
                    day.addProperty("day", String.valueOf(d));
                    day.addProperty("status", signs.has(date) ? signs.get(date).getAsInt() : 0);
                    days.add(day);
                }
                r.add("signlist", days);
                return r;
            }
            case "sign/signday.do": {
                if (user == null) return fail(1, "请先登录");
                LocalDate today = LocalDate.now();
                JsonObject signs = user.getAsJsonObject("signs");
                if (signs.has(today.toString())) return fail(2, "今天已经签到了");
                signs.addProperty(today.toString(), status);
                int score = user.get("score").getAsInt() + SIGN_POINTS;
                user.addProperty("score", score);
                r = ok("签到成功，获得" + SIGN_POINTS + "积分");
                r.addProperty("points", score);
                r.addProperty("days", String.valueOf(streak(signs, today)));
                return r;
            }
            case "goods/goodsmall.do": {
                r.addProperty("points", user == null ? 0 : user.get("score").getAsInt());
                JsonArray list = new JsonArray();
                for (JsonObject g : mall.values()) list.add(abs(copy(g), "img1"));
                r.add("product", list);
                return r;
            }
            case "goods/goodsexchange.do": {
                if (user == null) return fail(1, "请先登录");
                JsonObject g = mall.get(id);
                if (g == null) return fail(1, "商品不存在");
                int count = g.get("count").getAsInt(), price = g.get("price").getAsInt(), score = user.get("score").getAsInt();
                if (count <= 0) return fail(3, "已兑换完");
                if (score < price) return fail(4, "积分不足");
                g.addProperty("count", count - 1);
                user.addProperty("score", score - price);
                r = ok("兑换成功");
                r.addProperty("points", score - price);
                return r;
            }
            case "user/loginUser.do": {
                JsonObject u = q.getAsJsonObject("user");
                String type = str(u, "usertype"), account = str(u, "account");
                JsonObject found = null;
                for (JsonObject x : users.values())
                    if (str(x, "usertype").equals(type) && str(x, "account").equals(account)) found = x;
                if (type.equals("1")) {
                    if (found == null || !str(found, "passwd").equals(str(u, "passwd"))) return fail(1, "账号或密码错误");
                } else if (found == null) {
                    found = new JsonObject();
                    found.addProperty("uid", String.valueOf(++nextUid));
                    found.addProperty("usertype", type);
                    for (String k : new String[]{"account", "name", "avatar", "sex"}) found.addProperty(k, str(u, k));
                    found.addProperty("score", 0);
                    found.add("products", new JsonArray());
                    found.add("topics", new JsonArray());
                    found.add("signs", new JsonObject());
                    users.put(str(found, "uid"), found);
                }
                JsonObject out = new JsonObject();
                for (String k : new String[]{"uid", "account", "name", "avatar", "sex", "score"}) out.add(k, found.get(k));
                r.add("user", abs(out, "avatar"));
                r.addProperty("productcount", found.getAsJsonArray("products").size());
                r.addProperty("topiccount", found.getAsJsonArray("topics").size());
                return r;
            }
            case "event/saveclick.do": {
                JsonObject e = q.getAsJsonObject("event").deepCopy();
                e.addProperty("uid", str(device, "uid"));
                events.add(e);
                System.out.println("BallServer click event: " + e);
                return r;
            }
            default:
                return fail(1, "unknown site " + site);
        }
    }

    private JsonObject toggle(JsonObject user, String kind, JsonObject item, String id, int status) {
        if (user == null) return fail(1, "请先登录");
        if (item == null) return fail(1, "不存在: " + id);
        JsonArray ids = user.getAsJsonArray(kind);
        JsonPrimitive v = new JsonPrimitive(id);
        boolean has = ids.contains(v);
        if (status == 0 && !has) {
            ids.add(v);
            item.addProperty("lovenum", item.get("lovenum").getAsInt() + 1);
        } else if (status == 1 && has) {
            ids.remove(v);
            item.addProperty("lovenum", item.get("lovenum").getAsInt() - 1);
        }
        return ok("成功");
    }

    private static int streak(JsonObject signs, LocalDate today) {
        LocalDate d = signs.has(today.toString()) ? today : today.minusDays(1);
        int n = 0;
        for (; signs.has(d.toString()); d = d.minusDays(1)) n++;
        return n;
    }

    /** 商品所在专题的分类名。 */
    private String category(JsonObject g) {
        String id = str(topics.get(str(g, "topicid")), "categoryid");
        for (JsonElement c : data.getAsJsonArray("categories"))
            if (str(c.getAsJsonObject(), "categoryid").equals(id)) return str(c.getAsJsonObject(), "name");
        return "";
    }

    private List<JsonObject> topicsWith(String key, String value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : topics.values()) if (str(t, key).equals(value)) list.add(t);
        return list;
    }

    private static <T> List<T> page(List<T> all, String pageno) {
        int from = Math.min((pageno.isEmpty() ? 0 : Integer.parseInt(pageno) - 1) * PAGE_SIZE, all.size());
        return all.subList(from, Math.min(from + PAGE_SIZE, all.size()));
    }

    private JsonObject productPage(JsonObject r, List<JsonObject> all, String pageno, JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonObject g : page(all, pageno)) list.add(productView(g, user));
        r.addProperty("pagesize", PAGE_SIZE);
        r.add("product", list);
        return r;
    }

    private JsonObject topicPage(JsonObject r, List<JsonObject> all, String pageno, JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonObject t : page(all, pageno)) list.add(topicView(t, user));
        r.addProperty("pagesize", PAGE_SIZE);
        r.add("topic", list);
        return r;
    }

    private JsonObject productView(JsonObject g, JsonObject user) {
        return collect(abs(copy(g), "img1", "img2", "img3", "img4"), user, "products", "productid");
    }

    private JsonObject topicView(JsonObject t, JsonObject user) {
        return collect(abs(copy(t), "cover", "topicdetail"), user, "topics", "topicid");
    }

    private static JsonObject collect(JsonObject v, JsonObject user, String kind, String key) {
        v.addProperty("collect", user != null && user.getAsJsonArray(kind).contains(v.get(key)) ? 1 : 0);
        return v;
    }

    private JsonArray pictures(String place) {
        JsonArray list = new JsonArray();
        for (JsonObject p : pictures.values()) if (str(p, "place").equals(place)) list.add(abs(copy(p), "path"));
        return list;
    }

    /** 相对图片路径换成本服务的完整地址。 */
    private JsonObject abs(JsonObject v, String... keys) {
        for (String k : keys) {
            String s = str(v, k);
            if (!s.isEmpty() && !s.startsWith("http")) v.addProperty(k, base + s);
        }
        return v;
    }

    private static JsonObject copy(JsonObject o) {
        return o == null ? null : o.deepCopy();
    }

    private static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    private static JsonObject ok(String desc) {
        return fail(0, desc);
    }

    private static JsonObject fail(int code, String desc) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("desc", desc);
        return r;
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
