// Stand-in for the backend's database (part of the backend stand-in, see BackendServer): users, workspaces,
// memberships, formats, templates, designs, folders, brand kit assets, cards, posts, print orders, addresses,
// content automations, the marketplace's stock items and the MLS feed's property listings, kept in memory; uploaded
// and exported files are kept under a data directory on disk.
package stubs.server;

import com.google.gson.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.*;
import javax.crypto.spec.*;

final class Store {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final long MAIN_COMPANY = 1;
    static final long TOKEN_TTL_SECONDS = Long.getLong("stubs.server.tokenTtl", 3600);
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    final AtomicLong seq = new AtomicLong(1000);
    final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];
    final Path dataDir;

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, JsonObject> companies = new LinkedHashMap<>(), memberships = new LinkedHashMap<>(),
            formats = new LinkedHashMap<>(), campaigns = new LinkedHashMap<>(), templates = new LinkedHashMap<>(),
            folders = new LinkedHashMap<>(), assets = new LinkedHashMap<>(), posts = new LinkedHashMap<>(),
            orders = new LinkedHashMap<>(), addresses = new LinkedHashMap<>();
    /** The marketplace's stock photos, illustrations and vector elements, by id. */
    final Map<String, JsonObject> stock = new LinkedHashMap<>();
    /** The property listings of the MLS feed that workspaces search, by listing key. */
    final Map<String, JsonObject> listings = new LinkedHashMap<>();
    /** Designs by encoded id. */
    final Map<String, JsonObject> designs = new LinkedHashMap<>();
    final Map<String, JsonObject> cards = new LinkedHashMap<>(), automations = new LinkedHashMap<>();
    /** Earlier states of a page, by page id. */
    final Map<Long, List<JsonObject>> pageVersions = new HashMap<>();
    /** Password reset tokens to email, validation codes by email. */
    final Map<String, String> resetTokens = new HashMap<>(), codes = new HashMap<>();
    /** Mails the server "sent" (validation codes, reset links, invitations): to, subject, text. */
    final List<JsonObject> outbox = new ArrayList<>();
    /** Members' requests that their workspace's admins pay for its upgrade. */
    final List<JsonObject> paymentRequests = new ArrayList<>();
    /** Google Play's record of the purchases made in its store (purchase token to product), and the tokens processed. */
    final Map<String, String> playPurchases = new HashMap<>();
    /** The app versions the config names (config/app_versions.json): the oldest version code that may run, the one users are asked to update to; 0 = none. */
    int androidMinimumVersion, androidRecommendedVersion;
    /**
     * The config's pricing switches (a test's own config): enable_credits, credit sales, off unless set; payment_cautious,
     * payments by card in place of Google Play's, on unless set; the days of the yearly plan's free trial, none unless set.
     */
    boolean creditsEnabled, paymentCautious = true;
    int yearlyTrialDays;
    final Set<String> processedPurchases = new HashSet<>();
    /** The maker's partner apps the app's More apps screen lists (the config's ads.apps), in the config's order. */
    final List<JsonObject> partnerApps = new ArrayList<>();
    /** Authorization codes the networks' sign-in page issued and no exchange has used yet: network and state, by code. */
    final Map<String, JsonObject> authCodes = new HashMap<>();
    int events;

    static final class User {
        long id, created;
        String email, salt, password, token, hash, emailToken, authType, authId;
        boolean validated, deactivated;
        int credits;
        JsonArray details = new JsonArray();
        JsonArray seenPages = new JsonArray();
        String unit = "in";
        JsonObject emailFlags = obj("newsletter", true, "product_updates", true);
        /** The user's in-app notifications (an invitation to a workspace), oldest first. */
        JsonArray notifications = new JsonArray();
        /** When the user shared a referral link, in milliseconds. */
        List<Long> referralShares = new ArrayList<>();
        /** The social network accounts the user connected for the scheduler (one per network), as the app's targets. */
        JsonArray socialAccounts = new JsonArray();
        /** The plans the user subscribed to ("pro"), each with the date it runs until (plain format, UTC). */
        JsonObject plans = new JsonObject();
    }

    Store(Path dataDir) {
        this.dataDir = dataDir;
        random.nextBytes(secret);
        seed();
    }

    // ---- small helpers --------------------------------------------------------------------------

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        return new JsonPrimitive(v.toString());
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) a.add(el(o));
        return a;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long l(JsonObject o, String k) {
        try { String v = s(o, k); return v == null ? 0 : (long) Double.parseDouble(v); } catch (NumberFormatException e) { return 0; }
    }

    static double d(JsonObject o, String k, double def) {
        try { String v = s(o, k); return v == null ? def : Double.parseDouble(v); } catch (NumberFormatException e) { return def; }
    }

    static String now() { return ISO.format(Instant.now()); }
    static String iso(long millis) { return ISO.format(Instant.ofEpochMilli(millis)); }
    static String plain(long millis) { return PLAIN.format(Instant.ofEpochMilli(millis)); }
    static long parsePlain(String s) { return Instant.from(PLAIN.parse(s)).toEpochMilli(); }

    long id() { return seq.incrementAndGet(); }

    String randomKey(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    void mail(String to, String subject, String text) {
        outbox.add(obj("to", to, "subject", subject, "text", text, "sent_at", now()));
        System.out.println("[backend stub] mail to " + to + ": " + subject + " - " + text);
    }

    // ---- passwords and tokens -------------------------------------------------------------------

    String hashPassword(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 20000, 256);
            return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    void setPassword(User u, String password) {
        u.salt = hex(16);
        u.password = hashPassword(password, u.salt);
    }

    boolean checkPassword(User u, String password) {
        return u.password != null && password != null
                && MessageDigest.isEqual(u.password.getBytes(StandardCharsets.UTF_8), hashPassword(password, u.salt).getBytes(StandardCharsets.UTF_8));
    }

    byte[] hmac(String algorithm, String data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(secret, algorithm));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String b64url(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    /** An HS256 JSON web token for the user, valid for TOKEN_TTL_SECONDS. */
    String jwt(User u) {
        long now = System.currentTimeMillis() / 1000;
        String head = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        JsonObject claims = obj("sub", String.valueOf(u.id), "username", u.email, "roles", arr(List.of("ROLE_USER")),
                "iat", now, "exp", now + TOKEN_TTL_SECONDS, "jti", hex(8));
        String body = b64url(claims.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + b64url(hmac("HmacSHA256", head + "." + body));
    }

    /** The claims of a token this server signed, or null; expired tokens only when allowExpired. */
    JsonObject claims(String token, boolean allowExpired) {
        if (token == null) return null;
        String[] parts = token.trim().split("\\.");
        if (parts.length != 3) return null;
        if (!MessageDigest.isEqual(b64url(hmac("HmacSHA256", parts[0] + "." + parts[1])).getBytes(StandardCharsets.UTF_8), parts[2].getBytes(StandardCharsets.UTF_8)))
            return null;
        try {
            JsonObject c = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
            if (!allowExpired && l(c, "exp") < System.currentTimeMillis() / 1000) c.addProperty("expired", true);
            return c;
        } catch (RuntimeException e) { return null; }
    }

    User userByToken(String token, String hash) {
        for (User u : users.values())
            if (token != null && token.equals(u.token) && (hash == null || hash.equals(u.hash))) return u;
        return null;
    }

    User userByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User userByCredentials(String token, String hash) {
        JsonObject c = claims(token, false);
        if (c != null && !c.has("expired")) return users.get(l(c, "sub"));
        return userByToken(token, hash);
    }

    // ---- users and workspaces -------------------------------------------------------------------

    User createUser(String email, String password, String firstName, String lastName) {
        User u = new User();
        u.id = id();
        u.created = System.currentTimeMillis();
        u.email = email.trim();
        if (password != null) setPassword(u, password);
        u.token = hex(16);
        u.hash = hex(16);
        u.emailToken = hex(12);
        if (firstName != null && !firstName.isEmpty()) setDetail(u, "first_name", firstName);
        if (lastName != null && !lastName.isEmpty()) setDetail(u, "last_name", lastName);
        setDetail(u, "email", u.email);
        users.put(u.id, u);
        // The personal workspace shares the user's id, as the app addresses it by either.
        JsonObject company = companyJson(u.id, nickname(u), "u" + u.id, u.id, false);
        companies.put(u.id, company);
        addMembership(u.id, u, u.id, true, 2);
        return u;
    }

    static void setDetail(User u, String type, String content) {
        for (JsonElement e : u.details)
            if (type.equals(s(e.getAsJsonObject(), "type"))) { e.getAsJsonObject().addProperty("content", content); return; }
        u.details.add(obj("type", type, "content", content));
    }

    static String detail(User u, String type) {
        for (JsonElement e : u.details) if (type.equals(s(e.getAsJsonObject(), "type"))) return s(e.getAsJsonObject(), "content");
        return null;
    }

    static String nickname(User u) {
        String name = ((detail(u, "first_name") == null ? "" : detail(u, "first_name")) + " "
                + (detail(u, "last_name") == null ? "" : detail(u, "last_name"))).trim();
        return name.isEmpty() ? u.email.substring(0, Math.max(1, u.email.indexOf('@'))) : name;
    }

    JsonObject userJson(User u) {
        // A joined member of a workspace whose owner holds Pro Plus is invited to that plan: he has it, to the owner's
        // expiration, while he stays. The plan's owner is the user for a plan of his own, "0" for one he was invited to.
        JsonObject plans = u.plans.deepCopy();
        Set<String> invited = new TreeSet<>();
        for (JsonObject m : memberships.values()) {
            User owner = users.get(l(companies.get(l(m, "company_id")), "owner"));
            if (l(m, "user_id") == u.id && l(m, "status") == 2 && owner != null && owner != u && owner.plans.has("pro")) {
                invited.add("pro");
                if (!plans.has("pro")) plans.add("pro", owner.plans.get("pro"));
            }
        }
        JsonObject o = obj("id", u.id, "email", u.email, "nickname", nickname(u), "details", u.details.deepCopy(),
                "validated", u.validated, "roles", arr(List.of("ROLE_USER")), "created_at", iso(u.created),
                "paper_measure_unit", u.unit, "flavours", new JsonArray(), "plans_expiration", plans,
                "plan_owner_id", !u.plans.isEmpty() ? String.valueOf(u.id) : invited.isEmpty() ? null : "0", "invited_plans", arr(invited),
                "email_token", u.emailToken, "user_hash", u.hash, "credentials", obj("hash", u.hash),
                "seen_pages", u.seenPages.deepCopy(), "credit", u.credits, "company_id", u.id,
                "personal_company", obj("id", u.id, "domain", "u" + u.id, "name", nickname(u)));
        if (u.authType != null) o.addProperty("auth_type", u.authType);
        return o;
    }

    /** What sign-up and sign-in return: the user plus the new and the legacy credentials. */
    JsonObject session(User u) {
        JsonObject o = userJson(u);
        o.addProperty("token", jwt(u));
        o.addProperty("user_id", u.id);
        o.addProperty("user_token", u.token);
        o.add("credentials", obj("token", u.token, "hash", u.hash));
        return o;
    }

    JsonObject companyJson(long id, String name, String domain, Long owner, boolean isPublic) {
        return obj("id", id, "name", name, "domain", domain, "logo", null, "owner", owner, "created_at", now(),
                "subscription_plan", null, "is_public_company", isPublic, "is_deleted", false, "has_account_manager", false,
                "parent_companies", new JsonArray(), "metadata", obj("can_rename", true),
                "features", obj("my_designs", arr(List.of("create_from_blank")), "brand_assets", new JsonArray(),
                        "white_label", new JsonArray(), "extended_editing", new JsonArray(), "users", new JsonArray()));
    }

    /** A workspace as served: one whose owner has no plan (as the owner's user details give it) is on the "workspace" plan, no paid plan. */
    JsonObject companyView(JsonObject c) {
        JsonObject v = c.deepCopy();
        User owner = users.get(l(c, "owner"));
        if (owner != null && s(c, "subscription_plan") == null && userJson(owner).getAsJsonObject("plans_expiration").isEmpty())
            v.addProperty("subscription_plan", "workspace");
        return v;
    }

    JsonObject company(String ref) {
        ref = ref.replaceFirst("_dev$", ""); // the app outside production names a workspace by its key plus "_dev"
        for (JsonObject c : companies.values())
            if (ref.equals(s(c, "id")) || ref.equalsIgnoreCase(s(c, "domain"))) return c;
        return null;
    }

    JsonObject addMembership(long companyId, User u, Long ownerId, boolean admin, int status) {
        long id = id();
        JsonObject m = obj("id", id, "company_id", companyId, "status", status, "is_admin", admin,
                "paper_measure_unit", u == null ? "in" : u.unit, "permissions", permissions(admin),
                "contact_settings", obj("token", hex(8)), "token", hex(12), "created_at", now(),
                "is_expired", false, "is_invitation_expired", false, "extra_data", new JsonObject(),
                "user_id", u == null ? null : u.id, "owner_id", ownerId);
        memberships.put(id, m);
        return m;
    }

    static JsonObject permissions(boolean admin) {
        JsonObject p = new JsonObject();
        for (String f : List.of("function_share_file", "function_download", "function_print", "function_schedule", "function_edit"))
            p.addProperty(f, true);
        for (String f : List.of("manage_users", "manage_brand_kit", "manage_templates", "formats_manage")) p.addProperty(f, admin);
        return p;
    }

    JsonObject membership(long companyId, long userId) {
        for (JsonObject m : memberships.values())
            if (l(m, "company_id") == companyId && l(m, "user_id") == userId && l(m, "status") == 2) return m;
        return null;
    }

    JsonObject memberView(JsonObject m) {
        JsonObject o = m.deepCopy();
        User u = users.get(l(m, "user_id"));
        User owner = users.get(l(m, "owner_id"));
        if (u != null)
            o.add("user", obj("id", u.id, "email", u.email, "nickname", nickname(u), "name", nickname(u),
                    "profile_picture", detail(u, "profile_picture"), "details", u.details.deepCopy()));
        else o.add("details", arr(List.of(obj("type", "email", "content", s(m, "email"))))); // a pending invite has no user yet
        if (owner != null) o.add("owner", obj("id", owner.id, "email", owner.email, "name", nickname(owner)));
        return o;
    }

    // ---- seed: the main company's formats, campaigns and templates --------------------------------

    private static final String[][] FORMATS = {
            // key, name, width, height, unit, campaign key, campaign name
            {"business_card", "Business Card", "3.5", "2", "in", "business_cards", "Business Cards"},
            {"flyer", "Flyer", "8.5", "11", "in", "flyers", "Flyers"},
            {"instagram_post", "Instagram Post", "1080", "1080", "px", "social_media", "Social Media"},
            {"poster", "Poster", "42", "59.4", "cm", "posters", "Posters"}};

    private static final String[][] TEMPLATES = {
            // format key, name, background, accent, text colour, premium
            {"business_card", "Classic Card", "#FFFFFF", "#1E88E5", "#212121", "0"},
            {"business_card", "Bold Card", "#212121", "#FFC107", "#FFFFFF", "1"},
            {"flyer", "Grand Opening Flyer", "#FFF8E1", "#E53935", "#212121", "0"},
            {"flyer", "Event Flyer", "#263238", "#26A69A", "#FFFFFF", "0"},
            {"instagram_post", "Sale Post", "#FCE4EC", "#D81B60", "#212121", "0"},
            {"instagram_post", "Quote Post", "#E8F5E9", "#43A047", "#1B5E20", "1"},
            {"poster", "Concert Poster", "#1A237E", "#FF4081", "#FFFFFF", "0"}};

    private static final String[][] STOCK = {
            // id, provider ("sstk" is Shutterstock), media type, licence model, collection, name, category, keywords, colour
            {"ph-lake", "photodexia", "image", "free", "photodexia", "Lake at dawn", "Nature", "lake water mountain morning", "#90CAF9"},
            {"ph-street", "photodexia", "image", "free", "photodexia", "City street at night", "City", "city street night lights", "#37474F"},
            {"px-lake", "pixabay", "image", "free", "pixabay", "Mountain lake", "Nature", "lake mountain forest", "#A5D6A7"},
            {"ss-lake", "sstk", "image", "oneoff", "standard", "Lake house in autumn", "Nature", "lake house autumn", "#FFCC80"},
            {"ph-cafe-art", "photodexia", "illustration", "free", "photodexia", "Cafe illustration", "Food", "coffee cafe shop", "#D7CCC8"},
            {"ph-coffee", "photodexia", "vector", "free", "photodexia", "Coffee cup", "Food", "coffee cup drink hot", "#795548"},
            {"ph-star", "photodexia", "vector", "free", "photodexia", "Star badge", "Shapes", "star badge award", "#FFC107"},
            {"px-bean", "pixabay", "vector", "free", "pixabay", "Coffee bean", "Food", "coffee bean", "#4E342E"},
            {"ss-coffee", "sstk", "vector", "oneoff", "standard", "Coffee shop logo", "Food", "coffee shop logo", "#3E2723"}};

    /** The industries a new business account can pick: key, English name. The app adds "other" to them. */
    static final String[][] INDUSTRIES = {{"restaurant", "Restaurant"}, {"retail", "Retail"}, {"real_estate", "Real estate"},
            {"beauty", "Beauty and wellness"}, {"construction", "Construction"}};

    private static final String[][] LISTINGS = {
            // listing key, address, city, price, bedrooms
            {"ML-1001", "12 Maple Street", "Springfield", "350000", "3"},
            {"ML-1002", "8 Harbour View", "Shelbyville", "520000", "4"},
            {"ML-1003", "40 Oak Avenue", "Springfield", "275000", "2"}};

    private static final String[][] PARTNER_APPS = {
            // id, package, name, subtitle, call to action, title, description, colour
            {"dorderiobizc", "com.dorderio.businesscards", "Business Cards", "Cards and designs", "Open", "Business cards",
                    "Design business cards and share digital cards.", "#1E88E5"},
            {"fluer", "com.fluer.app", "Fluer", "Flyers and posters", "Get Fluer", "Make flyers in minutes",
                    "Flyers, posters and social posts from templates, with your brand kit.", "#E53935"},
            {"knowz", "com.knowz.app", "Knowz", "Your AI assistant", "Get Knowz", "Ask Knowz",
                    "Answers, summaries and texts from your own documents.", "#43A047"}};

    private void seed() {
        for (String[] x : PARTNER_APPS)
            partnerApps.add(obj("id", x[0], "package_name", x[1], "url_android", "https://play.google.com/store/apps/details?id=" + x[1],
                    "name", obj("en", x[2]), "subtitle", obj("en", x[3]), "cta", obj("en", x[4]), "title", obj("en", x[5]),
                    "description", obj("en", x[6]), "color", x[7]));
        for (String[] x : LISTINGS)
            listings.put(x[0], obj("list_key", x[0], "address", x[1], "city", x[2], "price", x[3], "bedrooms", x[4]));
        for (String[] x : STOCK)
            stock.put(x[0], obj("id", x[0], "provider", x[1], "type", x[2], "model", x[3], "collection", x[4], "name", x[5],
                    "category", x[6], "keywords", x[7], "color", x[8], "price_code", x[1].equals("sstk") ? "sstk_standard" : null, "price", x[1].equals("sstk") ? 4.99 : null));
        JsonObject main = companyJson(MAIN_COMPANY, "Dorderio", "dorderio", null, true);
        companies.put(MAIN_COMPANY, main);
        Map<String, Long> formatIds = new HashMap<>();
        Map<String, Long> campaignIds = new HashMap<>();
        int order = 0;
        for (String[] f : FORMATS) {
            long campaignId = campaignIds.computeIfAbsent(f[5], k -> id());
            long formatId = id();
            formatIds.put(f[0], formatId);
            formats.put(formatId, obj("id", formatId, "string_id", f[0], "key", f[0], "name", f[1],
                    "width", Double.parseDouble(f[2]), "height", Double.parseDouble(f[3]), "unit", f[4],
                    "campaign", campaignId, "company_id", MAIN_COMPANY, "hidden", false, "total_drafts", 0,
                    "total_templates", 0, "print_product_type", f[4].equals("px") ? null : f[0], "is_printable", !f[4].equals("px"), "template_category", f[5]));
            if (!campaigns.containsKey(campaignId))
                campaigns.put(campaignId, obj("id", campaignId, "string_id", f[5], "key", f[5], "name", f[6],
                        "company_id", MAIN_COMPANY, "domain", "dorderio", "order", order++, "hidden", false,
                        "is_auto_create_enabled", true, "has_placeholders", true, "is_under_review", false,
                        "collection", f[5], "category", f[5], "apps", arr(List.of("dorderio", "bizc"))));
        }
        for (String[] t : TEMPLATES) {
            JsonObject format = formats.get(formatIds.get(t[0]));
            long id = id();
            JsonObject page = page(id(), format);
            page.addProperty("background", t[2]);
            JsonArray els = new JsonArray();
            // the accent band, the stripe along its top and the corner's logo take the business's colours and logo where they are sent
            els.add(obj("type", "rect", "x", 0, "y", 0.78, "w", 1, "h", 0.22, "color", t[3], "color_placeholder", "primary_color"));
            els.add(obj("type", "text", "text", "{{first_name}} {{last_name}}", "x", 0.08, "y", 0.3, "size", 0.12, "color", t[4], "bold", true, "placeholder", "first_name"));
            els.add(obj("type", "text", "text", "{{job_title}}", "x", 0.08, "y", 0.45, "size", 0.07, "color", t[4], "placeholder", "job_title"));
            els.add(obj("type", "text", "text", "{{company}}", "x", 0.08, "y", 0.6, "size", 0.07, "color", t[4], "placeholder", "company"));
            els.add(obj("type", "text", "text", t[1], "x", 0.08, "y", 0.92, "size", 0.06, "color", t[2]));
            els.add(obj("type", "rect", "x", 0, "y", 0.78, "w", 1, "h", 0.02, "color", t[3], "color_placeholder", "secondary_color"));
            els.add(obj("type", "image", "x", 0.7, "y", 0.06, "w", 0.22, "h", 0.22, "url_placeholder", "logo"));
            page.add("elements", els);
            boolean premium = t[5].equals("1");
            templates.put(id, obj("id", id, "name", t[1], "format", format.get("id"), "campaign", format.get("campaign"),
                    "company_id", MAIN_COMPANY, "is_premium", premium, "credits", premium ? 1 : 0, "is_draft", false,
                    "is_multipage", false, "has_placeholders", true, "size", obj("width", format.get("width"), "height", format.get("height"), "unit", format.get("unit")),
                    "pages", arr(List.of(page))));
            format.addProperty("total_templates", l(format, "total_templates") + 1);
        }
        // Each industry's workspace, named by its key, whose placeholders set up a new business of that industry.
        List<String[]> industries = new ArrayList<>(List.of(INDUSTRIES));
        industries.add(new String[] {"other", "Other"});
        for (String[] x : industries) {
            long id = id();
            JsonObject c = companyJson(id, x[1], x[0], null, true);
            c.addProperty("industry", x[0]);
            companies.put(id, c);
        }
    }

    /** A blank page of the given format (or size object with width, height and unit). */
    JsonObject page(long id, JsonObject size) {
        return obj("id", id, "width", d(size, "width", 1080), "height", d(size, "height", 1080),
                "unit", s(size, "unit") == null ? "px" : s(size, "unit"), "background", "#FFFFFF",
                "elements", new JsonArray(), "last_mod", System.currentTimeMillis());
    }
}
