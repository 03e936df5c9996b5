/*
 * Stand-in for the shop's web service (stubs/server), which the app reaches at its manifest's
 * ws_url. A small HTTP server on 127.0.0.1 that does the shop's work in memory (Store), seeded from
 * shop.json. POSTs are web-service actions; GETs are the plain pages and images it hands out.
 */
package webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Actions are registered by area classes, each with a {@code static void register(ShopServer s)}
 * that calls {@link #register} for its actions and {@link #page} for its GET pages. The areas are
 * found by name in {@link #AREAS}; a name without its class yet is skipped.
 */
public class ShopServer {
    static final String[] AREAS = {"StartActions", "CatalogActions", "AccountActions", "CheckoutActions", "ModuleActions"};
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern IMAGE = Pattern.compile("^/img/(\\d+)x(\\d+)/([0-9a-fA-F]{6})/.*");

    /** A GET page: the HTML for the request (its query fields in params, language resolved). */
    public interface Page {
        String html(Request r) throws Exception;
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, Page> pages = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private Store store = Store.load();

    private ShopServer(int port) throws IOException {
        for (String area : AREAS) {
            try {
                Class.forName("webservice." + area).getMethod("register", ShopServer.class).invoke(null, this);
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot register " + area, e);
            }
        }
        page("/content/", ShopServer::cmsPage);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread t = new Thread(task, "shop-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
    }

    /** Starts a server with a fresh shop on 127.0.0.1:port (0 picks a free port). */
    public static ShopServer start(int port) throws IOException {
        ShopServer server = new ShopServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Back to the seed data: every guest, customer, cart and change is forgotten. */
    public synchronized void reset() {
        store = Store.load();
    }

    public synchronized Store store() {
        return store;
    }

    public void register(String action, Action handler) {
        actions.put(action, handler);
    }

    /** The handler registered for an action (another area's, e.g. get_cart), or null. */
    public Action action(String name) {
        return actions.get(name);
    }

    /** Serves GETs whose path starts with prefix. */
    public void page(String prefix, Page handler) {
        pages.put(prefix, handler);
    }

    /** Port from args[0], else from the ws_url meta-data of src/main/AndroidManifest.xml. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : manifestPort(new File("src/main/AndroidManifest.xml"));
        start(port);
        System.out.println("[shop] web service at http://127.0.0.1:" + port + "/ws/");
    }

    static int manifestPort(File manifest) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getElementsByTagName("meta-data");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (e.getAttribute("android:name").equals("ws_url")) return URI.create(e.getAttribute("android:value")).getPort();
        }
        throw new IllegalStateException("no ws_url meta-data in " + manifest);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            synchronized (this) {
                Request r = new Request(store, params, base);
                if (ex.getRequestMethod().equals("POST")) {
                    if (store.maintenance) {
                        r.resolveLanguage();
                        send(ex, 503, "text/html; charset=utf-8", maintenancePage(r));
                        return;
                    }
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    if (type != null && type.startsWith("multipart/form-data"))
                        parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), r);
                    else
                        parseForm(new String(body, StandardCharsets.UTF_8), params);
                    send(ex, 200, "application/json; charset=utf-8", GSON.toJson(call(r)).getBytes(StandardCharsets.UTF_8));
                } else {
                    params.put("path", path);
                    r.resolveLanguage();
                    get(ex, path, r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Runs the action and builds the envelope that every reply has. */
    JsonObject call(Request r) throws Exception {
        r.resolveContext();
        List<String> errors = new ArrayList<>();
        Object data = null;
        Action action = actions.get(r.str("action", ""));
        if (!r.store.settings().get("ws_key").getAsString().equals(r.str("key"))) errors.add(r.t("Invalid web service key."));
        else if (action == null) errors.add(r.t("Unknown action.") + " " + r.str("action", ""));
        else {
            try {
                data = action.handle(r);
            } catch (Fail f) {
                errors.addAll(f.errors);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("hasError", !errors.isEmpty());
        o.add("errors", GSON.toJsonTree(errors));
        o.addProperty("flag", r.flag);
        Store.Cart cart = r.cart != null && r.cart.id_order == 0 ? r.cart : null;
        o.addProperty("context_id_shop", r.store.setting("id_shop"));
        o.addProperty("context_id_lang", r.idLang());
        o.addProperty("context_lang_iso_code", r.iso());
        o.addProperty("context_id_currency", r.idCurrency());
        o.addProperty("context_id_cart", cart == null ? 0 : cart.id_cart);
        o.addProperty("context_nb_products", cart == null ? 0 : cart.nbProducts());
        o.addProperty("context_id_customer", r.customer == null ? 0 : r.customer.id_customer);
        o.addProperty("context_id_guest", r.guest == null ? 0 : r.guest.id_guest);
        o.addProperty("context_customer_display", r.customer == null ? null : r.customer.display());
        o.addProperty("context_customer_identity", r.customer == null ? null : r.customer.identity());
        o.add("customer", r.customer == null ? null : r.customer.toJson());
        if (data != null) o.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        return o;
    }

    private void get(HttpExchange ex, String path, Request r) throws Exception {
        Matcher image = IMAGE.matcher(path);
        if (image.matches()) {
            send(ex, 200, "image/png", images.computeIfAbsent(image.group(1) + "x" + image.group(2) + image.group(3), k ->
                    png(Math.min(2000, Integer.parseInt(image.group(1))), Math.min(2000, Integer.parseInt(image.group(2))), Integer.parseInt(image.group(3), 16))));
            return;
        }
        if (path.startsWith("/upload/") && r.store.uploads.containsKey(path.substring(8))) {
            send(ex, 200, "application/octet-stream", r.store.uploads.get(path.substring(8)));
            return;
        }
        if (r.store.maintenance) {
            send(ex, 503, "text/html; charset=utf-8", maintenancePage(r));
            return;
        }
        for (Map.Entry<String, Page> p : pages.entrySet())
            if (path.startsWith(p.getKey())) {
                String html = p.getValue().html(r);
                if (html != null) send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                else send(ex, 404, "text/html; charset=utf-8", html(r, "404", "").getBytes(StandardCharsets.UTF_8));
                return;
            }
        StringBuilder links = new StringBuilder();
        for (JsonElement c : r.store.list("cms"))
            links.append("<p><a href=\"/content/").append(c.getAsJsonObject().get("id_cms")).append("?lang=").append(r.iso()).append("\">")
                    .append(r.tr(c.getAsJsonObject().get("title"))).append("</a></p>");
        send(ex, 200, "text/html; charset=utf-8", html(r, r.tr(r.store.settings().get("shop_name")), links.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static String cmsPage(Request r) {
        JsonObject cms = r.store.find("cms", "id_cms", Integer.parseInt("0" + r.str("path").substring("/content/".length()).replaceAll("\\D", "")));
        return cms == null ? null : html(r, r.tr(cms.get("title")), r.tr(cms.get("content")));
    }

    /** A plain HTML page in the request's language and direction. */
    public static String html(Request r, String title, String body) {
        return "<!DOCTYPE html><html lang=\"" + r.iso() + "\" dir=\"" + (r.lang.get("is_rtl").getAsInt() == 1 ? "rtl" : "ltr")
                + "\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static byte[] maintenancePage(Request r) {
        return html(r, "503", "<p>" + r.tr(r.store.data.get("maintenance_page")) + "</p>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /**
     * The app's multipart body: it starts with a CRLF, its text parts' headers end in ";", and the
     * closing delimiter follows every file part, so parts may come after a closing delimiter.
     */
    static void parseMultipart(byte[] body, String boundary, Request r) {
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> at = new ArrayList<>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) at.add(i);
        Pattern name = Pattern.compile("name=\"([^\"]*)\""), filename = Pattern.compile("filename=\"([^\"]*)\"");
        for (int k = 0; k < at.size(); k++) {
            int start = at.get(k) + delimiter.length;
            int end = k + 1 < at.size() ? at.get(k + 1) : body.length;
            if (k + 1 < at.size() && end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            if (end - start >= 2 && body[start] == '-' && body[start + 1] == '-') continue;
            String part = new String(body, start, end - start, StandardCharsets.ISO_8859_1);
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = new String(body, start, headersEnd, StandardCharsets.UTF_8);
            Matcher n = name.matcher(headers), f = filename.matcher(headers);
            if (!n.find()) continue;
            byte[] content = java.util.Arrays.copyOfRange(body, start + headersEnd + 4, end);
            if (f.find()) r.files.put(n.group(1), new Request.Upload(f.group(1), content));
            else r.params.put(n.group(1), new String(content, StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A solid PNG of one colour. */
    static byte[] png(int width, int height, int rgb) {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.writeBytes(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.writeBytes(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }
}
