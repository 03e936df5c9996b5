/*
 * Part of the stand-in for the shop's web service (stubs/server): the actions of the app's start
 * and home page (get_shop_info, get_home_page, get_version_info, add_device, log_json_decode_error).
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static webservice.Catalog.i;
import static webservice.Catalog.s;

public class StartActions {
    public static void register(ShopServer server) {
        server.register("get_shop_info", StartActions::getShopInfo);
        server.register("get_home_page", StartActions::homePage);
        server.register("get_version_info", StartActions::getVersionInfo);
        server.register("add_device", StartActions::addDevice);
        server.register("log_json_decode_error", StartActions::logJsonDecodeError);
    }

    /**
     * The home page plus configuration and localization; the locale picker on a first use that
     * names no language, the update prompt when a newer version is out, and the welcome, each when
     * the data turns it on.
     */
    static JsonObject getShopInfo(Request r) {
        Store store = r.store;
        JsonObject data = homePage(r);
        JsonObject configuration = r.localize(store.data.get("configuration")).getAsJsonObject();
        configuration.add("genders", r.localize(store.data.get("genders")));
        data.add("configuration", configuration);
        data.add("localization", localization(r));
        data.addProperty("force_login", store.setting("force_login"));
        JsonObject chooseLocale = store.data.getAsJsonObject("choose_locale");
        if (i(chooseLocale, "enabled") == 1 && "1".equals(r.str("is_first_use")) && !r.has("user_id_lang"))
            data.add("choose_locale", without(r.localize(chooseLocale), "enabled"));
        if (i(store.data.getAsJsonObject("version_info"), "prompt_on_start") == 1) addVersionInfo(r, data);
        JsonObject welcome = store.data.getAsJsonObject("welcome");
        if (i(welcome, "enabled") == 1) data.add("welcome", without(r.localize(welcome), "enabled"));
        return data;
    }

    /** The drawer menu, floating buttons, bottom ribbon and the home page's blocks. */
    static JsonObject homePage(Request r) {
        JsonObject data = new JsonObject();
        data.add("layouts", layouts(r));
        data.add("menus", r.localize(r.store.data.get("menus")));
        data.add("fabs", r.localize(r.store.data.get("fabs")));
        data.add("ribbon", r.localize(r.store.data.get("ribbon")));
        data.addProperty("show_fabs", r.store.setting("show_fabs"));
        return data;
    }

    /**
     * version_info when a newer version is out, else a text that says the app is up to date. Asked
     * from the menu, "Later" only closes the prompt (neutral_reject).
     */
    static JsonObject getVersionInfo(Request r) {
        JsonObject data = new JsonObject();
        addVersionInfo(r, data);
        if (data.has("version_info")) data.getAsJsonObject("version_info").addProperty("neutral_reject", 1);
        JsonObject translations = new JsonObject();
        String upToDate = "You are using latest version of this application.";
        translations.addProperty(upToDate, r.t(upToDate));
        data.add("translations", translations);
        return data;
    }

    static JsonObject addDevice(Request r) {
        JsonObject device = new JsonObject();
        String token = r.str("token");
        device.addProperty("token", token);
        device.addProperty("id_shop", r.integer("id_shop"));
        device.addProperty("id_guest", r.guest == null ? 0 : r.guest.id_guest);
        device.addProperty("id_customer", r.customer == null ? 0 : r.customer.id_customer);
        device.addProperty("id_lang", r.idLang());
        device.addProperty("os", r.str("os"));
        device.addProperty("manufacturer", r.str("manufacturer"));
        device.addProperty("model", r.str("model"));
        device.addProperty("date_upd", Store.now());
        r.store.devices.put(token == null || token.isEmpty() ? "guest-" + device.get("id_guest") : token, device);
        r.store.log("device %s", device);
        return new JsonObject();
    }

    static JsonObject logJsonDecodeError(Request r) {
        JsonObject entry = new JsonObject();
        for (String key : new String[]{"class", "message", "token", "json"}) entry.addProperty(key, r.str(key));
        entry.addProperty("date_add", Store.now());
        r.store.decodeErrors.add(entry);
        r.store.log("the app could not decode a reply: %s", entry);
        return new JsonObject();
    }

    /** Languages, currencies, direction, digits and the translations of the request's language. */
    static JsonObject localization(Request r) {
        JsonObject o = new JsonObject();
        o.addProperty("is_rtl", i(r.lang, "is_rtl"));
        o.add("digits", r.lang.get("digits"));
        o.add("translations", r.store.data.getAsJsonObject("translations").get(r.iso()));
        JsonArray languages = new JsonArray(), currencies = new JsonArray();
        for (JsonElement e : r.store.list("languages")) {
            JsonObject l = e.getAsJsonObject();
            if (i(l, "active") != 1) continue;
            JsonObject language = new JsonObject();
            for (String key : new String[]{"id_lang", "iso_code", "name"}) language.add(key, l.get(key));
            languages.add(language);
        }
        for (JsonElement e : r.store.list("currencies")) {
            JsonObject c = e.getAsJsonObject();
            if (i(c, "active") != 1) continue;
            JsonObject currency = new JsonObject();
            currency.add("id_currency", c.get("id_currency"));
            currency.addProperty("name", r.tr(c.get("name")));
            currencies.add(currency);
        }
        o.add("languages", languages);
        o.add("currencies", currencies);
        return o;
    }

    /** The home blocks, with the products, categories and manufacturers they name filled in. */
    static JsonArray layouts(Request r) {
        JsonArray layouts = new JsonArray();
        for (JsonElement e : r.store.list("home_layouts")) {
            JsonObject layout = r.localize(e).getAsJsonObject();
            switch (s(layout, "layout_type")) {
                case "slider":
                    int limit = i(layout, "limit");
                    layout.remove("limit");
                    JsonArray products = new JsonArray();
                    for (JsonObject p : Catalog.products(r, s(layout, "product_slider_type"), i(layout, "id_category")))
                        if (limit == 0 || products.size() < limit) products.add(Catalog.item(r, p));
                    layout.add("products", products);
                    break;
                case "category_slider":
                    if (layout.has("categories")) {
                        JsonArray categories = new JsonArray();
                        for (JsonElement id : layout.getAsJsonArray("categories")) categories.add(Catalog.category(r, id.getAsInt(), 0));
                        layout.add("categories", categories);
                    }
                    break;
                case "manufacturer_slider":
                    JsonArray ids = layout.getAsJsonArray("manufacturers"), manufacturers = new JsonArray();
                    for (JsonElement m : r.store.list("manufacturers"))
                        if (i(m.getAsJsonObject(), "active") == 1 && (ids.size() == 0 || Catalog.contains(ids, i(m.getAsJsonObject(), "id_manufacturer"))))
                            manufacturers.add(Catalog.manufacturer(r, m.getAsJsonObject()));
                    layout.add("manufacturers", manufacturers);
                    break;
            }
            layouts.add(layout);
        }
        return layouts;
    }

    /** Adds version_info when the data's latest version is newer than the request's version_name. */
    private static void addVersionInfo(Request r, JsonObject data) {
        JsonObject info = r.store.data.getAsJsonObject("version_info");
        String version = r.str("version_name", "0");
        if (compareVersions(s(info, "latest"), version) <= 0) return;
        JsonObject reply = without(r.localize(info), "latest", "minimum", "prompt_on_start");
        reply.addProperty("force", compareVersions(version, s(info, "minimum")) < 0 ? 1 : 0);
        data.add("version_info", reply);
    }

    /** Compares the numbers of two versions in turn: "2.3.10" is after "2.3.8-5". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            long p = k < x.length && !x[k].isEmpty() ? Long.parseLong(x[k]) : 0, q = k < y.length && !y[k].isEmpty() ? Long.parseLong(y[k]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static JsonObject without(JsonElement e, String... keys) {
        JsonObject o = e.getAsJsonObject();
        for (String key : keys) o.remove(key);
        return o;
    }
}
