/*
 * Part of the stand-in for the shop's web service (stubs/server): the shop's whole state, in
 * memory. It starts from the seed data (shop.json) and changes with each request; a new Store is a
 * fresh shop.
 */
package webservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The seed data stays a JSON tree ({@link #data}): catalogue, carriers, countries, configuration
 * and so on, looked up with {@link #list} and {@link #find} and changed in place (stock, for one).
 * The first field of each object in a data list is its id. What the requests create lives in the
 * typed maps below, keyed by id.
 */
public class Store {
    static final Gson GSON = new Gson();
    private static final Pattern RELATIVE_DATE = Pattern.compile("^([+-]\\d+)d$");

    /** The seed data, with relative dates ("-3d", "+5d") turned into dates from now. */
    public final JsonObject data;
    /** While true, every POST gets HTTP 503 and a maintenance page. */
    public boolean maintenance;

    public final Map<Integer, Guest> guests = new LinkedHashMap<>();
    public final Map<Integer, Customer> customers = new LinkedHashMap<>();
    public final Map<Integer, Cart> carts = new LinkedHashMap<>();
    /**
     * Wishlist entries and stock alerts, each {id_customer, id_guest, email, id_product,
     * id_product_attribute}: written by the catalogue area, listed by the account area.
     */
    public final List<JsonObject> wishes = new ArrayList<>();
    public final List<JsonObject> alerts = new ArrayList<>();
    /**
     * Customizations of cart lines by id_customization: each field's {id_customization_field,
     * type (0 picture, 1 text), name, value, url (pictures, served from uploads)}.
     */
    public final Map<Integer, List<JsonObject>> customizations = new LinkedHashMap<>();
    /** Orders, placed from carts by the checkout; read by the account and module areas. */
    public final Map<Integer, Order> orders = new LinkedHashMap<>();
    /**
     * Saved carts (pre-invoices), each {id_keyuppsavedcarts, id_customer, name, id_cart, date_add,
     * lines: [{id_product, id_product_attribute, quantity}]}: written and listed by the checkout.
     */
    public final List<JsonObject> savedCarts = new ArrayList<>();
    /** Devices that sent add_device, by push token (or "guest-<id>" without one). */
    public final Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** Replies the app could not decode (log_json_decode_error). */
    public final List<JsonObject> decodeErrors = new ArrayList<>();
    /** What the shop sent by SMS or e-mail, oldest first: {"to", "text", "date_add"}. */
    public final List<JsonObject> outbox = new ArrayList<>();
    /**
     * Verification codes asked for, by the identity they went to (e-mail or mobile): {email,
     * mobile, new_customer, code, expires} and, once the code was right, verified.
     */
    public final Map<String, JsonObject> verifications = new HashMap<>();
    /** Uploaded files, served back under /upload/<key>. */
    public final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();

    public static class Guest {
        public int id_guest, id_customer;
        public String date_add;
    }

    /** The fields the app reads (CustomerCore.Customer) and those a login needs. */
    public static class Customer {
        public int id_customer, id_gender, id_lang;
        public String firstname, lastname, email, mobile, passwd, birthday, date_add;
        public byte newsletter, optin, active = 1;

        public String display() {
            return (firstname + " " + lastname).trim();
        }

        /** The e-mail, or the mobile number when there is no e-mail. */
        public String identity() {
            return email == null || email.isEmpty() ? mobile : email;
        }

        /** What the reply's "customer" holds: everything but the password. */
        public JsonObject toJson() {
            JsonObject o = GSON.toJsonTree(this).getAsJsonObject();
            o.remove("passwd");
            return o;
        }
    }

    public static class Cart {
        public int id_cart, id_guest, id_customer, id_lang, id_currency;
        public int id_address_delivery, id_address_invoice, id_carrier;
        /** The order made from this cart, 0 while it is still open. */
        public int id_order;
        public String date_add;
        public final List<Line> lines = new ArrayList<>();
        public final List<Integer> cart_rules = new ArrayList<>();
        /** Checkout choices: order comment, gift wrap, recycled packaging, delivery slot, map spot. */
        public String message, gift_message, delivery_time_value, delivery_time_display;
        public byte gift, recyclable, allow_separated_package;
        public double lat, lng;

        public int nbProducts() {
            int n = 0;
            for (Line l : lines) n += l.quantity;
            return n;
        }
    }

    public static class Line {
        public int id_product, id_product_attribute, id_customization, id_address_delivery, quantity;
    }

    /**
     * An order as placed: the cart's lines with the prices they were sold at, the totals (tax
     * included, in the default currency), its state history and its messages.
     */
    public static class Order {
        public int id_order, id_cart, id_customer, id_guest, id_lang, id_currency, id_carrier;
        public int id_address_delivery, id_address_invoice, current_state;
        public String reference, module, payment, date_add, gift_message, delivery_time;
        public byte gift, recyclable, valid;
        public double total_products, total_shipping, total_discounts, total_wrapping, total_paid;
        public final List<OrderLine> lines = new ArrayList<>();
        /** The cart rules used, by id. */
        public final List<Integer> cart_rules = new ArrayList<>();
        /** {id_order_state, date_add}, oldest first; the last is current_state. */
        public final List<JsonObject> history = new ArrayList<>();
        /** {id_customer (0 from the shop), id_product, message, date_add}. */
        public final List<JsonObject> messages = new ArrayList<>();
    }

    public static class OrderLine {
        public int id_product, id_product_attribute, id_customization, quantity;
        public String name, reference;
        /** Unit price as sold, tax included, in the default currency. */
        public double unit_price;
    }

    Store(JsonObject seed) {
        data = seed;
        resolveDates(data, System.currentTimeMillis());
        maintenance = settings().get("maintenance").getAsInt() == 1;
        for (JsonElement c : list("customers")) {
            Customer customer = GSON.fromJson(c, Customer.class);
            customers.put(customer.id_customer, customer);
        }
    }

    /** A fresh shop from shop.json: the class-path resource, else stubs/server/data/shop.json. */
    public static Store load() {
        try (InputStream in = Store.class.getResourceAsStream("/shop.json")) {
            Reader reader = in != null ? new InputStreamReader(in, StandardCharsets.UTF_8)
                    : Files.newBufferedReader(Path.of("stubs/server/data/shop.json"), StandardCharsets.UTF_8);
            try (reader) {
                return new Store(JsonParser.parseReader(reader).getAsJsonObject());
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the shop data (shop.json)", e);
        }
    }

    public JsonObject settings() {
        return data.getAsJsonObject("settings");
    }

    public int setting(String name) {
        JsonElement e = settings().get(name);
        return e == null ? 0 : e.getAsInt();
    }

    /** A list of the data, e.g. "products"; empty when the data has none. */
    public JsonArray list(String name) {
        JsonElement e = data.get(name);
        return e == null ? new JsonArray() : e.getAsJsonArray();
    }

    /** The object of a data list whose field idKey is id, or null. */
    public JsonObject find(String listName, String idKey, int id) {
        for (JsonElement e : list(listName)) {
            JsonElement v = e.getAsJsonObject().get(idKey);
            if (v != null && v.getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    public JsonObject product(int id) {
        return find("products", "id_product", id);
    }

    public JsonObject category(int id) {
        return find("categories", "id_category", id);
    }

    public JsonObject manufacturer(int id) {
        return find("manufacturers", "id_manufacturer", id);
    }

    public JsonObject language(int id) {
        return find("languages", "id_lang", id);
    }

    public JsonObject currency(int id) {
        return find("currencies", "id_currency", id);
    }

    /** A new id for a table: one past the largest id the data or earlier calls gave it. */
    public int nextId(String table) {
        int last = lastIds.computeIfAbsent(table, t -> {
            int max = 0;
            for (JsonElement e : list(t))
                for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                    if (f.getKey().startsWith("id_")) max = Math.max(max, f.getValue().getAsInt());
                    break;
                }
            if (t.equals("customers"))
                for (int id : customers.keySet()) max = Math.max(max, id);
            return max;
        });
        lastIds.put(table, last + 1);
        return last + 1;
    }

    /** The customer whose e-mail or mobile number is the given identifier, or null. */
    public Customer findCustomer(String emailOrMobile) {
        if (emailOrMobile == null || emailOrMobile.isEmpty()) return null;
        for (Customer c : customers.values())
            if (emailOrMobile.equalsIgnoreCase(c.email) || emailOrMobile.equals(c.mobile)) return c;
        return null;
    }

    public Guest newGuest() {
        Guest g = new Guest();
        g.id_guest = nextId("guests");
        g.date_add = now();
        guests.put(g.id_guest, g);
        return g;
    }

    /** The shop's log: what it would send by SMS or e-mail, and what it was told. */
    public void log(String format, Object... args) {
        System.out.println("[shop] " + String.format(format, args));
    }

    /** Sends a text to an e-mail address or mobile number: here it goes to the log and the outbox. */
    public void message(String to, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("to", to);
        m.addProperty("text", text);
        m.addProperty("date_add", now());
        outbox.add(m);
        log("message to %s: %s", to, text);
    }

    public static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    public static String now() {
        return date(System.currentTimeMillis());
    }

    /** Millis of a "yyyy-MM-dd HH:mm:ss" date, 0 for an empty or zero date. */
    public static long millis(String date) {
        if (date == null || date.isEmpty() || date.startsWith("0000")) return 0;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static void resolveDates(JsonElement e, long now) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                JsonElement v = f.getValue();
                Matcher m = v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? RELATIVE_DATE.matcher(v.getAsString()) : null;
                if (m != null && m.matches())
                    f.setValue(new JsonPrimitive(date(now + Long.parseLong(m.group(1)) * 86_400_000L)));
                else
                    resolveDates(v, now);
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) resolveDates(x, now);
        }
    }
}
