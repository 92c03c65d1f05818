// Part of the backend stand-in (see BackendServer): sign-up, sign-in, tokens, password and email flows, the user's
// details, workspaces, memberships and teams, the config JSONs, and the payment and AI endpoints (answering unpaid
// but for purchases Google Play holds as bought, and "not enough tokens" to users without credits).
package stubs.server;

import com.google.gson.*;
import stubs.server.BackendServer.Req;
import stubs.server.BackendServer.Res;
import stubs.server.Store.User;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static stubs.server.BackendServer.halt;
import static stubs.server.Store.*;

final class AccountRoutes {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$");
    /** A subscription's product id: its plan and its period, e.g. com.dorderio.pro.yearly.4. */
    private static final Pattern SUBSCRIPTION = Pattern.compile("com\\.dorderio\\.(\\w+)\\.(weekly|monthly|yearly)\\..*");
    /** Credits a shared referral link earns, and the shares a month that earn them (the config's pricing.fluer). */
    private static final int CREDITS_PER_REFERRAL = 5, REFERRALS_PER_MONTH = 5;
    /** The credits of the packs credits.1, .2 and .3: what a purchase adds and the sizes the config names. */
    private static final int[] CREDIT_PACKS = {5, 10, 30};

    private AccountRoutes() { }

    static void register(BackendServer srv) {
        Store st = srv.store;
        // -- sign-up and sign-in
        BackendServer.Handler signup = (q, p) -> signUp(st, q);
        srv.on("POST", "api/signup", signup);
        srv.on("POST", "business/users", signup);
        BackendServer.Handler login = (q, p) -> logIn(st, q);
        srv.on("POST", "api/login", login);
        srv.on("POST", "business/users/login", login);
        srv.on("POST", "business/user/refresh-token", (q, p) -> {
            String auth = q.headers.getOrDefault("authorization", "");
            JsonObject claims = st.claims(auth.substring(auth.indexOf(' ') + 1).trim(), true);
            User u = claims == null ? q.user() : st.users.get(l(claims, "sub"));
            if (u == null || u.deactivated) return Res.msg(401, "Invalid token");
            return Res.ok(obj("token", st.jwt(u)));
        });
        srv.on("POST", "api/email/send-validation-code", (q, p) -> {
            String email = q.str("email");
            if (email == null || !EMAIL.matcher(email.trim()).matches()) return Res.msg(400, "Not a valid email");
            String code = String.format("%06d", st.random.nextInt(1_000_000));
            st.codes.put(email.trim().toLowerCase(Locale.ROOT), code);
            st.mail(email.trim(), "Your validation code", code);
            return Res.ok(obj("type", "success"));
        });
        srv.on("POST", "api/email/validate", (q, p) -> {
            String email = q.str("email");
            if (email == null || !takeCode(st, email, q.str("code"))) return Res.msg(400, "Invalid code");
            User u = st.userByEmail(email);
            if (u != null) u.validated = true;
            return Res.ok(obj("type", "success", "validated", true));
        });
        BackendServer.Handler sendReset = (q, p) -> {
            String email = q.str("email") != null ? q.str("email") : q.str("emailAddress");
            User u = st.userByEmail(email);
            if (u == null) return Res.json(404, obj("type", "error", "message", "No account uses this email"));
            String token = st.hex(20);
            st.resetTokens.put(token, u.email);
            st.mail(u.email, "Reset your password", "reset-password/" + token);
            return Res.ok(obj("type", "success"));
        };
        srv.on("POST", "api/password/send-reset-token", sendReset);
        srv.on("POST", "resetpassword", sendReset);
        srv.on("POST", "api/password/reset", (q, p) -> {
            JsonObject pw = q.obj().has("plain_password") ? q.obj().getAsJsonObject("plain_password") : new JsonObject();
            String email = st.resetTokens.get(String.valueOf(q.str("token")));
            User u = st.userByEmail(email);
            String first = s(pw, "first");
            if (u == null) return Res.msg(400, "Link has expired");
            if (first == null || !first.equals(s(pw, "second")) || first.length() < 8)
                return Res.msg(400, "Passwords must match and have at least 8 characters");
            st.resetTokens.remove(q.str("token"));
            st.setPassword(u, first);
            return Res.ok(obj("type", "success"));
        });
        // -- single sign-on: the workspace's log-in page (here a plain form of this server) for a work email; a
        // successful log-in redirects to the site's "redirect" page with the session and the user's workspace domain
        // in cookies. The redirects keep the address the app asked at (paths only).
        srv.on("GET", "login/sso", (q, p) -> {
            String email = q.str("email");
            if (email == null || !EMAIL.matcher(email.trim()).matches()) return Res.msg(400, "Not a valid email");
            Res r = Res.none(302);
            r.headers.put("Location", "/login/sso/form?email=" + java.net.URLEncoder.encode(email.trim(), java.nio.charset.StandardCharsets.UTF_8));
            return r;
        });
        srv.on("GET", "login/sso/form", (q, p) -> Res.bytes("text/html; charset=utf-8", ("<html><body><form method=\"post\">"
                + "<input name=\"email\" value=\"" + String.valueOf(q.str("email")).replace("\"", "&quot;").replace("<", "&lt;") + "\">"
                + "<input name=\"password\" type=\"password\"><button>Log in</button></form></body></html>")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        srv.on("POST", "login/sso/form", (q, p) -> {
            User u = st.userByEmail(q.str("email"));
            if (u == null || u.deactivated || !st.checkPassword(u, q.str("password"))) return Res.msg(401, "Invalid credentials");
            // The user's workspace whose domain the work address holds (whose log-in page this is), else the personal one.
            List<String> host = Arrays.asList(u.email.substring(u.email.indexOf('@') + 1).toLowerCase(Locale.ROOT).split("\\."));
            JsonObject company = st.companies.values().stream().filter(c -> host.contains(s(c, "domain")) && st.membership(l(c, "id"), u.id) != null)
                    .findFirst().orElse(st.companies.get(u.id));
            Res r = Res.none(302);
            r.headers.put("Location", "/redirect");
            r.headers.put("Set-Cookie", "user_token=" + u.token + "; Path=/\nuser_hash=" + u.hash + "; Path=/\ncompany_domain="
                    + s(company, "domain") + "; Path=/");
            return r;
        });
        srv.on("GET", "redirect", (q, p) -> Res.bytes("text/html; charset=utf-8", "<html><body>Signed in</body></html>".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        srv.on("PUT", "business/user/change-email", (q, p) -> {
            User u = q.me();
            String email = q.str("email");
            if (u.password != null && !st.checkPassword(u, q.str("password"))) return Res.msg(401, "Wrong password");
            if (email == null || !EMAIL.matcher(email.trim()).matches()) return Res.msg(400, "Not a valid email");
            User other = st.userByEmail(email);
            if (other != null && other != u) return Res.msg(409, "Email already in use");
            if (!takeCode(st, email, q.str("code"))) return Res.msg(400, "Invalid code");
            u.email = email.trim();
            u.validated = true;
            Store.setDetail(u, "email", u.email);
            return Res.ok(obj("token", st.jwt(u)));
        });
        srv.on("PUT", "business/user/change-password", (q, p) -> {
            User u = q.me();
            String next = q.str("new_password");
            if (u.password != null && !st.checkPassword(u, q.str("old_password"))) return Res.msg(401, "Wrong password");
            if (next == null || next.length() < 8) return Res.msg(400, "Password must have at least 8 characters");
            st.setPassword(u, next);
            return Res.ok(obj("type", "success"));
        });
        BackendServer.Handler delete = (q, p) -> {
            User u = q.me();
            if (q.str("password") != null && !st.checkPassword(u, q.str("password"))) return Res.msg(401, "Wrong password");
            if ("true".equals(q.query.get("hard"))) removeUser(st, u);
            else u.deactivated = true;
            return Res.ok(obj("status", "success"));
        };
        srv.on("DELETE", "business/users/me", delete);
        srv.on("DELETE", "business/user/deactivate", delete);
        // -- the user's details
        srv.on("GET", "business/users/me", (q, p) -> Res.ok(st.userJson(q.me())));
        srv.on("PATCH", "business/users/me", (q, p) -> {
            User u = q.me();
            JsonObject b = q.obj();
            if (b.has("details"))
                for (JsonElement e : b.getAsJsonArray("details"))
                    Store.setDetail(u, s(e.getAsJsonObject(), "type"), s(e.getAsJsonObject(), "content"));
            if (b.has("seen_pages")) u.seenPages = b.getAsJsonArray("seen_pages");
            if (s(b, "paper_measure_unit") != null) u.unit = s(b, "paper_measure_unit");
            if (s(b, "email") != null && !s(b, "email").equalsIgnoreCase(u.email)) {
                if (st.userByEmail(s(b, "email")) != null) return Res.msg(409, "Email already in use");
                u.email = s(b, "email").trim();
                u.validated = false;
                Store.setDetail(u, "email", u.email);
            }
            return Res.ok(st.userJson(u));
        });
        srv.on("GET", "business/email-configuration", (q, p) -> {
            User u = q.me();
            return Res.ok(obj("token", u.emailToken, "email", u.email, "flags", u.emailFlags.deepCopy()));
        });
        srv.on("PUT", "business/email-configuration/{token}/{email}", (q, p) -> {
            User u = st.userByEmail(p[1]);
            if (u == null || !u.emailToken.equals(p[0])) return Res.msg(404, "Unknown email configuration");
            JsonObject flags = q.obj().has("flags") ? q.obj().getAsJsonObject("flags") : new JsonObject();
            flags.keySet().forEach(k -> u.emailFlags.add(k, flags.get(k)));
            return Res.ok(obj("token", u.emailToken, "email", u.email, "flags", u.emailFlags.deepCopy()));
        });
        // -- workspaces, memberships, teams
        srv.on("GET", "brand/companies", (q, p) -> {
            User u = q.me();
            JsonArray out = new JsonArray();
            for (JsonObject c : st.companies.values()) {
                JsonObject m = st.membership(l(c, "id"), u.id);
                if (m != null) { JsonObject view = st.companyView(c); view.add("membership", st.memberView(m)); out.add(view); }
            }
            return Res.ok(out);
        });
        srv.on("POST", "brand/companies", (q, p) -> {
            User u = q.me();
            String name = q.str("name");
            if (name == null || name.isBlank()) return Res.msg(400, "A name is needed");
            String domain = q.str("domain") != null ? q.str("domain").toLowerCase(Locale.ROOT) : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
            if (st.company(domain) != null) domain = domain + "-" + st.randomKey(4);
            long id = st.id();
            JsonObject c = st.companyJson(id, name.trim(), domain, u.id, false);
            JsonObject b = q.obj();
            for (String k : b.keySet()) if (!c.has(k) || k.equals("parent_companies") || k.equals("metadata")) c.add(k, b.get(k));
            st.companies.put(id, c);
            st.addMembership(id, u, u.id, true, 2);
            return Res.json(201, c);
        });
        srv.on("GET", "brand/companies/{c}", (q, p) -> {
            JsonObject c = st.companyView(visibleCompany(st, q, p[0]));
            if (!"true".equals(q.query.get("placeholders")) || !c.has("industry")) return Res.ok(c);
            c.add("placeholders", industryPlaceholders(c));
            return Res.ok(c);
        });
        srv.on("PUT", "brand/companies/{c}", (q, p) -> {
            // The workspace's settings as sent; a user customising an industry's workspace (the business onboarding)
            // takes it on as its administrator, so its content automation runs for them.
            User u = q.me();
            JsonObject c = visibleCompany(st, q, p[0]);
            JsonObject b = q.obj();
            JsonObject m = st.membership(l(c, "id"), u.id);
            if (m == null && c.has("industry") && "true".equals(s(b, "customisation"))) m = st.addMembership(l(c, "id"), u, u.id, true, 2);
            if (m == null || !m.get("is_admin").getAsBoolean()) return Res.msg(403, "Only administrators may do this");
            // a new address (the rename screen's), unless another workspace has it
            String domain = s(b, "domain");
            JsonObject holder = domain == null ? null : st.company(domain);
            if (holder != null && holder != c) return Res.msg(409, "This domain is taken");
            if (domain != null) c.addProperty("domain", domain.toLowerCase(Locale.ROOT));
            for (String k : b.keySet()) if (!List.of("id", "domain", "owner", "is_public_company").contains(k)) c.add(k, b.get(k));
            // given its own name and address, the workspace is no longer to be renamed
            if (domain != null && s(b, "name") != null && c.get("metadata") instanceof JsonObject meta) meta.addProperty("can_rename", false);
            return Res.ok(c);
        });
        srv.on("GET", "brand/companies/{c}/memberships/me", (q, p) -> {
            User u = q.me();
            JsonObject c = visibleCompany(st, q, p[0]);
            JsonObject m = st.membership(l(c, "id"), u.id);
            if (m == null) return Res.msg(404, "Not a member of this workspace");
            return Res.ok(st.memberView(m));
        });
        BackendServer.Handler listMembers = (q, p) -> {
            User u = q.me();
            long company = l(member(st, q, p[0], false), "company_id");
            String search = q.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject m : st.memberships.values())
                if (l(m, "company_id") == company && l(m, "status") < 3) {
                    JsonObject v = st.memberView(m);
                    if (v.toString().toLowerCase(Locale.ROOT).contains(search)) list.add(v);
                }
            return Res.ok(slice(list, q));
        };
        srv.on("GET", "brand/companies/{c}/memberships", listMembers);
        srv.on("GET", "brand/companies/{c}/memberships/team", listMembers);
        srv.on("POST", "brand/companies/{c}/memberships", (q, p) -> {
            JsonObject mine = member(st, q, p[0], true);
            return Res.json(201, obj("data", invite(st, q, l(mine, "company_id"), q.me())));
        });
        srv.on("PUT", "brand/companies/{c}/memberships/{m}", (q, p) -> updateMembership(st, q, p[0], p[1]));
        srv.on("DELETE", "brand/companies/{c}/memberships/{m}", (q, p) -> removeMembership(st, q, p[0], p[1]));
        srv.on("GET", "team/memberships", (q, p) -> {
            User u = q.me();
            String search = q.query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
            JsonArray data = new JsonArray();
            for (JsonObject m : st.memberships.values())
                if (l(m, "status") < 3 && l(m, "company_id") == u.id && l(m, "user_id") != u.id
                        || l(m, "status") < 3 && l(m, "user_id") == u.id && l(m, "company_id") != u.id) {
                    JsonObject v = st.memberView(m);
                    if (!v.has("user")) v.add("user", obj("email", s(m, "email"))); // the team API names a pending invite's address in its user
                    if (v.toString().toLowerCase(Locale.ROOT).contains(search)) data.add(v);
                }
            return Res.ok(obj("data", data, "total", data.size()));
        });
        srv.on("POST", "team/memberships", (q, p) -> Res.json(201, obj("data", invite(st, q, q.me().id, q.me()))));
        srv.on("PUT", "team/memberships/{m}", (q, p) -> updateMembership(st, q, null, p[0]));
        srv.on("DELETE", "team/memberships/{m}", (q, p) -> removeMembership(st, q, null, p[0]));
        srv.on("PUT", "team/memberships/{m}/collaboration", (q, p) -> updateMembership(st, q, null, p[0]));
        srv.on("DELETE", "team/memberships/{m}/collaboration", (q, p) -> removeMembership(st, q, null, p[0]));
        srv.on("GET", "api/brand/companies/{c}/version", (q, p) -> {
            visibleCompany(st, q, p[0]);
            return Res.ok(new JsonObject()); // no resources are published as versioned static files
        });
        // -- config JSONs
        srv.on("GET", "config/collections/{lang}", (q, p) -> {
            if (!p[0].equals("en.json")) return Res.msg(403, "No collections for this language");
            JsonArray out = new JsonArray();
            for (JsonObject c : st.campaigns.values()) out.add(DesignRoutes.campaignView(st, c, q.base, true));
            return Res.ok(out);
        });
        srv.on("GET", "config/creation_config.json", (q, p) -> Res.ok(creationConfig(st)));
        srv.on("GET", "config/industries/{lang}", (q, p) -> {
            // The industries a new business account can pick (one language: the names are English).
            JsonArray out = new JsonArray();
            String[][] industries = Store.INDUSTRIES;
            for (int i = 0; i < industries.length; i++)
                out.add(obj("id", i + 1, "sub_domain", industries[i][0], "parent_domain", null, "defaultName", industries[i][1],
                        "visible", true, "icon", null, "logo", null, "company_id", Store.MAIN_COMPANY));
            return Res.ok(out);
        });
        srv.on("GET", "config/app_versions.json", (q, p) -> Res.ok(obj("android",
                obj("minimum", st.androidMinimumVersion, "recommended", st.androidRecommendedVersion))));
        srv.on("GET", "config/{name}", (q, p) -> Res.ok(appConfig(st, q)));
        srv.on("GET", "api/config", (q, p) -> Res.ok(appConfig(st, q)));
        srv.on("GET", "apps/{id}/logo.png", (q, p) -> {
            // A partner app's logo: its initial on its colour.
            for (JsonObject a : st.partnerApps) {
                if (!p[0].equals(s(a, "id"))) continue;
                JsonObject logo = st.page(0, obj("width", 192, "height", 192, "unit", "px"));
                logo.addProperty("background", s(a, "color"));
                logo.add("elements", arr(List.of(obj("type", "text", "text", s(a.getAsJsonObject("name"), "en").substring(0, 1),
                        "x", 0.3, "y", 0.72, "size", 0.6, "color", "#FFFFFF", "bold", true))));
                return Res.bytes("image/png", FileMaker.png(logo, 192, st));
            }
            return Res.msg(404, "No such app");
        });
        // -- payments, subscriptions, credits: this server takes no payments, so every account stays unpaid (a credit pack
        // bought in the Play store stand-in adds its credits, a subscription bought there gives its plan)
        srv.on("POST", "brand/companies/{c}/request-payment", (q, p) -> {
            // A member asks the workspace's admins to pay for its upgrade: they are mailed, and the request is kept.
            User u = q.me();
            JsonObject c = st.company(p[0]);
            if (c == null) return Res.msg(404, "Workspace not found");
            if (st.membership(l(c, "id"), u.id) == null) return Res.msg(403, "Only members may ask for the payment");
            JsonObject request = obj("id", st.id(), "company", l(c, "id"), "requested_by", u.id, "created_at", Store.now());
            st.paymentRequests.add(request);
            for (JsonObject m : st.memberships.values()) {
                User admin = st.users.get(l(m, "user_id"));
                if (l(m, "company_id") == l(c, "id") && l(m, "status") == 2 && m.get("is_admin").getAsBoolean() && admin != null && admin.id != u.id)
                    st.mail(admin.email, "Upgrade requested", Store.nickname(u) + " asks you to upgrade " + s(c, "name") + ".");
            }
            return Res.ok(request);
        });
        srv.on("GET", "payment/subscription", (q, p) -> { q.me(); return Res.ok(new JsonArray()); });
        srv.on("GET", "payment/profiles/me", (q, p) -> { q.me(); return Res.msg(404, "No payment profile"); });
        srv.on("DELETE", "payment/profiles/me", (q, p) -> { q.me(); return Res.msg(404, "No payment profile"); });
        srv.on("GET", "brand/companies/{c}/paymentprofiles", (q, p) -> { q.me(); return Res.msg(404, "No payment profile"); });
        srv.on("GET", "payment/prices/products", (q, p) -> {
            // The one-off prices, in US dollars, of the price codes the marketplace's stock items are sold under.
            JsonObject out = new JsonObject();
            for (JsonObject x : st.stock.values()) if (x.get("price_code").isJsonPrimitive()) out.add(s(x, "price_code"), obj("usd", x.get("price")));
            return Res.ok(out);
        });
        srv.on("GET", "payment/prices/plans/{plan}", (q, p) -> Res.ok(prices(p[0])));
        srv.on("POST", "payment/gateway/stripe/{acct}/setup-intent", (q, p) -> { q.me(); return Res.msg(402, "Payments are not available"); });
        srv.on("POST", "payment/gateway/stripe/process", (q, p) -> { q.me(); return Res.msg(402, "Payments are not available"); });
        srv.on("GET", "payment/gateway/stripe/print/coupons/{code}", (q, p) -> Res.msg(404, "Unknown coupon"));
        BackendServer.Handler receipt = (q, p) -> Res.msg(400, "The purchase could not be verified");
        srv.on("POST", "payment/gateway/google-wallet/process", receipt);
        srv.on("POST", "v1/payment/gateway/google-play/process", (q, p) -> {
            // A subscription that Google Play holds as bought ("com.dorderio.pro.yearly.4") gives the user its plan until
            // the period's end, once.
            String subscription = q.str("subscription_id"), token = q.str("purchase_token");
            if (subscription != null) {
                Matcher plan = SUBSCRIPTION.matcher(subscription);
                if (!plan.matches() || !subscription.equals(st.playPurchases.get(token))) return receipt.handle(q, p);
                User u = q.me();
                if (!st.processedPurchases.add(token)) return Res.msg(409, "This purchase was already processed");
                ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
                ZonedDateTime end = plan.group(2).equals("weekly") ? now.plusWeeks(1) : plan.group(2).equals("monthly") ? now.plusMonths(1) : now.plusYears(1);
                u.plans.addProperty(plan.group(1), Store.plain(end.toInstant().toEpochMilli()));
                return Res.ok(obj("status", "success"));
            }
            // A credit pack that Google Play holds as bought adds the pack's credits (5, 10 or 30), once.
            String product = q.str("product_id");
            if (product == null || !product.matches("credits\\.[123]\\..*") || !product.equals(st.playPurchases.get(token))) return receipt.handle(q, p);
            User u = q.me();
            if (!st.processedPurchases.add(token)) return Res.msg(409, "This purchase was already processed");
            u.credits += CREDIT_PACKS[product.charAt(8) - '1'];
            return Res.ok(obj("status", "success"));
        });
        srv.on("GET", "affiliation/expense", (q, p) -> Res.ok(new JsonArray()));
        // A shared referral link: recorded, and credited as the config says, up to the month's limit
        srv.on("POST", "business/user-referral/share", (q, p) -> {
            User u = q.me();
            long monthAgo = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
            u.referralShares.removeIf(t -> t < monthAgo);
            if (u.referralShares.size() >= REFERRALS_PER_MONTH) return Res.msg(429, "Monthly referral limit reached");
            u.referralShares.add(System.currentTimeMillis());
            u.credits += CREDITS_PER_REFERRAL;
            return Res.ok(obj("status", "success", "credits_added", CREDITS_PER_REFERRAL, "credit", u.credits,
                    "referrals_left", REFERRALS_PER_MONTH - u.referralShares.size()));
        });
        // -- AI text, a stand-in for the AI generator (no served package writes text): a user with credits spends one a
        // text request (the brand route's type "text"; the generator's example description) and gets a text of the
        // request's own words, each capitalised: the message after the instruction's line, the instruction then in
        // brackets. Any other request, and a user without credits, goes on to the AI routes below.
        BackendServer.Handler text = (q, p) -> {
            boolean generator = q.path.startsWith("api/ai-generator/");
            User u = q.user();
            if (u == null || u.credits <= 0 || !generator && !"text".equals(q.str("type"))) return null;
            visibleCompany(st, q, p[0]);
            u.credits--;
            String prompt = q.str("prompt") != null ? q.str("prompt") : q.str("description") != null ? q.str("description")
                    : (Objects.toString(q.str("name"), "") + " " + Objects.toString(q.str("industry"), "")).trim();
            String[] lines = prompt.trim().split("\\s*\n\\s*", 2);
            String answer = Pattern.compile("\\b\\p{Ll}").matcher(lines.length < 2 ? lines[0] : lines[1] + " (" + lines[0] + ")")
                    .replaceAll(m -> m.group().toUpperCase(Locale.ROOT));
            return Res.ok(generator ? obj("prompt", answer, "text", answer) : new JsonPrimitive(answer));
        };
        srv.on("POST", "api/ai-generator/companies/{c}/text", text);
        srv.on("POST", "brand/companies/{c}/ai", text);
        // -- AI generation without credits: the AI host's ai-generator routes answer 403, the API's brand routes 402 (the
        // app takes any other 403 there as an expired session).
        BackendServer.Handler ai = (q, p) -> {
            User u = q.user();
            if (u == null) return Res.msg(403, "Invalid token");
            visibleCompany(st, q, p[0]);
            if (u.credits <= 0) return Res.msg(q.path.startsWith("api/ai-generator/") ? 403 : 402, "not enough tokens");
            return Res.msg(503, "No generator is installed");
        };
        srv.on("POST", "api/ai-generator/companies/{c}/text", ai);
        // The AI pictures (images and logos): with credits, one credit a picture (as the AI screens tell: "Most images use
        // 1 credit"), and a plain picture of one colour, the request's colour or one its description's words give, which
        // this server draws; the ai-generator routes answer its address as {"url": …}, the brand routes as a string.
        BackendServer.Handler aiPicture = (q, p) -> {
            User u = q.user();
            if (u == null) return Res.msg(403, "Invalid token");
            visibleCompany(st, q, p[0]);
            if (u.credits <= 0) return Res.msg(q.path.startsWith("api/ai-generator/") ? 403 : 402, "not enough tokens");
            u.credits--;
            String colour = String.valueOf(q.str("color")), words = q.str("description") != null ? q.str("description") : String.valueOf(q.str("prompt"));
            if (!colour.matches("#[0-9A-Fa-f]{6}")) colour = String.format("#%06X", java.awt.Color.HSBtoRGB((words.toLowerCase(Locale.ROOT).hashCode() & 0xFFFF) / 65536f, 0.7f, 0.9f) & 0xFFFFFF);
            String url = q.base + "ai/pictures/" + colour.substring(1) + "/original/" + st.randomKey(8) + ".png";
            return Res.ok(q.path.startsWith("api/ai-generator/") ? obj("url", url) : new JsonPrimitive(url));
        };
        for (String path : List.of("api/ai-generator/companies/{c}/image", "api/ai-generator/companies/{c}/logo",
                "brand/companies/{c}/ai", "brand/companies/{c}/ai/logo"))
            srv.on("POST", path, aiPicture);
        srv.on("GET", "ai/pictures/{colour}/{size}/{name}", (q, p) -> {
            JsonObject picture = st.page(0, obj("width", 512, "height", 512, "unit", "px"));
            picture.addProperty("background", "#" + p[0]);
            return Res.bytes("image/png", FileMaker.png(picture, p[1].equals("thumb") ? 256 : 512, st));
        });

        srv.on("POST", "business/event", (q, p) -> { st.events++; return Res.none(204); });
        // -- the in-app notifications inbox: the user's notifications, newest first; viewed marks the newest notification_howmany
        srv.on("GET", "inkive/checknotifications", (q, p) -> {
            JsonArray out = new JsonArray();
            JsonArray all = q.me().notifications;
            for (int i = all.size() - 1; i >= 0; i--) out.add(all.get(i).deepCopy());
            return Res.ok(obj("notifications", out));
        });
        srv.on("POST", "inkive/notifedviewed", (q, p) -> {
            JsonArray all = q.me().notifications;
            int n = (int) Math.min(all.size(), Math.max(0, parseLong(String.valueOf(q.str("notification_howmany")))));
            for (int i = all.size() - n; i < all.size(); i++) all.get(i).getAsJsonObject().addProperty("viewed_by_user", true);
            return Res.ok(obj("success", true, "viewed", n));
        });
    }

    // ---- sign-up / sign-in ----------------------------------------------------------------------

    private static boolean takeCode(Store st, String email, String code) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (code == null || !code.equals(st.codes.get(key))) return false;
        st.codes.remove(key);
        return true;
    }

    private static Res signUp(Store st, Req q) {
        String email = q.str("email");
        JsonObject pw = q.obj().has("plain_password") && q.obj().get("plain_password").isJsonObject() ? q.obj().getAsJsonObject("plain_password") : null;
        String password = pw != null ? s(pw, "first") : q.str("password") != null ? q.str("password") : q.str("plain_password");
        // A social sign-up (the app's, once its social sign-in found no account) takes the provider's token as proof, as the sign-in did.
        String authType = q.str("auth_type");
        if (authType != null && (q.str("auth_token") == null || q.str("auth_token").isEmpty())) return Res.msg(401, "Invalid social token");
        if (email == null || !EMAIL.matcher(email.trim()).matches()) return Res.msg(400, "Not a valid email");
        if (authType == null && (password == null || password.length() < 8)) return Res.msg(400, "Password must have at least 8 characters");
        if (st.userByEmail(email) != null) return Res.msg(409, "An account with this email already exists");
        String first = q.str("first_name") != null ? q.str("first_name") : q.str("firstname");
        String last = q.str("last_name") != null ? q.str("last_name") : q.str("lastname");
        if (first == null && q.str("name") != null) first = q.str("name");
        User u = st.createUser(email, password, first, last);
        for (String k : List.of("language_code", "country_code"))
            if (q.str(k) != null) Store.setDetail(u, k, q.str(k));
        String code = q.str("code") != null ? q.str("code") : q.str("validation_code");
        u.validated = authType != null || code != null && takeCode(st, email, code);
        u.authType = authType;
        u.authId = q.str("auth_id");
        if ("false".equals(q.str("email_consent"))) { u.emailFlags.addProperty("newsletter", false); u.emailFlags.addProperty("product_updates", false); }
        // The workspace API (business/users) answers a social sign-up as a sign-in, 200.
        return Res.json(authType != null && q.path.startsWith("business/") ? 200 : 201, st.session(u));
    }

    private static Res logIn(Store st, Req q) {
        String email = q.str("email");
        String authType = q.str("auth_type");
        if (authType != null) {
            // Social sign-in: the identity provider's token is taken as proof (there is no provider to ask here).
            if (q.str("auth_token") == null || q.str("auth_token").isEmpty()) return Res.msg(401, "Invalid social token");
            if (email == null || !EMAIL.matcher(email.trim()).matches()) return Res.msg(400, "Not a valid email");
            User u = st.userByEmail(email);
            if (u == null) return Res.msg(404, "No account uses this email");
            if (u.authId != null && q.str("auth_id") != null && !u.authId.equals(q.str("auth_id"))) return Res.msg(401, "Invalid credentials");
            u.authType = authType;
            if (q.str("auth_id") != null) u.authId = q.str("auth_id");
            return reactivate(st, q, u);
        }
        if (email == null || !EMAIL.matcher(email.trim()).matches()) return Res.msg(400, "Not a valid email");
        User u = st.userByEmail(email);
        if (u == null) return Res.msg(404, "No account uses this email");
        if (!st.checkPassword(u, q.str("password"))) return Res.msg(401, "Invalid credentials");
        return reactivate(st, q, u);
    }

    private static Res reactivate(Store st, Req q, User u) {
        if (u.deactivated) {
            if (!"true".equals(q.query.get("reactivate_account"))) return Res.msg(423, "This account is deactivated");
            u.deactivated = false;
            return Res.json(202, st.session(u));
        }
        return Res.ok(st.session(u));
    }

    private static void removeUser(Store st, User u) {
        st.users.remove(u.id);
        st.companies.values().removeIf(c -> l(c, "owner") == u.id);
        st.memberships.values().removeIf(m -> l(m, "user_id") == u.id || st.companies.get(l(m, "company_id")) == null);
        st.designs.values().removeIf(d -> l(d, "owner_id") == u.id);
        st.folders.values().removeIf(f -> l(f, "company_id") == u.id);
        st.cards.values().removeIf(c -> l(c, "owner_id") == u.id);
        st.posts.values().removeIf(x -> l(x, "owner_id") == u.id);
        st.addresses.values().removeIf(x -> l(x, "owner_id") == u.id);
    }

    // ---- workspaces and memberships -------------------------------------------------------------

    /**
     * The placeholders of an industry's workspace, by element type: the business's name, contact details, logo and
     * colours, named for the industry; the user's profile details carry the same keys.
     */
    static JsonObject industryPlaceholders(JsonObject c) {
        String business = "other".equals(s(c, "industry")) ? "Business" : s(c, "name");
        JsonArray text = new JsonArray(), logo = new JsonArray(), color = new JsonArray();
        text.add(obj("id", "company", "label", business + " name", "user_profile", "company"));
        for (String f : List.of("phone", "email", "website", "address"))
            text.add(obj("id", f, "label", f.substring(0, 1).toUpperCase(Locale.ROOT) + f.substring(1), "user_profile", f));
        logo.add(obj("id", "logo", "label", business + " logo", "user_profile", "logo"));
        color.add(obj("id", "primary_color", "label", "Main colour"));
        color.add(obj("id", "secondary_color", "label", "Second colour"));
        return obj("text", text, "logo", logo, "color", color);
    }

    /** A workspace the caller may see: a public one, or one they belong to. */
    static JsonObject visibleCompany(Store st, Req q, String ref) {
        JsonObject c = st.company(ref);
        if (c == null) throw halt(404, "Workspace not found");
        if (c.get("is_public_company").getAsBoolean()) return c;
        User u = q.me();
        if (st.membership(l(c, "id"), u.id) == null) throw halt(404, "Workspace not found");
        return c;
    }

    /** The caller's membership of the workspace; with admin, they must administer it. */
    static JsonObject member(Store st, Req q, String ref, boolean admin) {
        User u = q.me();
        JsonObject c = st.company(ref);
        // The app addresses the personal workspace as 0 or by the main workspace's key.
        if (c == null && "0".equals(ref) || c != null && l(c, "id") == Store.MAIN_COMPANY && st.membership(Store.MAIN_COMPANY, u.id) == null)
            c = st.company(String.valueOf(u.id));
        JsonObject m = c == null ? null : st.membership(l(c, "id"), u.id);
        if (m == null) throw halt(404, "Workspace not found");
        if (admin && !m.get("is_admin").getAsBoolean()) throw halt(403, "Only administrators may do this");
        return m;
    }

    private static JsonArray invite(Store st, Req q, long company, User from) {
        JsonObject b = q.obj();
        JsonArray emails = b.has("emails") ? b.getAsJsonArray("emails") : arr(List.of(String.valueOf(q.str("email"))));
        JsonArray out = new JsonArray();
        for (JsonElement e : emails) {
            String email = e.getAsString().trim();
            if (!EMAIL.matcher(email).matches()) throw halt(400, "Not a valid email: " + email);
            User invited = st.userByEmail(email);
            if (invited != null && st.membership(company, invited.id) != null) continue;
            JsonObject m = st.addMembership(company, invited, from.id, false, 0);
            m.addProperty("email", email);
            m.addProperty("user_id", invited == null ? null : invited.id);
            if (b.has("permissions") && b.get("permissions").isJsonObject()) b.getAsJsonObject("permissions").entrySet().forEach(x -> m.getAsJsonObject("permissions").add(x.getKey(), x.getValue()));
            if (b.has("extra_data")) m.add("extra_data", b.get("extra_data"));
            m.addProperty("invite_link", q.base + "user/invitation/" + s(m, "token") + "/" + email);
            st.mail(email, Store.nickname(from) + " invited you to a workspace", s(m, "invite_link"));
            if (invited != null) // an in-app notification too, as the inbox reads one
                invited.notifications.add(obj("id", String.valueOf(st.id()), "action", "INVITE", "action_performed", "invited you to",
                        "username", Store.nickname(from), "subject", String.valueOf(from.id), "scrapbook_name", s(st.companies.get(company), "name"),
                        "object_type", "company", "key", s(m, "token"), "payload", s(m, "invite_link"), "viewed_by_user", false, "created_at", Store.now()));
            out.add(st.memberView(m));
        }
        return out;
    }

    private static JsonObject findMembership(Store st, Req q, String companyRef, String id) {
        User u = q.me();
        JsonObject m = st.memberships.get(parseLong(id));
        if (m == null || companyRef != null && st.company(companyRef) != null && l(st.company(companyRef), "id") != l(m, "company_id"))
            throw halt(404, "Membership not found");
        JsonObject mine = st.membership(l(m, "company_id"), u.id);
        boolean self = l(m, "user_id") == u.id || u.email.equalsIgnoreCase(s(m, "email"));
        if (!self && (mine == null || !mine.get("is_admin").getAsBoolean())) throw halt(404, "Membership not found");
        return m;
    }

    private static Res updateMembership(Store st, Req q, String companyRef, String id) {
        JsonObject m = findMembership(st, q, companyRef, id);
        User u = q.me();
        JsonObject b = q.obj();
        JsonObject mine = st.membership(l(m, "company_id"), u.id);
        boolean admin = mine != null && mine.get("is_admin").getAsBoolean();
        for (String k : List.of("paper_measure_unit", "extra_data", "invite_date", "name")) if (b.has(k)) m.add(k, b.get(k));
        if (admin && b.has("permissions") && b.get("permissions").isJsonObject()) m.add("permissions", b.get("permissions"));
        if (admin && b.has("is_admin")) m.add("is_admin", b.get("is_admin"));
        if (b.has("status") && l(m, "status") == 0 && (l(m, "user_id") == u.id || u.email.equalsIgnoreCase(s(m, "email")))) {
            m.addProperty("status", l(b, "status") == 1 ? 2 : 3); // the invited user accepts or declines
            m.addProperty("user_id", u.id);
        }
        if (l(m, "user_id") == u.id && s(b, "paper_measure_unit") != null) u.unit = s(b, "paper_measure_unit");
        return Res.ok(st.memberView(m));
    }

    private static Res removeMembership(Store st, Req q, String companyRef, String id) {
        JsonObject m = findMembership(st, q, companyRef, id);
        if (l(m, "company_id") == l(m, "user_id")) return Res.msg(400, "The owner cannot leave their own workspace");
        st.memberships.remove(l(m, "id"));
        return Res.ok(obj("status", "success"));
    }

    static long parseLong(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return -1; }
    }

    static JsonArray slice(List<JsonObject> list, Req q) {
        int first = Math.max(0, q.queryInt("first", 0)), limit = q.queryInt("limit", 1000);
        JsonArray out = new JsonArray();
        for (int i = first; i < list.size() && out.size() < limit; i++) out.add(list.get(i));
        return out;
    }

    // ---- config ---------------------------------------------------------------------------------

    /**
     * The app configuration: free limits, feature switches, service settings and the uploads' key; credits off unless a
     * test turns them on, no trials unless a test offers one (the yearly trial keys this build reads, "_br", and by card
     * "_stripe"; the app's defaults are 3 and 7 days).
     */
    private static JsonObject appConfig(Store st, Req q) {
        return obj("languages", arr(List.of("en", "es", "pt", "fr", "de", "it", "nl", "pl", "tr", "ru", "ja", "ko", "zh", "id", "ar")), "blacklist_emails", new JsonArray(), "temporary_email_providers", new JsonArray(),
                "blacklist_ai_keywords", new JsonArray(), "cautious", false, "font_cautious", false,
                "ping", obj("external_ping", q.base + "ping", "internal_ping", q.base + "ping"),
                "s3_key", "local-access-key", "s3_key_dev", "local-access-key", // the uploads' access key id, for the bucket's POST
                "pdf", obj("free_page_limit", 5, "free_mb_limit", 5),
                "pricing", obj("payment_cautious", st.paymentCautious, "enable_credits", st.creditsEnabled, "credit_pack_1_size", CREDIT_PACKS[0], "credit_pack_2_size", CREDIT_PACKS[1], "credit_pack_3_size", CREDIT_PACKS[2],
                        "annual_pro_plus_trial_br", st.yearlyTrialDays, "annual_pro_plus_trial_stripe", st.yearlyTrialDays,
                        "fluer", obj("credits_per_referral", CREDITS_PER_REFERRAL, "referrals_per_month", REFERRALS_PER_MONTH)),
                // the stock items' licence models (the plan's, "", and the companies' grant none) and their collections, all royalty free
                "shutterstock", obj("models", obj("free", arr(List.of("free")), "paid", arr(List.of("oneoff")), "", new JsonArray(),
                                "pro", new JsonArray(), "company", new JsonArray(), "role_based", new JsonArray()),
                        "collections", obj("royalty_free", arr(List.of("photodexia", "pixabay", "standard"))),
                        "disabled_android_apps", new JsonArray(), "temporary_nounproject_host", q.base.replaceAll("/$", "")),
                "ai", obj("disabled_android_apps", new JsonArray()),
                "background_remover", obj("endpoint", "brand/companies/%s/background-removal", "disabled_android_apps", new JsonArray()),
                "editor", obj("qr_code_disabled_domains", new JsonArray()),
                "element", new JsonObject(), // the element actions the editor offers: none turned off, each key at the app's default
                "export", obj("sign_up_unlock", false, "share_unlock", false,
                        "render_service", obj("path", "render/design", "project_key", "projectId", "pages_key", "pageIds")),
                "print", obj("enabled_android", true, "google_pay_enabled", false, "developer_here_api_enabled", false, "process_pdf_android", true),
                "templates", obj("automation", obj("enabled_android", true, "enabled_android_bizc", true, "disabled_domains", new JsonArray()), "redirect_automation_to_editor", false),
                "digital_card", obj("enabled", true), "scheduler", obj("enabled", true, "pinterest", true), "ads", obj("enabled_android", false, "apps", partnerApps(st, q)),
                // the business card app's screens: My projects' "+" offers Create new and New folder
                "ui", obj("bizc", obj("create_picker", false)));
    }

    /** The partner apps in the fields the app's ads read, with their logos on this server. */
    private static JsonArray partnerApps(Store st, Req q) {
        JsonArray out = new JsonArray();
        for (JsonObject a : st.partnerApps) {
            JsonObject o = a.deepCopy();
            o.remove("color");
            o.addProperty("logo_android", q.base + "apps/" + s(a, "id") + "/logo.png");
            out.add(o);
        }
        return out;
    }

    /** Standard sizes (from the formats), size limits and print sizes for the create screen. */
    private static JsonObject creationConfig(Store st) {
        JsonObject groups = new JsonObject();
        JsonArray print = new JsonArray();
        for (JsonObject f : st.formats.values()) {
            String group = "px".equals(s(f, "unit")) ? "social" : "print";
            if (!groups.has(group)) groups.add(group, new JsonArray());
            groups.getAsJsonArray(group).add(obj("format", s(f, "key"), "name", s(f, "name"), "width", f.get("width"),
                    "height", f.get("height"), "unit", s(f, "unit"), "in_custom", true, "string_id", s(f, "string_id")));
            if (!"px".equals(s(f, "unit"))) print.add(obj("unit", s(f, "unit"), "width", f.get("width"), "height", f.get("height"), "format", s(f, "key")));
        }
        JsonObject limits = new JsonObject();
        // The app reads one size range per unit (its custom-size dialog offers one button per unit).
        for (Object[] u : new Object[][]{{"px", 16, 8000}, {"in", 0.5, 100}, {"cm", 1, 250}, {"mm", 10, 2500}})
            limits.add((String) u[0], obj("min_width", u[1], "max_width", u[2], "min_height", u[1], "max_height", u[2]));
        return obj("standard_sizes", groups, "max_number_of_grid_photos", 9, "limits", limits, "print_sizes", print);
    }

    private static JsonObject prices(String plan) {
        double monthly = switch (plan) { case "business", "pro_team" -> 29.99; case "premium" -> 14.99; default -> 9.99; };
        JsonObject prices = new JsonObject();
        for (String[] i : new String[][]{{"month", "1"}, {"year", "10"}})
            prices.add(i[0], arr(List.of(obj("amount", Math.round(monthly * Integer.parseInt(i[1]) * 100) / 100.0))));
        // The prices by currency, each interval's list of amounts.
        return obj("plan", plan, "currency", "usd", "prices", obj("usd", prices));
    }
}
