/*
 * Stand-in for the content API server: the data it serves. Titles, title groups, accounts, custom strings and the
 * app configuration come from stubs/data/*.json; issues with their parts, spreads, sections, articles and media are
 * made from each title's rules, dated back from today.
 */
package se.synenia.stubs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class ContentData {
    static final ObjectMapper JSON = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS);
    static final List<String> TEMPLATES = List.of("article", "article_image", "fact_box", "section");
    private static final String TEMPLATES_MODIFIED = "2026-01-01T00:00:00Z";
    private static final Map<String, int[]> SIZES = Map.of("p", new int[]{600, 840}, "t", new int[]{150, 210},
            "a", new int[]{640, 360}, "s", new int[]{640, 120}, "ad", new int[]{720, 1280},
            "bg", new int[]{720, 1280}, "logo", new int[]{400, 100});

    static {
        System.setProperty("java.awt.headless", "true");
    }

    record Title(int id, JsonNode wire, JsonNode rules) {
        String name() { return wire.get("name").asText(); }
        List<String> list(String key) { return JSON.convertValue(rules.get(key), new TypeReference<>() {}); }
        int rule(String key) { return rules.get(key).asInt(); }
        int pageCount() { return rule("pages") * list("parts").size(); }
    }

    record Issue(String id, Title title, LocalDate date, boolean free) {}

    /** part and page: where it is printed. */
    record Article(int id, int part, int page, int section, Integer parentId, String name, String body, String template,
                   boolean video) {}

    final LocalDate today;
    final JsonNode groups, accounts, strings, configuration;
    final Map<Integer, Title> titles = new LinkedHashMap<>();
    /** Newest first. */
    final Map<String, Issue> issues = new LinkedHashMap<>();
    private final JsonNode words;
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final Map<String, String> templateChecksums = new HashMap<>();

    ContentData(LocalDate today) {
        this.today = today;
        JsonNode t = load("titles.json");
        words = t.get("words");
        groups = load("title_groups.json");
        accounts = load("accounts.json");
        strings = load("strings.json");
        configuration = load("configuration.json");
        List<Issue> all = new ArrayList<>();
        for (JsonNode n : t.get("titles")) {
            Title title = new Title(n.get("title").get("id").asInt(), n.get("title"), n);
            titles.put(title.id, title);
            int every = title.rule("every_days");
            TreeSet<LocalDate> dates = new TreeSet<>();
            for (int k = 0; k < title.rule("count"); k++) dates.add(today.minusDays((long) k * every));
            for (int y = 1; y <= title.rule("years_back"); y++) dates.add(today.minusYears(y));
            for (LocalDate d : dates) {
                all.add(new Issue(title.id + d.format(DateTimeFormatter.BASIC_ISO_DATE), title, d,
                        d.toEpochDay() / every % title.rule("free_every") == 0));
            }
        }
        for (String name : TEMPLATES) {
            byte[] file = zip(name);
            templateChecksums.put(name, sha1(file));
            media.put(sha1(file), file);
        }
        all.sort(Comparator.comparing(Issue::date).reversed());
        all.forEach(i -> issues.put(i.id, i));
    }

    private static JsonNode load(String name) {
        try (InputStream in = ContentData.class.getResourceAsStream("/stubs/" + name)) {
            return JSON.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A JSON object of the keys and values; null values are left out. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    String name(Issue i) {
        return i.title.name() + " " + i.date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH));
    }

    /** An issue as listed (IssueInfo): its front page is its thumbnail. */
    Map<String, Object> info(Issue i) {
        return map("id", i.id, "title_id", i.title.id, "name", name(i), "publication_date", i.date.toString(),
                "thumbnail", media("p-" + i.id + "-1"));
    }

    /** Index of the spread that shows a page: each part has its front page alone, then pairs. */
    static int spreadId(Title t, int part, int page) {
        return (part - 1) * (1 + t.rule("pages") / 2) + page / 2;
    }

    /** The whole issue (JSON-RPC issue.get). */
    Map<String, Object> full(Issue i) {
        List<String> partNames = i.title.list("parts");
        int perPart = i.title.rule("pages");
        List<Object> parts = new ArrayList<>(), spreads = new ArrayList<>();
        for (int p = 1; p <= partNames.size(); p++) {
            String partSlug = slug(partNames.get(p - 1));
            parts.add(map("id", p, "name", partNames.get(p - 1), "slug", partSlug,
                    "first_article_id", perPart > 1 ? p * 100 + 2 : -1, "first_spread_id", spreadId(i.title, p, 1)));
            for (int first = 1; first <= perPart; first = first == 1 ? 2 : first + 2) {
                List<Object> pages = new ArrayList<>();
                for (int n = first; n <= Math.min(first == 1 ? 1 : first + 1, perPart); n++) {
                    int id = (p - 1) * perPart + n;
                    pages.add(map("id", id, "page_number", n, "image_media", media("p-" + i.id + "-" + id)));
                }
                spreads.add(map("id", spreads.size(), "part_slug", partSlug, "pages", pages));
            }
        }
        List<String> sectionNames = i.title.list("sections");
        List<Object> sections = new ArrayList<>();
        for (int s = 1; s <= sectionNames.size(); s++) {
            sections.add(map("id", s, "name", sectionNames.get(s - 1), "slug", slug(sectionNames.get(s - 1)),
                    "color", i.title.rules.get("color").asText(), "template_name", "section",
                    "media", List.of(media("s-" + i.id + "-" + s))));
        }
        List<Object> inserts = new ArrayList<>();
        for (JsonNode t : i.title.rules.get("inserts")) {
            Issue insert = issues.get(t.asText() + i.date.format(DateTimeFormatter.BASIC_ISO_DATE));
            if (insert != null) {
                inserts.add(map("title_id", insert.title.id, "issue_id", insert.id, "thumbnail", media("p-" + insert.id + "-1")));
            }
        }
        JsonNode sharing = i.title.wire.get("sharing");
        return map("id", i.id, "title_id", i.title.id, "name", name(i),
                "slug", i.title.wire.get("slug").asText() + "-" + i.date, "publication_date", i.date.toString(),
                "reading_mode", i.title.rules.path("reading_mode").asText("replica"),
                "shareable", sharing.path("article_sharing_enabled").asBoolean() || sharing.path("spread_sharing_enabled").asBoolean(),
                "parts", parts, "spreads", spreads, "sections", sections,
                "articles", articles(i).stream().map(a -> article(i, a)).toList(), "insert_issues", inserts);
    }

    /** Articles of an issue, in reading order: one per page after each part's front page, a fact box on every third. */
    List<Article> articles(Issue i) {
        List<Article> list = new ArrayList<>();
        int perPart = i.title.rule("pages"), sections = i.title.list("sections").size();
        for (int p = 1; p <= i.title.list("parts").size(); p++) {
            for (int n = 2; n <= perPart; n++) {
                int id = p * 100 + n;
                String name = sentence(i.id.hashCode() + id);
                String body = "<p>" + name + ". " + sentence(id * 17 + i.date.getDayOfYear()) + ". "
                        + sentence(id * 7 + i.title.id) + ".</p>";
                JsonNode link = i.title.rules.path("external_link");
                if (link.path("article").asInt() == id) {
                    body += "<p><a href=\"" + link.get("url").asText() + "\">Read more on the web</a></p>";
                }
                int section = ((p - 1) * perPart + n) % sections + 1;
                list.add(new Article(id, p, n, section, null, name, body, n % 2 == 0 ? "article_image" : "article",
                        n % 5 == 0));
                if (n % 3 == 0) {
                    String fact = "Facts: " + sentence(id * 13);
                    list.add(new Article(id + 50, p, n, section, id, fact, "<p>" + fact + ".</p>", "fact_box", false));
                }
            }
        }
        return list;
    }

    private String sentence(int seed) {
        int h = seed * 0x9E3779B1;
        return pick("subjects", h) + " " + pick("verbs", h >>> 8) + " " + pick("objects", h >>> 16);
    }

    private String pick(String list, int h) {
        return words.get(list).get(Math.floorMod(h, words.get(list).size())).asText();
    }

    Map<String, Object> article(Issue i, Article a) {
        return map("id", a.id, "external_id", i.id + "-" + a.id, "name", a.name, "slug", slug(a.name),
                "section_id", a.section, "section_slug", slug(i.title.list("sections").get(a.section - 1)),
                "parent_id", a.parentId, "template_name", a.template, "body", a.body,
                "media", a.template.equals("article_image") ? images(i, a) : List.of(),
                "videos", a.video ? List.of(map("hash", "v" + i.id + "-" + a.id, "provider", "youtube",
                        "url", "https://www.youtube.com/watch?v=stub" + a.id)) : List.of());
    }

    /** An article_image article's pictures: one, and more for the article of the title's gallery rule. */
    private List<Object> images(Issue i, Article a) {
        List<Object> images = new ArrayList<>(List.of(media("a-" + i.id + "-" + a.id)));
        for (int k = 2; k <= galleryImages(i.title, a.id); k++) images.add(media("a-" + i.id + "-" + a.id + "-" + k));
        return images;
    }

    private static int galleryImages(Title t, int articleId) {
        JsonNode gallery = t.rules.path("gallery");
        return gallery.path("article").asInt() == articleId ? gallery.path("images").asInt() : 1;
    }

    /** Search hits of an issue: each article whose name or text has the text, then the page it is on. */
    List<Object> hits(Issue i, String text) {
        List<Object> hits = new ArrayList<>();
        Map<String, List<Article>> pages = new LinkedHashMap<>();
        for (Article a : articles(i)) {
            String plain = a.body.replaceAll("<[^>]+>", "");
            if (!(a.name + " " + plain).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) continue;
            hits.add(map("type", "article", "title_id", i.title.id, "issue_id", i.id, "issue_name", name(i),
                    "publication_date", i.date.toString(),
                    "media", a.template.equals("article_image") ? media("a-" + i.id + "-" + a.id) : null,
                    "article_id", a.id, "headline", a.name, "excerpt", plain,
                    "footer", i.title.list("sections").get(a.section - 1) + ", page " + a.page));
            pages.computeIfAbsent(a.part + "-" + a.page, k -> new ArrayList<>()).add(a);
        }
        for (List<Article> onPage : pages.values()) {
            Article first = onPage.get(0);
            List<Object> boxes = new ArrayList<>();
            for (int b = 0; b < onPage.size(); b++) boxes.add(map("x", 0.1, "y", 0.1 + 0.4 * b, "width", 0.8, "height", 0.35));
            hits.add(map("type", "replica", "title_id", i.title.id, "issue_id", i.id, "issue_name", name(i),
                    "publication_date", i.date.toString(),
                    "media", media("p-" + i.id + "-" + ((first.part - 1) * i.title.rule("pages") + first.page)),
                    "spread_id", spreadId(i.title, first.part, first.page), "page_number", first.page,
                    "body", String.join(" ", onPage.stream().map(a -> a.body.replaceAll("<[^>]+>", "")).toList()),
                    "boxes", boxes));
        }
        return hits;
    }

    /** A media object; its bytes are served at media/get/{id}/, a page image's preview under thumbnail_id. */
    Map<String, Object> media(String id) {
        return map("id", id, "size", (long) bytes(id).length, "thumbnail_id", id.startsWith("p-") ? "t" + id.substring(1) : null);
    }

    /** Templates of a title by name (unknown names left out); each file is on the media host under its checksum. */
    List<Object> templates(Title t, List<String> names) {
        return names.stream().filter(TEMPLATES::contains).map(n -> (Object) map("title_id", t.id, "name", n,
                "checksum", templateChecksums.get(n), "last_modified", TEMPLATES_MODIFIED)).toList();
    }

    /** Interstitial ads of a title that run today: ad k runs from 30k days ago for 45 days. */
    List<Object> activeAds(Title t) {
        List<Object> ads = new ArrayList<>();
        for (int k = 1; k <= t.rule("ads"); k++) {
            if (!today.isAfter(today.minusDays(30L * k).plusDays(45))) {
                ads.add(map("id", "ad-" + t.id + "-" + k, "name", t.name() + " ad " + k, "media", media("ad-" + t.id + "-" + k),
                        "link_url", "https://example.com/" + t.wire.get("slug").asText() + "/offer-" + k));
            }
        }
        return ads;
    }

    static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bytes of a media file, or null when the id names nothing. */
    byte[] bytes(String id) {
        return media.computeIfAbsent(id, this::make);
    }

    private byte[] make(String id) {
        String[] p = id.split("-");
        try {
            switch (p[0]) {
                case "bg", "logo" -> {
                    return p.length == 2 && p[1].equals("startpage") ? png(p[0], Color.decode("#1E4D8C"), 1) : null;
                }
                case "ad" -> {
                    Title t = titles.get(Integer.parseInt(p[1]));
                    int k = Integer.parseInt(p[2]);
                    return t != null && k >= 1 && k <= t.rule("ads") ? png("ad", color(t), k) : null;
                }
                case "p", "t", "a", "s" -> {
                    Issue i = issues.get(p[1]);
                    int n = Integer.parseInt(p[2]);
                    boolean exists = i != null && switch (p[0]) {
                        case "a" -> articles(i).stream().anyMatch(a -> a.id == n && a.template.equals("article_image"))
                                && (p.length == 3 || Integer.parseInt(p[3]) >= 2 && Integer.parseInt(p[3]) <= galleryImages(i.title, n));
                        case "s" -> n >= 1 && n <= i.title.list("sections").size();
                        default -> n >= 1 && n <= i.title.pageCount();
                    };
                    return exists ? png(p[0], color(i.title), n + (p.length == 4 ? Integer.parseInt(p[3]) : 0)) : null;
                }
                default -> {
                    return null;
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Color color(Title t) {
        return Color.decode(t.rules.get("color").asText());
    }

    /** A plain picture: the colour with n white bars, so pages differ. */
    private static byte[] png(String kind, Color color, int n) {
        int w = SIZES.get(kind)[0], h = SIZES.get(kind)[1];
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        for (int b = 0; b <= n % 10; b++) g.fillRect(w / 10, h * (b + 1) / 12, w * 8 / 10, Math.max(2, h / 40));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A template package: index.html and style.css. */
    private static byte[] zip(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String[] file : new String[][]{
                    {"index.html", "<!DOCTYPE html><html><head><link rel=\"stylesheet\" href=\"style.css\"></head><body class=\""
                            + name + "\">{{content}}</body></html>"},
                    {"style.css", "body{font-family:serif;margin:16px}." + name + "{color:#222}"}}) {
                ZipEntry entry = new ZipEntry(file[0]);
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(file[1].getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
