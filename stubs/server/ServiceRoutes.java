// Part of the backend stand-in (see BackendServer): print orders with their options and quotes, addresses,
// scheduled posts, digital business cards and their slugs, the marketplace's stock search (photos, illustrations and
// vector elements, with their providers, categories and pictures; the sticker picker's stickers and icon service), the
// editor's shape library, the batch endpoint and the ping; Google's web fonts API (the fonts the class path carries).
package stubs.server;

import com.google.gson.*;
import com.tom_roush.fontbox.ttf.CmapLookup;
import com.tom_roush.fontbox.ttf.OS2WindowsMetricsTable;
import com.tom_roush.fontbox.ttf.TTFParser;
import com.tom_roush.fontbox.ttf.TrueTypeFont;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.JarEntry;
import stubs.server.BackendServer.Req;
import stubs.server.BackendServer.Res;
import stubs.server.Store.User;
import java.util.*;
import static stubs.server.AccountRoutes.parseLong;
import static stubs.server.BackendServer.halt;
import static stubs.server.Store.*;

/**
 * Serves the app's service requests from the Store's in-memory maps. Google's web fonts list is
 * built from the TrueType files bundled under fonts/ on the class path, not from Google's
 * catalogue, and the font links point back at this server.
 */
final class ServiceRoutes {
    /** The networks the app signs in to through their web page (Authenticator.authenticate), by the key in its paths. */
    private static final Set<String> WEB_SIGN_IN = Set.of("twitter", "linkedin", "pinterest");
    private static final int[] QUANTITIES = {50, 100, 250, 500};
    private static final String[][] PAPERS = {{"standard", "1.0"}, {"premium", "1.4"}};

    /** The editor's shape library by category (the element picker's Shapes): each shape's outline, an SVG path in a 300 x 300 box. */
    private static final Map<String, List<String>> SHAPES = Map.ofEntries(
            Map.entry("basic", List.of("M0 0H300V300H0Z", "M150 0A150 150 0 1 1 150 300A150 150 0 1 1 150 0Z", "M150 0L300 300H0Z")),
            Map.entry("animal", List.of("M0 150Q120 30 220 150Q120 270 0 150ZM220 150L300 80V220Z")),
            Map.entry("arrow", List.of("M0 100H180V30L300 150L180 270V200H0Z")),
            Map.entry("dialog_balloon", List.of("M0 0H300V210H120L60 300V210H0Z")),
            Map.entry("electronics", List.of("M0 75H270V120H300V180H270V225H0Z")),
            Map.entry("flowchart", List.of("M150 0L300 150L150 300L0 150Z")),
            Map.entry("game", List.of("M100 0H200V100H300V200H200V300H100V200H0V100H100Z")),
            Map.entry("math", List.of("M0 80H300V130H0ZM0 170H300V220H0Z")),
            Map.entry("misc", List.of("M75 0H225L300 150L225 300H75L0 150Z")),
            Map.entry("music", List.of("M120 0H300V60H180V240A60 60 0 1 1 120 240Z")),
            Map.entry("object", List.of("M150 0L300 130H260V300H40V130H0Z")),
            Map.entry("symbol", List.of("M150 0L185 105H300L208 170L243 280L150 215L57 280L92 170L0 105H115Z")),
            Map.entry("web", List.of("M150 300L20 160A75 75 0 1 1 150 60A75 75 0 1 1 280 160Z")));

    private ServiceRoutes() { }

