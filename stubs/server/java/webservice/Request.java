/*
 * Part of the stand-in for the shop's web service (stubs/server): one request, with the session
 * context that the app's fields name (language, currency, guest, customer, cart).
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

/**
 * The app sends no HTTP cookie: every POST carries its session in fields (id_guest, id_cart,
 * user_id_lang, user_id_currency, email and passwd). {@link #resolveContext} turns them into the
 * objects below; a handler may change them (a login sets the customer) and the reply's context
 * block is written from them afterwards.
 */
public class Request {
    public final Store store;
    public final Map<String, String> params;
    public final Map<String, Upload> files = new HashMap<>();
    /** "http://host:port" as the app reached the server; every URL in a reply starts with it. */
    public final String baseUrl;
    public JsonObject lang, currency;
    public Store.Guest guest;
    public Store.Customer customer;
    /** The open cart, null until an action needs one (see {@link #cart(boolean)}). */
    public Store.Cart cart;
    /** The reply's routing code (ResponseCore.flag). */
    public int flag;

    public static class Upload {
        public final String filename;
        public final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    Request(Store store, Map<String, String> params, String baseUrl) {
        this.store = store;
        this.params = params;
        this.baseUrl = baseUrl;
        lang = store.language(store.setting("default_lang"));
        currency = store.currency(store.setting("default_currency"));
    }

    public String str(String key) {
        return params.get(key);
    }

    public String str(String key, String fallback) {
        String v = params.get(key);
        return v == null ? fallback : v;
    }

    /** The field as a number; 0 when it is missing or not a number. */
    public int integer(String key) {
        try {
            return Integer.parseInt(params.get(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean has(String key) {
        String v = params.get(key);
        return v != null && !v.isEmpty();
    }

    public int idLang() {
        return lang.get("id_lang").getAsInt();
    }

    public String iso() {
        return lang.get("iso_code").getAsString();
    }

    public int idCurrency() {
        return currency.get("id_currency").getAsInt();
    }

    public String url(String path) {
        return baseUrl + path;
    }

    /** Picks the language from user_id_lang, else device_language, else the shop's default. */
    void resolveLanguage() {
        JsonObject l = store.language(integer("user_id_lang"));
        if (l == null && has("device_language"))
            for (JsonElement e : store.list("languages"))
                if (e.getAsJsonObject().get("iso_code").getAsString().equalsIgnoreCase(str("device_language")))
                    l = e.getAsJsonObject();
        if (l == null && has("lang"))
            for (JsonElement e : store.list("languages"))
                if (e.getAsJsonObject().get("iso_code").getAsString().equalsIgnoreCase(str("lang")))
                    l = e.getAsJsonObject();
        if (l != null && l.get("active").getAsInt() == 1) lang = l;
    }

    /** Language, currency, guest, customer (re-authenticated from email and passwd) and cart. */
    void resolveContext() {
        resolveLanguage();
        JsonObject c = store.currency(integer("user_id_currency"));
        if (c != null && c.get("active").getAsInt() == 1) currency = c;

        guest = store.guests.get(integer("id_guest"));
        if (guest == null && "1".equals(str("new_guest"))) guest = store.newGuest();

        if (!"0".equals(str("auto_login")) && has("email") && has("passwd")) {
            Store.Customer found = store.findCustomer(str("email"));
            if (found != null && found.active == 1 && str("passwd").equals(found.passwd)) login(found);
        }

        Store.Cart asked = store.carts.get(integer("id_cart"));
        if (asked != null && asked.id_order == 0 && ownsCart(asked)) cart = asked;
        else if (customer != null)
            for (Store.Cart k : store.carts.values())
                if (k.id_customer == customer.id_customer && k.id_order == 0) cart = k;
        if (cart != null) {
            if (customer != null) cart.id_customer = customer.id_customer;
            cart.id_lang = idLang();
            cart.id_currency = idCurrency();
        }
    }

    private boolean ownsCart(Store.Cart k) {
        if (customer != null && k.id_customer == customer.id_customer) return true;
        return k.id_customer == 0 && guest != null && k.id_guest == guest.id_guest;
    }

    /** Makes the customer the session's, as a login does; the guest is tied to it. */
    public void login(Store.Customer c) {
        customer = c;
        if (guest != null) guest.id_customer = c.id_customer;
    }

    /** The open cart; with create, a new empty one when there is none. */
    public Store.Cart cart(boolean create) {
        if (cart == null && create) {
            cart = new Store.Cart();
            cart.id_cart = store.nextId("carts");
            cart.id_guest = guest == null ? 0 : guest.id_guest;
            cart.id_customer = customer == null ? 0 : customer.id_customer;
            cart.id_lang = idLang();
            cart.id_currency = idCurrency();
            cart.date_add = Store.now();
            store.carts.put(cart.id_cart, cart);
        }
        return cart;
    }

    /** The text of a language map ({"fa": ..., "en": ...}) in the request's language. */
    public String tr(JsonElement text) {
        JsonElement e = localize(text);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A label that the server writes, from the language's translations (English as the key). */
    public String t(String english) {
        JsonObject translations = store.data.getAsJsonObject("translations").getAsJsonObject(iso());
        JsonElement e = translations == null ? null : translations.get(english);
        return e == null ? english : e.getAsString();
    }

    /**
     * A copy of a piece of the data as the app gets it: each language map becomes its text in the
     * request's language, and "{base}" and "{lang}" in strings become the server's address and the
     * language's code.
     */
    public JsonElement localize(JsonElement e) {
        if (e == null || e.isJsonNull()) return e;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            return p.isString() && p.getAsString().contains("{")
                    ? new JsonPrimitive(p.getAsString().replace("{base}", baseUrl).replace("{lang}", iso())) : p;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(localize(x));
            return a;
        }
        JsonObject o = e.getAsJsonObject();
        if (isLanguageMap(o)) {
            JsonElement v = o.get(iso());
            return localize(v != null ? v : o.get(store.language(store.setting("default_lang")).get("iso_code").getAsString()));
        }
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> f : o.entrySet()) copy.add(f.getKey(), localize(f.getValue()));
        return copy;
    }

    private boolean isLanguageMap(JsonObject o) {
        if (o.size() == 0) return false;
        for (String key : o.keySet())
            if (store.list("languages").asList().stream().noneMatch(l -> l.getAsJsonObject().get("iso_code").getAsString().equals(key)))
                return false;
        return true;
    }

    /** A reply's data that reports a failure (DataCore.hasError and errors), the texts translated. */
    public JsonObject error(String... english) {
        JsonObject o = new JsonObject();
        o.addProperty("hasError", true);
        JsonArray errors = new JsonArray();
        for (String m : english) errors.add(t(m));
        o.add("errors", errors);
        return o;
    }
}
