/*
 * Part of the stand-in for the shop's web service (stubs/server): the catalogue's shared rules
 * (prices, stock, images, lists) and the JSON shapes of its items, for every area's actions.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Prices in the data are in the default currency, tax excluded; the app is shown them tax
 * included, reduced by the best specific price that applies, in the request's currency.
 */
public class Catalog {
    /** The app's "no date", e.g. a reduction without an end. */
    public static final String NO_DATE = "0000-00-00 00:00:00";
    public static final String ICON_BASKET = "\ue802", ICON_MORE = "\ue830", ICON_PENCIL = "\ue808";

    public static int i(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    public static double d(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    public static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public static boolean contains(JsonArray ids, int id) {
        for (JsonElement e : ids) if (e.getAsInt() == id) return true;
        return false;
    }

    // --- products ---------------------------------------------------------------------------

    public static JsonArray combinations(JsonObject product) {
        return product.getAsJsonArray("combinations");
    }

    public static JsonObject combination(JsonObject product, int idProductAttribute) {
        for (JsonElement c : combinations(product))
            if (i(c.getAsJsonObject(), "id_product_attribute") == idProductAttribute) return c.getAsJsonObject();
        return null;
    }

    /** The default combination's id, 0 for a product without combinations. */
    public static int defaultAttribute(JsonObject product) {
        JsonArray combinations = combinations(product);
        for (JsonElement c : combinations)
            if (i(c.getAsJsonObject(), "default_on") == 1) return i(c.getAsJsonObject(), "id_product_attribute");
        return combinations.size() == 0 ? 0 : i(combinations.get(0).getAsJsonObject(), "id_product_attribute");
    }

    /** Stock of a combination, or of the whole product (all its combinations) for 0. */
    public static int quantity(JsonObject product, int idProductAttribute) {
        JsonArray combinations = combinations(product);
        if (combinations.size() == 0) return i(product, "quantity");
        if (idProductAttribute > 0) {
            JsonObject c = combination(product, idProductAttribute);
            return c == null ? 0 : i(c, "quantity");
        }
        int sum = 0;
        for (JsonElement c : combinations) sum += Math.max(0, i(c.getAsJsonObject(), "quantity"));
        return sum;
    }

    public static boolean allowOutOfStock(JsonObject product) {
        return i(product, "out_of_stock") == 1;
    }

    public static boolean isNew(Store store, JsonObject product) {
        return Store.millis(s(product, "date_add")) > System.currentTimeMillis() - store.setting("new_days") * 86_400_000L;
    }

    public static boolean visible(JsonObject product) {
        return i(product, "active") == 1;
    }

    public static double taxRate(Store store, JsonObject product) {
        JsonObject tax = store.find("taxes", "id_tax_rules_group", i(product, "id_tax_rules_group"));
        return tax == null ? 0 : d(tax, "rate") / 100;
    }

    /** Whether a "from"/"to" window holds now; a zero date leaves that side open. */
    public static boolean inWindow(String from, String to) {
        long now = System.currentTimeMillis(), f = Store.millis(from), t = Store.millis(to);
        return (f == 0 || f <= now) && (t == 0 || now < t);
    }

    /** The specific price that applies to this quantity, customer and currency, or null. */
    public static JsonObject specificPrice(Request r, JsonObject product, int idProductAttribute, int quantity) {
        JsonObject best = null;
        for (JsonElement e : r.store.list("specific_prices")) {
            JsonObject sp = e.getAsJsonObject();
            int attribute = i(sp, "id_product_attribute"), customer = i(sp, "id_customer"), currency = i(sp, "id_currency");
            if (i(sp, "id_product") != i(product, "id_product") || (attribute != 0 && attribute != idProductAttribute)
                    || (customer != 0 && (r.customer == null || r.customer.id_customer != customer))
                    || (currency != 0 && currency != r.idCurrency())
                    || i(sp, "from_quantity") > Math.max(1, quantity) || !inWindow(s(sp, "from"), s(sp, "to")))
                continue;
            if (best == null || i(sp, "from_quantity") > i(best, "from_quantity")
                    || (i(sp, "from_quantity") == i(best, "from_quantity") && attribute > i(best, "id_product_attribute")))
                best = sp;
        }
        return best;
    }

    /** A unit price with tax, in the request's currency; reduced applies the specific price. */
    public static double unitPrice(Request r, JsonObject product, int idProductAttribute, int quantity, boolean reduced) {
        JsonObject c = idProductAttribute > 0 ? combination(product, idProductAttribute) : null;
        double price = (d(product, "price") + (c == null ? 0 : d(c, "price_impact"))) * (1 + taxRate(r.store, product));
        JsonObject sp = reduced ? specificPrice(r, product, idProductAttribute, quantity) : null;
        if (sp != null)
            price = s(sp, "reduction_type").equals("percentage") ? price * (1 - d(sp, "reduction")) : price - d(sp, "reduction");
        return convert(r, Math.max(0, price));
    }

    /** An amount of the default currency in the request's currency, rounded to its decimals. */
    public static double convert(Request r, double amount) {
        double scale = Math.pow(10, i(r.currency, "decimals"));
        return Math.round(amount * d(r.currency, "conversion_rate") * scale) / scale;
    }

    /** An amount of the request's currency as the app shows it, e.g. "1,250,000 تومان" or "$25.00". */
    public static String money(Request r, double amount) {
        int decimals = i(r.currency, "decimals");
        String number = new DecimalFormat(decimals > 0 ? "#,##0." + "0".repeat(decimals) : "#,##0",
                DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
        String sign = r.tr(r.currency.get("sign"));
        return i(r.currency, "sign_before") == 1 ? sign + number : number + " " + sign;
    }

    /** "-15%" or "-80,000 تومان" for a specific price. */
    public static String reduction(Request r, JsonObject specificPrice) {
        if (s(specificPrice, "reduction_type").equals("percentage"))
            return "-" + Math.round(d(specificPrice, "reduction") * 100) + "%";
        return "-" + money(r, convert(r, d(specificPrice, "reduction")));
    }

    /** "in", "oos" (orderable without stock), "out" or "other" (other combinations in stock). */
    public static String availability(JsonObject product, int idProductAttribute) {
        if (quantity(product, idProductAttribute) > 0) return "in";
        if (allowOutOfStock(product)) return "oos";
        return idProductAttribute > 0 && quantity(product, 0) > 0 ? "other" : "out";
    }

    public static String availabilityText(Request r, JsonObject product, String status) {
        switch (status) {
            case "in":
                return r.tr(product.get("available_now"));
            case "oos":
                String later = r.tr(product.get("available_later"));
                return later == null || later.isEmpty() ? null : later;
            case "other":
                return r.t("Product available with different options");
            default:
                return r.t("Out of stock");
        }
    }

    /** A product as a list or slider item (ProductCore.ProductItem). */
    public static JsonObject item(Request r, JsonObject product) {
        JsonObject o = new JsonObject();
        int id = i(product, "id_product"), attribute = defaultAttribute(product);
        o.addProperty("id_product", id);
        o.addProperty("id_product_attribute", attribute);
        o.addProperty("name", r.tr(product.get("name")));
        o.addProperty("description_short", r.tr(product.get("description_short")));
        boolean showPrice = i(product, "show_price") == 1 && r.store.data.getAsJsonObject("configuration").get("catalog_mode").getAsInt() == 0;
        o.addProperty("can_display_price", showPrice ? 1 : 0);
        double price = unitPrice(r, product, attribute, 1, true), full = unitPrice(r, product, attribute, 1, false);
        o.addProperty("price_display", money(r, price));
        JsonObject sp = specificPrice(r, product, attribute, 1);
        if (sp != null && price < full) {
            o.addProperty("old_price_display", money(r, full));
            o.addProperty("reduction_display", reduction(r, sp));
            o.addProperty("reduced_price_label", r.t("Reduced price!"));
            JsonObject window = new JsonObject();
            window.addProperty("id_product", id);
            window.addProperty("id_product_attribute", i(sp, "id_product_attribute"));
            window.addProperty("from", s(sp, "from") == null ? NO_DATE : s(sp, "from"));
            window.addProperty("to", s(sp, "to") == null ? NO_DATE : s(sp, "to"));
            o.add("specific_price", window);
        }
        o.addProperty("on_sale", i(product, "on_sale"));
        if (i(product, "on_sale") == 1) o.addProperty("on_sale_label", r.t("On sale!"));
        o.addProperty("online_only", i(product, "online_only"));
        if (i(product, "online_only") == 1) o.addProperty("online_only_label", r.t("Online only"));
        boolean isNew = isNew(r.store, product);
        o.addProperty("is_new", isNew ? 1 : 0);
        if (isNew) o.addProperty("new_label", r.t("New"));
        int quantity = quantity(product, 0);
        o.addProperty("quantity", quantity);
        o.addProperty("minimal_quantity", Math.max(1, i(product, "minimal_quantity")));
        o.addProperty("quantity_box_value", Math.max(1, i(product, "minimal_quantity")));
        o.addProperty("quantity_step", 1);
        String status = availability(product, 0);
        String text = i(product, "available_for_order") == 1 ? availabilityText(r, product, status) : null;
        o.addProperty("availability_status", status);
        if (text != null) o.addProperty("availability_display", text);
        JsonObject cover = cover(r, product);
        if (cover != null) o.add("cover", cover);
        boolean required = false;
        for (JsonElement f : product.getAsJsonArray("customization_fields")) required |= i(f.getAsJsonObject(), "required") == 1;
        String button = required ? "customize"
                : combinations(product).size() > 0 || status.equals("out") || i(product, "available_for_order") == 0 ? "more" : "add_to_cart";
        o.addProperty("button", button);
        o.addProperty("button_label", r.t(button.equals("customize") ? "Customize" : button.equals("more") ? "More" : "Add to cart"));
        o.addProperty("button_icon", button.equals("customize") ? ICON_PENCIL : button.equals("more") ? ICON_MORE : ICON_BASKET);
        Set<String> colors = new LinkedHashSet<>();
        for (JsonElement c : combinations(product))
            for (JsonElement a : c.getAsJsonObject().getAsJsonArray("attributes")) {
                JsonObject value = attribute(r.store, a.getAsInt());
                if (value != null && value.has("color")) colors.add(s(value, "color"));
            }
        JsonArray swatches = new JsonArray();
        for (String color : colors) {
            JsonObject swatch = new JsonObject();
            swatch.addProperty("color", color);
            swatches.add(swatch);
        }
        if (swatches.size() > 0) o.add("colors", swatches);
        return o;
    }

    /** An attribute (of any group) by id, or null. */
    public static JsonObject attribute(Store store, int idAttribute) {
        for (JsonElement g : store.list("attribute_groups"))
            for (JsonElement a : g.getAsJsonObject().getAsJsonArray("attributes"))
                if (i(a.getAsJsonObject(), "id_attribute") == idAttribute) return a.getAsJsonObject();
        return null;
    }

    /**
     * Active products for a product slider's type: "" those of idCategory, "news" the new ones,
     * "specials" the reduced ones, "special_offer" those whose reduction ends at a set date,
     * "best_sellers" by sales. Newest or best selling first where it applies, else by position.
     */
    public static List<JsonObject> products(Request r, String type, int idCategory) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : r.store.list("products")) {
            JsonObject p = e.getAsJsonObject();
            if (!visible(p)) continue;
            JsonObject sp = specificPrice(r, p, defaultAttribute(p), 1);
            boolean keep;
            switch (type) {
                case "":
                    keep = contains(p.getAsJsonArray("categories"), idCategory);
                    break;
                case "news":
                    keep = isNew(r.store, p);
                    break;
                case "specials":
                    keep = sp != null;
                    break;
                case "special_offer":
                    keep = sp != null && Store.millis(s(sp, "to")) > 0;
                    break;
                case "best_sellers":
                    keep = i(p, "sales") > 0;
                    break;
                default:
                    keep = false;
            }
            if (keep) list.add(p);
        }
        if (type.equals("news")) list.sort(Comparator.comparing((JsonObject p) -> s(p, "date_add")).reversed());
        else if (type.equals("best_sellers")) list.sort(Comparator.comparingInt((JsonObject p) -> i(p, "sales")).reversed());
        else list.sort(Comparator.comparingInt(p -> i(p, "position")));
        return list;
    }

    // --- images -----------------------------------------------------------------------------

    /** The URL of a solid PNG that the server draws. */
    public static String imageUrl(Request r, int width, int height, String color, String name) {
        return r.url("/img/" + width + "x" + height + "/" + color + "/" + name + ".png");
    }

    public static JsonObject image(Request r, int width, int height, String color, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("url", imageUrl(r, width, height, color, name));
        o.addProperty("width", width);
        o.addProperty("height", height);
        return o;
    }

    /** One product image in every image type: {"home_default": Image, ...}. */
    public static JsonObject imageMap(Request r, JsonObject productImage) {
        JsonObject map = new JsonObject();
        int idImage = i(productImage, "id_image");
        for (Map.Entry<String, JsonElement> type : r.store.data.getAsJsonObject("image_sizes").entrySet()) {
            JsonArray size = type.getValue().getAsJsonArray();
            JsonObject img = image(r, size.get(0).getAsInt(), size.get(1).getAsInt(), s(productImage, "color"), "p" + idImage + "-" + type.getKey());
            img.addProperty("id_image", idImage);
            img.addProperty("cover", i(productImage, "cover"));
            img.addProperty("type", type.getKey());
            map.add(type.getKey(), img);
        }
        return map;
    }

    /** The cover image's map, or null for a product without images. */
    public static JsonObject cover(Request r, JsonObject product) {
        JsonArray images = product.getAsJsonArray("images");
        for (JsonElement e : images)
            if (i(e.getAsJsonObject(), "cover") == 1) return imageMap(r, e.getAsJsonObject());
        return images.size() == 0 ? null : imageMap(r, images.get(0).getAsJsonObject());
    }

    // --- categories and manufacturers ------------------------------------------------------

    /**
     * A category (CategoryCore.Category) with depth levels of active subcategories; id 0 is the
     * entry that opens the whole category list.
     */
    public static JsonObject category(Request r, int id, int depth) {
        JsonObject o = new JsonObject();
        o.addProperty("id_category", id);
        if (id == 0) {
            o.addProperty("name", r.t("All categories"));
            o.addProperty("image", imageUrl(r, 300, 300, "3949ab", "c0"));
            return o;
        }
        JsonObject c = r.store.category(id);
        o.addProperty("name", r.tr(c.get("name")));
        if (c.has("subtitle")) o.addProperty("subtitle", r.tr(c.get("subtitle")));
        o.addProperty("image", imageUrl(r, 300, 300, s(c, "color"), "c" + id));
        if (depth > 0) {
            JsonArray children = new JsonArray();
            for (JsonObject child : subcategories(r.store, id)) children.add(category(r, i(child, "id_category"), depth - 1));
            o.add("categories", children);
        }
        return o;
    }

    /** Active children of a category, by position. */
    public static List<JsonObject> subcategories(Store store, int idParent) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.list("categories"))
            if (i(e.getAsJsonObject(), "id_parent") == idParent && i(e.getAsJsonObject(), "active") == 1) list.add(e.getAsJsonObject());
        list.sort(Comparator.comparingInt(c -> i(c, "position")));
        return list;
    }

    /** A manufacturer (ManufacturerCore.Manufacturer) with its logo. */
    public static JsonObject manufacturer(Request r, JsonObject m) {
        JsonObject o = new JsonObject();
        int id = i(m, "id_manufacturer");
        o.addProperty("id_manufacturer", id);
        o.addProperty("name", s(m, "name"));
        o.add("image", image(r, 200, 200, s(m, "color"), "m" + id));
        return o;
    }
}