    static void register(BackendServer srv) {
        Store st = srv.store;
        srv.on("POST", "business/batch", (q, p) -> srv.batch(q));
        srv.on("GET", "ping", (q, p) -> Res.ok(obj("status", "ok", "time", Store.now())));
        // The API's version and state (Settings' version row outside production)
        srv.on("GET", "status", (q, p) -> Res.ok(obj("status", "ok", "version", BackendServer.API_VERSION,
                "started_at", Store.iso(BackendServer.STARTED), "users", st.users.size())));
        // -- Google's web fonts API (its host routed here by the tests): the families of the font files under fonts/ on
        // the class path (Robolectric's native runtime carries Android's), and those files
        srv.on("GET", "webfonts/v1/webfonts", (q, p) -> Res.ok(obj("kind", "webfonts#webfontList", "items", webFonts(q.base))));
        srv.on("GET", "webfonts/files/{name}", (q, p) -> {
            URL font = p[0].endsWith(".ttf") ? ServiceRoutes.class.getClassLoader().getResource("fonts/" + p[0]) : null;
            if (font == null) throw halt(404, "No such font");
            try (InputStream in = font.openStream()) { return Res.bytes("font/ttf", in.readAllBytes()); }
        });
        // -- marketplace: the stock items' providers, each with its "provider_type_model_collection" specs
        srv.on("GET", "business/marketplace/providers", (q, p) -> {
            JsonObject out = new JsonObject();
            for (JsonObject x : st.stock.values()) {
                String key = "sstk".equals(s(x, "provider")) ? "" : s(x, "provider"); // the app's key for Shutterstock is ""
                if (!out.has(key)) out.add(key, new JsonArray());
                JsonElement spec = el(s(x, "provider") + "_" + s(x, "type") + "_" + s(x, "model") + "_" + s(x, "collection"));
                if (!out.getAsJsonArray(key).contains(spec)) out.getAsJsonArray(key).add(spec);
            }
            return Res.ok(out);
        });
        // Search of one media type (Image, Illustration, Vector) by text, providers, models, collections and orientation:
        // a list of the items with their picture versions (a vector's: its picture and its SVG file).
        srv.on("GET", "business/marketplace/search/{t}", (q, p) -> {
            String type = p[0].toLowerCase(Locale.ROOT);
            List<String> providers = q.queryAll("provider"), models = q.queryAll("model"), collections = q.queryAll("collection");
            String orientation = q.query.get("orientation");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject x : st.stock.values())
                if (type.equals(s(x, "type")) && matches(x, q.query.getOrDefault("search", ""))
                        && (providers.isEmpty() || providers.contains("sstk".equals(s(x, "provider")) ? "" : s(x, "provider")))
                        && (models.isEmpty() || models.contains(s(x, "model"))) && (collections.isEmpty() || collections.contains(s(x, "collection")))
                        && (orientation == null || type.equals("vector") || orientation.equals("landscape"))) // photos are landscape, vectors square
                    found.add(x);
            int size = Math.max(1, q.queryInt("size", 40)), from = (Math.max(1, q.queryInt("page", 1)) - 1) * size;
            JsonArray out = new JsonArray();
            for (JsonObject x : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
                String pic = q.base + "files/stock/" + s(x, "id");
                JsonObject item = obj("id", s(x, "id"), "provider", s(x, "provider"), "model", s(x, "model"), "collection", s(x, "collection"),
                        "type", s(x, "type"), "description", s(x, "name"), "marketplace", obj("price_code", x.get("price_code"), "one_off", null));
                if (type.equals("vector"))
                    item.add("data", obj("mobile", obj("url", pic + ".png", "width", 200, "height", 200),
                            "original", obj("url", pic + ".svg", "width", 200, "height", 200)));
                else
                    item.add("data", obj("mobile", obj("url", pic + ".png?w=400", "width", 400, "height", 300),
                            "tab", obj("url", pic + ".png?w=800", "width", 800, "height", 600), "web", obj("url", pic + ".png?w=1600", "width", 1600, "height", 1200)));
                out.add(item);
            }
            return Res.ok(out);
        });
        // The sticker picker's own stickers (Photodexia's vectors) by category, and its search of them; paged by from/limit.
        // A sticker list holds the elements, the search wraps each one as {"data": element}.
        BackendServer.Handler stickers = (q, p) -> {
            boolean search = q.path.equals("api/search");
            String category = q.query.get("where[category]");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject x : st.stock.values())
                if ("vector".equals(s(x, "type")) && "photodexia".equals(s(x, "provider")) && (category == null || category.equals(s(x, "category")))
                        && matches(x, q.query.getOrDefault("q", "")))
                    found.add(x);
            int from = Math.max(0, q.queryInt("from", 0)), limit = Math.max(1, q.queryInt("limit", 40));
            JsonArray out = new JsonArray();
            for (JsonObject x : found.subList(Math.min(from, found.size()), Math.min(from + limit, found.size())))
                out.add(search ? obj("data", element(x, q.base)) : element(x, q.base));
            return Res.ok(obj("data", out, "total", found.size()));
        };
        srv.on("GET", "api/search/stickers", stickers);
        srv.on("GET", "api/search", stickers);
        // The icon service the sticker picker asks beside them (the config's temporary_nounproject_host): the other
        // providers' free vectors, by search term, paged by page/limit.
        srv.on("POST", "icons", (q, p) -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject x : st.stock.values())
                if ("vector".equals(s(x, "type")) && "free".equals(s(x, "model")) && !"photodexia".equals(s(x, "provider"))
                        && matches(x, q.form.getOrDefault("searchTerm", "")))
                    found.add(x);
            int limit = Math.max(1, parseInt(q.form.get("limit"), 40)), from = (Math.max(1, parseInt(q.form.get("page"), 1)) - 1) * limit;
            JsonArray out = new JsonArray();
            for (JsonObject x : found.subList(Math.min(from, found.size()), Math.min(from + limit, found.size()))) out.add(element(x, q.base));
            return Res.ok(obj("icons", out, "total", found.size()));
        });
        // The element search's categories (type=sticker: vectors; otherwise photos) and one element's vector file
        srv.on("GET", "api/search/category", (q, p) -> {
            String type = "sticker".equals(q.query.get("type")) ? "vector" : "image";
            Set<String> names = new TreeSet<>();
            for (JsonObject x : st.stock.values()) if (type.equals(s(x, "type"))) names.add(s(x, "category"));
            JsonArray out = new JsonArray();
            for (String n : names) out.add(obj("name", n));
            return Res.ok(out);
        });
        srv.on("GET", "api/search/sticker", (q, p) -> {
            JsonObject x = st.stock.get(String.valueOf(q.query.get("id")));
            if (x == null || !"vector".equals(s(x, "type"))) return Res.msg(404, "No such element");
            return Res.ok(obj("id", s(x, "id"), "name", s(x, "name"), "svg_url", q.base + "files/stock/" + s(x, "id") + ".svg"));
        });
        // The stock pictures: the item's colour with its name (png, ?w= its width), or a vector badge (svg); a paid item's,
        // the previews a stock provider gives before its licence is bought, across them a PREVIEW watermark
        srv.on("GET", "files/stock/{f}", (q, p) -> {
            JsonObject x = st.stock.get(p[0].replaceFirst("\\.(png|svg)$", ""));
            if (x == null) return Res.msg(404, "No such picture");
            boolean paid = !"free".equals(s(x, "model"));
            if (p[0].endsWith(".svg"))
                return Res.bytes("image/svg+xml", ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"200\"><circle cx=\"100\" cy=\"100\" r=\"90\" fill=\""
                        + s(x, "color") + "\"/>" + (paid ? "<text x=\"100\" y=\"110\" font-size=\"32\" text-anchor=\"middle\" fill=\"#FFFFFF\" fill-opacity=\"0.7\""
                        + " transform=\"rotate(-30 100 100)\">PREVIEW</text>" : "") + "</svg>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            boolean vector = "vector".equals(s(x, "type"));
            JsonArray elements = arr(List.of(obj("type", "text", "text", s(x, "name"), "x", 0.05, "y", 0.9, "size", 0.08, "color", "#FFFFFF")));
            if (paid) elements.add(obj("type", "text", "text", "PREVIEW", "x", 0.2, "y", 0.55, "size", 0.16, "bold", true, "color", "#FFFFFF"));
            JsonObject page = obj("width", vector ? 200 : 1600, "height", vector ? 200 : 1200, "unit", "px", "background", s(x, "color"), "elements", elements);
            return Res.bytes("image/png", FileMaker.png(page, q.queryInt("w", vector ? 200 : 800), st));
        });
        // The shape library, a file a category ("basic.json"): the shapes' outlines and the box they are drawn in
        srv.on("GET", "assets/js/editor/modules/shapelib/{name}", (q, p) -> {
            List<String> paths = SHAPES.get(p[0].replaceFirst("\\.json$", ""));
            if (paths == null) return Res.msg(404, "No such shape category");
            JsonArray data = new JsonArray();
            for (String path : paths) data.add(obj("path", path));
            return Res.ok(obj("size", 300, "data", data));
        });
        // -- print orders
        srv.on("POST", "business/print-order", (q, p) -> {
            User u = q.me();
            JsonObject b = q.obj();
            JsonObject project = b.has("project") && b.get("project").isJsonObject() ? b.getAsJsonObject("project") : new JsonObject();
            JsonObject design;
            if (s(project, "encoded_id") != null) design = DesignRoutes.design(st, q, s(project, "encoded_id"));
            else {
                design = null;
                JsonArray pages = project.has("pages") ? project.getAsJsonArray("pages") : new JsonArray();
                for (JsonObject d : st.designs.values())
                    for (JsonElement pg : d.getAsJsonArray("pages"))
                        if (!pages.isEmpty() && l(pg.getAsJsonObject(), "id") == pages.get(0).getAsLong()) design = DesignRoutes.design(st, q, s(d, "encoded_id"));
                if (design == null) return Res.msg(400, "A project or its pages are needed");
            }
            if (!design.get("is_printable").getAsBoolean()) return Res.msg(422, "This design cannot be printed");
            JsonObject format = design.getAsJsonObject("format");
            String country = s(b, "country") == null ? "us" : s(b, "country").toLowerCase(Locale.ROOT);
            long id = st.id();
            String size = d(format, "width", 0) + "x" + d(format, "height", 0) + s(format, "unit");
            JsonObject order = obj("id", String.valueOf(id), "owner_id", u.id, "country", country, "status", "draft",
                    "product_type", s(format, "key") == null ? "custom" : s(format, "key"), "sub_product_type", "standard", "size", size,
                    "paper_format", size, "paper_type", "standard", "color_type", "color", "side_type", "single",
                    "coating_type", "matte", "quantity", QUANTITIES[0], "currency", currency(country),
                    "project", obj("encoded_id", s(design, "encoded_id"), "pages", project.has("pages") ? project.get("pages") : pageIds(design)),
                    "created_at", Store.now());
            st.orders.put(id, order);
            return Res.json(201, orderView(st, order, q));
        });
        srv.on("GET", "business/print-order/{o}", (q, p) -> Res.ok(orderView(st, order(st, q, p[0]), q)));
        srv.on("PUT", "business/print-order/{o}", (q, p) -> {
            JsonObject order = order(st, q, p[0]);
            JsonObject b = q.obj();
            for (String k : List.of("country", "product_type", "sub_product_type", "coating_type", "color_type", "size", "paper_format",
                    "paper_type", "side_type", "quantity", "recipient_address", "billing_address", "shipping", "file"))
                if (b.has(k)) order.add(k, b.get(k));
            order.addProperty("country", s(order, "country").toLowerCase(Locale.ROOT));
            order.addProperty("currency", currency(s(order, "country")));
            for (String k : List.of("recipient_address", "billing_address"))
                if (l(order, k) != 0) address(st, q, s(order, k));
            if (!"true".equals(q.query.get("hard")) && l(order, "recipient_address") != 0) order.addProperty("status", "quoted");
            return Res.ok(orderView(st, order, q));
        });
        // -- addresses
        srv.on("GET", "business/address", (q, p) -> {
            User u = q.me();
            String country = q.query.get("country");
            JsonArray out = new JsonArray();
            for (JsonObject a : st.addresses.values())
                if (l(a, "owner_id") == u.id && (country == null || country.equalsIgnoreCase(s(a, "country")))) out.add(a.deepCopy());
            return Res.ok(out);
        });
        srv.on("POST", "business/address", (q, p) -> {
            JsonObject a = q.obj().deepCopy();
            String missing = missingAddressField(a);
            if (missing != null) return Res.msg(400, "Missing " + missing);
            long id = st.id();
            a.addProperty("id", id);
            a.addProperty("owner_id", q.me().id);
            st.addresses.put(id, a);
            return Res.json(201, a.deepCopy());
        });
        srv.on("PUT", "business/address/{a}", (q, p) -> {
            JsonObject a = address(st, q, p[0]);
            JsonObject b = q.obj();
            for (String k : b.keySet()) if (!k.equals("id") && !k.equals("owner_id")) a.add(k, b.get(k));
            String missing = missingAddressField(a);
            return missing != null ? Res.msg(400, "Missing " + missing) : Res.ok(a.deepCopy());
        });
        srv.on("DELETE", "business/address/{a}", (q, p) -> Res.done(st.addresses.remove(l(address(st, q, p[0]), "id"))));
        // -- scheduled posts: one post per target and time
        srv.on("POST", "schedulepost", (q, p) -> {
            User u = q.me();
            JsonObject b = q.obj();
            JsonObject design = DesignRoutes.design(st, q, s(b, "project_id"));
            long pageId = l(b, "design_id");
            JsonObject pageView = null;
            for (JsonElement e : DesignRoutes.designView(design, q.base).getAsJsonArray("pages"))
                if (l(e.getAsJsonObject(), "id") == pageId) pageView = e.getAsJsonObject();
            if (pageView == null) return Res.msg(404, "Page not found");
            JsonArray times = b.has("schedule_times") ? b.getAsJsonArray("schedule_times") : new JsonArray();
            JsonArray targets = b.has("targets") ? b.getAsJsonArray("targets") : new JsonArray();
            if (times.isEmpty() || targets.isEmpty()) return Res.msg(400, "Targets and times are needed");
            JsonArray ids = new JsonArray();
            for (JsonElement time : times) {
                try { Store.parsePlain(time.getAsString()); } catch (RuntimeException e) { return Res.msg(400, "Bad time: " + time); }
                for (JsonElement te : targets) {
                    JsonObject target = te.getAsJsonObject();
                    long id = st.id();
                    st.posts.put(id, obj("id", String.valueOf(id), "owner_id", u.id, "project_id", s(design, "encoded_id"), "design_id", pageId,
                            "social_network_type", s(target, "social_network_type"), "social_network_id", s(target, "social_network_id"),
                            "schedule_time", time.getAsString(), "additional_data", target.has("additional_data") ? target.get("additional_data") : new JsonObject(),
                            "post_image", s(pageView, "thumbnail"), "posted", 0, "modified_at", System.currentTimeMillis() / 1000));
                    ids.add(String.valueOf(id));
                }
            }
            return Res.ok(obj("status", "success", "post_ids", ids));
        });
        BackendServer.Handler list = (q, p) -> {
            User u = q.me();
            JsonArray out = new JsonArray();
            for (JsonObject x : st.posts.values()) if (l(x, "owner_id") == u.id) out.add(x.deepCopy());
            return Res.ok(out);
        };
        srv.on("GET", "schedulepost/getposts", list);
        srv.on("POST", "schedulepost/getposts", list);
        srv.on("POST", "schedulepost/editpost", (q, p) -> {
            JsonObject b = q.obj();
            JsonObject edit = b.has("edit_data") ? b.getAsJsonObject("edit_data") : b;
            for (JsonObject post : posts(st, q)) {
                if (edit.has("additional_data")) {
                    JsonObject data = post.getAsJsonObject("additional_data");
                    edit.getAsJsonObject("additional_data").entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
                }
                if (s(edit, "schedule_time") != null) post.addProperty("schedule_time", s(edit, "schedule_time"));
                if (s(edit, "posted") != null) post.addProperty("posted", l(edit, "posted"));
                post.addProperty("modified_at", System.currentTimeMillis() / 1000);
            }
            return Res.ok(obj("status", "success"));
        });
        srv.on("POST", "schedulepost/deletepost", (q, p) -> Res.done(st.posts.values().removeAll(posts(st, q))));
        // -- the scheduler's social accounts: this server plays the networks' authorization page (a code for the app's
        // state, sent on to the redirect address), exchanges a code the app's OAuth redirect hands on for the user's
        // account on that network, and lists the accounts the user connected (as the app's targets)
        srv.on("GET", "load/api/auth/{network}", (q, p) -> {
            String redirect = q.str("redirect_uri"), state = q.str("state");
            if (!WEB_SIGN_IN.contains(p[0]) || redirect == null || state == null) return Res.msg(400, "Unknown network or no redirect");
            String code = st.hex(16);
            st.authCodes.put(code, obj("network", p[0], "state", state));
            Res r = Res.none(302);
            r.headers.put("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + "&state=" + java.net.URLEncoder.encode(state, java.nio.charset.StandardCharsets.UTF_8));
            return r;
        });
        srv.on("GET", "schedulepost/fetchsocialdata", (q, p) -> Res.ok(q.me().socialAccounts.deepCopy()));
        srv.on("GET", "schedulepost/{network}", (q, p) -> {
            JsonObject pending = st.authCodes.get(String.valueOf(q.str("code")));
            if (!WEB_SIGN_IN.contains(p[0])) return Res.msg(404, "No route for GET " + q.path);
            if (pending == null || !p[0].equals(s(pending, "network")) || !s(pending, "state").equals(q.str("state")))
                return Res.msg(400, "Invalid authorization code");
            User u = q.me();
            st.authCodes.remove(q.str("code"));
            String network = p[0].toUpperCase(Locale.ROOT);
            JsonObject account = obj("network", network, "id", p[0] + "-" + u.id, "name", Store.nickname(u), "image_url", null,
                    "token", st.hex(16), "expires", System.currentTimeMillis() + 30L * 24 * 3600 * 1000, "is_page", false);
            JsonArray kept = new JsonArray();
            for (JsonElement e : u.socialAccounts) if (!network.equals(s(e.getAsJsonObject(), "network"))) kept.add(e);
            kept.add(account);
            u.socialAccounts = kept;
            return Res.ok(obj("status", "success", "network", network, "id", s(account, "id"), "name", s(account, "name")));
        });
        srv.on("POST", "postscheduled/postnow", (q, p) -> {
            // Publishing is taken as done: there is no social network behind this server.
            for (JsonObject post : posts(st, q)) {
                post.addProperty("posted", 1);
                post.addProperty("schedule_time", Store.plain(System.currentTimeMillis()));
                post.addProperty("modified_at", System.currentTimeMillis() / 1000);
            }
            return Res.ok(obj("status", "success"));
        });
        // -- digital business cards
        srv.on("GET", "cards", (q, p) -> {
            long owner = cardOwner(q);
            JsonArray out = new JsonArray();
            for (JsonObject c : st.cards.values()) if (l(c, "owner_id") == owner) out.add(cardView(c));
            return Res.ok(out);
        });
        srv.on("POST", "cards", (q, p) -> {
            JsonObject c = q.obj().deepCopy();
            String id = st.randomKey(10);
            String slug = s(c, "slug");
            if (slug != null && slugTaken(st, slug, null)) return Res.msg(409, "This link is already taken");
            if (slug == null) slug = freeSlug(st, c);
            c.addProperty("id", id);
            c.addProperty("slug", slug);
            c.addProperty("owner_id", cardOwner(q));
            if (!c.has("version")) c.addProperty("version", 1);
            c.addProperty("created_at", Store.now());
            st.cards.put(id, c);
            return Res.json(201, cardView(c));
        });
        srv.on("PUT", "cards/{id}", (q, p) -> {
            JsonObject c = card(st, q, p[0]);
            JsonObject b = q.obj();
            String slug = s(b, "slug");
            if (slug != null && slugTaken(st, slug, p[0])) return Res.msg(409, "This link is already taken");
            for (String k : b.keySet()) if (!k.equals("id") && !k.equals("owner_id")) c.add(k, b.get(k));
            if (slug == null) c.addProperty("slug", freeSlug(st, c));
            c.addProperty("updated_at", Store.now());
            return Res.ok(cardView(c));
        });
        srv.on("DELETE", "cards/{id}", (q, p) -> {
            st.cards.remove(s(card(st, q, p[0]), "id"));
            return Res.none(204);
        });
        srv.on("GET", "slugs/{slug}", (q, p) -> {
            if (!p[0].matches("[a-z0-9][a-z0-9-]{1,62}")) return Res.msg(400, "Links may hold lowercase letters, digits and dashes");
            return slugTaken(st, p[0], null) ? Res.msg(409, "This link is already taken") : Res.none(204);
        });
    }

    // ---- print -----------------------------------------------------------------------------------

    /** A vector stock item as the element pickers read it: id, name, picture, vector file and size. */
    private static JsonObject element(JsonObject x, String base) {
        String pic = base + "files/stock/" + s(x, "id");
        return obj("id", s(x, "id"), "name", s(x, "name"), "url", pic + ".png", "svg_url", pic + ".svg", "width", 200, "height", 200, "clean", 1);
    }

    /** The scripts of the web fonts API's subsets, each by a letter of it that a font of the subset maps. */
    private static final Map<String, Integer> SUBSETS = Map.of("latin", 0x41, "latin-ext", 0x100, "cyrillic", 0x410, "greek", 0x391,
            "vietnamese", 0x1EA0, "arabic", 0x627, "hebrew", 0x5D0, "devanagari", 0x915, "thai", 0xE01);

    /**
     * The font files (fonts/*.ttf) of the class path's jars as the web fonts API lists them: a family (named by the file,
     * "ArbutusSlab-Regular.ttf": "Arbutus Slab", as the files' own names carry Android's build suffixes) with its
     * variants ("regular", "italic", "700", "700italic"), from each file's weight and italic flag, the file of each,
     * the subsets whose letters its character map holds, and its category from its pitch and PANOSE class.
     */
    private static JsonArray webFonts(String base) throws IOException {
        // Unlike Google's web fonts API, no API key is required, and list filters such as family,
        // subset or sort are ignored. Items lack the per-item kind, version and lastModified
        // fields. Each category is guessed from the font's pitch and PANOSE bytes instead of
        // Google's catalogued category. Subsets are those whose sample letter the font's character
        // map holds, not the subsets Google serves.
        Map<String, JsonObject> families = new TreeMap<>();
        for (URL dir : Collections.list(ServiceRoutes.class.getClassLoader().getResources("fonts/"))) {
            if (!(dir.openConnection() instanceof JarURLConnection jar)) continue;
            for (JarEntry e : Collections.list(jar.getJarFile().entries())) {
                String name = e.getName().substring(Math.min(6, e.getName().length()));
                if (!e.getName().startsWith("fonts/") || !name.matches("[^/]+\\.ttf")) continue;
                try (InputStream in = jar.getJarFile().getInputStream(e); TrueTypeFont font = new TTFParser().parse(in)) {
                    OS2WindowsMetricsTable os2 = font.getOS2Windows();
                    int weight = os2 == null ? 400 : Math.max(100, os2.getWeightClass() / 100 * 100);
                    boolean italic = os2 != null && (os2.getFsSelection() & 1) != 0;
                    String variant = (weight == 400 ? italic ? "" : "regular" : String.valueOf(weight)) + (italic ? "italic" : "");
                    byte[] panose = os2 == null ? new byte[2] : os2.getPanose();
                    String category = font.getPostScript().getIsFixedPitch() != 0 ? "monospace" : panose[0] == 3 ? "handwriting"
                            : panose[0] == 4 ? "display" : panose[1] >= 2 && panose[1] <= 10 ? "serif" : "sans-serif";
                    CmapLookup letters = font.getUnicodeCmapLookup();
                    JsonArray subsets = new JsonArray();
                    for (Map.Entry<String, Integer> subset : SUBSETS.entrySet())
                        if (letters.getGlyphId(subset.getValue()) > 0) subsets.add(subset.getKey());
                    JsonObject family = families.computeIfAbsent(name.replaceAll("(-.*)?\\.ttf$", "").replaceAll("(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " "),
                            k -> obj("family", k, "category", category, "variants", new JsonArray(), "subsets", subsets, "files", new JsonObject()));
                    if (family.getAsJsonObject("files").has(variant)) continue;
                    family.getAsJsonArray("variants").add(variant);
                    family.getAsJsonObject("files").addProperty(variant, base + "webfonts/files/" + name);
                } catch (IOException | RuntimeException unreadable) { } // not a font fontbox reads (a colour emoji font): left out
            }
        }
        return arr(families.values());
    }

    private static int parseInt(String s, int def) {
        try { return s == null ? def : Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
    }

    /** Whether each word of the search text is in the stock item's name, category or keywords. */
    private static boolean matches(JsonObject item, String search) {
        String text = (s(item, "name") + " " + s(item, "category") + " " + s(item, "keywords")).toLowerCase(Locale.ROOT);
        for (String word : search.toLowerCase(Locale.ROOT).trim().split("\\s+"))
            if (!text.contains(word)) return false;
        return true;
    }

    private static JsonObject order(Store st, Req q, String id) {
        JsonObject o = st.orders.get(parseLong(id));
        if (o == null || l(o, "owner_id") != q.me().id) throw halt(404, "Order not found");
        return o;
    }

    private static JsonArray pageIds(JsonObject design) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : design.getAsJsonArray("pages")) ids.add(l(e.getAsJsonObject(), "id"));
        return ids;
    }

    private static String currency(String country) {
        String c = country == null ? "" : country.toLowerCase(Locale.ROOT);
        return c.equals("gb") ? "gbp" : List.of("de", "fr", "es", "it", "nl", "ie", "at", "be", "pt", "fi").contains(c) ? "eur" : "usd";
    }

    /** Price of one printed page of the order's size on a paper; bigger formats and pages cost more. */
    private static double unitPrice(JsonObject order, String paper) {
        double factor = 1;
        for (String[] p : PAPERS) if (p[0].equals(paper)) factor = Double.parseDouble(p[1]);
        int pages = order.getAsJsonObject("project").has("pages") ? Math.max(1, order.getAsJsonObject("project").getAsJsonArray("pages").size()) : 1;
        String key = String.valueOf(s(order, "product_type"));
        double base = key.contains("card") ? 0.12 : key.contains("poster") ? 4.5 : 0.6;
        return Math.round(base * factor * pages * 100) / 100.0;
    }

    private static JsonObject orderView(Store st, JsonObject order, Req q) {
        JsonObject v = order.deepCopy();
        JsonArray pricing = new JsonArray();
        for (String[] paper : PAPERS)
            for (int n : QUANTITIES) {
                double unit = unitPrice(order, paper[0]);
                pricing.add(obj("product_name", s(order, "product_type") + "-" + paper[0], "sub_product_type", s(order, "sub_product_type"),
                        "coating_type", s(order, "coating_type"), "color_type", s(order, "color_type"), "size", s(order, "size"),
                        "paper_format", s(order, "paper_format"), "paper_type", paper[0], "side_type", s(order, "side_type"),
                        "quantity", n, "price_per_unit", unit, "product_price", Math.round(unit * n * 100) / 100.0, "currency", s(order, "currency")));
            }
        if (q.query.containsKey("product-options")) v.add("product_options", pricing);
        JsonArray shipping = arr(List.of(obj("uid", "standard", "name", "Standard", "service_type", "standard", "min_delivery_days", 5, "max_delivery_days", 7, "price", 4.99, "print_order_uid", s(order, "id")),
                obj("uid", "express", "name", "Express", "service_type", "express", "min_delivery_days", 1, "max_delivery_days", 2, "price", 14.99, "print_order_uid", s(order, "id"))));
        // As the app reads them: colors per sub product type, paper types per coating type.
        JsonArray papers = arr(List.of(PAPERS[0][0], PAPERS[1][0]));
        v.add("options", obj("product_types", arr(List.of(s(order, "product_type"))), "sub_product_types", arr(List.of("standard")),
                "coating_types", arr(List.of("matte", "gloss")), "colors", obj("standard", arr(List.of("color", "bw"))),
                "sizes", arr(List.of(s(order, "size"))), "paper_sizes", arr(List.of(s(order, "paper_format"))),
                "paper_types", obj("matte", papers, "gloss", papers.deepCopy()), "side_types", arr(List.of("single", "double")),
                "quantities", Store.GSON.toJsonTree(QUANTITIES), "shipping_methods", shipping));
        if (l(order, "recipient_address") != 0 && l(order, "quantity") > 0) {
            double product = Math.round(unitPrice(order, s(order, "paper_type")) * l(order, "quantity") * 100) / 100.0;
            String method = order.has("shipping") && order.get("shipping").isJsonObject() ? s(order.getAsJsonObject("shipping"), "uid") : null;
            double ship = "express".equals(method) ? 14.99 : 4.99;
            v.add("quote", obj("promise_uid", "q" + s(order, "id") + "-" + l(order, "quantity"), "currency", s(order, "currency"),
                    "product_price", product, "shipping_price", ship, "vat_amount", Math.round(product * 0.2 * 100) / 100.0));
        } else v.add("quote", null);
        return v;
    }

    private static JsonObject address(Store st, Req q, String id) {
        JsonObject a = st.addresses.get(parseLong(id));
        if (a == null || l(a, "owner_id") != q.me().id) throw halt(404, "Address not found");
        return a;
    }

    private static String missingAddressField(JsonObject a) {
        for (String k : List.of("country", "first_name", "last_name", "address_line1", "city", "postcode"))
            if (s(a, k) == null || s(a, k).isBlank()) return k;
        return null;
    }

    // ---- scheduling ------------------------------------------------------------------------------

    private static List<JsonObject> posts(Store st, Req q) {
        User u = q.me();
        JsonObject b = q.obj();
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : b.has("post_ids") ? b.getAsJsonArray("post_ids") : new JsonArray()) {
            JsonObject post = st.posts.get(parseLong(e.getAsString()));
            if (post == null || l(post, "owner_id") != u.id) throw halt(404, "Post not found: " + e.getAsString());
            out.add(post);
        }
        if (out.isEmpty()) throw halt(400, "No post_ids");
        return out;
    }

    // ---- cards -----------------------------------------------------------------------------------

    /** Cards belong to the signed-in user; without credentials to a shared anonymous owner (0). */
    private static long cardOwner(Req q) {
        User u = q.user();
        return u == null ? 0 : u.id;
    }

    private static JsonObject card(Store st, Req q, String id) {
        JsonObject c = st.cards.get(id);
        if (c == null || l(c, "owner_id") != cardOwner(q)) throw halt(404, "Card not found");
        return c;
    }

    private static JsonObject cardView(JsonObject c) {
        JsonObject v = c.deepCopy();
        v.remove("owner_id");
        v.addProperty("url", "https://cardlink.example/" + s(c, "slug"));
        return v;
    }

    private static boolean slugTaken(Store st, String slug, String exceptId) {
        for (JsonObject c : st.cards.values()) if (slug.equals(s(c, "slug")) && !s(c, "id").equals(exceptId)) return true;
        return false;
    }

    /** A free slug made from the card's name items, e.g. "ana-lopez", "ana-lopez-2". */
    private static String freeSlug(Store st, JsonObject card) {
        StringBuilder name = new StringBuilder();
        for (JsonElement e : card.has("items") && card.get("items").isJsonArray() ? card.getAsJsonArray("items") : new JsonArray()) {
            String type = String.valueOf(s(e.getAsJsonObject(), "type")).toLowerCase(Locale.ROOT);
            if (type.contains("first") || type.contains("last") || type.contains("surname")) name.append(s(e.getAsJsonObject(), "payload")).append(' ');
        }
        String base = name.toString().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (base.length() < 2) base = "card";
        String slug = base;
        for (int i = 2; slugTaken(st, slug, s(card, "id")); i++) slug = base + "-" + i;
        return slug;
    }
}
