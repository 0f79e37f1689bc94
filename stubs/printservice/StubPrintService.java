/*
 * Stand-in for the online photo print service, which can't be had here. It serves, on 127.0.0.1,
 * the requests that the app makes: login_test, albums/show_album_pictures and pictures/create, each
 * with Basic auth, and the stored pictures at the addresses it gives for them. The tests start it,
 * and so can a person:
 *   java stubs/printservice/StubPrintService.java PORT ADDRESS:PASSWORD:PLAN:PRINTS ...
 * where PLAN is 1 for an album with a printing plan and PRINTS the prints it holds a month.
 */
package printservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubPrintService {

    public static class Picture {
        public final int id;
        public final String title, lat, lon, createdAt;
        public final byte[] bytes;
        public final boolean queued;

        Picture(int id, String title, String lat, String lon, byte[] bytes, boolean queued) {
            this.id = id;
            this.title = title;
            this.lat = lat;
            this.lon = lon;
            this.bytes = bytes;
            this.queued = queued;
            this.createdAt = LocalDateTime.now().withNano(0).toString();
        }
    }

    private static class Album {
        final String password;
        final boolean printingPlan;
        final int prints;
        final List<Picture> pictures = new ArrayList<>();

        Album(String password, boolean printingPlan, int prints) {
            this.password = password;
            this.printingPlan = printingPlan;
            this.prints = prints;
        }

        int usedPrints() {
            return (int) pictures.stream().filter(p -> p.queued).count();
        }
    }

    private final HttpServer server;
    private final Map<String, Album> albums = new HashMap<>();
    private final List<Picture> all = new ArrayList<>();

    public StubPrintService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login_test", exchange -> answerAlbum(exchange, false));
        server.createContext("/albums/show_album_pictures", exchange -> answerAlbum(exchange, true));
        server.createContext("/pictures/create", this::create);
        server.createContext("/pictures/", this::servePicture);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds the album, or replaces it and its pictures. */
    public synchronized void addAlbum(String address, String password, boolean printingPlan, int prints) {
        albums.put(address, new Album(password, printingPlan, prints));
    }

    public synchronized List<Picture> pictures(String address) {
        return new ArrayList<>(albums.get(address).pictures);
    }

    /** A picture counts against the printing plan while the month's prints last. */
    public synchronized Picture store(String address, String title, String lat, String lon, byte[] bytes) {
        Album album = albums.get(address);
        boolean queued = album.printingPlan && album.usedPrints() < album.prints;
        Picture picture = new Picture(all.size(), title, lat, lon, bytes, queued);
        all.add(picture);
        album.pictures.add(picture);
        return picture;
    }

    /** The album whose address and password the request's Basic credentials give, else null. */
    private synchronized String authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        Album album = albums.get(credentials[0]);
        return album != null && credentials.length == 2 && album.password.equals(credentials[1]) ? credentials[0] : null;
    }

    private void answerAlbum(HttpExchange exchange, boolean withPictures) throws IOException {
        String address = authorized(exchange);
        Map<String, String> query = formValues(exchange.getRequestURI().getRawQuery());
        if (address == null || !address.equals(query.get("submission_email_address"))) {
            send(exchange, 401, "text/plain", "HTTP Basic: Access denied.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
        synchronized (this) {
            Album album = albums.get(address);
            int used = album.usedPrints();
            String shipDate = album.printingPlan && used > 0 ? LocalDate.now().withDayOfMonth(1).plusMonths(1).toString() : "";
            xml.append("<album submission_email_address=\"").append(escape(address))
                .append("\" authorized=\"1\" user=\"").append(escape(address))
                .append("\" username=\"").append(escape(address.split("@")[0]))
                .append("\" printing_plan=\"").append(album.printingPlan ? 1 : 0)
                .append("\" total_prints=\"").append(album.prints)
                .append("\" used_prints=\"").append(used)
                .append("\" remaining_prints=\"").append(Math.max(album.prints - used, 0))
                .append("\" ship_date=\"").append(shipDate).append("\">");
            for (Picture picture : withPictures ? album.pictures : new ArrayList<Picture>()) {
                String at = address() + "/pictures/" + picture.id;
                xml.append("<picture picture_id=\"").append(picture.id)
                    .append("\" filename=\"").append(picture.id).append(".jpg")
                    .append("\" thumbnail=\"").append(at).append("/thumbnail")
                    .append("\" medium=\"").append(at).append("/medium")
                    .append("\" original=\"").append(at).append("/original")
                    .append("\" created_at=\"").append(picture.createdAt)
                    .append("\" created_at_date=\"").append(picture.createdAt, 0, 10)
                    .append("\" title=\"").append(escape(picture.title))
                    .append("\" full_name=\"").append(escape(address.split("@")[0]))
                    .append("\" print_status=\"").append(picture.queued ? "QUEUED" : "").append("\"/>");
            }
        }
        xml.append("</album></result>");
        send(exchange, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void create(HttpExchange exchange) throws IOException {
        String address = authorized(exchange);
        if (address == null) {
            send(exchange, 401, "text/plain", "HTTP Basic: Access denied.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        Map<String, String> fields = boundary.find()
                ? multipart(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), boundary.group(1))
                : new HashMap<>();
        if (!address.equals(utf8(fields.get("submission_email_address"))) || !fields.containsKey("file_content")) {
            send(exchange, 400, "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        store(address, utf8(fields.get("title")), utf8(fields.get("lat")), utf8(fields.get("lon")),
                fields.get("file_content").getBytes(StandardCharsets.ISO_8859_1));
        send(exchange, 200, "application/xml",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><pictureCreate success=\"1\"/></result>".getBytes(StandardCharsets.UTF_8));
    }

    private void servePicture(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Picture picture = null;
        synchronized (this) {
            if (path.length > 2 && path[2].matches("\\d+") && Integer.parseInt(path[2]) < all.size()) {
                picture = all.get(Integer.parseInt(path[2]));
            }
        }
        if (picture == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/jpeg", picture.bytes);
        }
    }

    /** The form's parts by name, each value as ISO-8859-1 text holding its bytes unchanged. */
    private static Map<String, String> multipart(String body, String boundary) {
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd && part.endsWith("\r\n")) {
                fields.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        return fields;
    }

    private static Map<String, String> formValues(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String utf8(String isoText) {
        return isoText == null ? null : new String(isoText.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StubPrintService service = new StubPrintService(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] album = args[i].split(":");
            service.addAlbum(album[0], album[1], album[2].equals("1"), Integer.parseInt(album[3]));
        }
        System.out.println("print service at " + service.address());
    }
}
