// Stand-in for an OPDS server (no public catalog is reachable here): serves the books of one folder
// as an OPDS 1.x catalog on loopback. A navigation feed (all books, and one sub-feed per file type),
// acquisition feeds with paging (rel="next"), an OpenSearch search link, file downloads, and page
// streaming (OPDS-PSE) of comic (CBZ) pages. A book's entry has its file's modification time as
// <updated> and the author its file names (EPUB dc:creator, CBZ ComicInfo.xml Writer, PPTX
// docProps/core.xml dc:creator, PDF Info dictionary /Author), or no <author> when it names none;
// a feed's <updated> is that of its newest book.
//
//   java stubs/OpdsStubServer.java [--port 8090] [--page-size 20] <books-folder>
//
// Port 0 takes a free port; the first line printed names the catalog's address.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.NodeList;

/**
 * Serves the books of one folder as an OPDS catalog on loopback. handle routes each request by
 * path to the navigation feed, a paged acquisition feed, the OpenSearch description, whole-file
 * downloads or single comic pages. Each feed, download or page request lists the folder again
 * through books(), so nothing is cached between requests. Titles always come from file names, with
 * underscores read as spaces, never from the books' metadata.
 */
public class OpdsStubServer {
    static final Map<String, String> TYPES = Map.of(
        "pdf", "application/pdf", "epub", "application/epub+zip",
        "cbz", "application/vnd.comicbook+zip", "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    static final Map<String, String> TYPE_NAMES = Map.of("pdf", "PDF", "epub", "EPUB", "cbz", "Comics", "pptx", "Slides");

    final File folder;
    final int pageSize;

    OpdsStubServer(File folder, int pageSize) {
        this.folder = folder;
        this.pageSize = pageSize;
    }

    public static void main(String[] args) throws IOException {
        int port = 8090;
        int pageSize = 20;
        String folder = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--page-size" -> pageSize = Integer.parseInt(args[++i]);
                default -> folder = args[i];
            }
        }
        if (folder == null || !new File(folder).isDirectory()) {
            System.err.println("usage: java stubs/OpdsStubServer.java [--port 8090] [--page-size 20] <books-folder>");
            System.exit(2);
        }
        OpdsStubServer stub = new OpdsStubServer(new File(folder), pageSize);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("OPDS stub catalog at http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/opds");
        System.out.flush();
    }

    List<File> books() {
        File[] files = folder.listFiles(f -> f.isFile() && TYPES.containsKey(extension(f)));
        List<File> books = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        books.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        return books;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/opds") || path.equals("/opds/")) {
                send(exchange, 200, "application/atom+xml;profile=opds-catalog;kind=navigation", navigationFeed().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/opds/books")) {
                send(exchange, 200, "application/atom+xml;profile=opds-catalog;kind=acquisition", acquisitionFeed(query).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/opds/search.xml")) {
                String description = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\">\n"
                    + "  <ShortName>Stub</ShortName><Description>Search by title</Description>\n"
                    + "  <Url type=\"application/atom+xml;profile=opds-catalog;kind=acquisition\" template=\"books?q={searchTerms}&amp;page={startPage?}\"/>\n"
                    + "</OpenSearchDescription>\n";
                send(exchange, 200, "application/opensearchdescription+xml", description.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                File book = book(path.substring("/files/".length()));
                if (book == null) send(exchange, 404, "text/plain", "no such book".getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, TYPES.get(extension(book)), Files.readAllBytes(book.toPath()));
            } else if (path.startsWith("/pages/")) {
                File book = book(path.substring("/pages/".length()));
                byte[] page = book == null ? null : comicPage(book, parseInt(query.get("page"), -1));
                if (page == null) send(exchange, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, imageType(query.get("page"), book), page);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException error) {
            // Any runtime failure while answering becomes a 500 response whose plain-text body is
            // the exception's string form.
            send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        }
    }

    String navigationFeed() {
        List<File> books = books();
        StringBuilder feed = feedStart("urn:stub:root", "Stub catalog", "navigation", updated(books));
        navigationEntry(feed, "urn:stub:all", "All books", "/opds/books", updated(books));
        new TreeSet<>(books.stream().map(OpdsStubServer::extension).toList()).forEach(type ->
            navigationEntry(feed, "urn:stub:type:" + type, TYPE_NAMES.get(type), "/opds/books?type=" + type,
                updated(books.stream().filter(book -> extension(book).equals(type)).toList())));
        return feed.append("</feed>\n").toString();
    }

    String acquisitionFeed(Map<String, String> query) {
        String type = query.get("type");
        String words = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        // Search matches the query only as a lowercase substring of that file-name title, never
        // authors or other fields, and an empty q matches every book.
        List<File> matches = books().stream()
            .filter(book -> type == null || extension(book).equals(type))
            .filter(book -> title(book).toLowerCase(Locale.ROOT).contains(words))
            .toList();
        int page = Math.max(parseInt(query.get("page"), 1), 1);
        StringBuilder feed = feedStart("urn:stub:books:" + type + ":" + words + ":" + page,
            words.isEmpty() ? (type == null ? "All books" : TYPE_NAMES.get(type)) : "Search: " + words, "acquisition", updated(matches));
        // Only a rel="next" link is written, with no previous, first or last link, so a client can
        // only page forward. With 45 books and a page size of 20, page 2 checks 40 < 45 and links
        // page 3. Page 3 holds the last 5 books and, since 60 is not below 45, gets no next link.
        if (page * pageSize < matches.size()) {
            String next = "books?page=" + (page + 1) + (type == null ? "" : "&type=" + type) + (words.isEmpty() ? "" : "&q=" + encode(words));
            feed.append("  <link rel=\"next\" type=\"application/atom+xml;profile=opds-catalog;kind=acquisition\" href=\"").append(xml(next)).append("\"/>\n");
        }
        for (File book : matches.subList(Math.min((page - 1) * pageSize, matches.size()), Math.min(page * pageSize, matches.size()))) {
            String name = encode(book.getName());
            feed.append("  <entry>\n    <title>").append(xml(title(book))).append("</title>\n")
                .append("    <id>urn:stub:book:").append(xml(name)).append("</id>\n")
                .append("    <updated>").append(updated(List.of(book))).append("</updated>\n");
            String author = author(book);
            if (author != null) feed.append("    <author><name>").append(xml(author)).append("</name></author>\n");
            // Every book uses the open-access acquisition relation, and no path asks for
            // credentials.
            feed.append("    <link rel=\"http://opds-spec.org/acquisition/open-access\" type=\"").append(TYPES.get(extension(book)))
                .append("\" href=\"../files/").append(xml(name)).append("\"/>\n");
            int pages = extension(book).equals("cbz") ? comicPageNames(book).size() : 0;
            if (pages > 0) {
                // The stream link declares image/jpeg for every page, yet /pages/ labels PNG, GIF
                // and WebP entries with their own types. The width the template carries is never
                // read, so each page comes back at its stored size instead of being scaled down to
                // maxWidth as an OPDS-PSE client requests.
                feed.append("    <link rel=\"http://vaemendis.net/opds-pse/stream\" type=\"image/jpeg\" pse:count=\"").append(pages)
                    .append("\" href=\"../pages/").append(xml(name)).append("?page={pageNumber}&amp;width={maxWidth}\"/>\n");
            }
            feed.append("  </entry>\n");
        }
        return feed.append("</feed>\n").toString();
    }

    static StringBuilder feedStart(String id, String title, String kind, String updated) {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:pse=\"http://vaemendis.net/opds-pse/ns\">\n")
            .append("  <id>").append(xml(id)).append("</id>\n  <title>").append(xml(title)).append("</title>\n")
            .append("  <updated>").append(updated).append("</updated>\n")
            .append("  <link rel=\"start\" type=\"application/atom+xml;profile=opds-catalog;kind=navigation\" href=\"/opds\"/>\n")
            .append("  <link rel=\"search\" type=\"application/opensearchdescription+xml\" href=\"/opds/search.xml\"/>\n");
    }

    static void navigationEntry(StringBuilder feed, String id, String title, String href, String updated) {
        feed.append("  <entry>\n    <title>").append(xml(title)).append("</title>\n    <id>").append(xml(id)).append("</id>\n")
            .append("    <updated>").append(updated).append("</updated>\n")
            .append("    <link rel=\"subsection\" type=\"application/atom+xml;profile=opds-catalog;kind=acquisition\" href=\"")
            .append(xml(href)).append("\"/>\n  </entry>\n");
    }

    /** The newest modification time of the files (the folder's when there are none), as Atom writes it. */
    String updated(List<File> files) {
        long time = files.stream().mapToLong(File::lastModified).max().orElse(folder.lastModified());
        return Instant.ofEpochMilli(time).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** The author the book's file names in its metadata, or null. */
    static String author(File book) {
        try {
            if (extension(book).equals("pdf")) return pdfAuthor(Files.readAllBytes(book.toPath()));
            try (ZipFile zip = new ZipFile(book)) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    boolean comicInfo = name.equals("ComicInfo.xml");
                    if (!comicInfo && !name.endsWith(".opf") && !name.equals("docProps/core.xml")) continue;
                    var document = factory.newDocumentBuilder().parse(zip.getInputStream(entry));
                    NodeList names = comicInfo ? document.getElementsByTagName("Writer")
                        : document.getElementsByTagNameNS("http://purl.org/dc/elements/1.1/", "creator");
                    if (names.getLength() > 0 && !names.item(0).getTextContent().isBlank()) return names.item(0).getTextContent().trim();
                }
            }
        } catch (Exception unreadable) {
            // A file that cannot be read names no author.
        }
        return null;
    }

    static final Pattern PDF_AUTHOR = Pattern.compile("/Author\\s*(?:\\(((?:\\\\.|[^\\\\)])*)\\)|<([0-9A-Fa-f\\s]*)>)");
    static final Pattern PDF_OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm[^>]*>>\\s*stream\r?\n");

    /** The Info dictionary's /Author of a PDF: in the file's text, or else in its compressed object streams. */
    static String pdfAuthor(byte[] file) throws DataFormatException {
        String text = new String(file, StandardCharsets.ISO_8859_1);
        Matcher author = PDF_AUTHOR.matcher(text);
        Matcher objects = PDF_OBJECT_STREAM.matcher(text);
        while (!author.find()) {
            if (!objects.find()) return null;
            Inflater inflater = new Inflater();
            inflater.setInput(file, objects.end(), file.length - objects.end());
            ByteArrayOutputStream inflated = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = inflater.inflate(buffer)) > 0; ) inflated.write(buffer, 0, read);
            inflater.end();
            author = PDF_AUTHOR.matcher(inflated.toString(StandardCharsets.ISO_8859_1));
        }
        String hex = author.group(2) == null ? null : author.group(2).replaceAll("\\s", "");
        byte[] bytes = hex == null ? author.group(1).replaceAll("\\\\(.)", "$1").getBytes(StandardCharsets.ISO_8859_1)
            : HexFormat.of().parseHex(hex.length() % 2 == 0 ? hex : hex + "0");
        boolean utf16 = bytes.length >= 2 && bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF;
        String name = utf16 ? new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE) : new String(bytes, StandardCharsets.ISO_8859_1);
        return name.isBlank() ? null : name.trim();
    }

    /** The images of a comic archive, in name order: its pages. */
    static List<String> comicPageNames(File book) {
        try (ZipFile zip = new ZipFile(book)) {
            return zip.stream().map(ZipEntry::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|webp)"))
                .sorted().toList();
        } catch (IOException error) {
            return List.of();
        }
    }

    static byte[] comicPage(File book, int index) throws IOException {
        List<String> names = comicPageNames(book);
        if (index < 0 || index >= names.size()) return null;
        try (ZipFile zip = new ZipFile(book)) {
            return zip.getInputStream(zip.getEntry(names.get(index))).readAllBytes();
        }
    }

    static String imageType(String page, File book) {
        String name = comicPageNames(book).get(Integer.parseInt(page)).toLowerCase(Locale.ROOT);
        return name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : name.endsWith(".webp") ? "image/webp" : "image/jpeg";
    }

    File book(String encodedName) {
        String name = URLDecoder.decode(encodedName, StandardCharsets.UTF_8);
        return books().stream().filter(book -> book.getName().equals(name)).findFirst().orElse(null);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) values.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static int parseInt(String value, int fallback) {
        try {
            return value == null || value.isBlank() ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    static String title(File file) {
        String name = file.getName();
        return name.substring(0, name.lastIndexOf('.')).replace('_', ' ');
    }

    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
