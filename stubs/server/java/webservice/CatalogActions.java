/*
 * Part of the stand-in for the shop's web service (stubs/server): the catalogue area's actions
 * (categories, product lists with paging, sorting and layered filters, search, the product page,
 * add to cart in all its forms, wishlist and stock alerts).
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import static webservice.Catalog.d;
import static webservice.Catalog.i;
import static webservice.Catalog.s;

public class CatalogActions {
    private static ShopServer server;

    public static void register(ShopServer s) {
        server = s;
        s.register("get_categories", CatalogActions::getCategories);
        s.register("get_products_by_category", CatalogActions::byCategory);
        s.register("get_products_by_manufacturer", CatalogActions::byManufacturer);
        s.register("get_products_by_tag", CatalogActions::byTag);
        s.register("get_new_products", r -> list(r, Catalog.products(r, "news", 0), r.t("New products"), null, r.t("No new products.")));
        s.register("get_special_products", r -> list(r, Catalog.products(r, "specials", 0), r.t("Price drop"), null, r.t("No price drop.")));
        s.register("get_best_sales_products", r -> list(r, Catalog.products(r, "best_sellers", 0), r.t("Best sellers"), null, r.t("No best sellers at this time.")));
        s.register("search", CatalogActions::search);
        s.register("get_product_by_id", CatalogActions::getProduct);
        s.register("add_to_cart", CatalogActions::addToCart);
        s.register("add_wish_product", r -> switchEntry(r, r.store.wishes, true, "The product was added to your wishlist.", "The product was removed from your wishlist."));
        s.register("remove_wish_product", r -> switchEntry(r, r.store.wishes, false, "The product was added to your wishlist.", "The product was removed from your wishlist."));
        s.register("add_alert", CatalogActions::addAlert);
        s.register("remove_alert", r -> switchEntry(r, r.store.alerts, false, "", "Your alert was removed."));
        s.page("/product/", CatalogActions::productPage);
        s.page("/attachment/", CatalogActions::attachmentPage);
    }

    /** The product's shared link: its name, price and description. */
    static String productPage(Request r) {
        JsonObject p = r.store.product(Integer.parseInt("0" + r.str("path").substring("/product/".length()).replaceAll("\\D", "")));
        if (p == null || !Catalog.visible(p)) return null;
        return ShopServer.html(r, r.tr(p.get("name")), "<p>" + Catalog.money(r, Catalog.unitPrice(r, p, Catalog.defaultAttribute(p), 1, true)) + "</p>" + r.tr(p.get("description")));
    }

    /** A product attachment: its name and description. */
    static String attachmentPage(Request r) {
        int id = Integer.parseInt("0" + r.str("path").substring("/attachment/".length()).replaceAll("\\D", ""));
        for (JsonElement p : r.store.list("products"))
            for (JsonElement a : p.getAsJsonObject().getAsJsonArray("attachments"))
                if (i(a.getAsJsonObject(), "id_attachment") == id)
                    return ShopServer.html(r, r.tr(a.getAsJsonObject().get("name")), "<p>" + r.tr(a.getAsJsonObject().get("description")) + "</p>");
        return null;
    }

    // --- categories -------------------------------------------------------------------------

    /** The tree under the home category, with the layout of the grid (categories_type 3). */
    static JsonObject getCategories(Request r) {
        JsonObject data = new JsonObject();
        JsonArray categories = new JsonArray();
        for (JsonObject c : Catalog.subcategories(r.store, homeCategory(r))) categories.add(Catalog.category(r, i(c, "id_category"), 3));
        data.add("categories", categories);
        JsonObject layout = new JsonObject();
        for (String size : new String[]{"mobile", "phablet", "tablet"}) {
            layout.addProperty("items_in_" + size, size.equals("mobile") ? 3 : 4);
            layout.addProperty("height_in_" + size, 130);
        }
        layout.addProperty("padding", 4);
        layout.addProperty("display_name", 1);
        data.add("layout", layout);
        return data;
    }

    static int homeCategory(Request r) {
        return Catalog.subcategories(r.store, 1).isEmpty() ? 1 : i(Catalog.subcategories(r.store, 1).get(0), "id_category");
    }

    // --- product lists ----------------------------------------------------------------------

    static JsonObject byCategory(Request r) {
        JsonObject category = r.store.category(r.integer("id_category"));
        if (category == null || i(category, "active") != 1) return r.error("This category is no longer available.");
        int id = i(category, "id_category");
        List<JsonObject> all = Catalog.products(r, "", id);
        Map<String, Map<String, String>> selected = selectedFilters(r);
        List<JsonObject> products = new ArrayList<>();
        for (JsonObject p : all) if (matches(r, p, selected, null)) products.add(p);
        JsonObject data = list(r, products, r.tr(category.get("name")), r.tr(category.get("description")), r.t("There are no products in this category."));
        data.add("filter_block", filterBlock(r, all, selected));
        data.add("path", path(r, category));
        List<JsonObject> children = Catalog.subcategories(r.store, id);
        if (!children.isEmpty()) {
            JsonObject sub = new JsonObject();
            sub.addProperty("type", category.has("subcategories_type") ? i(category, "subcategories_type") : 1);
            sub.addProperty("name", r.t("Subcategories"));
            sub.addProperty("padding", 8);
            for (String size : new String[]{"mobile", "phablet", "tablet"}) sub.addProperty("items_in_" + size, 3);
            JsonArray categories = new JsonArray();
            for (JsonObject c : children) categories.add(Catalog.category(r, i(c, "id_category"), 0));
            sub.add("categories", categories);
            data.add("subcategories", sub);
        }
        return data;
    }

    /** The breadcrumb: the categories from below the root down to this one. */
    static JsonArray path(Request r, JsonObject category) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c = category; c != null && i(c, "id_parent") > 0; c = r.store.category(i(c, "id_parent"))) list.add(0, c);
        JsonArray path = new JsonArray();
        for (JsonObject c : list) path.add(Catalog.category(r, i(c, "id_category"), 0));
        return path;
    }

    static JsonObject byManufacturer(Request r) {
        JsonObject m = r.store.manufacturer(r.integer("id_manufacturer"));
        if (m == null || i(m, "active") != 1) return r.error("This manufacturer is no longer available.");
        return list(r, filter(r, p -> i(p, "id_manufacturer") == i(m, "id_manufacturer")), s(m, "name"), r.tr(m.get("description")), r.t("No products for this manufacturer."));
    }

    static JsonObject byTag(Request r) {
        String tag = r.str("tag", "").trim();
        return list(r, filter(r, p -> tags(r, p).stream().anyMatch(t -> t.equalsIgnoreCase(tag))), tag, null,
                String.format(r.t("No products with the tag \"%s\"."), tag));
    }

    /** Products whose name, descriptions or tags hold every word of search_query. */
    static JsonObject search(Request r) {
        String query = r.str("search_query", "").trim();
        String[] words = query.toLowerCase(Locale.ROOT).split("\\s+");
        List<JsonObject> found = query.isEmpty() ? new ArrayList<>() : filter(r, p -> {
            String text = (r.tr(p.get("name")) + " " + r.tr(p.get("description_short")) + " " + r.tr(p.get("description")) + " "
                    + String.join(" ", tags(r, p))).replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
            for (String w : words) if (!text.contains(w)) return false;
            return true;
        });
        if ("1".equals(r.str("instant"))) {
            int limit = i(r.store.data.getAsJsonObject("configuration"), "instant_search_limit");
            JsonArray items = new JsonArray();
            for (JsonObject p : found) if (limit <= 0 || items.size() < limit) items.add(Catalog.item(r, p));
            JsonObject layout = new JsonObject(), data = new JsonObject();
            layout.addProperty("product_slider_type", "");
            layout.add("products", items);
            data.add("layout", layout);
            data.addProperty("total", found.size());
            return data;
        }
        return list(r, found, query, null, String.format(r.t("No results were found for your search \"%s\""), query));
    }

    static List<JsonObject> filter(Request r, Predicate<JsonObject> keep) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : r.store.list("products"))
            if (Catalog.visible(e.getAsJsonObject()) && keep.test(e.getAsJsonObject())) list.add(e.getAsJsonObject());
        return list;
    }

    static List<String> tags(Request r, JsonObject p) {
        List<String> list = new ArrayList<>();
        JsonElement tags = r.localize(p.get("tags"));
        if (tags != null && tags.isJsonArray()) for (JsonElement t : tags.getAsJsonArray()) list.add(t.getAsString());
        return list;
    }

    /**
     * One page (p, from 1) of the products in the order asked ("field.way" of the configuration's
     * product_sort_orders; "position" keeps the list's own order: by position in a category, newest
     * or best selling first), as GetProductListData: the layout of the list, total and the message.
     */
    static JsonObject list(Request r, List<JsonObject> products, String name, String description, String emptyMessage) {
        List<JsonObject> sorted = new ArrayList<>(products);
        String order = r.str("order", "");
        if (order.contains(".") && !order.startsWith("position.")) {
            String field = order.substring(0, order.indexOf('.'));
            Comparator<JsonObject> by;
            switch (field) {
                case "price":
                    by = Comparator.comparingDouble(p -> Catalog.unitPrice(r, p, Catalog.defaultAttribute(p), 1, true));
                    break;
                case "name":
                    by = Comparator.comparing(p -> r.tr(p.get("name")).toLowerCase(Locale.ROOT));
                    break;
                case "date_add":
                    by = Comparator.comparing(p -> s(p, "date_add"));
                    break;
                case "sales":
                    by = Comparator.comparingInt(p -> i(p, "sales"));
                    break;
                default:
                    by = Comparator.comparingInt(p -> i(p, "position"));
            }
            by = by.thenComparingInt(p -> i(p, "id_product"));
            sorted.sort(order.endsWith(".desc") ? by.reversed() : by);
        }
        int perPage = r.store.setting("products_per_page") > 0 ? r.store.setting("products_per_page") : 6;
        int page = Math.max(1, r.integer("p"));
        JsonArray items = new JsonArray();
        for (int k = (page - 1) * perPage; k < Math.min(sorted.size(), page * perPage); k++) items.add(Catalog.item(r, sorted.get(k)));
        JsonObject layout = new JsonObject();
        layout.addProperty("product_slider_type", "");
        layout.addProperty("product_display_button", 1);
        layout.addProperty("display_name", 1);
        layout.addProperty("name_lines", 2);
        for (String size : new String[]{"mobile", "phablet", "tablet"}) {
            layout.addProperty("product_grid_items_in_" + size, size.equals("mobile") ? 2 : 3);
            layout.addProperty("product_list_items_in_" + size, 1);
            layout.addProperty("product_grid_height_in_" + size, 290);
            layout.addProperty("product_list_height_in_" + size, 180);
        }
        layout.add("products", items);
        JsonObject data = new JsonObject();
        data.add("layout", layout);
        data.addProperty("name", name);
        if (description != null && !description.isEmpty()) data.addProperty("description", description);
        data.addProperty("total", sorted.size());
        data.addProperty("message", sorted.isEmpty() ? emptyMessage : String.format(r.t("%s items"), sorted.size()));
        return data;
    }

    // --- layered filters --------------------------------------------------------------------

    /** selected_filters as the filter screen sends it: {"type_lite": {"key": "value"}}. */
    static Map<String, Map<String, String>> selectedFilters(Request r) {
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        if (!r.has("selected_filters")) return map;
        JsonElement e = JsonParser.parseString(r.str("selected_filters"));
        if (!e.isJsonObject()) return map;
        for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
            Map<String, String> values = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> v : f.getValue().getAsJsonObject().entrySet()) values.put(v.getKey(), v.getValue().getAsString());
            if (!values.isEmpty()) map.put(f.getKey(), values);
        }
        return map;
    }

    /**
     * Whether a product passes the filters: values of one kind (or one attribute group or
     * feature) are alternatives, kinds must all hold. skip leaves one kind out (for counting).
     */
    static boolean matches(Request r, JsonObject p, Map<String, Map<String, String>> selected, String skip) {
        for (Map.Entry<String, Map<String, String>> f : selected.entrySet()) {
            if (f.getKey().equals(skip)) continue;
            Map<String, String> v = f.getValue();
            switch (f.getKey()) {
                case "manufacturer":
                    if (!v.containsValue(String.valueOf(i(p, "id_manufacturer")))) return false;
                    break;
                case "quantity":
                    if (!v.containsValue(Catalog.quantity(p, 0) > 0 ? "1" : "0")) return false;
                    break;
                case "price":
                    double price = Catalog.unitPrice(r, p, Catalog.defaultAttribute(p), 1, true);
                    if (price < Math.floor(Double.parseDouble(v.get("0"))) || price > Math.ceil(Double.parseDouble(v.get("1")))) return false;
                    break;
                case "id_attribute_group":
                case "id_feature":
                    Map<String, List<Integer>> byGroup = new LinkedHashMap<>();
                    for (String gv : v.values()) {
                        String[] parts = gv.split("_");
                        byGroup.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(Integer.parseInt(parts[1]));
                    }
                    List<Integer> has = f.getKey().equals("id_feature") ? featureValues(p) : attributes(p);
                    for (List<Integer> alternatives : byGroup.values())
                        if (alternatives.stream().noneMatch(has::contains)) return false;
                    break;
            }
        }
        return true;
    }

    static List<Integer> attributes(JsonObject p) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement c : Catalog.combinations(p))
            for (JsonElement a : c.getAsJsonObject().getAsJsonArray("attributes")) ids.add(a.getAsInt());
        return ids;
    }

    static List<Integer> featureValues(JsonObject p) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement f : p.getAsJsonArray("features")) ids.add(f.getAsJsonArray().get(1).getAsInt());
        return ids;
    }

    /**
     * The filters of a category's products: manufacturers, each attribute group and feature, stock
     * and a price range; each value with the number of products it would give with the other
     * filters kept, and checked when selected.
     */
    static JsonObject filterBlock(Request r, List<JsonObject> all, Map<String, Map<String, String>> selected) {
        JsonArray filters = new JsonArray();
        JsonObject manufacturers = checkFilter(r.t("Manufacturer"), "manufacturer", 0);
        for (JsonObject p : all) {
            JsonObject m = r.store.manufacturer(i(p, "id_manufacturer"));
            if (m != null) addValue(manufacturers, String.valueOf(i(m, "id_manufacturer")), s(m, "name"), null);
        }
        count(r, manufacturers, all, selected, (p, key) -> key.equals(String.valueOf(i(p, "id_manufacturer"))));
        filters.add(manufacturers);
        for (JsonElement g : r.store.list("attribute_groups")) {
            JsonObject group = g.getAsJsonObject();
            JsonObject f = checkFilter(r.tr(group.get("public_name")), "id_attribute_group", i(group, "id_attribute_group"));
            if (s(group, "group_type").equals("color")) f.addProperty("is_color_group", "true");
            for (JsonElement a : group.getAsJsonArray("attributes")) {
                JsonObject attribute = a.getAsJsonObject();
                int id = i(attribute, "id_attribute");
                if (all.stream().anyMatch(p -> attributes(p).contains(id)))
                    addValue(f, String.valueOf(id), r.tr(attribute.get("name")), s(attribute, "color"));
            }
            count(r, f, all, selected, (p, key) -> attributes(p).contains(Integer.parseInt(key)));
            if (f.getAsJsonObject("values").size() > 0) filters.add(f);
        }
        for (JsonElement fe : r.store.list("features")) {
            JsonObject feature = fe.getAsJsonObject();
            JsonObject f = checkFilter(r.tr(feature.get("name")), "id_feature", i(feature, "id_feature"));
            for (JsonElement v : feature.getAsJsonArray("values")) {
                int id = i(v.getAsJsonObject(), "id_feature_value");
                if (all.stream().anyMatch(p -> featureValues(p).contains(id)))
                    addValue(f, String.valueOf(id), r.tr(v.getAsJsonObject().get("value")), null);
            }
            count(r, f, all, selected, (p, key) -> featureValues(p).contains(Integer.parseInt(key)));
            if (f.getAsJsonObject("values").size() > 0) filters.add(f);
        }
        JsonObject stock = checkFilter(r.t("Availability"), "quantity", 0);
        addValue(stock, "1", r.t("In stock"), null);
        addValue(stock, "0", r.t("Not available"), null);
        count(r, stock, all, selected, (p, key) -> key.equals(Catalog.quantity(p, 0) > 0 ? "1" : "0"));
        filters.add(stock);
        if (!all.isEmpty()) {
            double min = Double.MAX_VALUE, max = 0;
            for (JsonObject p : all) {
                double price = Catalog.unitPrice(r, p, Catalog.defaultAttribute(p), 1, true);
                min = Math.min(min, price);
                max = Math.max(max, price);
            }
            JsonObject price = new JsonObject();
            price.addProperty("name", r.t("Price"));
            price.addProperty("type_lite", "price");
            price.addProperty("id_key", 0);
            price.addProperty("slider", "true");
            price.addProperty("filter_type", 0);
            price.addProperty("min", String.valueOf((long) Math.floor(min)));
            price.addProperty("max", String.valueOf((long) Math.ceil(max)));
            price.addProperty("step", 1);
            price.addProperty("unit", r.tr(r.currency.get("sign")));
            Map<String, String> chosen = selected.get("price");
            JsonObject values = new JsonObject();
            for (int k = 0; k < 2; k++) {
                JsonObject v = new JsonObject();
                v.addProperty("name", k == 0 ? r.t("From") : r.t("To"));
                v.addProperty("value", chosen != null ? (long) Double.parseDouble(chosen.get(String.valueOf(k)))
                        : k == 0 ? (long) Math.floor(min) : (long) Math.ceil(max));
                values.add(String.valueOf(k), v);
            }
            price.add("values", values);
            filters.add(price);
        }
        for (JsonElement f : filters) {
            JsonObject filter = f.getAsJsonObject();
            Map<String, String> chosen = selected.get(s(filter, "type_lite"));
            if (chosen == null || filter.has("slider")) continue;
            for (Map.Entry<String, JsonElement> v : filter.getAsJsonObject("values").entrySet()) {
                String key = v.getKey(), asSent = s(filter, "type_lite").startsWith("id_") ? i(filter, "id_key") + "_" + key : key;
                if (chosen.containsValue(asSent)) v.getValue().getAsJsonObject().addProperty("checked", "true");
            }
        }
        JsonObject block = new JsonObject();
        block.add("filters", filters);
        block.addProperty("hide_0_values", 0);
        block.addProperty("show_qties", 1);
        return block;
    }

    interface Has {
        boolean test(JsonObject product, String valueKey);
    }

    static JsonObject checkFilter(String name, String typeLite, int idKey) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("type_lite", typeLite);
        f.addProperty("id_key", idKey);
        f.addProperty("filter_type", 0);
        f.add("values", new JsonObject());
        f.add("values_order", new JsonArray());
        return f;
    }

    static void addValue(JsonObject filter, String key, String name, String color) {
        JsonObject values = filter.getAsJsonObject("values");
        if (values.has(key)) return;
        JsonObject v = new JsonObject();
        v.addProperty("name", name);
        v.addProperty("checked", "false");
        if (color != null) v.addProperty("color", color);
        values.add(key, v);
        filter.getAsJsonArray("values_order").add(key);
    }

    /** nbr of each value: the products that have it and pass the other kinds of filters. */
    static void count(Request r, JsonObject filter, List<JsonObject> all, Map<String, Map<String, String>> selected, Has has) {
        String type = s(filter, "type_lite");
        for (Map.Entry<String, JsonElement> v : filter.getAsJsonObject("values").entrySet()) {
            int n = 0;
            for (JsonObject p : all) if (has.test(p, v.getKey()) && matches(r, p, selected, type)) n++;
            v.getValue().getAsJsonObject().addProperty("nbr", n);
        }
    }

    // --- product page -----------------------------------------------------------------------

    static JsonObject getProduct(Request r) {
        JsonObject p = r.store.product(r.integer("id_product"));
        if (p == null || !Catalog.visible(p)) return r.error("This product is no longer available.");
        int id = i(p, "id_product");
        int def = Catalog.defaultAttribute(p);
        int chosen = Catalog.combination(p, r.integer("id_product_attribute")) != null ? r.integer("id_product_attribute") : def;
        JsonObject o = Catalog.item(r, p);
        for (String key : new String[]{"cover", "button", "button_label", "button_icon", "colors", "specific_price", "quantity_box_value"}) o.remove(key);
        o.addProperty("id_product_attribute", chosen);
        JsonObject configuration = r.store.data.getAsJsonObject("configuration");
        boolean showPrice = i(p, "show_price") == 1 && i(configuration, "catalog_mode") == 0;
        o.addProperty("description", r.tr(p.get("description")));
        o.addProperty("description_short_allow_html", 1);
        o.addProperty("description_allow_html", 1);
        o.addProperty("link", r.url("/product/" + id + "?lang=" + r.iso()));
        prices(r, o, p, 0);
        // images
        JsonObject images = new JsonObject();
        JsonArray order = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("images")) {
            images.add(String.valueOf(i(e.getAsJsonObject(), "id_image")), Catalog.imageMap(r, e.getAsJsonObject()));
            order.add(i(e.getAsJsonObject(), "id_image"));
        }
        o.add("images", images);
        o.add("image_orders", order);
        // combinations
        JsonArray combinations = new JsonArray(), details = new JsonArray(), quantityDiscounts = new JsonArray();
        JsonObject combinationImages = new JsonObject();
        List<JsonObject> discounts = new ArrayList<>();
        for (JsonElement e : r.store.list("specific_prices"))
            if (i(e.getAsJsonObject(), "id_product") == id && i(e.getAsJsonObject(), "from_quantity") > 1
                    && Catalog.inWindow(s(e.getAsJsonObject(), "from"), s(e.getAsJsonObject(), "to"))) discounts.add(e.getAsJsonObject());
        List<Integer> usedAttributes = attributes(p);
        for (JsonElement e : Catalog.combinations(p)) {
            JsonObject c = e.getAsJsonObject();
            int ipa = i(c, "id_product_attribute");
            JsonObject combination = new JsonObject();
            combination.addProperty("id_product_attribute", ipa);
            combination.addProperty("reference", s(c, "reference"));
            prices(r, combination, p, ipa);
            List<String> names = new ArrayList<>();
            for (JsonElement a : c.getAsJsonArray("attributes")) {
                JsonObject group = group(r.store, a.getAsInt());
                JsonObject attribute = Catalog.attribute(r.store, a.getAsInt());
                names.add(r.tr(group.get("public_name")) + ": " + r.tr(attribute.get("name")));
                JsonObject detail = new JsonObject();
                detail.addProperty("id_product_attribute", ipa);
                detail.addProperty("id_attribute_group", i(group, "id_attribute_group"));
                detail.addProperty("id_attribute", a.getAsInt());
                detail.addProperty("group_type", s(group, "group_type"));
                if (attribute.has("color")) detail.addProperty("attribute_color", s(attribute, "color"));
                details.add(detail);
            }
            combination.addProperty("attribute_designation", String.join(", ", names));
            JsonArray indexes = new JsonArray();
            for (int k = 0; k < discounts.size(); k++)
                if (i(discounts.get(k), "id_product_attribute") == 0 || i(discounts.get(k), "id_product_attribute") == ipa) indexes.add(k);
            combination.add("quantity_discounts", indexes);
            combinations.add(combination);
            combinationImages.add(String.valueOf(ipa), c.getAsJsonArray("images"));
        }
        JsonArray groups = new JsonArray();
        JsonObject defaultCombination = Catalog.combination(p, chosen);
        for (JsonElement g : r.store.list("attribute_groups")) {
            JsonObject group = g.getAsJsonObject();
            JsonArray attributes = new JsonArray();
            for (JsonElement a : group.getAsJsonArray("attributes")) {
                JsonObject attribute = a.getAsJsonObject();
                if (!usedAttributes.contains(i(attribute, "id_attribute"))) continue;
                JsonObject out = new JsonObject();
                out.addProperty("id_attribute", i(attribute, "id_attribute"));
                out.addProperty("name", r.tr(attribute.get("name")));
                if (attribute.has("color")) out.addProperty("color", s(attribute, "color"));
                out.addProperty("position", attributes.size());
                if (defaultCombination != null && Catalog.contains(defaultCombination.getAsJsonArray("attributes"), i(attribute, "id_attribute")))
                    out.addProperty("default_on", "1");
                attributes.add(out);
            }
            if (attributes.size() == 0) continue;
            JsonObject out = new JsonObject();
            out.addProperty("id_attribute_group", i(group, "id_attribute_group"));
            out.addProperty("name", r.tr(group.get("name")));
            out.addProperty("public_name", r.tr(group.get("public_name")));
            out.addProperty("group_type", s(group, "group_type"));
            out.addProperty("attributes_count", String.valueOf(attributes.size()));
            out.add("attributes", attributes);
            groups.add(out);
        }
        if (combinations.size() > 0) {
            o.add("combinations", combinations);
            o.add("combinations_detail", details);
            o.add("attribute_groups", groups);
            o.add("combination_images", combinationImages);
        }
        double full = Catalog.unitPrice(r, p, def, 1, false);
        for (JsonObject sp : discounts) {
            JsonObject q = new JsonObject();
            q.addProperty("id_product_attribute", i(sp, "id_product_attribute"));
            q.addProperty("quantity_display", String.valueOf(i(sp, "from_quantity")));
            q.addProperty("display", Catalog.reduction(r, sp));
            double save = s(sp, "reduction_type").equals("percentage") ? full * d(sp, "reduction") : Catalog.convert(r, d(sp, "reduction"));
            q.addProperty("save", String.format(r.t("Up to %s"), Catalog.money(r, Math.round(save * i(sp, "from_quantity")))));
            quantityDiscounts.add(q);
        }
        if (quantityDiscounts.size() > 0) {
            o.add("quantity_discounts", quantityDiscounts);
            JsonArray columns = new JsonArray();
            for (String c : new String[]{"Quantity", "Discount", "You save"}) columns.add(r.t(c));
            o.add("discount_table_columns", columns);
            o.addProperty("discounts_heading_text", r.t("Volume discounts"));
        }
        JsonObject sp = Catalog.specificPrice(r, p, def, 1);
        if (sp != null && Store.millis(s(sp, "to")) > 0) {
            JsonObject window = new JsonObject();
            window.addProperty("id_product", id);
            window.addProperty("id_product_attribute", i(sp, "id_product_attribute"));
            window.addProperty("from", s(sp, "from"));
            window.addProperty("to", s(sp, "to"));
            o.add("specificPrice", window);
            o.addProperty("can_display_countdown", 1);
        }
        // customization, features, attachments, path, tags, accessories, videos
        JsonArray fields = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("customization_fields")) fields.add(r.localize(e));
        if (fields.size() > 0) o.add("customization_fields", fields);
        o.addProperty("customizable", fields.size() > 0 ? 1 : 0);
        JsonArray features = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("features")) {
            JsonObject feature = r.store.find("features", "id_feature", e.getAsJsonArray().get(0).getAsInt());
            for (JsonElement v : feature.getAsJsonArray("values"))
                if (i(v.getAsJsonObject(), "id_feature_value") == e.getAsJsonArray().get(1).getAsInt()) {
                    JsonObject value = new JsonObject(), f = new JsonObject();
                    value.addProperty("value", r.tr(v.getAsJsonObject().get("value")));
                    value.addProperty("value_type", i(v.getAsJsonObject(), "value_type"));
                    f.addProperty("name", r.tr(feature.get("name")));
                    JsonArray values = new JsonArray();
                    values.add(value);
                    f.add("values", values);
                    features.add(f);
                }
        }
        if (features.size() > 0) {
            JsonObject group = new JsonObject();
            group.addProperty("name", r.t("Data sheet"));
            group.addProperty("hide_group_name", 0);
            group.add("features", features);
            JsonArray featureGroups = new JsonArray();
            featureGroups.add(group);
            o.add("feature_groups", featureGroups);
            o.addProperty("features_text", r.t("Data sheet"));
        }
        JsonArray attachments = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("attachments")) {
            JsonObject a = e.getAsJsonObject(), out = new JsonObject();
            out.addProperty("name", r.tr(a.get("name")));
            out.addProperty("description", r.tr(a.get("description")));
            out.addProperty("file_size_display", Math.round(d(a, "file_size") / 1024) + " KB");
            out.addProperty("url", r.url("/attachment/" + i(a, "id_attachment")));
            out.addProperty("target", 1);
            attachments.add(out);
        }
        if (attachments.size() > 0) {
            o.add("attachments", attachments);
            o.addProperty("attachments_text", r.t("Download"));
        }
        o.add("path", path(r, r.store.category(i(p, "id_category_default"))));
        JsonArray tags = new JsonArray();
        for (String t : tags(r, p)) tags.add(t);
        o.add("tags", tags);
        JsonArray layouts = new JsonArray();
        for (String l : new String[]{"accessories", "videos", "tags", "path"}) layouts.add(l);
        o.add("layouts", layouts);
        if (p.has("accessories") && p.getAsJsonArray("accessories").size() > 0) {
            JsonArray items = new JsonArray();
            for (JsonElement a : p.getAsJsonArray("accessories")) {
                JsonObject accessory = r.store.product(a.getAsInt());
                if (accessory != null && Catalog.visible(accessory)) items.add(Catalog.item(r, accessory));
            }
            o.add("accessories", slider(r.t("Accessories"), items));
        }
        if (p.has("videos")) {
            JsonObject videos = slider(r.t("Related videos"), null);
            videos.add("videos", r.localize(p.get("videos")));
            videos.addProperty("items_in_mobile", 2);
            videos.addProperty("height_in_mobile", 120);
            o.add("videos", videos);
        }
        // flags and labels
        o.addProperty("wish_type", Catalog.combinations(p).size() > 0 ? 2 : 1);
        o.addProperty("alert_type", 2);
        o.add("wish_attributes", attributesOf(r, r.store.wishes, id));
        o.add("alert_attributes", attributesOf(r, r.store.alerts, id));
        o.addProperty("can_share", 1);
        o.addProperty("can_share_image", 1);
        o.addProperty("can_share_image_fs", 1);
        o.addProperty("album_type", 2);
        o.addProperty("quantity_wanted_enabled", i(p, "minimal_quantity") > 1 ? 1 : 0);
        o.addProperty("last_quantities", r.store.setting("last_quantities"));
        o.addProperty("last_quantities_label", r.t("Warning: Last items in stock!"));
        o.addProperty("can_display_last_quantities", 1);
        o.addProperty("can_display_availability", 1);
        o.addProperty("can_display_quantity", 1);
        o.addProperty("quantity_available_label", r.t("Availability"));
        o.addProperty("is_virtual", i(p, "is_virtual"));
        o.addProperty("allow_oosp", Catalog.allowOutOfStock(p) ? 1 : 0);
        o.addProperty("available_for_order", i(p, "available_for_order"));
        o.addProperty("can_add_to_cart", i(p, "available_for_order") == 1 && showPrice ? 1 : 0);
        o.addProperty("available_now", r.tr(p.get("available_now")));
        o.addProperty("available_later", r.tr(p.get("available_later")));
        o.addProperty("show_condition", 1);
        o.addProperty("condition_label", r.t("Condition"));
        o.addProperty("condition_display", r.t(s(p, "condition").equals("new") ? "New product" : s(p, "condition").equals("used") ? "Used" : "Refurbished"));
        for (String code : new String[]{"reference", "isbn", "ean13", "upc"}) {
            o.addProperty(code, s(p, code));
            o.addProperty(code.equals("ean13") ? "ean_label" : code + "_label", code.equals("reference") ? r.t("Reference") : code.toUpperCase(Locale.ROOT));
            o.addProperty("can_display_" + code, s(p, code) == null || s(p, code).isEmpty() ? 0 : 1);
        }
        o.addProperty("add_to_cart_text", r.t("Add to cart"));
        o.addProperty("shop_phone", s(r.store.settings(), "shop_phone"));
        o.addProperty("shop_phone_text", r.t("Call"));
        o.addProperty("reviews_enabled", 1);
        o.addProperty("reviews_text", r.t("Reviews"));
        JsonObject reviews = r.store.data.getAsJsonObject("productcomments");
        o.addProperty("can_display_rating", 1);
        o.addProperty("rating_average", ModuleActions.average(r, id));
        o.addProperty("rating_fill_color", s(reviews, "fill_color"));
        o.addProperty("rating_empty_color", s(reviews, "empty_color"));
        o.addProperty("rating_border_color", s(reviews, "border_color"));
        JsonObject buttons = r.store.data.getAsJsonObject("product_custom_buttons");
        if (buttons != null) o.add("custom_buttons", r.localize(buttons));
        return o;
    }

    static JsonObject slider(String name, JsonArray products) {
        JsonObject layout = new JsonObject();
        layout.addProperty("name", name);
        layout.addProperty("product_slider_type", "");
        layout.addProperty("product_display_button", 1);
        layout.addProperty("display_name", 1);
        for (String size : new String[]{"mobile", "phablet", "tablet"}) {
            layout.addProperty("product_slider_items_in_" + size, size.equals("mobile") ? 2 : 3);
            layout.addProperty("product_slider_height_in_" + size, 290);
        }
        if (products != null) layout.add("products", products);
        return layout;
    }

    /** Prices, stock and minimal quantity of a product (0) or one of its combinations. */
    static void prices(Request r, JsonObject o, JsonObject p, int ipa) {
        int attribute = ipa == 0 ? Catalog.defaultAttribute(p) : ipa;
        double price = Catalog.unitPrice(r, p, attribute, 1, true), full = Catalog.unitPrice(r, p, attribute, 1, false);
        o.addProperty("price_display", Catalog.money(r, price));
        JsonObject sp = Catalog.specificPrice(r, p, attribute, 1);
        if (sp != null && price < full) {
            o.addProperty("old_price_display", Catalog.money(r, full));
            o.addProperty("reduction_display", Catalog.reduction(r, sp));
        } else {
            o.remove("old_price_display");
            o.remove("reduction_display");
        }
        int quantity = Catalog.quantity(p, ipa);
        o.addProperty("quantity", quantity);
        o.addProperty("quantity_display", String.valueOf(Math.max(0, quantity)));
        o.addProperty("minimal_quantity", minimal(p, ipa));
        o.addProperty("quantity_step", 1);
    }

    static int minimal(JsonObject p, int ipa) {
        JsonObject c = ipa > 0 ? Catalog.combination(p, ipa) : null;
        return Math.max(1, c != null && i(c, "minimal_quantity") > 0 ? i(c, "minimal_quantity") : i(p, "minimal_quantity"));
    }

    static JsonObject group(Store store, int idAttribute) {
        for (JsonElement g : store.list("attribute_groups"))
            for (JsonElement a : g.getAsJsonObject().getAsJsonArray("attributes"))
                if (i(a.getAsJsonObject(), "id_attribute") == idAttribute) return g.getAsJsonObject();
        return null;
    }

    // --- wishlist and alerts ----------------------------------------------------------------

    static boolean mine(Request r, JsonObject entry) {
        if (r.customer != null) return i(entry, "id_customer") == r.customer.id_customer;
        return r.guest != null && i(entry, "id_customer") == 0 && i(entry, "id_guest") == r.guest.id_guest;
    }

    static JsonArray attributesOf(Request r, List<JsonObject> entries, int idProduct) {
        JsonArray ids = new JsonArray();
        for (JsonObject e : entries) if (i(e, "id_product") == idProduct && mine(r, e)) ids.add(i(e, "id_product_attribute"));
        return ids;
    }

    /** Adds (once) or removes the visitor's entry for id_product and id_product_attribute. */
    static JsonObject switchEntry(Request r, List<JsonObject> entries, boolean add, String added, String removed) {
        JsonObject p = r.store.product(r.integer("id_product"));
        int ipa = r.integer("id_product_attribute");
        if (p == null || (ipa != 0 && Catalog.combination(p, ipa) == null)) return r.error("This product is no longer available.");
        entries.removeIf(e -> mine(r, e) && i(e, "id_product") == i(p, "id_product") && i(e, "id_product_attribute") == ipa);
        if (add) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id_customer", r.customer == null ? 0 : r.customer.id_customer);
            entry.addProperty("id_guest", r.guest == null ? 0 : r.guest.id_guest);
            entry.addProperty("email", r.customer != null ? r.customer.identity() : r.str("email_or_mobile"));
            entry.addProperty("id_product", i(p, "id_product"));
            entry.addProperty("id_product_attribute", ipa);
            entries.add(entry);
        }
        JsonObject data = new JsonObject();
        data.addProperty("id_product_attribute", ipa);
        data.addProperty("message", r.t(add ? added : removed));
        return data;
    }

    /** A stock alert: for an out-of-stock product; a guest gives an e-mail or mobile number. */
    static JsonObject addAlert(Request r) {
        JsonObject p = r.store.product(r.integer("id_product"));
        if (p == null) return r.error("This product is no longer available.");
        if (Catalog.quantity(p, r.integer("id_product_attribute")) > 0) return r.error("This product is in stock.");
        if (r.customer == null) {
            String contact = r.str("email_or_mobile", "").trim();
            if (!contact.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") && !contact.matches("\\+?\\d{10,13}"))
                return r.error("Please enter a valid e-mail address or mobile number.");
        }
        return switchEntry(r, r.store.alerts, true, "You will be notified when this product is available.", "");
    }

    // --- cart -------------------------------------------------------------------------------

    /**
     * add_to_cart: with mod=update the cart screen's quantity change (op up, down or direct), else
     * a product (from a card: id_product only, or qty; from the page: combination, qty or
     * force_minimal_quantity, textField<id> and file<id> customizations). Minimal quantity and
     * stock are checked against what the cart already holds.
     */
    static Object addToCart(Request r) throws Exception {
        if ("update".equals(r.str("mod"))) return updateQuantity(r);
        JsonObject p = r.store.product(r.integer("id_product"));
        if (p == null || !Catalog.visible(p) || i(p, "available_for_order") != 1) return r.error("This product is no longer available.");
        int ipa = r.has("id_product_attribute") ? r.integer("id_product_attribute") : 0;
        if (ipa == 0) ipa = Catalog.defaultAttribute(p);
        else if (Catalog.combination(p, ipa) == null) return r.error("Product not found");
        int min = minimal(p, ipa);
        int qty = "1".equals(r.str("force_minimal_quantity")) || !r.has("qty") ? min : r.integer("qty");
        if (qty <= 0) return r.error("Null quantity.");
        if (qty < min) return r.error(String.format(r.t("You must add %d minimum quantity"), min));
        // customizations
        List<JsonObject> values = new ArrayList<>();
        for (JsonElement e : p.getAsJsonArray("customization_fields")) {
            JsonObject field = e.getAsJsonObject();
            int idField = i(field, "id_customization_field");
            JsonObject value = new JsonObject();
            value.addProperty("id_customization_field", idField);
            value.addProperty("type", i(field, "type"));
            value.addProperty("name", r.tr(field.get("name")));
            if (i(field, "type") == 1 && r.has("textField" + idField)) value.addProperty("value", r.str("textField" + idField));
            else if (i(field, "type") == 0 && r.files.containsKey("file" + idField)) value.addProperty("value", r.files.get("file" + idField).filename);
            else if (i(field, "required") == 1) return r.error("Please fill in all the required fields before saving your customization.");
            else continue;
            values.add(value);
        }
        Store.Cart cart = r.cart(true);
        int inCart = 0;
        for (Store.Line l : cart.lines) if (l.id_product == i(p, "id_product") && l.id_product_attribute == ipa) inCart += l.quantity;
        if (!Catalog.allowOutOfStock(p) && inCart + qty > Catalog.quantity(p, ipa)) return r.error("There are not enough products in stock.");
        Store.Line line = null;
        if (values.isEmpty()) {
            for (Store.Line l : cart.lines)
                if (l.id_product == i(p, "id_product") && l.id_product_attribute == ipa && l.id_customization == 0) line = l;
        }
        if (line == null) {
            line = new Store.Line();
            line.id_product = i(p, "id_product");
            line.id_product_attribute = ipa;
            line.id_address_delivery = cart.id_address_delivery;
            if (!values.isEmpty()) {
                line.id_customization = r.store.nextId("customizations");
                for (JsonObject v : values)
                    if (v.get("type").getAsInt() == 0) {
                        String key = "c" + line.id_customization + "-" + v.get("id_customization_field").getAsInt();
                        r.store.uploads.put(key, r.files.get("file" + v.get("id_customization_field").getAsInt()).bytes);
                        v.addProperty("url", r.url("/upload/" + key));
                    }
                r.store.customizations.put(line.id_customization, values);
            }
            cart.lines.add(line);
        }
        line.quantity += qty;
        JsonObject data = new JsonObject();
        layerCart(r, data, p, ipa, qty);
        return data;
    }

    /** The cart screen's quantity change; the reply is the cart as get_cart gives it. */
    static Object updateQuantity(Request r) throws Exception {
        Store.Cart cart = r.cart(false);
        Store.Line line = null;
        if (cart != null)
            for (Store.Line l : cart.lines)
                if (l.id_product == r.integer("id_product") && l.id_product_attribute == r.integer("id_product_attribute")
                        && l.id_customization == r.integer("id_customization")) line = l;
        if (line == null) return r.error("This product is not in your cart.");
        JsonObject p = r.store.product(line.id_product);
        String op = r.str("op", "direct");
        int qty = op.equals("up") ? line.quantity + Math.max(1, r.integer("qty")) : op.equals("down") ? line.quantity - Math.max(1, r.integer("qty")) : r.integer("qty");
        if (qty <= 0) {
            cart.lines.remove(line);
            r.store.customizations.remove(line.id_customization);
        } else {
            int min = minimal(p, line.id_product_attribute);
            if (qty < min) return r.error(String.format(r.t("You must add %d minimum quantity"), min));
            int others = 0;
            for (Store.Line l : cart.lines)
                if (l != line && l.id_product == line.id_product && l.id_product_attribute == line.id_product_attribute) others += l.quantity;
            if (!Catalog.allowOutOfStock(p) && others + qty > Catalog.quantity(p, line.id_product_attribute))
                return r.error("There are not enough products in stock.");
            line.quantity = qty;
        }
        Action getCart = server == null ? null : server.action("get_cart");
        Object cartData = getCart == null ? null : getCart.handle(r);
        JsonObject data = cartData == null ? new JsonObject()
                : cartData instanceof JsonObject ? (JsonObject) cartData : ShopServer.GSON.toJsonTree(cartData).getAsJsonObject();
        layerCart(r, data, p, line.id_product_attribute, Math.abs(qty));
        return data;
    }

    /** The layer cart's fields (AddToCartData): what was added and what the cart now holds. */
    static void layerCart(Request r, JsonObject data, JsonObject p, int ipa, int qty) {
        Store.Cart cart = r.cart(true);
        double total = 0;
        for (Store.Line l : cart.lines) {
            JsonObject lp = r.store.product(l.id_product);
            if (lp != null) total += Catalog.unitPrice(r, lp, l.id_product_attribute, l.quantity, true) * l.quantity;
        }
        JsonObject c = ipa > 0 ? Catalog.combination(p, ipa) : null;
        String name = r.tr(p.get("name"));
        if (c != null) {
            List<String> names = new ArrayList<>();
            for (JsonElement a : c.getAsJsonArray("attributes")) names.add(r.tr(Catalog.attribute(r.store, a.getAsInt()).get("name")));
            name += " - " + String.join(", ", names);
        }
        // what the app does after an add: 0 the layer cart, 1 a message, 2 the cart (shop's setting)
        data.addProperty("action", r.store.setting("add_to_cart_action"));
        data.addProperty("message", r.t("Product successfully added to your shopping cart"));
        data.addProperty("primary_title", r.t("Product successfully added to your shopping cart"));
        data.addProperty("primary_display", name + "\n" + qty + " × " + Catalog.money(r, Catalog.unitPrice(r, p, ipa, qty, true)));
        data.addProperty("secondary_title", String.format(r.t("There are %s items in your cart."), cart.nbProducts()));
        data.addProperty("secondary_display", r.t("Total products") + ": " + Catalog.money(r, total));
        JsonObject cover = null;
        if (c != null && c.getAsJsonArray("images").size() > 0)
            for (JsonElement img : p.getAsJsonArray("images"))
                if (i(img.getAsJsonObject(), "id_image") == c.getAsJsonArray("images").get(0).getAsInt()) cover = Catalog.imageMap(r, img.getAsJsonObject());
        if (cover == null) cover = Catalog.cover(r, p);
        if (cover != null) data.add("cover", cover);
    }
}
