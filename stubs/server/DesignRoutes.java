// Part of the backend stand-in (see BackendServer): formats, campaigns and templates, designs, folders and pages,
// uploads (S3-style signed POST and direct upload, kept on disk and served back), a picture's background removal,
// exports and renders made from the design, the PDF service's merge, brand kit assets, and content automation with its
// websocket status updates.
package stubs.server;

import com.google.gson.*;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDFontDescriptor;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;
import stubs.server.BackendServer.Part;
import stubs.server.BackendServer.Req;
import stubs.server.BackendServer.Res;
import stubs.server.Store.User;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import static stubs.server.AccountRoutes.member;
import static stubs.server.AccountRoutes.slice;
import static stubs.server.AccountRoutes.parseLong;
import static stubs.server.AccountRoutes.visibleCompany;
import static stubs.server.BackendServer.halt;
import static stubs.server.Store.*;

final class DesignRoutes {
    private DesignRoutes() { }

    static void register(BackendServer srv) {
        Store st = srv.store;
        // -- campaigns, formats, templates (the main workspace's, which every workspace may consume)
        srv.on("GET", "brand/companies/{c}/campaigns", (q, p) -> {
            JsonArray out = new JsonArray();
            catalogue(st, q, p[0], st.campaigns).forEach(c -> out.add(campaignView(st, c, q.base, false)));
            return Res.ok(out);
        });
        srv.on("GET", "brand/companies/{c}/campaigns/{k}", (q, p) -> {
            JsonObject c = campaign(st, q, p[0], p[1]), v = campaignView(st, c, q.base, false);
            List<JsonObject> templates = new ArrayList<>();
            for (JsonObject t : st.templates.values()) if (l(t, "campaign") == l(c, "id")) templates.add(t);
            if ("true".equals(q.query.get("placeholders"))) v.add("placeholders", placeholders(templates));
            return Res.ok(v);
        });
        srv.on("GET", "brand/companies/{c}/campaigns/{k}/formats", (q, p) -> {
            long id = l(campaign(st, q, p[0], p[1]), "id");
            JsonArray out = new JsonArray();
            for (JsonObject f : st.formats.values()) if (l(f, "campaign") == id) out.add(f.deepCopy());
            return Res.ok(out);
        });
        srv.on("GET", "brand/companies/{c}/campaigns/{k}/templates", (q, p) -> {
            long id = l(campaign(st, q, p[0], p[1]), "id");
            return Res.ok(templateList(st, q, t -> l(t, "campaign") == id));
        });
        srv.on("GET", "brand/companies/{c}/formats", (q, p) -> Res.ok(GSON.toJsonTree(catalogue(st, q, p[0], st.formats))));
        srv.on("GET", "brand/companies/{c}/formats/{f}", (q, p) -> Res.ok(find(catalogue(st, q, p[0], st.formats), p[1], "format").deepCopy()));
        srv.on("GET", "brand/companies/{c}/formats/{f}/templates", (q, p) -> {
            // Format 0 is a size of the user's own: any of the catalogue's templates, which the app starts at that size.
            if ("0".equals(p[1])) return Res.ok(templateList(st, q, t -> catalogue(st, q, p[0], st.templates).contains(t)));
            long id = l(find(catalogue(st, q, p[0], st.formats), p[1], "format"), "id");
            return Res.ok(templateList(st, q, t -> l(t, "format") == id));
        });
        srv.on("GET", "brand/companies/{c}/templates", (q, p) -> Res.ok(templateList(st, q, t -> catalogue(st, q, p[0], st.templates).contains(t))));
        srv.on("GET", "brand/companies/{c}/search", (q, p) -> {
            catalogue(st, q, p[0], st.templates);
            if (q.query.containsKey("search_key")) return Res.ok(listings(st, q));
            String term = q.query.getOrDefault("q", q.query.getOrDefault("query", "")).toLowerCase(Locale.ROOT);
            return Res.ok(templateList(st, q, t -> s(t, "name").toLowerCase(Locale.ROOT).contains(term)));
        });
        srv.on("GET", "brand/companies/{c}/templates/{t}", (q, p) -> {
            JsonObject t = find(catalogue(st, q, p[0], st.templates), p[1], "template"), v = templateView(t, q.base);
            if ("true".equals(q.query.get("placeholders"))) v.add("placeholders", placeholders(List.of(t)));
            return Res.ok(v);
        });
        srv.on("GET", "brand/templates/{t}", (q, p) -> Res.ok(templateView(find(st.templates.values(), p[0], "template"), q.base)));
        srv.on("GET", "brand/companies/{c}/templates/{t}/templatepermissions/me", (q, p) -> {
            User u = q.me();
            find(catalogue(st, q, p[0], st.templates), p[1], "template");
            JsonObject c = st.company(p[0]);
            JsonObject m = c == null ? null : st.membership(l(c, "id"), u.id);
            return Res.ok(m != null ? m.getAsJsonObject("permissions").deepCopy() : Store.permissions(false));
        });
        // -- designs
        srv.on("GET", "brand/companies/{c}/designs", (q, p) -> {
            long company = l(member(st, q, p[0], false), "company_id");
            String term = q.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            return Res.ok(slice(designsWhere(st, q, d -> l(d, "company_id") == company && s(d, "name").toLowerCase(Locale.ROOT).contains(term)), q));
        });
        srv.on("POST", "brand/companies/{c}/designs", (q, p) -> createDesign(st, q, l(member(st, q, p[0], false), "company_id")));
        srv.on("GET", "brand/companies/{c}/designs/{d}", (q, p) -> Res.ok(designView(design(st, q, p[1]), q.base)));
        srv.on("GET", "brand/designs/{d}", (q, p) -> {
            // A design opened by its link names its workspace, whose id and domain the app checks against its active one;
            // the personal workspace as the app addresses it, by the main workspace (see AccountRoutes.member).
            JsonObject d = design(st, q, p[0]), v = designView(d, q.base);
            long c = l(d, "company_id"), me = q.me().id;
            v.add("company", st.companies.get(c == me && st.membership(Store.MAIN_COMPANY, me) == null ? Store.MAIN_COMPANY : c).deepCopy());
            return Res.ok(v);
        });
        BackendServer.Handler patch = (q, p) -> {
            JsonObject d = design(st, q, p[p.length - 1]);
            JsonObject b = q.obj();
            if (b.has("folder")) {
                long f = b.get("folder").isJsonNull() ? 0 : l(b, "folder");
                if (f != 0 && (st.folders.get(f) == null || l(st.folders.get(f), "company_id") != l(d, "company_id"))) return Res.msg(404, "Folder not found");
                d.add("folder", f == 0 ? null : Store.el(f));
            }
            if (b.has("pages") && b.get("pages").isJsonArray()) reorderPages(d, b.getAsJsonArray("pages"));
            String name = s(b, "name") != null ? s(b, "name") : s(b, "title");
            if (name != null) { d.addProperty("name", name); d.addProperty("title", name); }
            for (String k : List.of("is_draft", "metadata", "description")) if (b.has(k)) d.add(k, b.get(k));
            touch(d);
            return Res.ok(designView(d, q.base));
        };
        srv.on("PATCH", "brand/companies/{c}/designs/{d}", patch);
        srv.on("PATCH", "business/projects/{p}", patch);
        srv.on("DELETE", "brand/companies/{c}/designs/{d}", (q, p) -> { // no content, as the app counts a deletion done
            st.designs.remove(s(design(st, q, p[1]), "encoded_id"));
            return Res.none(204);
        });
        srv.on("POST", "brand/companies/{c}/designs/{d}/permissions", (q, p) -> {
            JsonObject d = design(st, q, p[1]);
            JsonObject perm = q.obj().deepCopy();
            perm.addProperty("id", st.id());
            d.getAsJsonArray("permissions").add(perm);
            return Res.json(201, perm);
        });
        srv.on("DELETE", "brand/companies/{c}/designs/{d}/permissions/{x}", (q, p) -> {
            JsonArray perms = design(st, q, p[1]).getAsJsonArray("permissions");
            for (int i = 0; i < perms.size(); i++)
                if (p[2].equals(s(perms.get(i).getAsJsonObject(), "id"))) { perms.remove(i); return Res.ok(obj("status", "success")); }
            return Res.msg(404, "Permission not found");
        });
        // -- pages and their versions
        srv.on("POST", "business/projects/{p}/pages", (q, p) -> {
            JsonObject d = design(st, q, p[0]);
            JsonArray pages = d.getAsJsonArray("pages");
            JsonObject base = pageOf(d, l(q.obj(), "based_on"));
            JsonObject pg = base != null ? base.deepCopy() : pages.get(pages.size() - 1).getAsJsonObject().deepCopy();
            if (base == null) pg.add("elements", new JsonArray());
            pg.addProperty("id", st.id());
            pg.addProperty("last_mod", System.currentTimeMillis());
            pages.asList().add(base == null ? pages.size() : indexOfPage(d, l(base, "id")) + 1, pg); // a live view of the array
            touch(d);
            return Res.json(201, pageView(d, pg, q.base));
        });
        BackendServer.Handler savePage = (q, p) -> {
            JsonObject d = design(st, q, p[0]);
            JsonObject pg = page(st, q, p[0], p[1]);
            List<JsonObject> versions = st.pageVersions.computeIfAbsent(l(pg, "id"), k -> new ArrayList<>());
            versions.add(obj("versionId", st.hex(6), "creationTime", System.currentTimeMillis() / 1000, "page", pg.deepCopy()));
            JsonObject b = q.obj();
            for (String k : b.keySet()) if (!k.equals("id")) pg.add(k, b.get(k));
            pg.addProperty("last_mod", System.currentTimeMillis());
            touch(d);
            return Res.ok(pageView(d, pg, q.base));
        };
        srv.on("PUT", "business/projects/{p}/pages/{g}", savePage);
        srv.on("PATCH", "business/projects/{p}/pages/{g}", savePage);
        // A page with its SVG (content), as the client render fetches it to draw the page: the page's size and background
        srv.on("GET", "business/projects/{p}/pages/{g}", (q, p) -> {
            JsonObject pg = page(st, q, p[0], p[1]);
            JsonObject v = pageView(design(st, q, p[0]), pg, q.base);
            String w = String.valueOf(d(pg, "width", 1)), h = String.valueOf(d(pg, "height", 1));
            v.addProperty("content", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + w + "\" height=\"" + h + "\" viewBox=\"0 0 " + w + " " + h
                    + "\"><rect width=\"100%\" height=\"100%\" fill=\"" + (s(pg, "background") == null ? "#ffffff" : s(pg, "background")) + "\"/></svg>");
            return Res.ok(v);
        });
        srv.on("DELETE", "business/projects/{p}/pages/{g}", (q, p) -> {
            JsonObject d = design(st, q, p[0]);
            JsonObject pg = page(st, q, p[0], p[1]);
            if (d.getAsJsonArray("pages").size() == 1) return Res.msg(400, "A design keeps at least one page");
            d.getAsJsonArray("pages").remove(pg);
            return Res.done(touch(d));
        });
        srv.on("GET", "business/projects/{p}/pages/{g}/versions", (q, p) -> {
            JsonObject pg = page(st, q, p[0], p[1]);
            List<JsonObject> versions = st.pageVersions.getOrDefault(l(pg, "id"), List.of());
            if (versions.isEmpty()) return Res.none(204);
            JsonArray out = new JsonArray();
            long now = System.currentTimeMillis() / 1000;
            for (int i = versions.size() - 1; i >= 0; i--) {
                JsonObject v = versions.get(i);
                out.add(obj("versionId", s(v, "versionId"), "creationTime", l(v, "creationTime"), "secondsAgo", now - l(v, "creationTime"),
                        "previewName", q.base + "files/versions/" + l(pg, "id") + "/" + s(v, "versionId") + ".png"));
            }
            return Res.ok(out);
        });
        // -- folders
        srv.on("POST", "brand/companies/{c}/designs-folders", (q, p) -> {
            long company = l(member(st, q, p[0], false), "company_id");
            String name = q.str("name");
            if (name == null || name.isBlank()) return Res.msg(400, "A name is needed");
            long parent = l(q.obj(), "folder");
            if (parent != 0 && folder(st, company, String.valueOf(parent)) == null) return Res.msg(404, "Folder not found");
            long id = st.id();
            JsonObject f = obj("id", id, "name", name.trim(), "folder", parent == 0 ? null : parent, "company_id", company,
                    "created_at", Store.now(), "updated_at", Store.now());
            st.folders.put(id, f);
            return Res.json(201, f.deepCopy());
        });
        srv.on("PATCH", "brand/companies/{c}/designs-folders/{f}", (q, p) -> {
            long company = l(member(st, q, p[0], false), "company_id");
            JsonObject f = folder(st, company, p[1]);
            if (f == null) return Res.msg(404, "Folder not found");
            JsonObject b = q.obj();
            if (s(b, "name") != null) f.addProperty("name", s(b, "name").trim());
            if (b.has("folder")) {
                long parent = b.get("folder").isJsonNull() ? 0 : l(b, "folder");
                for (long x = parent; x != 0; x = l(st.folders.get(x), "folder"))
                    if (x == l(f, "id") || folder(st, company, String.valueOf(x)) == null) return Res.msg(400, "Not a valid parent folder");
                f.add("folder", parent == 0 ? null : Store.el(parent));
            }
            f.addProperty("updated_at", Store.now());
            return Res.ok(f.deepCopy());
        });
        srv.on("DELETE", "brand/companies/{c}/designs-folders/{f}", (q, p) -> {
            long company = l(member(st, q, p[0], false), "company_id");
            JsonObject f = folder(st, company, p[1]);
            return f == null ? Res.msg(404, "Folder not found") : Res.done(deleteFolder(st, l(f, "id")));
        });
        srv.on("GET", "brand/companies/{c}/designs-folders/{f}/children", (q, p) -> {
            long company = l(member(st, q, p[0], false), "company_id");
            long parent = folderId(st, company, p[1]);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject f : st.folders.values()) if (l(f, "company_id") == company && l(f, "folder") == parent) list.add(f.deepCopy());
            return list.isEmpty() ? Res.none(204) : Res.ok(slice(list, q));
        });
        srv.on("GET", "brand/companies/{c}/designs-folders/{f}/resources", (q, p) -> {
            long company = l(member(st, q, p[0], false), "company_id");
            long parent = folderId(st, company, p[1]);
            String term = q.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            return Res.ok(slice(designsWhere(st, q, d -> l(d, "company_id") == company && l(d, "folder") == parent
                    && s(d, "name").toLowerCase(Locale.ROOT).contains(term)), q));
        });
        // -- uploads: signing, the bucket's POST, the direct upload, resizing
        srv.on("POST", "upload", (q, p) -> {
            JsonObject policy = q.obj();
            if (!policy.has("conditions")) return Res.msg(400, "No policy conditions");
            String encoded = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
            return Res.ok(obj("policy", encoded, "signature", Base64.getEncoder().encodeToString(st.hmac("HmacSHA1", encoded))));
        });
        srv.on("POST", "business/image/resize", (q, p) -> {
            q.me();
            String key = uploadKey(st, q.str("src"));
            if (key == null) return Res.msg(404, "Not an uploaded image");
            byte[] small = FileMaker.resize(Files.readAllBytes(st.dataDir.resolve("u").resolve(key)), 2048);
            if (small == null) return Res.msg(415, "Not an image");
            String out = key.replaceAll("(\\.[A-Za-z0-9]+)?$", "") + "_resized.png";
            store(st, out, small);
            return Res.ok(obj("success", true, "original", q.base + "files/u/" + out));
        });
        // Background removal (the config's background_remover endpoint): the picture at "image", out of the size folder it
        // was named in, with its background colour made transparent; kept as an upload with its thumb and original sizes
        srv.on("POST", "brand/companies/{c}/background-removal", (q, p) -> {
            member(st, q, p[0], false);
            String src = String.valueOf(q.str("image")).replaceFirst("/(original|thumb|mobile|tab|web|largeweb|\\d+)/([^/?#]+)([?#].*)?$", "/$2$3");
            URI uri = URI.create(src.replace(" ", "%20")); // a picture this server keeps or draws, read as it serves it
            Res picture = srv.dispatch(new Req(srv, "GET", uri.getPath(), uri.getRawQuery(), Map.of(), new byte[0], q.base));
            byte[] cut = picture.status == 200 ? FileMaker.cutOut(picture.body) : null;
            if (cut == null) return Res.msg(422, "Not a picture: " + src);
            String key = "cutouts/" + st.randomKey(10) + "/";
            store(st, key + "cutout.png", cut);
            store(st, key + "original/cutout.png", cut);
            store(st, key + "thumb/cutout.png", FileMaker.resize(cut, 400));
            return Res.ok(obj("expected_output", q.base + "files/u/" + key + "cutout.png"));
        });
        // -- exports and renders
        srv.on("POST", "submitorder/downloadfromeditor", (q, p) -> {
            JsonObject d = design(st, q, q.str("book_id"));
            List<JsonObject> pages = selectPages(d, q);
            String format = String.valueOf(q.str("format")).toLowerCase(Locale.ROOT);
            int width = (int) Math.round(Double.parseDouble(q.str("width") == null ? "0" : q.str("width")));
            Map<String, byte[]> files = new LinkedHashMap<>();
            if (format.equals("pdf")) files.put(slug(d) + ".pdf", FileMaker.pdf(pages, st));
            else for (int i = 0; i < pages.size(); i++)
                files.put(slug(d) + (pages.size() > 1 ? "-" + (i + 1) : "") + "." + format, FileMaker.file(pages.get(i), format, width, st));
            if (files.containsValue(null)) return Res.msg(422, "Unsupported format: " + format);
            JsonArray urls = new JsonArray();
            if ("y".equals(q.str("is_zip")) || files.size() > 1 && !"n".equals(q.str("is_zip")))
                urls.add(q.base + "files/" + export(st, slug(d) + ".zip", FileMaker.zip(files)));
            else files.forEach((name, data) -> urls.add(q.base + "files/" + export(st, name, data)));
            return Res.ok(urls);
        });
        srv.on("POST", "render/design", (q, p) -> {
            JsonObject d = design(st, q, q.str("projectId"));
            List<JsonObject> pages = selectPages(d, q);
            String format = String.valueOf(q.str("outputFormat")).toLowerCase(Locale.ROOT);
            byte[] data = format.equals("pdf") ? FileMaker.pdf(pages, st) : FileMaker.file(pages.get(0), format, 0, st);
            if (data == null) return Res.msg(422, "Unsupported output format: " + format);
            return Res.ok(obj("url", q.base + "files/" + export(st, slug(d) + "." + format, data)));
        });
        // The PDF service's merge (AppConfig.gilesUrl + "mergepdfs"): the user's uploaded PDFs of pdf_list[], in order, into one
        srv.on("POST", "giles/mergepdfs", (q, p) -> {
            q.me();
            List<String> urls = q.formAll("pdf_list");
            if (urls.isEmpty()) return Res.msg(400, "No PDFs to merge");
            PDFMergerUtility merger = new PDFMergerUtility();
            for (String url : urls) {
                byte[] pdf = uploaded(st, url);
                if (pdf == null) return Res.msg(422, "Not an uploaded PDF: " + url);
                merger.addSource(new ByteArrayInputStream(pdf));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            merger.setDestinationStream(out);
            merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
            String merged = q.base + "files/" + export(st, "merged.pdf", out.toByteArray());
            // With push=y the merged PDF also goes to the device as a push, naming the request by its last source
            if ("y".equals(q.str("push")))
                BackendServer.push(q.str("push_token"), Map.of("endpoint", "mergepdfs", "pdf_file", urls.get(urls.size() - 1), "url", merged));
            return Res.ok(obj("queue_size", 0, "url", merged));
        });
        // The PDF conversions (ExportFormat.apiName on the API host) of the uploaded PDF at pdf_file: page images (one per
        // page, zipped when should_zip), a re-saved PDF, a .docx of its text. The result goes out by push to push_token
        // (pdf_file, endpoint, url); the answer only says the request is queued.
        for (String endpoint : List.of("pdftojpg", "pdftopng", "pdftopdf", "compresspdf", "pdftodocx"))
            srv.on("POST", endpoint, (q, p) -> {
                q.me();
                byte[] pdf = uploaded(st, q.str("pdf_file"));
                if (pdf == null) return Res.msg(422, "Not an uploaded PDF: " + q.str("pdf_file"));
                String name = uploadName(q.str("pdf_file"));
                Map<String, byte[]> files = new LinkedHashMap<>();
                try (PDDocument doc = PDDocument.load(pdf)) {
                    if (endpoint.equals("pdftojpg") || endpoint.equals("pdftopng")) {
                        String type = endpoint.substring(5);
                        List<byte[]> images = FileMaker.pageImages(doc, type);
                        for (int i = 0; i < images.size(); i++) files.put(name + "_" + (i + 1) + "." + type, images.get(i));
                    } else if (endpoint.endsWith("docx")) {
                        files.put(name + ".docx", FileMaker.docx(new PDFTextStripper().getText(doc)));
                    } else {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        doc.setDocumentInformation(new PDDocumentInformation());
                        doc.save(out);
                        files.put(name + ".pdf", out.toByteArray());
                    }
                }
                String url = files.size() > 1 || "y".equals(q.str("should_zip"))
                        ? export(st, name + ".zip", FileMaker.zip(files))
                        : export(st, files.keySet().iterator().next(), files.values().iterator().next());
                BackendServer.push(q.str("push_token"), Map.of("pdf_file", q.str("pdf_file"), "endpoint", endpoint, "url", q.base + "files/" + url));
                return Res.ok(obj("queue_size", 0));
            });
        // The PDF service's conversion (AppConfig.gilesUrl + "converttopdf") of the user's uploaded Word document (.docx)
        // or PowerPoint presentation (.pptx) at url into a PDF: its text laid out in pages, a slide's on a page of its own.
        srv.on("POST", "giles/converttopdf", (q, p) -> {
            q.me();
            byte[] file = uploaded(st, q.str("url"));
            if (file == null) return Res.msg(422, "Not an uploaded file: " + q.str("url"));
            List<List<String>> text = FileMaker.officeText(file);
            if (text.isEmpty()) return Res.msg(422, "Not a Word document or PowerPoint presentation: " + q.str("url"));
            return Res.ok(obj("url", q.base + "files/" + export(st, uploadName(q.str("url")) + ".pdf", FileMaker.pdf(FileMaker.textPages(text), st))));
        });
        // The PDF service's font check (AppConfig.gilesUrl + "checkfonts"): the fonts the uploaded PDF at url uses, as
        // "Family:variant" keys; fonts neither embedded nor one of the 14 standard PDF fonts are missing on the service
        srv.on("POST", "giles/checkfonts", (q, p) -> {
            q.me();
            byte[] pdf = uploaded(st, q.str("url"));
            if (pdf == null) return Res.msg(422, "Not an uploaded PDF: " + q.str("url"));
            JsonArray present = new JsonArray(), missing = new JsonArray(), notEmbedded = new JsonArray();
            try (PDDocument doc = PDDocument.load(pdf)) {
                for (PDFont font : fontsOf(doc)) {
                    JsonPrimitive key = new JsonPrimitive(fontKey(font.getName()));
                    if (present.contains(key)) continue;
                    present.add(key);
                    if (!font.isEmbedded()) notEmbedded.add(key);
                    if (!font.isEmbedded() && !font.isStandard14()) missing.add(key);
                }
            }
            return Res.ok(obj("present_fonts", present, "missing_fonts", missing, "not_embedded_fonts", notEmbedded,
                    "open_source_equivalents", new JsonObject()));
        });
        // Adds the PDF's fonts (fonts[], keys as above) to the user's font library, with the font files the PDF embeds,
        // each an asset as the app stores one (its fields under "data")
        srv.on("POST", "giles/addserverfonts", (q, p) -> {
            User u = q.me();
            byte[] pdf = uploaded(st, q.str("url"));
            if (pdf == null) return Res.msg(422, "Not an uploaded PDF: " + q.str("url"));
            List<String> wanted = new ArrayList<>();
            for (JsonElement e : JsonParser.parseString(q.str("fonts")).getAsJsonArray()) wanted.add(e.getAsString());
            JsonArray added = new JsonArray();
            try (PDDocument doc = PDDocument.load(pdf)) {
                for (PDFont font : fontsOf(doc)) {
                    String key = fontKey(font.getName());
                    if (!wanted.remove(key)) continue;
                    String[] fv = key.split(":", 2);
                    JsonArray sources = new JsonArray();
                    PDFontDescriptor fd = font.getFontDescriptor();
                    PDStream file = fd == null ? null : fd.getFontFile2() != null ? fd.getFontFile2() : fd.getFontFile3() != null ? fd.getFontFile3() : fd.getFontFile();
                    if (file != null) sources.add(obj("source", q.base + "files/" + export(st, fv[0] + "-" + fv[1] + ".ttf", file.toByteArray()),
                            "variant", fv[1], "type", "ttf"));
                    long id = st.id();
                    JsonObject a = obj("id", id, "company_id", u.id, "scope", "library", "kind", "fonts", "type", "font", "owner_id", u.id,
                            "data", obj("family", fv[0], "sources", sources), "created_at", Store.now(), "order", st.assets.size() + 1);
                    st.assets.put(id, a);
                    added.add(key);
                }
            }
            return Res.ok(obj("added", added));
        });
        // The PDF service's import (AppConfig.gilesUrl + "importpdf"): the uploaded PDF at url into the pages of the
        // user's design project_id, one page a PDF page of its size (in points), each line of text a text element
        srv.on("POST", "giles/importpdf", (q, p) -> {
            q.me();
            JsonObject d = design(st, q, q.str("project_id"));
            byte[] pdf = uploaded(st, q.str("url"));
            if (pdf == null) return Res.msg(422, "Not an uploaded PDF: " + q.str("url"));
            JsonArray pages = new JsonArray();
            try (PDDocument doc = PDDocument.load(pdf)) {
                for (int i = 0; i < doc.getNumberOfPages(); i++) {
                    PDRectangle box = doc.getPage(i).getMediaBox();
                    JsonObject pg = st.page(st.id(), obj("width", box.getWidth(), "height", box.getHeight(), "unit", "pt"));
                    JsonArray els = pg.getAsJsonArray("elements");
                    PDFTextStripper lines = new PDFTextStripper() {
                        @Override
                        protected void writeString(String text, List<TextPosition> positions) {
                            if (text.isBlank() || positions.isEmpty()) return;
                            TextPosition first = positions.get(0);
                            els.add(obj("type", "text", "text", text, "x", first.getXDirAdj() / box.getWidth(),
                                    "y", first.getYDirAdj() / box.getHeight(), "size", first.getFontSizeInPt() / box.getHeight(),
                                    "font", fontKey(first.getFont().getName()), "color", "#000000"));
                        }
                    };
                    lines.setStartPage(i + 1);
                    lines.setEndPage(i + 1);
                    lines.getText(doc);
                    pages.add(pg);
                }
            }
            if (pages.isEmpty()) return Res.msg(422, "The PDF has no pages");
            d.add("pages", pages);
            d.addProperty("parsed_pdf", true);
            touch(d);
            return Res.ok(obj("queue_size", 0, "project_id", s(d, "encoded_id")));
        });
        // -- brand kit: workspace assets and the user's library
        for (String scope : List.of("assets", "library")) {
            srv.on("GET", "brand/companies/{c}/" + scope + "/{type}", (q, p) -> {
                long company = l(member(st, q, p[0], false), "company_id");
                String ids = "," + q.query.getOrDefault("ids", "") + ",";
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject a : st.assets.values())
                    if (l(a, "company_id") == company && scope.equals(s(a, "scope")) && p[1].equals(s(a, "kind"))
                            && (ids.equals(",,") || ids.contains("," + s(a, "id") + ","))
                            && (!scope.equals("library") || l(a, "owner_id") == q.me().id)
                            && !(p[1].equals("colors") && l(a.getAsJsonObject("data"), "palette") > 0)) list.add(a.deepCopy());
                list.sort((x, y) -> Long.compare(l(y, "order"), l(x, "order")));
                // A palette holds the colours added to it (their data.palette is its data.id), which are not loose colours.
                for (JsonObject palette : list) if (p[1].equals("palettes")) {
                    List<JsonObject> colors = new ArrayList<>();
                    for (JsonObject c : st.assets.values())
                        if (l(c, "company_id") == company && scope.equals(s(c, "scope")) && "colors".equals(s(c, "kind"))
                                && l(c.getAsJsonObject("data"), "palette") == l(palette.getAsJsonObject("data"), "id")) colors.add(c.deepCopy());
                    colors.sort((x, y) -> Long.compare(l(y, "order"), l(x, "order")));
                    palette.getAsJsonObject("data").add("colors", arr(colors));
                }
                return Res.ok(slice(list, q));
            });
            srv.on("POST", "brand/companies/{c}/" + scope + "/{type}", (q, p) -> {
                JsonObject m = member(st, q, p[0], scope.equals("assets"));
                JsonObject a = q.obj().deepCopy();
                long id = st.id();
                a.addProperty("id", id);
                a.addProperty("company_id", l(m, "company_id"));
                a.addProperty("scope", scope);
                a.addProperty("kind", p[1]);
                a.addProperty("type", p[1].replaceAll("s$", ""));
                a.addProperty("owner_id", q.me().id);
                a.addProperty("created_at", Store.now());
                if (!a.has("order")) a.addProperty("order", st.assets.size() + 1);
                // A new palette gets its id, which the colours added to it name.
                if (p[1].equals("palettes") && l(a.getAsJsonObject("data"), "id") == 0) a.getAsJsonObject("data").addProperty("id", id);
                st.assets.put(id, a);
                return Res.json(201, a.deepCopy());
            });
            BackendServer.Handler update = (q, p) -> {
                JsonObject a = asset(st, q, p, scope);
                JsonObject b = q.obj();
                for (String k : b.keySet()) if (!List.of("id", "company_id", "scope", "kind", "owner_id").contains(k)) a.add(k, b.get(k));
                a.addProperty("updated_at", Store.now());
                return Res.ok(a.deepCopy());
            };
            srv.on("PUT", "brand/companies/{c}/" + scope + "/{type}/{id}", update);
            srv.on("PATCH", "brand/companies/{c}/" + scope + "/{type}/{id}", update);
            srv.on("DELETE", "brand/companies/{c}/" + scope + "/{type}/{id}", (q, p) -> Res.done(st.assets.remove(l(asset(st, q, p, scope), "id"))));
        }
        // The caller's own values for the workspace's placeholders: their library assets there that name a placeholder.
        srv.on("GET", "brand/companies/{c}/placeholders/me", (q, p) -> {
            long company = l(member(st, q, p[0], false), "company_id");
            JsonArray out = new JsonArray();
            for (JsonObject a : st.assets.values())
                if (l(a, "company_id") == company && "library".equals(s(a, "scope")) && l(a, "owner_id") == q.me().id
                        && s(a, "placeholder") != null) out.add(a.deepCopy());
            return Res.ok(out);
        });
        // -- content automation
        for (String kind : List.of("", "/template", "/collection"))
            srv.on("POST", "brand/companies/{c}/content-automations" + kind, (q, p) -> automate(srv, q, p[0], kind));
    }

    // ---- catalogue -------------------------------------------------------------------------------

    /** Entries of the main workspace that workspace ref may see: its own, or the main one's when consuming. */
    private static List<JsonObject> catalogue(Store st, Req q, String ref, Map<Long, JsonObject> all) {
        JsonObject c = st.company(ref);
        if (c == null) throw halt(404, "Workspace not found");
        long id = l(c, "id");
        if (id != Store.MAIN_COMPANY) visibleCompany(st, q, ref);
        boolean consume = id == Store.MAIN_COMPANY || q.query.containsKey("consume");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : all.values()) if (l(x, "company_id") == id || consume && l(x, "company_id") == Store.MAIN_COMPANY) out.add(x);
        return out;
    }

    private static JsonObject find(Iterable<JsonObject> items, String ref, String what) {
        for (JsonObject x : items) if (ref.equals(s(x, "id")) || ref.equals(s(x, "key"))) return x;
        throw halt(404, "No such " + what);
    }

    private static JsonObject campaign(Store st, Req q, String company, String ref) {
        return find(catalogue(st, q, company, st.campaigns), ref, "campaign");
    }

    /**
     * The MLS search: the listings whose field search_key holds search_term, 20 a page (offset counts pages from 1),
     * each as the search index answers it (its id and index, and the listing's fields under "_source.").
     */
    private static JsonArray listings(Store st, Req q) {
        String key = q.query.get("search_key"), term = q.query.getOrDefault("search_term", "").toLowerCase(Locale.ROOT);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject x : st.listings.values()) {
            if (s(x, key) == null || !s(x, key).toLowerCase(Locale.ROOT).contains(term)) continue;
            JsonObject hit = obj("_id", s(x, "list_key"), "_index", "listings");
            for (String k : x.keySet()) hit.add("_source." + k, x.get(k));
            hits.add(hit);
        }
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, q.queryInt("offset", 1) - 1) * 20; i < hits.size() && out.size() < 20; i++) out.add(hits.get(i));
        return out;
    }

    static JsonObject campaignView(Store st, JsonObject c, String base, boolean withTemplates) {
        JsonObject v = c.deepCopy();
        JsonArray formats = new JsonArray(), templates = new JsonArray();
        for (JsonObject f : st.formats.values()) if (l(f, "campaign") == l(c, "id")) formats.add(f.deepCopy());
        for (JsonObject t : st.templates.values()) if (l(t, "campaign") == l(c, "id")) templates.add(templateView(t, base));
        v.add("formats", formats);
        if (withTemplates) v.add("templates", templates);
        v.addProperty("thumb", templates.isEmpty() ? null : s(templates.get(0).getAsJsonObject(), "url"));
        return v;
    }

    private static JsonArray templateList(Store st, Req q, java.util.function.Predicate<JsonObject> filter) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : st.templates.values()) if (filter.test(t)) list.add(templateView(t, q.base));
        return slice(list, q);
    }

    static JsonObject templateView(JsonObject t, String base) {
        JsonObject v = t.deepCopy();
        String url = base + "files/templates/" + l(t, "id") + ".png";
        v.addProperty("url", url);
        v.addProperty("thumbnail", url);
        v.addProperty("preview_url", url);
        for (JsonElement e : v.getAsJsonArray("pages")) e.getAsJsonObject().addProperty("thumbnail", url);
        return v;
    }

    /** The placeholders on the templates' pages, grouped by element type (text, image, logo, ...), each once. */
    static JsonObject placeholders(Iterable<JsonObject> templates) {
        JsonObject out = new JsonObject();
        Set<String> seen = new HashSet<>();
        for (JsonObject t : templates)
            for (JsonElement pg : t.getAsJsonArray("pages")) {
                JsonElement els = pg.getAsJsonObject().get("elements");
                if (els == null || !els.isJsonArray()) continue;
                for (JsonElement e : els.getAsJsonArray()) {
                    String id = s(e.getAsJsonObject(), "placeholder"), type = s(e.getAsJsonObject(), "type");
                    if (id == null || type == null || !seen.add(id)) continue;
                    if (!out.has(type)) out.add(type, new JsonArray());
                    String label = id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1).replace('_', ' ');
                    // The user's profile details carry the same keys as the placeholders.
                    out.getAsJsonArray(type).add(obj("id", id, "label", label, "user_profile", id));
                }
            }
        return out;
    }

    // ---- designs ---------------------------------------------------------------------------------

    private static Res createDesign(Store st, Req q, long company) {
        User u = q.me();
        JsonObject b = q.obj();
        long folder = l(b, "folder");
        if (folder != 0 && folder(st, company, String.valueOf(folder)) == null) return Res.msg(404, "Folder not found");
        JsonObject format = null, template = null, source = null;
        String name = s(b, "name") != null ? s(b, "name") : s(b, "title");
        if (b.has("based_on")) {
            source = design(st, q, s(b, "based_on"));
            name = name != null ? name : s(source, "name") + " (copy)";
        } else if (b.has("template")) {
            template = st.templates.get(l(b, "template"));
            if (template == null) return Res.msg(404, "No such template");
            if (template.get("is_premium").getAsBoolean() && u.credits < l(template, "credits"))
                return Res.msg(402, "Not enough credits for this template");
            format = st.formats.get(b.has("format") ? l(b, "format") : l(template, "format"));
            name = name != null ? name : s(template, "name");
        } else if (b.has("format")) {
            format = st.formats.get(l(b, "format"));
            if (format == null) return Res.msg(404, "No such format");
        } else if (b.has("custom_format") && b.get("custom_format").isJsonObject()) {
            JsonObject cf = b.getAsJsonObject("custom_format");
            if (d(cf, "width", 0) <= 0 || d(cf, "height", 0) <= 0) return Res.msg(400, "Width and height must be positive");
            format = obj("id", null, "name", "Custom", "width", d(cf, "width", 0), "height", d(cf, "height", 0), "unit", s(cf, "unit") == null ? "px" : s(cf, "unit"));
        } else return Res.msg(400, "A template, format, custom_format or based_on is needed");

        long id = st.id();
        String encoded;
        do encoded = st.randomKey(12); while (st.designs.containsKey(encoded));
        JsonArray pages = new JsonArray();
        if (source != null) for (JsonElement e : source.getAsJsonArray("pages")) pages.add(copyPage(st, e.getAsJsonObject()));
        else if (template != null) for (JsonElement e : template.getAsJsonArray("pages")) {
            JsonObject pg = copyPage(st, e.getAsJsonObject());
            pg.addProperty("width", d(format, "width", 1));
            pg.addProperty("height", d(format, "height", 1));
            pg.addProperty("unit", s(format, "unit"));
            if (b.has("replace_placeholders") || b.has("placeholders")) fillPlaceholders(pg, placeholderValues(u, b));
            pages.add(pg);
        }
        else pages.add(st.page(st.id(), format));
        JsonObject f = source != null ? source.getAsJsonObject("format").deepCopy() : obj("id", format.get("id"), "name", s(format, "name"),
                "width", format.get("width"), "height", format.get("height"), "unit", s(format, "unit"), "key", s(format, "key"));
        JsonObject d = obj("id", id, "encoded_id", encoded, "name", name == null ? "Untitled design" : name, "title", name == null ? "Untitled design" : name,
                "company_id", company, "owner_id", u.id, "folder", folder == 0 ? null : folder,
                "template", template == null ? (source == null ? null : source.get("template")) : template.get("id"),
                "based_on", source == null ? null : source.get("encoded_id"), "format", f, "pages", pages,
                "is_draft", false, "is_printable", !"px".equals(s(f, "unit")), "permissions", new JsonArray(),
                "created_at", Store.now(), "updated_at", Store.now(), "last_mod", System.currentTimeMillis(), "master_bucket", "local");
        st.designs.put(encoded, d);
        return Res.json(201, designView(d, q.base));
    }

    private static JsonObject copyPage(Store st, JsonObject page) {
        JsonObject pg = page.deepCopy();
        pg.addProperty("id", st.id());
        pg.addProperty("last_mod", System.currentTimeMillis());
        return pg;
    }

    static Map<String, String> placeholderValues(User u, JsonObject b) {
        Map<String, String> values = new HashMap<>();
        for (JsonElement e : u.details) values.put(s(e.getAsJsonObject(), "type"), s(e.getAsJsonObject(), "content"));
        JsonElement ph = b.get("placeholders");
        // The app sends them grouped by asset type ({"text": {id: value}, "image": {...}, "dimensions": {id: {...}}});
        // the automation's own design requests pass them on flat (id: value).
        if (ph != null && ph.isJsonObject()) for (String k : ph.getAsJsonObject().keySet()) {
            JsonElement v = ph.getAsJsonObject().get(k);
            if (!v.isJsonObject()) values.put(k, s(ph.getAsJsonObject(), k));
            else for (String id : v.getAsJsonObject().keySet())
                if (v.getAsJsonObject().get(id).isJsonPrimitive()) values.put(id, s(v.getAsJsonObject(), id));
        }
        return values;
    }

    static void fillPlaceholders(JsonObject page, Map<String, String> values) {
        for (JsonElement e : page.getAsJsonArray("elements")) {
            JsonObject el = e.getAsJsonObject();
            if (s(el, "text") != null) el.addProperty("text", FileMaker.fill(s(el, "text"), values));
            // a logo's address or a colour (a signed int, as the app sends it, which FileMaker.color reads) sent for the
            // placeholder an element names takes the place of the template's own
            for (String key : List.of("url", "color")) {
                String name = s(el, key + "_placeholder"), value = name == null ? null : values.get(name);
                if (value != null && !value.isEmpty()) el.addProperty(key, value);
            }
        }
    }

    /** The design with that encoded or numeric id in a workspace the caller belongs to. */
    static JsonObject design(Store st, Req q, String ref) {
        User u = q.me();
        JsonObject d = ref == null ? null : st.designs.get(ref);
        if (d == null && ref != null)
            for (JsonObject x : st.designs.values()) if (ref.equals(s(x, "id"))) d = x;
        if (d == null || st.membership(l(d, "company_id"), u.id) == null) throw halt(404, "Design not found");
        return d;
    }

    private static List<JsonObject> designsWhere(Store st, Req q, java.util.function.Predicate<JsonObject> filter) {
        List<JsonObject> list = new ArrayList<>();
        User u = q.me();
        for (JsonObject d : st.designs.values())
            if (st.membership(l(d, "company_id"), u.id) != null && filter.test(d)) list.add(designView(d, q.base));
        list.sort((x, y) -> Long.compare(l(y, "last_mod"), l(x, "last_mod")));
        return list;
    }

    static JsonObject designView(JsonObject d, String base) {
        JsonObject v = d.deepCopy();
        JsonArray pages = new JsonArray();
        for (JsonElement e : d.getAsJsonArray("pages")) pages.add(pageView(d, e.getAsJsonObject(), base));
        v.add("pages", pages);
        String thumb = s(pages.get(0).getAsJsonObject(), "thumbnail");
        v.addProperty("thumbnail", thumb);
        v.addProperty("preview_url", thumb);
        v.addProperty("is_multipage", pages.size() > 1);
        v.addProperty("printable", v.get("is_printable").getAsBoolean());
        // The app reads "format" as the format's key; the size and unit go along as "format_details".
        JsonObject f = d.getAsJsonObject("format");
        v.add("format_details", f);
        v.addProperty("format", s(f, "key"));
        return v;
    }

    static JsonObject pageView(JsonObject d, JsonObject pg, String base) {
        JsonObject v = pg.deepCopy();
        v.addProperty("design_id", l(pg, "id"));
        v.addProperty("project_id", s(d, "encoded_id"));
        v.addProperty("thumbnail", base + "files/designs/" + s(d, "encoded_id") + "/" + l(pg, "id") + ".png?v=" + l(pg, "last_mod"));
        return v;
    }

    private static JsonObject pageOf(JsonObject d, long id) {
        for (JsonElement e : d.getAsJsonArray("pages")) if (l(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    private static int indexOfPage(JsonObject d, long id) {
        JsonArray pages = d.getAsJsonArray("pages");
        for (int i = 0; i < pages.size(); i++) if (l(pages.get(i).getAsJsonObject(), "id") == id) return i;
        return -1;
    }

    private static JsonObject page(Store st, Req q, String design, String page) {
        JsonObject pg = pageOf(design(st, q, design), parseLong(page));
        if (pg == null) throw halt(404, "Page not found");
        return pg;
    }

    private static void reorderPages(JsonObject d, JsonArray order) {
        JsonArray pages = new JsonArray();
        for (JsonElement e : order) {
            JsonObject pg = pageOf(d, e.isJsonObject() ? l(e.getAsJsonObject(), "id") : e.getAsLong());
            if (pg != null && !pages.contains(pg)) pages.add(pg);
        }
        for (JsonElement e : d.getAsJsonArray("pages")) if (!pages.contains(e)) pages.add(e);
        d.add("pages", pages);
    }

    private static JsonObject touch(JsonObject d) {
        d.addProperty("updated_at", Store.now());
        d.addProperty("last_mod", System.currentTimeMillis());
        return d;
    }

    private static List<JsonObject> selectPages(JsonObject d, Req q) {
        JsonArray all = d.getAsJsonArray("pages");
        List<JsonObject> out = new ArrayList<>();
        JsonElement ids = q.obj().get("pageIds");
        if (ids == null && q.str("design_ids") != null) ids = com.google.gson.JsonParser.parseString(q.str("design_ids"));
        if (ids != null && ids.isJsonArray() && !ids.getAsJsonArray().isEmpty())
            for (JsonElement e : ids.getAsJsonArray()) { JsonObject pg = pageOf(d, e.getAsLong()); if (pg != null) out.add(pg); }
        else if (q.str("start_page") != null)
            for (int i = Integer.parseInt(q.str("start_page")); i <= Integer.parseInt(q.str("end_page")) && i <= all.size(); i++) out.add(all.get(i - 1).getAsJsonObject());
        else if (q.str("pages") != null)
            for (JsonElement e : com.google.gson.JsonParser.parseString(q.str("pages")).getAsJsonArray())
                if (e.getAsInt() >= 1 && e.getAsInt() <= all.size()) out.add(all.get(e.getAsInt() - 1).getAsJsonObject());
        if (out.isEmpty()) for (JsonElement e : all) out.add(e.getAsJsonObject());
        return out;
    }

    private static String slug(JsonObject d) {
        String s = s(d, "name").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return s.isEmpty() ? "design" : s;
    }

    // ---- folders ---------------------------------------------------------------------------------

    private static JsonObject folder(Store st, long company, String ref) {
        JsonObject f = st.folders.get(parseLong(ref));
        return f != null && l(f, "company_id") == company ? f : null;
    }

    private static long folderId(Store st, long company, String ref) {
        if (ref.equals("root") || ref.equals("0")) return 0;
        if (folder(st, company, ref) == null) throw halt(404, "Folder not found");
        return parseLong(ref);
    }

    private static JsonObject deleteFolder(Store st, long id) {
        for (JsonObject child : new ArrayList<>(st.folders.values())) if (l(child, "folder") == id) deleteFolder(st, l(child, "id"));
        st.designs.values().removeIf(d -> l(d, "folder") == id);
        return st.folders.remove(id);
    }

    // ---- brand kit -------------------------------------------------------------------------------

    private static JsonObject asset(Store st, Req q, String[] p, String scope) {
        JsonObject m = member(st, q, p[0], scope.equals("assets"));
        JsonObject a = st.assets.get(parseLong(p[2]));
        if (a == null || l(a, "company_id") != l(m, "company_id") || !scope.equals(s(a, "scope")) || !p[1].equals(s(a, "kind"))
                || scope.equals("library") && l(a, "owner_id") != q.me().id) throw halt(404, "Asset not found");
        return a;
    }

    // ---- files -----------------------------------------------------------------------------------

    /** The stored key of an uploaded file's URL: …/files/u/{key}, or the bucket form …/{key}. */
    /** The uploaded file's name at url, without its extension. */
    private static String uploadName(String url) {
        String last = URI.create(url.replace(" ", "%20")).getPath().replaceAll(".*/", "");
        return last.contains(".") ? last.substring(0, last.lastIndexOf('.')) : last;
    }

    static String uploadKey(Store st, String url) {
        String path = url == null ? null : URI.create(url.replace(" ", "%20")).getPath();
        if (path == null) return null;
        int i = path.indexOf("/files/u/");
        String key = safeKey(i >= 0 ? path.substring(i + 9) : path.replaceAll("^/+", ""));
        return key != null && Files.isRegularFile(st.dataDir.resolve("u").resolve(key)) ? key : null;
    }

    private static String safeKey(String key) {
        if (key == null || key.isEmpty() || key.startsWith("/") || key.contains("..") || key.contains("\\")) return null;
        return key;
    }

    private static void store(Store st, String key, byte[] data) throws IOException {
        Path file = st.dataDir.resolve("u").resolve(key);
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    /** The fonts the pages of [doc] use. */
    private static List<PDFont> fontsOf(PDDocument doc) throws IOException {
        List<PDFont> fonts = new ArrayList<>();
        for (PDPage page : doc.getPages()) {
            PDResources res = page.getResources();
            if (res != null) for (COSName name : res.getFontNames()) fonts.add(res.getFont(name));
        }
        return fonts;
    }

    /** "Family:variant" of a PDF font name such as "ABCDEF+Roboto-BoldItalic": "Roboto:700italic". */
    static String fontKey(String pdfName) {
        String name = pdfName == null ? "Unknown" : pdfName.replaceFirst("^[A-Z]{6}\\+", "");
        String[] fs = name.split("[-,]", 2);
        String style = fs.length > 1 ? fs[1].toLowerCase(Locale.ROOT) : "";
        String variant = (style.contains("bold") ? "700" : "") + (style.contains("italic") || style.contains("oblique") ? "italic" : "");
        return fs[0] + ":" + (variant.isEmpty() ? "regular" : variant);
    }

    private static String export(Store st, String name, byte[] data) {
        try {
            String key = "exports/" + st.randomKey(10) + "/" + name;
            Path file = st.dataDir.resolve(key);
            Files.createDirectories(file.getParent());
            Files.write(file, data);
            return key;
        } catch (IOException e) { throw halt(500, "Could not write the export: " + e.getMessage()); }
    }

    /** Serves stored and rendered files, and takes S3-style and direct uploads; null when the request is none of these. */
    static Res files(BackendServer srv, Req q) throws IOException {
        Store st = srv.store;
        if (q.method.equals("POST") && q.parts.containsKey("file") && q.form.containsKey("key")) {
            // The bucket's POST: the policy must be one this server signed, for this key
            String policy = q.form.getOrDefault("policy", "");
            String expected = Base64.getEncoder().encodeToString(st.hmac("HmacSHA1", policy));
            if (!expected.equals(q.form.get("signature"))) return Res.msg(403, "Signature does not match");
            // The key is stored exactly as sent. S3 would replace a ${filename} in the key with
            // the uploaded file's name, but this stub does no such substitution.
            String key = safeKey(q.form.get("key"));
            boolean allowed = false;
            JsonObject signed = com.google.gson.JsonParser.parseString(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).getAsJsonObject();
            // Only conditions written as objects whose "key" equals the sent key allow the upload,
            // and the policy's expiration is never read. S3 also accepts array conditions such as
            // ["eq", "$key", ...] and ["starts-with", "$key", ...], enforces every other condition
            // in the policy, and rejects a policy that has expired.
            for (JsonElement c : signed.getAsJsonArray("conditions"))
                allowed |= c.isJsonObject() && key != null && key.equals(s(c.getAsJsonObject(), "key"));
            if (!allowed) return Res.msg(403, "Key not allowed by the policy");
            store(st, key, q.parts.get("file").data());
            // Any number in success_action_status becomes the status here, always with no body,
            // and a value that is not a number throws NumberFormatException. S3 accepts only 200,
            // 201 and 204, answers 204 for a missing or unrecognised value, and returns an XML
            // document naming the location, bucket, key and ETag when the value is 201.
            return Res.none(Integer.parseInt(q.form.getOrDefault("success_action_status", "204")));
        }
        if (q.method.equals("POST") && q.parts.containsKey("userfile") && q.path.endsWith("directupload")) {
            Part f = q.parts.get("userfile");
            String name = f.filename() == null ? "file" : f.filename().replaceAll("[^A-Za-z0-9._-]", "_");
            String key = safeKey(q.form.getOrDefault("path", "uploads").replaceAll("[^A-Za-z0-9/_-]", "_") + "/" + st.randomKey(8) + "_" + name);
            if (key == null) return Res.msg(400, "Bad path");
            store(st, key, f.data());
            return Res.ok(obj("key", key, "url", q.base + "files/u/" + key));
        }
        if (!q.method.equals("GET") && !q.method.equals("HEAD")) return null;
        String[] seg = q.path.split("/");
        if ((seg.length == 3 || seg.length == 4) && q.path.startsWith("files/templates/")) { // 4: in a size folder, ".../small/{id}.png"
            JsonObject t = st.templates.get(parseLong(seg[seg.length - 1].replace(".png", "")));
            if (t == null) return null;
            JsonObject sample = t.getAsJsonArray("pages").get(0).getAsJsonObject().deepCopy();
            fillPlaceholders(sample, Map.of("first_name", "Alex", "last_name", "Morgan", "job_title", "Designer", "company", "Studio North"));
            return Res.bytes("image/png", FileMaker.png(sample, 600, st));
        }
        if ((seg.length == 4 || seg.length == 5) && q.path.startsWith("files/designs/")) { // 5: in a size folder, ".../344/{page}.png"
            JsonObject d = st.designs.get(seg[2]);
            JsonObject pg = d == null ? null : pageOf(d, parseLong(seg[seg.length - 1].replace(".png", "")));
            return pg == null ? null : Res.bytes("image/png", FileMaker.png(pg, 600, st));
        }
        if (seg.length == 4 && q.path.startsWith("files/versions/")) {
            for (JsonObject v : st.pageVersions.getOrDefault(parseLong(seg[2]), List.of()))
                if ((s(v, "versionId") + ".png").equals(seg[3])) return Res.bytes("image/png", FileMaker.png(v.getAsJsonObject("page"), 400, st));
            return null;
        }
        Path file = null;
        if (q.path.startsWith("files/u/") && safeKey(q.path.substring(8)) != null) file = st.dataDir.resolve("u").resolve(q.path.substring(8));
        else if (q.path.startsWith("files/exports/") && safeKey(q.path.substring(6)) != null) file = st.dataDir.resolve(q.path.substring(6));
        else if (safeKey(q.path) != null && Files.isRegularFile(st.dataDir.resolve("u").resolve(q.path))) file = st.dataDir.resolve("u").resolve(q.path);
        if (file == null || !Files.isRegularFile(file)) return null;
        String type = Files.probeContentType(file);
        return Res.bytes(type == null ? FileMaker.type(file.getFileName().toString()) : type, Files.readAllBytes(file));
    }

    static byte[] uploaded(Store st, String url) {
        String key = uploadKey(st, url);
        try {
            return key == null ? null : Files.readAllBytes(st.dataDir.resolve("u").resolve(key));
        } catch (IOException e) { return null; }
    }

    // ---- content automation ----------------------------------------------------------------------

    /** Starts an automation (template, collection or whole workspace); designs are made in the background
     *  and progress goes out on the websocket channel content_automation_{id}. */
    private static Res automate(BackendServer srv, Req q, String ref, String kind) {
        Store st = srv.store;
        User u = q.me();
        JsonObject b = q.obj();
        long company = l(member(st, q, ref, false), "company_id");
        List<JsonObject> sources = new ArrayList<>();
        String type;
        if (kind.equals("/template") || b.has("template")) {
            type = "template";
            JsonObject t = st.templates.get(l(b, "template"));
            if (t == null) return Res.msg(404, "No such template");
            sources.add(t);
        } else if (kind.equals("/collection") || b.has("campaign")) {
            type = "collection";
            for (JsonObject t : st.templates.values()) if (l(t, "campaign") == l(b, "campaign")) sources.add(t);
            if (sources.isEmpty()) return Res.msg(404, "No such collection");
        } else {
            type = "workspace";
            company = l(member(st, q, b.has("company") ? s(b, "company") : ref, true), "company_id");
            // A workspace is set up from the templates its user may use: the premium ones only with the credits for them.
            for (JsonObject t : st.templates.values()) if (!t.get("is_premium").getAsBoolean() || u.credits >= l(t, "credits")) sources.add(t);
        }
        for (JsonObject t : sources)
            if (t.get("is_premium").getAsBoolean() && u.credits < l(t, "credits")) return Res.msg(402, "Not enough credits for " + s(t, "name"));
        String id = st.randomKey(16);
        JsonObject job = obj("id", id, "type", type, "status", "created", "owner_id", u.id, "company_id", company,
                "template_id", type.equals("template") ? sources.get(0).get("id") : null,
                "campaign_id", type.equals("collection") ? l(b, "campaign") : null, "created_at", Store.now(), "total", sources.size());
        st.automations.put(id, job);
        srv.ws.own("content_automation_" + id, u.id);
        long target = company;
        Map<String, String> values = placeholderValues(u, b);
        String base = q.base;
        Thread t = new Thread(() -> runAutomation(srv, job, sources, values, target, base), "automation-" + id);
        t.setDaemon(true);
        t.start();
        return Res.json(201, job.deepCopy());
    }

    /** A collection's status messages name its folder and campaign and the campaign automation's type, and no
     *  workspace (the app takes a message with a company id for a workspace's). */
    private static void asCollections(JsonObject message, JsonObject job, Long folder) {
        message.remove("company_id");
        message.addProperty("type", "designs_from_campaign_automation");
        message.addProperty("folder_id", folder);
        message.add("campaign_id", job.get("campaign_id"));
    }

    private static void runAutomation(BackendServer srv, JsonObject job, List<JsonObject> sources, Map<String, String> values, long company, String base) {
        Store st = srv.store;
        String channel = "content_automation_" + s(job, "id");
        Long folder = null;
        String last = null;
        try {
            for (int i = 0; i < sources.size(); i++) {
                Thread.sleep(300);
                JsonObject message;
                synchronized (st) {
                    User u = st.users.get(l(job, "owner_id"));
                    if (u == null) return;
                    if (folder == null && !s(job, "type").equals("template")) {
                        folder = st.id();
                        st.folders.put(folder, obj("id", folder, "name", s(job, "type").equals("collection")
                                ? s(st.campaigns.get(l(job, "campaign_id")), "name") : "Your brand designs", "folder", null,
                                "company_id", company, "created_at", Store.now(), "updated_at", Store.now()));
                    }
                    JsonObject t = sources.get(i);
                    JsonObject body = obj("template", t.get("id"), "folder", folder, "placeholders", Store.GSON.toJsonTree(values));
                    Map<String, String> headers = Map.of("authorization", "Bearer " + st.jwt(u), "content-type", "application/json");
                    Req sub = new Req(srv, "POST", "brand/companies/" + company + "/designs", null, headers, body.toString().getBytes(StandardCharsets.UTF_8), base);
                    Res r = srv.dispatch(sub);
                    if (r.status != 201) throw new IllegalStateException("design not made: " + r.status);
                    last = s(com.google.gson.JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject(), "encoded_id");
                    job.addProperty("status", "progress");
                    message = obj("status", "progress", "type", s(job, "type"), "step", i + 1, "total", sources.size(),
                            "template_id", t.get("id"), "company_id", company);
                    if (s(job, "type").equals("collection")) asCollections(message, job, folder);
                    else if (s(job, "type").equals("workspace")) message.addProperty("type", "linked_workspace_templates_forced_propagation");
                }
                srv.ws.publish(channel, message);
            }
            JsonObject done;
            synchronized (st) {
                job.addProperty("status", "done");
                done = obj("status", "done", "type", s(job, "type"), "encoded_id", s(job, "type").equals("template") ? last : null,
                        "folder_id", folder, "company_id", company, "template_id", job.get("template_id"),
                        "campaign_id", job.get("campaign_id"), "step", sources.size(), "total", sources.size());
                if (s(job, "type").equals("collection")) asCollections(done, job, folder);
                else if (s(job, "type").equals("workspace")) done.addProperty("type", "linked_workspace_templates_forced_propagation");
                job.add("result", done);
            }
            srv.ws.publish(channel, done);
        } catch (Exception e) {
            synchronized (st) { job.addProperty("status", "failed"); }
            srv.ws.publish(channel, obj("status", "failed", "type", s(job, "type"), "message", String.valueOf(e.getMessage())));
        }
    }
}
