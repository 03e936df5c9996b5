/*
 * Part of the stand-in for the shop's web service (stubs/server): the checkout area. The cart and
 * its vouchers, addresses, carriers (priced by zone and weight or price), delivery time slots, gift
 * wrap, the payment methods and the payment page, the orders they place, the customer's orders
 * and saved carts (pre-invoices).
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import static webservice.Catalog.d;
import static webservice.Catalog.i;
import static webservice.Catalog.s;

/**
 * Amounts are worked out in the default currency, tax included (as the orders keep them), and
 * shown in the request's currency. A carrier's key is its delivery_option value, "<id>,".
 */
public class CheckoutActions {
    static final int STATE_AWAITING_ONLINE = 1, STATE_PAID = 4;

    public static void register(ShopServer s) {
        s.register("get_cart", r -> cartData(r));
        s.register("delete_from_cart", CheckoutActions::deleteFromCart);
        s.register("empty_cart", CheckoutActions::emptyCart);
        s.register("add_discount", CheckoutActions::addDiscount);
        s.register("delete_discount", CheckoutActions::deleteDiscount);
        s.register("get_addresses", CheckoutActions::getAddresses);
        s.register("set_addresses", CheckoutActions::setAddresses);
        s.register("set_location", CheckoutActions::setLocation);
        s.register("get_cart_summary", CheckoutActions::getCartSummary);
        s.register("get_payment_methods", CheckoutActions::getPaymentMethods);
        s.register("internal_payment", CheckoutActions::internalPayment);
        s.register("check_free_order", CheckoutActions::checkFreeOrder);
        s.register("check_order_exists", CheckoutActions::checkOrderExists);
        s.register("get_customer_orders", r -> orders(r, false));
        s.register("get_iprestapayment_orders", r -> orders(r, true));
        s.register("get_order_detail", CheckoutActions::getOrderDetail);
        s.register("add_message_to_order", CheckoutActions::addMessageToOrder);
        s.register("reorder", CheckoutActions::reorder);
        s.register("add_keyuppsavedcarts", CheckoutActions::addSavedCart);
        s.register("get_keyuppsavedcarts", CheckoutActions::getSavedCarts);
        s.register("get_invoice_keyuppsavedcarts", r -> savedCartInvoice(r, savedCart(r)));
        s.register("load_keyuppsavedcarts", CheckoutActions::loadSavedCart);
        s.register("delete_keyuppsavedcarts", CheckoutActions::deleteSavedCart);
        s.register("remove_product_from_keyuppsavedcarts", CheckoutActions::removeFromSavedCart);
        s.page("/pay/", CheckoutActions::paymentPage);
        s.page("/savedcart/", CheckoutActions::savedCartPage);
    }

    static JsonObject conf(Request r) {
        return r.store.data.getAsJsonObject("checkout");
    }

    // --- amounts ------------------------------------------------------------------------------

    /** A unit price with tax in the default currency (what orders and totals hold). */
    static double basePrice(Request r, JsonObject product, int attribute, int quantity) {
        JsonObject shown = r.currency;
        r.currency = r.store.currency(r.store.setting("default_currency"));
        try {
            return Catalog.unitPrice(r, product, attribute, quantity, true);
        } finally {
            r.currency = shown;
        }
    }

    /** An amount of the default currency as the request's currency shows it. */
    static String money(Request r, double base) {
        return Catalog.money(r, Catalog.convert(r, base));
    }

    static class Totals {
        double products, productsNoTax, shipping, discounts, wrapping, weight, total;
        boolean freeShipping;
    }

    static Totals totals(Request r, Store.Cart cart) {
        Totals t = new Totals();
        for (Store.Line l : cart.lines) {
            JsonObject p = r.store.product(l.id_product);
            double unit = basePrice(r, p, l.id_product_attribute, l.quantity);
            t.products += unit * l.quantity;
            t.productsNoTax += unit * l.quantity / (1 + Catalog.taxRate(r.store, p));
            t.weight += weight(p, l.id_product_attribute) * l.quantity;
        }
        JsonObject carrier = r.store.find("carriers", "id_carrier", cart.id_carrier);
        if (carrier == null || !carrierAvailable(r, carrier, cart)) carrier = cheapestCarrier(r, cart);
        t.shipping = carrier == null || isVirtual(r, cart) ? 0 : shipping(r, carrier, cart, t);
        double percent = 0, amount = 0;
        for (int id : cart.cart_rules) {
            JsonObject rule = rule(r, id);
            if (rule == null) continue;
            percent += d(rule, "reduction_percent");
            amount += d(rule, "reduction_amount");
            t.freeShipping |= i(rule, "free_shipping") == 1;
        }
        t.discounts = Math.min(t.products, Math.round(t.products * Math.min(100, percent) / 100) + amount);
        if (t.freeShipping) t.discounts += t.shipping;
        t.wrapping = cart.gift == 1 ? d(conf(r), "gift_price") : 0;
        t.total = Math.max(0, t.products + t.shipping + t.wrapping - t.discounts);
        return t;
    }

    static double weight(JsonObject product, int attribute) {
        JsonObject c = attribute > 0 ? Catalog.combination(product, attribute) : null;
        return d(product, "weight") + (c == null ? 0 : d(c, "weight_impact"));
    }

    static boolean isVirtual(Request r, Store.Cart cart) {
        for (Store.Line l : cart.lines)
            if (i(r.store.product(l.id_product), "is_virtual") == 0) return false;
        return !cart.lines.isEmpty();
    }

    // --- carriers -----------------------------------------------------------------------------

    static JsonObject address(Request r, int id) {
        JsonObject a = r.store.find("addresses", "id_address", id);
        return a == null || i(a, "deleted") == 1 || r.customer == null || i(a, "id_customer") != r.customer.id_customer ? null : a;
    }

    static int zone(Request r, Store.Cart cart) {
        JsonObject a = address(r, cart.id_address_delivery);
        JsonObject country = r.store.find("countries", "id_country", a == null ? r.store.setting("id_country_default") : i(a, "id_country"));
        return i(country, "id_zone");
    }

    static JsonObject range(JsonObject carrier, double x) {
        for (JsonElement e : carrier.getAsJsonArray("ranges"))
            if (d(e.getAsJsonObject(), "from") <= x && x < d(e.getAsJsonObject(), "to")) return e.getAsJsonObject();
        return null;
    }

    /** Active, serving the delivery address's zone (and state, where it names states), with a range for the cart. */
    static boolean carrierAvailable(Request r, JsonObject carrier, Store.Cart cart) {
        if (i(carrier, "active") != 1 || !Catalog.contains(carrier.getAsJsonArray("zones"), zone(r, cart))) return false;
        JsonObject a = address(r, cart.id_address_delivery);
        if (carrier.has("id_states") && (a == null || !Catalog.contains(carrier.getAsJsonArray("id_states"), i(a, "id_state"))))
            return false;
        if (i(carrier, "is_free") == 1) return true;
        JsonObject range = range(carrier, measure(r, carrier, cart));
        return range != null && range.getAsJsonObject("prices").has(String.valueOf(zone(r, cart)));
    }

    /** What the carrier's ranges are of: the weight, or the products' total. */
    static double measure(Request r, JsonObject carrier, Store.Cart cart) {
        double w = 0, total = 0;
        for (Store.Line l : cart.lines) {
            JsonObject p = r.store.product(l.id_product);
            w += weight(p, l.id_product_attribute) * l.quantity;
            total += basePrice(r, p, l.id_product_attribute, l.quantity) * l.quantity;
        }
        return "weight".equals(s(carrier, "shipping_method")) ? w : total;
    }

    static double shipping(Request r, JsonObject carrier, Store.Cart cart, Totals t) {
        if (i(carrier, "is_free") == 1) return 0;
        JsonObject range = range(carrier, measure(r, carrier, cart));
        JsonElement price = range == null ? null : range.getAsJsonObject("prices").get(String.valueOf(zone(r, cart)));
        return price == null ? 0 : price.getAsDouble();
    }

    static List<JsonObject> carriers(Request r, Store.Cart cart) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : r.store.list("carriers"))
            if (carrierAvailable(r, e.getAsJsonObject(), cart)) list.add(e.getAsJsonObject());
        return list;
    }

    static JsonObject cheapestCarrier(Request r, Store.Cart cart) {
        JsonObject best = null;
        for (JsonObject c : carriers(r, cart))
            if (best == null || shipping(r, c, cart, null) < shipping(r, best, cart, null)) best = c;
        return best;
    }

    static JsonObject carrierJson(Request r, JsonObject carrier, Store.Cart cart) {
        JsonObject o = new JsonObject();
        int id = i(carrier, "id_carrier");
        o.addProperty("id_carrier", id);
        o.addProperty("key", id + ",");
        o.addProperty("name", r.tr(carrier.get("name")));
        o.addProperty("details", r.tr(carrier.get("delay")));
        o.addProperty("is_selected", cart.id_carrier == id ? 1 : 0);
        double price = shipping(r, carrier, cart, null);
        o.addProperty("shipping_display", price == 0 ? r.t("Free") : money(r, price));
        o.addProperty("total_shipping_display", price == 0 ? r.t("Free") : money(r, price));
        o.addProperty("img", Catalog.imageUrl(r, 64, 64, s(carrier, "color"), "carrier" + id));
        o.addProperty("need_location", i(carrier, "need_location"));
        if (i(carrier, "need_location") == 1) {
            o.addProperty("pick_location_text", r.tr(carrier.get("pick_location_text")));
            if (cart.lat == 0 && cart.lng == 0) o.addProperty("error", r.t("Pick the delivery spot on the map first."));
            else o.addProperty("details", r.tr(carrier.get("delay")) + " (" + cart.lat + ", " + cart.lng + ")");
        }
        return o;
    }

    // --- vouchers -----------------------------------------------------------------------------

    static JsonObject rule(Request r, int id) {
        return r.store.find("cart_rules", "id_cart_rule", id);
    }

    /** Why the voucher can't go on this cart, or null when it can. */
    static String ruleError(Request r, JsonObject rule, Store.Cart cart) {
        if (rule == null || (rule.has("active") && i(rule, "active") != 1)) return r.t("This voucher does not exist.");
        if (!Catalog.inWindow(s(rule, "date_from"), null)) return r.t("This voucher is not valid yet.");
        if (!Catalog.inWindow(null, s(rule, "date_to"))) return r.t("This voucher has expired.");
        if (i(rule, "id_customer") != 0 && (r.customer == null || r.customer.id_customer != i(rule, "id_customer")))
            return r.t("You cannot use this voucher.");
        if (rule.has("quantity") && i(rule, "quantity") <= 0) return r.t("This voucher has already been used.");
        if (rule.has("quantity_per_user") && r.customer != null) {
            int used = 0;
            for (Store.Order o : r.store.orders.values())
                if (o.id_customer == r.customer.id_customer && o.cart_rules.contains(i(rule, "id_cart_rule"))) used++;
            if (used >= i(rule, "quantity_per_user")) return r.t("You have reached the usage limit for this voucher.");
        }
        Totals t = new Totals();
        for (Store.Line l : cart.lines) t.products += basePrice(r, r.store.product(l.id_product), l.id_product_attribute, l.quantity) * l.quantity;
        if (t.products < d(rule, "minimum_amount"))
            return String.format(r.t("The minimum amount to benefit from this voucher is %s."), money(r, d(rule, "minimum_amount")));
        return null;
    }

    static JsonObject fail(Request r, String text) {
        JsonObject o = r.error();
        o.getAsJsonArray("errors").add(text);
        return o;
    }

    // --- the cart -----------------------------------------------------------------------------

    /** The cart as every cart reply carries it (OrderCore.GetCartData); vouchers that no longer hold are dropped. */
    static JsonObject cartData(Request r) {
        Store.Cart cart = r.cart(false);
        if (cart == null) cart = new Store.Cart();
        for (int k = cart.cart_rules.size() - 1; k >= 0; k--)
            if (ruleError(r, rule(r, cart.cart_rules.get(k)), cart) != null) cart.cart_rules.remove(k);
        JsonObject o = new JsonObject();
        common(r, o, cart);
        JsonObject conf = conf(r);
        JsonArray warnings = new JsonArray();
        JsonArray products = new JsonArray();
        for (Store.Line l : cart.lines) {
            JsonObject p = r.store.product(l.id_product);
            products.add(cartProduct(r, p, l));
            List<JsonObject> fields = r.store.customizations.get(l.id_customization);
            if (fields != null) products.add(customization(r, p, l, fields));
            if (Catalog.quantity(p, l.id_product_attribute) < l.quantity && !Catalog.allowOutOfStock(p))
                warnings.add(String.format(r.t("There are not enough products in stock for %s."), r.tr(p.get("name"))));
        }
        o.addProperty("hasWarning", warnings.size() > 0);
        if (cart.lines.isEmpty()) warnings.add(r.t("Your shopping cart is empty."));
        o.add("warnings", warnings);
        o.add("products", products);
        o.addProperty("ps_catalog_mode", i(r.store.data.getAsJsonObject("configuration"), "catalog_mode"));
        o.addProperty("voucher_allowed", i(conf, "voucher_allowed"));
        o.addProperty("empty_cart_allowed", i(conf, "empty_cart_allowed"));
        o.addProperty("empty_cart_icon", "\ue807");
        JsonArray highlighted = new JsonArray(), discounts = new JsonArray();
        Totals t = totals(r, cart);
        for (JsonElement e : r.store.list("cart_rules")) {
            JsonObject rule = e.getAsJsonObject();
            if (i(rule, "highlight") == 1 && !cart.cart_rules.contains(i(rule, "id_cart_rule")) && ruleError(r, rule, cart) == null)
                highlighted.add(ruleJson(r, rule, 0));
        }
        for (int id : cart.cart_rules) {
            JsonObject rule = rule(r, id);
            double value = d(rule, "reduction_amount") + Math.round(t.products * d(rule, "reduction_percent") / 100)
                    + (i(rule, "free_shipping") == 1 ? t.shipping : 0);
            discounts.add(ruleJson(r, rule, Math.min(value, t.products + t.shipping)));
        }
        o.add("highlighted_vouchers", highlighted);
        o.add("discounts", discounts);
        o.addProperty("voucher_position", 1);
        label(r, o, "total_products", "Total products", t.products, true);
        label(r, o, "total_shipping", "Total shipping", t.shipping, true);
        label(r, o, "total_discounts", "Total vouchers", -t.discounts, false);
        label(r, o, "total_wrapping", "Total gift wrapping", t.wrapping, false);
        label(r, o, "total_tax", "Tax included", t.products - t.productsNoTax, false);
        label(r, o, "total_price", "Total", t.total, true);
        if (t.shipping == 0 && !cart.lines.isEmpty()) o.addProperty("total_shipping_display", r.t("Free"));
        o.addProperty("use_delete_text", 0);
        o.addProperty("cover_clickable", 1);
        o.addProperty("title_1", r.t("Shopping cart"));
        o.addProperty("cart_advance_1", r.t("Proceed to checkout"));
        o.addProperty("title_45", r.t("Order summary"));
        o.addProperty("cart_advance_45", r.t("Choose a payment method"));
        JsonObject carrier = r.store.find("carriers", "id_carrier", cart.id_carrier);
        if (carrier != null && carrierAvailable(r, carrier, cart)) o.add("carrier", carrierJson(r, carrier, cart));
        JsonObject delivery = address(r, cart.id_address_delivery), invoice = address(r, cart.id_address_invoice);
        if (delivery != null) {
            o.addProperty("delivery_title", r.t("Delivery address"));
            o.addProperty("delivery_display", addressDisplay(r, delivery));
        }
        if (invoice != null) {
            o.addProperty("invoice_title", r.t("Invoice address"));
            o.addProperty("invoice_display", addressDisplay(r, invoice));
        }
        if (cart.delivery_time_display != null) o.addProperty("delivery_time", r.t("Delivery time:") + " " + cart.delivery_time_display);
        return o;
    }

    static void label(Request r, JsonObject o, String key, String english, double amount, boolean always) {
        o.addProperty(key + "_label", r.t(english));
        if (always || amount != 0) o.addProperty(key + "_display", money(r, amount));
    }

    static JsonObject ruleJson(Request r, JsonObject rule, double value) {
        JsonObject o = new JsonObject();
        o.addProperty("id_cart_rule", i(rule, "id_cart_rule"));
        o.addProperty("name", r.tr(rule.get("name")));
        o.addProperty("code", s(rule, "code"));
        o.addProperty("price_display", "-" + money(r, value));
        o.addProperty("deletable", 1);
        return o;
    }

    /** The saved-cart button's fields (CartCore.CommonGetCartData). */
    static void common(Request r, JsonObject o, Store.Cart cart) {
        o.addProperty("keyuppsavedcarts_can_add", r.customer != null && !cart.lines.isEmpty() ? 1 : 0);
        o.addProperty("keyuppsavedcarts_add_text", r.t("Save cart"));
        o.addProperty("keyuppsavedcarts_add_prompt", r.t("Name of the saved cart:"));
    }

    static JsonObject cartProduct(Request r, JsonObject p, Store.Line l) {
        JsonObject o = new JsonObject();
        o.addProperty("id_product", l.id_product);
        o.addProperty("id_product_attribute", l.id_product_attribute);
        o.addProperty("id_customization", l.id_customization);
        o.addProperty("id_address_delivery", l.id_address_delivery);
        o.addProperty("name", r.tr(p.get("name")));
        o.addProperty("reference", s(p, "reference"));
        o.addProperty("attributes", attributes(r, p, l.id_product_attribute));
        String status = Catalog.availability(p, l.id_product_attribute);
        String text = Catalog.availabilityText(r, p, status);
        o.addProperty("availability_status", status);
        if (text != null) o.addProperty("availability_display", text);
        double unit = Catalog.unitPrice(r, p, l.id_product_attribute, l.quantity, true);
        double full = Catalog.unitPrice(r, p, l.id_product_attribute, l.quantity, false);
        o.addProperty("price_display", Catalog.money(r, unit));
        o.addProperty("price_display_is_special", unit < full ? 1 : 0);
        if (unit < full) {
            o.addProperty("old_price_display", Catalog.money(r, full));
            o.addProperty("reduction_display", Catalog.reduction(r, Catalog.specificPrice(r, p, l.id_product_attribute, l.quantity)));
        }
        o.addProperty("total_display", Catalog.money(r, unit * l.quantity));
        o.addProperty("quantity", l.quantity);
        int minimal = Math.max(1, i(p, "minimal_quantity"));
        o.addProperty("minimal_quantity", minimal);
        o.addProperty("quantity_reducible", l.quantity > minimal ? 1 : 0);
        JsonObject cover = Catalog.cover(r, p);
        if (cover != null) o.add("cover", cover);
        o.addProperty("deletable", 1);
        return o;
    }

    /** A customized line's own row, after its product's row: its typed texts and its pictures. */
    static JsonObject customization(Request r, JsonObject p, Store.Line l, List<JsonObject> fields) {
        JsonObject o = cartProduct(r, p, l);
        JsonArray text = new JsonArray(), picture = new JsonArray();
        for (JsonObject f : fields) (i(f, "type") == 1 ? text : picture).add(f);
        o.add("text", text);
        o.add("picture", picture);
        return o;
    }

    static String attributes(Request r, JsonObject p, int attribute) {
        JsonObject c = attribute > 0 ? Catalog.combination(p, attribute) : null;
        if (c == null) return null;
        StringBuilder sb = new StringBuilder();
        for (JsonElement id : c.getAsJsonArray("attributes"))
            for (JsonElement g : r.store.list("attribute_groups"))
                for (JsonElement a : g.getAsJsonObject().getAsJsonArray("attributes"))
                    if (i(a.getAsJsonObject(), "id_attribute") == id.getAsInt())
                        sb.append(sb.length() == 0 ? "" : ", ").append(r.tr(g.getAsJsonObject().get("public_name"))).append(": ").append(r.tr(a.getAsJsonObject().get("name")));
        return sb.toString();
    }

    static Object deleteFromCart(Request r) {
        Store.Cart cart = r.cart(false);
        if (cart != null)
            cart.lines.removeIf(l -> l.id_product == r.integer("id_product") && l.id_product_attribute == r.integer("id_product_attribute")
                    && l.id_customization == r.integer("id_customization"));
        return cartData(r);
    }

    static Object emptyCart(Request r) {
        if (r.cart != null) {
            r.cart.lines.clear();
            r.cart.cart_rules.clear();
        }
        return cartData(r);
    }

    static Object addDiscount(Request r) {
        String code = r.str("discount_name", "").trim();
        JsonObject rule = null;
        for (JsonElement e : r.store.list("cart_rules"))
            if (code.equalsIgnoreCase(s(e.getAsJsonObject(), "code"))) rule = e.getAsJsonObject();
        Store.Cart cart = r.cart(true);
        if (rule != null && cart.cart_rules.contains(i(rule, "id_cart_rule"))) return fail(r, r.t("This voucher is already in your cart."));
        String error = ruleError(r, rule, cart);
        if (error != null) return fail(r, error);
        cart.cart_rules.add(i(rule, "id_cart_rule"));
        return cartData(r);
    }

    static Object deleteDiscount(Request r) {
        if (r.cart != null) r.cart.cart_rules.remove(Integer.valueOf(r.integer("deleteDiscount")));
        return cartData(r);
    }

    // --- addresses ----------------------------------------------------------------------------

    static String addressDisplay(Request r, JsonObject a) {
        JsonObject country = r.store.find("countries", "id_country", i(a, "id_country"));
        String state = null;
        for (JsonElement st : country.getAsJsonArray("states"))
            if (i(st.getAsJsonObject(), "id_state") == i(a, "id_state")) state = r.tr(st.getAsJsonObject().get("name"));
        return (s(a, "firstname") + " " + s(a, "lastname")).trim() + "\n" + s(a, "address1")
                + (s(a, "other") == null || s(a, "other").isEmpty() ? "" : "\n" + s(a, "other"))
                + "\n" + s(a, "city") + (state == null ? "" : ", " + state) + "\n" + r.tr(country.get("name"))
                + (s(a, "postcode") == null ? "" : " " + s(a, "postcode")) + "\n" + s(a, "phone_mobile");
    }

    static List<JsonObject> customerAddresses(Request r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : r.store.list("addresses"))
            if (address(r, i(e.getAsJsonObject(), "id_address")) != null) list.add(e.getAsJsonObject());
        return list;
    }

    static Object getAddresses(Request r) {
        if (r.customer == null) return r.error("You must be logged in to continue.");
        Store.Cart cart = r.cart(false);
        if (cart == null || cart.lines.isEmpty()) return r.error("Your shopping cart is empty.");
        if (r.has("allow_separated_package")) cart.allow_separated_package = (byte) r.integer("allow_separated_package");
        JsonObject o = new JsonObject();
        common(r, o, cart);
        JsonArray addresses = new JsonArray();
        for (JsonObject a : customerAddresses(r)) {
            JsonObject x = a.deepCopy();
            x.addProperty("id_state_prestacart", i(a, "id_state"));
            x.addProperty("id_city_prestacart", i(a, "id_city"));
            x.addProperty("address_display", addressDisplay(r, a));
            x.addProperty("selected_for_delivery", cart.id_address_delivery == i(a, "id_address") ? 1 : 0);
            x.addProperty("selected_for_invoice", cart.id_address_invoice == i(a, "id_address") ? 1 : 0);
            addresses.add(x);
        }
        o.add("addresses", addresses);
        o.add("countries", r.localize(r.store.data.get("countries")));
        o.addProperty("id_country_default", r.store.setting("id_country_default"));
        o.addProperty("id_address_delivery_label", r.t("Delivery address"));
        o.addProperty("id_address_invoice_label", r.t("Invoice address"));
        o.addProperty("can_display_same", 1);
        o.addProperty("virtual_cart", isVirtual(r, cart) ? 1 : 0);
        o.addProperty("old_message", cart.message);
        o.addProperty("firstname", r.customer.firstname);
        o.addProperty("lastname", r.customer.lastname);
        o.addProperty("empty_message", r.t("You have no address yet. Add one to continue."));
        o.addProperty("title_3", r.t("Addresses"));
        o.addProperty("cart_advance_3", r.t("Continue to shipping"));
        return o;
    }

    /** flag 0: carriers (step 4); 1: summary (step 45) for a cart that ships nothing; 2: payment for one that also costs nothing. */
    static Object setAddresses(Request r) {
        if (r.customer == null) return r.error("You must be logged in to continue.");
        Store.Cart cart = r.cart(false);
        if (cart == null || cart.lines.isEmpty()) return r.error("Your shopping cart is empty.");
        JsonObject delivery = address(r, r.integer("id_address_delivery"));
        JsonObject invoice = "1".equals(r.str("same")) ? delivery : address(r, r.integer("id_address_invoice"));
        if (delivery == null || invoice == null) return r.error("Please choose an address.");
        cart.id_address_delivery = i(delivery, "id_address");
        cart.id_address_invoice = i(invoice, "id_address");
        for (Store.Line l : cart.lines) l.id_address_delivery = cart.id_address_delivery;
        cart.message = r.str("message", "").trim();
        if (isVirtual(r, cart)) {
            cart.id_carrier = 0;
            if (totals(r, cart).total == 0) {
                r.flag = 2;
                return paymentMethods(r, cart);
            }
            r.flag = 1;
            return cartData(r);
        }
        return shippingData(r, cart);
    }

    /** The carrier step (AddressCore.SetAddressesData). */
    static JsonObject shippingData(Request r, Store.Cart cart) {
        JsonObject o = new JsonObject();
        common(r, o, cart);
        JsonObject conf = conf(r);
        List<JsonObject> available = carriers(r, cart);
        if (available.stream().noneMatch(c -> i(c, "id_carrier") == cart.id_carrier)) cart.id_carrier = 0;
        JsonArray carriers = new JsonArray();
        for (JsonObject c : available) carriers.add(carrierJson(r, c, cart));
        o.add("carriers", carriers);
        o.addProperty("virtual_cart", 0);
        o.addProperty("display_choose_carrier_heading", 1);
        o.addProperty("recyclable_pack_allowed", i(conf, "recyclable_pack_allowed"));
        o.addProperty("recyclable", cart.recyclable);
        o.addProperty("gift_allowed", i(conf, "gift_allowed"));
        o.addProperty("gift_price_display", "(+" + money(r, d(conf, "gift_price")) + ")");
        o.addProperty("gift", cart.gift);
        o.addProperty("gift_message", cart.gift_message);
        o.addProperty("can_display_cgv", 1);
        o.addProperty("cgv_display", r.tr(conf.get("cgv")));
        o.addProperty("cgv_warning", r.t("You must agree to the terms of service before continuing."));
        o.addProperty("title_4", r.t("Shipping"));
        o.addProperty("cart_advance_4", r.t("Continue"));
        o.add("delivery_time", deliveryTimes(r, available, "1".equals(r.str("delivery_time_grouping_supported"))));
        return o;
    }

    /** Delivery slots (KfaDeliveryTime.Data): the next days' slots of the carriers that take them; a full slot is disabled. */
    static JsonObject deliveryTimes(Request r, List<JsonObject> carriers, boolean groupingSupported) {
        JsonObject conf = conf(r).getAsJsonObject("delivery_time");
        boolean grouping = groupingSupported && i(conf, "grouping") == 1;
        JsonObject o = new JsonObject();
        o.addProperty("is_grouping_enabled", grouping ? 1 : 0);
        o.addProperty("group_max_options_display", 4);
        o.addProperty("display_heading", 1);
        JsonObject required = new JsonObject(), approximate = new JsonObject(), options = new JsonObject(), groupKeys = new JsonObject(), groups = new JsonObject();
        for (JsonObject c : carriers) {
            String id = String.valueOf(i(c, "id_carrier"));
            if (conf.getAsJsonObject("approximate").has(id)) approximate.addProperty(id, r.tr(conf.getAsJsonObject("approximate").get(id)));
            if (!Catalog.contains(conf.getAsJsonArray("required"), i(c, "id_carrier"))) continue;
            required.addProperty(id, 1);
            JsonArray list = slots(r, i(c, "id_carrier"));
            options.add(id, list);
            JsonArray keys = new JsonArray();
            JsonObject byKey = new JsonObject();
            for (JsonElement e : list) {
                String key = s(e.getAsJsonObject(), "date_start").substring(0, 10);
                if (!byKey.has(key)) {
                    JsonObject g = new JsonObject();
                    g.addProperty("key", key);
                    g.addProperty("label", s(e.getAsJsonObject(), "date_display"));
                    g.add("options", new JsonArray());
                    g.addProperty("id_carrier", i(c, "id_carrier"));
                    g.addProperty("active", keys.size() == 0 ? 1 : 0);
                    byKey.add(key, g);
                    keys.add(key);
                }
                byKey.getAsJsonObject(key).getAsJsonArray("options").add(e);
            }
            groupKeys.add(id, keys);
            groups.add(id, byKey);
        }
        o.add("required", required);
        o.add("approximate", approximate);
        o.add("options", options);
        o.add("group_keys", groupKeys);
        o.add("groups", groups);
        o.addProperty("warning", r.t("Please choose a delivery time."));
        o.addProperty("required_bg", "#FFEBEE");
        o.addProperty("required_fg", "#C62828");
        o.addProperty("approximate_bg", "#E3F2FD");
        o.addProperty("approximate_fg", "#1565C0");
        o.addProperty("bg", "#FFFFFF");
        o.addProperty("fg", "#212121");
        o.addProperty("disabled_bg", "#EEEEEE");
        o.addProperty("disabled_fg", "#9E9E9E");
        o.addProperty("group_bg_color", "#E8EAF6");
        o.addProperty("group_fg_color", "#283593");
        o.addProperty("group_border_color_active", "#3949AB");
        JsonObject translations = new JsonObject();
        translations.addProperty("Choose a delivery time:", r.t("Choose a delivery time:"));
        translations.addProperty("No delivery time available!", r.t("No delivery time available!"));
        o.add("translations", translations);
        return o;
    }

    static JsonArray slots(Request r, int idCarrier) {
        JsonObject conf = conf(r).getAsJsonObject("delivery_time");
        JsonArray list = new JsonArray();
        Calendar day = Calendar.getInstance();
        for (int n = 1; n <= i(conf, "days"); n++) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            String date = String.format("%tF", day);
            for (JsonElement slot : conf.getAsJsonArray("slots")) {
                String from = slot.getAsJsonArray().get(0).getAsString(), to = slot.getAsJsonArray().get(1).getAsString();
                String value = idCarrier + "|" + date + " " + from;
                int taken = 0;
                for (Store.Order order : r.store.orders.values())
                    if (value.equals(order.delivery_time)) taken++;
                JsonObject o = new JsonObject();
                o.addProperty("value", value);
                o.addProperty("date_display", date);
                o.addProperty("time_display", from + " - " + to);
                o.addProperty("date_start", date + " " + from + ":00");
                o.addProperty("date_end", date + " " + to + ":00");
                o.addProperty("disabled", taken >= i(conf, "capacity") ? 1 : 0);
                o.addProperty("selected", 0);
                list.add(o);
            }
        }
        return list;
    }

    static Object setLocation(Request r) {
        Store.Cart cart = r.cart(false);
        JsonObject carrier = r.store.find("carriers", "id_carrier", r.integer("id_carrier"));
        if (cart == null || carrier == null) return r.error("This carrier is not available.");
        cart.lat = Double.parseDouble(r.str("lat", "0"));
        cart.lng = Double.parseDouble(r.str("lng", "0"));
        JsonObject o = new JsonObject();
        JsonArray carriers = new JsonArray();
        carriers.add(carrierJson(r, carrier, cart));
        o.add("carriers", carriers);
        o.addProperty("cgv_display", r.tr(conf(r).get("cgv")));
        return o;
    }

    /** Keeps the carrier, delivery time, packaging and gift choices; then the summary, or the payment (flag 2) when the cart costs nothing. */
    static Object getCartSummary(Request r) {
        Store.Cart cart = r.cart(false);
        if (cart == null || cart.lines.isEmpty()) return r.error("Your shopping cart is empty.");
        JsonObject error = chooseCarrier(r, cart);
        if (error != null) return error;
        if (Catalog.contains(conf(r).getAsJsonObject("delivery_time").getAsJsonArray("required"), cart.id_carrier)) {
            JsonObject slot = null;
            for (JsonElement e : slots(r, cart.id_carrier))
                if (s(e.getAsJsonObject(), "value").equals(r.str("selected_delivery_time_value"))) slot = e.getAsJsonObject();
            if (slot == null || i(slot, "disabled") == 1) return r.error("Please choose a delivery time.");
            cart.delivery_time_value = s(slot, "value");
            cart.delivery_time_display = s(slot, "date_display") + " " + s(slot, "time_display");
        } else {
            cart.delivery_time_value = null;
            JsonElement approximate = conf(r).getAsJsonObject("delivery_time").getAsJsonObject("approximate").get(String.valueOf(cart.id_carrier));
            cart.delivery_time_display = approximate == null ? null : r.tr(approximate);
        }
        if (r.has("recyclable")) cart.recyclable = (byte) r.integer("recyclable");
        if (r.has("gift")) cart.gift = (byte) (i(conf(r), "gift_allowed") == 1 ? r.integer("gift") : 0);
        cart.gift_message = cart.gift == 1 ? r.str("gift_message", "").trim() : null;
        if (totals(r, cart).total == 0) {
            r.flag = 2;
            return paymentMethods(r, cart);
        }
        return cartData(r);
    }

    /** Sets the cart's carrier from delivery_option; a data-level error when it can't be used. */
    static JsonObject chooseCarrier(Request r, Store.Cart cart) {
        if (isVirtual(r, cart)) return null;
        if (r.has("delivery_option")) cart.id_carrier = Integer.parseInt(r.str("delivery_option").replace(",", "").trim());
        JsonObject carrier = r.store.find("carriers", "id_carrier", cart.id_carrier);
        if (carrier == null || !carrierAvailable(r, carrier, cart)) return r.error("This carrier is not available.");
        if (i(carrier, "need_location") == 1 && cart.lat == 0 && cart.lng == 0) return r.error("Pick the delivery spot on the map first.");
        return null;
    }

    // --- payment and orders -------------------------------------------------------------------

    static Object getPaymentMethods(Request r) {
        Store.Cart cart = r.cart(false);
        if (cart == null || cart.lines.isEmpty()) return r.error("Your shopping cart is empty.");
        if (address(r, cart.id_address_delivery) == null) return r.error("Please choose an address.");
        JsonObject error = chooseCarrier(r, cart);
        return error != null ? error : paymentMethods(r, cart);
    }

    /** PaymentCore.GetPaymentMethodsData: the free order alone when nothing is to pay, else each active module. */
    static JsonObject paymentMethods(Request r, Store.Cart cart) {
        JsonObject o = new JsonObject();
        JsonArray payments = new JsonArray();
        Totals t = totals(r, cart);
        if (t.total == 0) {
            JsonObject p = new JsonObject();
            p.addProperty("text", r.t("Free order"));
            p.addProperty("free", 1);
            p.addProperty("module", "free_order");
            payments.add(p);
        } else
            for (JsonElement e : r.store.list("payment_modules")) {
                JsonObject m = e.getAsJsonObject();
                if (i(m, "active") != 1) continue;
                JsonObject p = new JsonObject();
                p.addProperty("text", r.tr(m.get("name")));
                p.addProperty("img", Catalog.imageUrl(r, 64, 64, s(m, "color"), s(m, "module")));
                p.addProperty("module", s(m, "module"));
                p.addProperty("description", r.tr(m.get("description")));
                p.addProperty("button", r.tr(m.get("button")));
                p.addProperty("is_internal", i(m, "is_internal"));
                if (i(m, "is_internal") != 1)
                    p.addProperty("url", r.url("/pay/cart/" + cart.id_cart + "?lang=" + r.iso() + "&back=" + r.str("back_to_app_action", "")));
                payments.add(p);
            }
        o.add("payments", payments);
        o.addProperty("payment_top", String.format(r.t("Amount to pay: %s"), money(r, t.total)));
        o.addProperty("title_5", r.t("Payment"));
        o.addProperty("payment_type", i(conf(r), "payment_type"));
        return o;
    }

    /** Places the order of a cart: stock checked and taken, vouchers used, totals and choices kept. */
    static Store.Order placeOrder(Request r, Store.Cart cart, String module, String payment, int state) throws Fail {
        for (Store.Line l : cart.lines) {
            JsonObject p = r.store.product(l.id_product);
            if (Catalog.quantity(p, l.id_product_attribute) < l.quantity && !Catalog.allowOutOfStock(p))
                throw new Fail(String.format(r.t("There are not enough products in stock for %s."), r.tr(p.get("name"))));
        }
        for (int id : new ArrayList<>(cart.cart_rules)) {
            String error = ruleError(r, rule(r, id), cart);
            if (error != null) throw new Fail(error);
        }
        Totals t = totals(r, cart);
        Store.Order o = new Store.Order();
        o.id_order = r.store.nextId("orders");
        o.reference = reference(o.id_order);
        o.id_cart = cart.id_cart;
        o.id_customer = cart.id_customer;
        o.id_guest = cart.id_guest;
        o.id_lang = r.idLang();
        o.id_currency = r.store.setting("default_currency");
        o.id_carrier = isVirtual(r, cart) ? 0 : cart.id_carrier;
        o.id_address_delivery = cart.id_address_delivery;
        o.id_address_invoice = cart.id_address_invoice;
        o.module = module;
        o.payment = payment;
        o.date_add = Store.now();
        o.gift = cart.gift;
        o.gift_message = cart.gift_message;
        o.recyclable = cart.recyclable;
        o.delivery_time = cart.delivery_time_value != null ? cart.delivery_time_value : cart.delivery_time_display;
        o.total_products = t.products;
        o.total_shipping = t.shipping;
        o.total_discounts = t.discounts;
        o.total_wrapping = t.wrapping;
        o.total_paid = t.total;
        for (Store.Line l : cart.lines) {
            JsonObject p = r.store.product(l.id_product);
            Store.OrderLine ol = new Store.OrderLine();
            ol.id_product = l.id_product;
            ol.id_product_attribute = l.id_product_attribute;
            ol.id_customization = l.id_customization;
            ol.quantity = l.quantity;
            String attributes = attributes(r, p, l.id_product_attribute);
            ol.name = r.tr(p.get("name")) + (attributes == null ? "" : " - " + attributes);
            ol.reference = s(p, "reference");
            ol.unit_price = basePrice(r, p, l.id_product_attribute, l.quantity);
            o.lines.add(ol);
            JsonObject stock = l.id_product_attribute > 0 ? Catalog.combination(p, l.id_product_attribute) : p;
            stock.addProperty("quantity", i(stock, "quantity") - l.quantity);
            p.addProperty("sales", i(p, "sales") + l.quantity);
        }
        for (int id : cart.cart_rules) {
            JsonObject rule = rule(r, id);
            if (rule.has("quantity")) rule.addProperty("quantity", i(rule, "quantity") - 1);
            o.cart_rules.add(id);
        }
        if (cart.message != null && !cart.message.isEmpty()) o.messages.add(message(o.id_customer, 0, cart.message));
        o.valid = (byte) i(r.store.find("order_states", "id_order_state", state), "paid");
        o.current_state = state;
        o.history.add(history(state));
        cart.id_order = o.id_order;
        r.store.orders.put(o.id_order, o);
        r.store.log("order %s placed from cart %d: %s, %.0f", o.reference, cart.id_cart, module, o.total_paid);
        return o;
    }

    static String reference(int id) {
        Random random = new Random(id * 7919L);
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < 9; k++) sb.append((char) ('A' + random.nextInt(26)));
        return sb.toString();
    }

    static JsonObject history(int state) {
        JsonObject h = new JsonObject();
        h.addProperty("id_order_state", state);
        h.addProperty("date_add", Store.now());
        return h;
    }

    static JsonObject message(int idCustomer, int idProduct, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("id_customer", idCustomer);
        m.addProperty("id_product", idProduct);
        m.addProperty("message", text);
        m.addProperty("date_add", Store.now());
        return m;
    }

    static JsonObject placed(Request r, Store.Order o) {
        JsonObject data = new JsonObject();
        data.addProperty("message", String.format(r.t("Your order %s has been placed."), o.reference));
        return data;
    }

    /** The cart ready for payment: products, an address and a carrier that can be used. */
    static Store.Cart payableCart(Request r) throws Fail {
        Store.Cart cart = r.cart(false);
        if (r.customer == null) throw new Fail(r.t("You must be logged in to continue."));
        if (cart == null || cart.lines.isEmpty()) throw new Fail(r.t("Your shopping cart is empty."));
        if (address(r, cart.id_address_delivery) == null) throw new Fail(r.t("Please choose an address."));
        JsonObject error = chooseCarrier(r, cart);
        if (error != null) throw new Fail(error.getAsJsonArray("errors").get(0).getAsString());
        return cart;
    }

    static Object internalPayment(Request r) throws Fail {
        Store.Cart cart = payableCart(r);
        JsonObject module = null;
        for (JsonElement e : r.store.list("payment_modules"))
            if (s(e.getAsJsonObject(), "module").equals(r.str("module_name")) && i(e.getAsJsonObject(), "is_internal") == 1
                    && i(e.getAsJsonObject(), "active") == 1) module = e.getAsJsonObject();
        if (module == null) return r.error("This payment method is not available.");
        if (totals(r, cart).total == 0) return r.error("This payment method is not available.");
        return placed(r, placeOrder(r, cart, s(module, "module"), r.tr(module.get("name")), i(module, "id_order_state")));
    }

    static Object checkFreeOrder(Request r) throws Fail {
        Store.Cart cart = payableCart(r);
        if (totals(r, cart).total != 0) return r.error("This order is not free.");
        return placed(r, placeOrder(r, cart, "free_order", r.t("Free order"), STATE_PAID));
    }

    static Object checkOrderExists(Request r) {
        Store.Cart cart = r.store.carts.get(r.integer("id_cart"));
        boolean mine = cart != null && (r.customer != null ? cart.id_customer == r.customer.id_customer : r.guest != null && cart.id_guest == r.guest.id_guest);
        return mine && cart.id_order > 0 ? 1 : 0;
    }

    /**
     * The online gateway's page: /pay/cart/<id_cart> places the cart's order once paid (or awaiting
     * payment, "pay later"); /pay/order/<id_order> pays an order awaiting payment. Each ends by
     * sending the app the intent that tells it the outcome.
     */
    static String paymentPage(Request r) throws Fail {
        String[] parts = r.str("path").split("/");
        if (parts.length < 4) return null;
        boolean forCart = parts[2].equals("cart");
        int id = Integer.parseInt("0" + parts[3].replaceAll("\\D", ""));
        String step = parts.length > 4 ? parts[4] : "";
        String back = r.str("back", "");
        String query = "?lang=" + r.iso() + "&back=" + back;
        Store.Cart cart = forCart ? r.store.carts.get(id) : null;
        Store.Order order = forCart ? null : r.store.orders.get(id);
        if (forCart ? cart == null : order == null) return null;
        // The gateway is whichever payment module find returns with is_internal 0. That module's
        // name and module code are used for every order this page places, whatever module the app
        // showed.
        JsonObject gateway = r.store.find("payment_modules", "is_internal", 0);
        if (step.isEmpty()) {
            if (forCart && cart.id_order > 0 || !forCart && order.current_state != STATE_AWAITING_ONLINE)
                return ShopServer.html(r, r.t("Payment"), "<p>" + r.t("This order is already paid.") + "</p>" + returnLink(r, back, true));
            if (forCart) {
                r.customer = r.store.customers.get(cart.id_customer);
                r.cart = cart;
            }
            double amount = forCart ? totals(r, cart).total : order.total_paid;
            String base = "/pay/" + parts[2] + "/" + id + "/";
            return ShopServer.html(r, r.tr(gateway.get("name")), "<p>" + String.format(r.t("Amount to pay: %s"), money(r, amount)) + "</p>"
                    + "<p><a id=\"pay\" href=\"" + base + "pay" + query + "\">" + r.t("Pay") + "</a></p>"
                    + (forCart ? "<p><a id=\"later\" href=\"" + base + "later" + query + "\">" + r.t("Pay later") + "</a></p>" : "")
                    + "<p><a id=\"cancel\" href=\"" + base + "cancel" + query + "\">" + r.t("Cancel") + "</a></p>");
        }
        // In this stub the gateway only offers links: "pay" places or marks the order as paid at
        // once and "later" places it as awaiting online payment. No card details are asked for and
        // nothing is charged, unlike a real online gateway, which confirms the payment before the
        // shop records it as paid. Any step other than "cancel", including an unknown one, counts
        // as success here.
        boolean success = !step.equals("cancel");
        if (success && forCart && cart.id_order == 0) {
            r.customer = r.store.customers.get(cart.id_customer);
            r.cart = cart;
            try {
                placeOrder(r, cart, s(gateway, "module"), r.tr(gateway.get("name")), step.equals("pay") ? STATE_PAID : STATE_AWAITING_ONLINE);
            } catch (Fail f) {
                return ShopServer.html(r, r.t("Payment"), "<p>" + f.getMessage() + "</p>" + returnLink(r, back, false));
            }
        } else if (success && !forCart && order.current_state == STATE_AWAITING_ONLINE && step.equals("pay")) {
            order.current_state = STATE_PAID;
            order.valid = 1;
            order.history.add(history(STATE_PAID));
        }
        return ShopServer.html(r, r.t("Payment"), "<p>" + r.t(success ? "Thank you. You can go back to the app." : "The payment was cancelled.") + "</p>"
                + returnLink(r, back, success));
    }

    /** The way back to the app: the intent that its web view and its launcher both understand. */
    static String returnLink(Request r, String back, boolean success) {
        String intent = "intent:#Intent;action=" + back + ".launchfrombrowser;B.success=" + success + ";end";
        return "<p><a id=\"back\" href=\"" + intent + "\">" + r.t("Back to the app") + "</a></p>"
                + "<script>location.href=\"" + intent + "\";</script>";
    }

    // --- the customer's orders ----------------------------------------------------------------

    static JsonObject state(Request r, int id) {
        return r.store.find("order_states", "id_order_state", id);
    }

    /** All the customer's orders, newest first; with pending, those awaiting online payment, each with its payment page. */
    static Object orders(Request r, boolean pending) {
        if (r.customer == null) return r.error("You must be logged in to continue.");
        JsonObject o = new JsonObject();
        JsonArray list = new JsonArray();
        List<Store.Order> mine = new ArrayList<>();
        for (Store.Order order : r.store.orders.values())
            if (order.id_customer == r.customer.id_customer && (!pending || order.current_state == STATE_AWAITING_ONLINE)) mine.add(0, order);
        for (Store.Order order : mine) {
            JsonObject row = new JsonObject();
            JsonObject state = state(r, order.current_state);
            row.addProperty("id_order", order.id_order);
            row.addProperty("reference", order.reference);
            row.addProperty("date_add_display", order.date_add);
            row.addProperty("total_paid_display", money(r, order.total_paid));
            row.addProperty("order_state", r.tr(state.get("name")));
            row.addProperty("order_state_color_bg", s(state, "color"));
            row.addProperty("order_state_color_fg", "#FFFFFF");
            row.addProperty("payment", order.payment);
            row.addProperty("has_download", 0);
            if (order.current_state == STATE_AWAITING_ONLINE)
                row.addProperty("payment_url", r.url("/pay/order/" + order.id_order + "?lang=" + r.iso() + "&back=" + r.str("back_to_app_action", "")));
            list.add(row);
        }
        o.add("orders", list);
        o.addProperty("reordering_allowed", pending ? 0 : i(conf(r), "reordering_allowed"));
        o.addProperty("payment_type", i(conf(r), "payment_type"));
        o.addProperty("message", r.t(pending ? "You have no order awaiting payment." : "You have not placed any orders."));
        return o;
    }

    static Store.Order customerOrder(Request r) throws Fail {
        Store.Order order = r.store.orders.get(r.integer("id_order"));
        if (r.customer == null || order == null || order.id_customer != r.customer.id_customer) throw new Fail(r.t("This order cannot be found."));
        return order;
    }

    static Object getOrderDetail(Request r) throws Fail {
        Store.Order order = customerOrder(r);
        JsonObject o = new JsonObject();
        JsonObject carrier = r.store.find("carriers", "id_carrier", order.id_carrier);
        o.addProperty("id_order", order.id_order);
        o.addProperty("reference", order.reference);
        o.addProperty("payment", order.payment);
        o.addProperty("date_add_display", order.date_add);
        o.addProperty("reordering_allowed", i(conf(r), "reordering_allowed"));
        o.addProperty("cover_clickable", 1);
        o.addProperty("name_clickable", 1);
        o.addProperty("history_title", r.t("Follow your order's status step-by-step"));
        JsonArray history = new JsonArray();
        for (int k = order.history.size() - 1; k >= 0; k--) {
            JsonObject h = order.history.get(k);
            JsonObject state = state(r, i(h, "id_order_state")), x = new JsonObject();
            x.addProperty("state", r.tr(state.get("name")));
            x.addProperty("state_color_bg", s(state, "color"));
            x.addProperty("state_color_fg", "#FFFFFF");
            x.addProperty("date_add_display", s(h, "date_add"));
            history.add(x);
        }
        o.add("history", history);
        if (order.recyclable == 1) o.addProperty("recyclable", r.t("You have chosen recycled packaging."));
        if (order.gift == 1)
            o.addProperty("gift_display", r.t("You have requested gift wrapping for this order.") + (order.gift_message == null || order.gift_message.isEmpty() ? "" : "\n" + order.gift_message));
        JsonObject delivery = r.store.find("addresses", "id_address", order.id_address_delivery), invoice = r.store.find("addresses", "id_address", order.id_address_invoice);
        if (delivery != null) {
            o.addProperty("address_delivery_title", r.t("Delivery address"));
            o.addProperty("address_delivery_display", addressDisplay(r, delivery));
        }
        if (invoice != null) {
            o.addProperty("address_invoice_title", r.t("Invoice address"));
            o.addProperty("address_invoice_display", addressDisplay(r, invoice));
        }
        if (order.delivery_time != null)
            o.addProperty("delivery_time", r.t("Delivery time:") + " " + order.delivery_time.substring(order.delivery_time.indexOf('|') + 1));
        JsonArray products = new JsonArray();
        for (Store.OrderLine l : order.lines) {
            JsonObject p = new JsonObject(), product = r.store.product(l.id_product);
            p.addProperty("id_product", l.id_product);
            p.addProperty("id_product_attribute", l.id_product_attribute);
            p.addProperty("name", l.name);
            p.addProperty("reference", l.reference);
            p.addProperty("product_quantity", l.quantity);
            p.addProperty("price_display", money(r, l.unit_price));
            p.addProperty("total_display", money(r, l.unit_price * l.quantity));
            JsonObject cover = Catalog.cover(r, product);
            if (cover != null) p.add("cover", cover);
            products.add(p);
        }
        o.add("products", products);
        if (carrier != null) {
            o.addProperty("carrier", r.tr(carrier.get("name")));
            JsonArray carriers = new JsonArray();
            JsonObject shipping = new JsonObject();
            double w = 0;
            for (Store.OrderLine l : order.lines) w += weight(r.store.product(l.id_product), l.id_product_attribute) * l.quantity;
            shipping.addProperty("date_add_display", order.date_add);
            shipping.addProperty("carrier_name", r.tr(carrier.get("name")));
            shipping.addProperty("weight_display", String.format("%.2f kg", w));
            shipping.addProperty("shipping_cost_display", money(r, order.total_shipping));
            carriers.add(shipping);
            o.add("carriers", carriers);
        }
        JsonArray discounts = new JsonArray();
        for (int id : order.cart_rules) {
            JsonObject d = new JsonObject();
            d.addProperty("name", r.tr(rule(r, id).get("name")));
            d.addProperty("value", "-");
            discounts.add(d);
        }
        o.add("discounts", discounts);
        JsonArray messages = new JsonArray();
        for (JsonObject m : order.messages) messages.add(messageJson(r, m));
        o.add("messages", messages);
        label(r, o, "total_products", "Total products", order.total_products, true);
        label(r, o, "total_shipping", "Total shipping", order.total_shipping, true);
        label(r, o, "total_discounts", "Total vouchers", -order.total_discounts, false);
        label(r, o, "total_wrapping", "Total gift wrapping", order.total_wrapping, false);
        label(r, o, "total_price", "Total", order.total_paid, true);
        if (order.current_state == STATE_AWAITING_ONLINE) {
            JsonObject checkout = new JsonObject();
            JsonArray payments = new JsonArray();
            JsonObject gateway = r.store.find("payment_modules", "is_internal", 0), p = new JsonObject();
            p.addProperty("text", r.tr(gateway.get("name")));
            p.addProperty("img", Catalog.imageUrl(r, 64, 64, s(gateway, "color"), s(gateway, "module")));
            p.addProperty("module", s(gateway, "module"));
            p.addProperty("url", r.url("/pay/order/" + order.id_order + "?lang=" + r.iso() + "&back=" + r.str("back_to_app_action", "")));
            payments.add(p);
            checkout.add("payments", payments);
            checkout.addProperty("message", r.t("This order is awaiting payment."));
            checkout.addProperty("payment_type", i(conf(r), "payment_type"));
            o.add("checkout_data", checkout);
        }
        return o;
    }

    static JsonObject messageJson(Request r, JsonObject m) {
        JsonObject x = new JsonObject();
        Store.Customer from = r.store.customers.get(i(m, "id_customer"));
        x.addProperty("name", from == null ? r.tr(r.store.settings().get("shop_name")) : from.display());
        x.addProperty("message", s(m, "message"));
        x.addProperty("date_add_display", s(m, "date_add"));
        return x;
    }

    static Object addMessageToOrder(Request r) throws Fail {
        Store.Order order = customerOrder(r);
        String text = r.str("message", "").trim();
        if (text.isEmpty()) return r.error("The message cannot be blank.");
        int idProduct = r.integer("id_product");
        if (idProduct > 0 && order.lines.stream().noneMatch(l -> l.id_product == idProduct)) return r.error("This product is not in the order.");
        JsonObject m = message(r.customer.id_customer, idProduct, text);
        order.messages.add(m);
        JsonObject o = new JsonObject();
        o.add("added_message", messageJson(r, m));
        o.addProperty("message", r.t("Your message has been sent."));
        return o;
    }

    /** A new cart with the order's products that can still be bought. */
    static Object reorder(Request r) throws Fail {
        Store.Order order = customerOrder(r);
        if (i(conf(r), "reordering_allowed") != 1) return r.error("Reordering is not allowed.");
        r.cart = null;
        Store.Cart cart = r.cart(true);
        for (Store.OrderLine ol : order.lines) {
            JsonObject p = r.store.product(ol.id_product);
            if (p == null || !Catalog.visible(p) || i(p, "available_for_order") != 1) continue;
            if (ol.id_product_attribute > 0 && Catalog.combination(p, ol.id_product_attribute) == null) continue;
            cart.lines.add(line(ol.id_product, ol.id_product_attribute, ol.quantity));
        }
        return cartData(r);
    }

    static Store.Line line(int idProduct, int idAttribute, int quantity) {
        Store.Line l = new Store.Line();
        l.id_product = idProduct;
        l.id_product_attribute = idAttribute;
        l.quantity = quantity;
        return l;
    }

    // --- saved carts (pre-invoices) -----------------------------------------------------------

    static Object addSavedCart(Request r) {
        Store.Cart cart = r.cart(false);
        if (r.customer == null) return r.error("You must be logged in to continue.");
        if (cart == null || cart.lines.isEmpty()) return r.error("Your shopping cart is empty.");
        String name = r.str("name", "").trim();
        if (name.isEmpty()) return r.error("The name cannot be blank.");
        JsonObject saved = new JsonObject();
        int id = 1;
        for (JsonObject x : r.store.savedCarts) id = Math.max(id, i(x, "id_keyuppsavedcarts") + 1);
        saved.addProperty("id_keyuppsavedcarts", id);
        saved.addProperty("id_customer", r.customer.id_customer);
        saved.addProperty("name", name);
        saved.addProperty("id_cart", cart.id_cart);
        saved.addProperty("date_add", Store.now());
        JsonArray lines = new JsonArray();
        for (Store.Line l : cart.lines) lines.add(Store.GSON.toJsonTree(line(l.id_product, l.id_product_attribute, l.quantity)));
        saved.add("lines", lines);
        r.store.savedCarts.add(saved);
        JsonObject o = new JsonObject();
        o.addProperty("message", String.format(r.t("The cart was saved as \"%s\"."), name));
        return o;
    }

    static JsonObject savedCartJson(Request r, JsonObject saved) {
        JsonObject o = new JsonObject();
        o.addProperty("id_keyuppsavedcarts", i(saved, "id_keyuppsavedcarts"));
        o.addProperty("name", s(saved, "name"));
        o.addProperty("id_cart", i(saved, "id_cart"));
        double total = 0;
        for (JsonElement e : saved.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            total += basePrice(r, r.store.product(i(l, "id_product")), i(l, "id_product_attribute"), i(l, "quantity")) * i(l, "quantity");
        }
        o.addProperty("total_display", money(r, total));
        o.addProperty("date_add_display", s(saved, "date_add"));
        o.addProperty("url", r.url("/savedcart/" + i(saved, "id_keyuppsavedcarts") + "?lang=" + r.iso()));
        return o;
    }

    static JsonObject translations(Request r, String... keys) {
        JsonObject t = new JsonObject();
        for (String k : keys) t.addProperty(k, r.t(k));
        return t;
    }

    static Object getSavedCarts(Request r) {
        if (r.customer == null) return r.error("You must be logged in to continue.");
        JsonObject o = new JsonObject();
        JsonArray carts = new JsonArray();
        for (JsonObject saved : r.store.savedCarts)
            if (i(saved, "id_customer") == r.customer.id_customer) carts.add(savedCartJson(r, saved));
        o.add("carts", carts);
        o.addProperty("load_warning", r.t("Loading this saved cart replaces the products of your cart. Continue?"));
        o.addProperty("empty_message", r.t("You have no saved cart."));
        o.add("translations", translations(r, "Number", "Total", "Date", "Load", "Download", "Delete"));
        return o;
    }

    static JsonObject savedCart(Request r) throws Fail {
        for (JsonObject saved : r.store.savedCarts)
            if (r.customer != null && i(saved, "id_customer") == r.customer.id_customer && i(saved, "id_keyuppsavedcarts") == r.integer("id_keyuppsavedcarts"))
                return saved;
        throw new Fail(r.t("This saved cart cannot be found."));
    }

    static Object savedCartInvoice(Request r, JsonObject saved) {
        JsonObject o = new JsonObject();
        o.addProperty("title", s(saved, "name"));
        o.add("cart", savedCartJson(r, saved));
        JsonObject layout = null;
        for (JsonElement e : r.store.list("home_layouts"))
            if ("slider".equals(s(e.getAsJsonObject(), "layout_type")) && layout == null) layout = r.localize(e).getAsJsonObject();
        layout.remove("more");
        layout.addProperty("name", r.t("Products"));
        layout.addProperty("product_slider_type", "");
        layout.addProperty("product_display_button", 1);
        JsonArray products = new JsonArray();
        for (JsonElement e : saved.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject(), p = r.store.product(i(l, "id_product"));
            JsonObject item = Catalog.item(r, p);
            item.addProperty("id_product_attribute", i(l, "id_product_attribute"));
            item.addProperty("name", r.tr(p.get("name")) + " × " + i(l, "quantity"));
            item.addProperty("button", "remove");
            item.addProperty("button_label", r.t("Remove"));
            item.addProperty("button_icon", "\ue807");
            products.add(item);
        }
        layout.add("products", products);
        o.add("layout", layout);
        o.addProperty("load_warning", r.t("Loading this saved cart replaces the products of your cart. Continue?"));
        o.add("translations", translations(r, "Number", "Total", "Date", "Load", "Download", "Delete", "Remove from pre-invoice?"));
        return o;
    }

    static Object loadSavedCart(Request r) throws Fail {
        JsonObject saved = savedCart(r);
        Store.Cart cart = r.cart(true);
        cart.lines.clear();
        for (JsonElement e : saved.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            cart.lines.add(line(i(l, "id_product"), i(l, "id_product_attribute"), i(l, "quantity")));
        }
        return cartData(r);
    }

    static Object deleteSavedCart(Request r) throws Fail {
        JsonObject saved = savedCart(r);
        r.store.savedCarts.remove(saved);
        JsonObject o = new JsonObject();
        o.addProperty("id_keyuppsavedcarts", i(saved, "id_keyuppsavedcarts"));
        o.addProperty("message", r.t("The saved cart was deleted."));
        return o;
    }

    static Object removeFromSavedCart(Request r) throws Fail {
        JsonObject saved = savedCart(r);
        JsonArray lines = saved.getAsJsonArray("lines");
        for (int k = lines.size() - 1; k >= 0; k--) {
            JsonObject l = lines.get(k).getAsJsonObject();
            if (i(l, "id_product") == r.integer("id_product") && i(l, "id_product_attribute") == r.integer("id_product_attribute")) lines.remove(k);
        }
        return savedCartInvoice(r, saved);
    }

    /** The saved cart as a printable pre-invoice (its "download"). */
    static String savedCartPage(Request r) {
        int id = Integer.parseInt("0" + r.str("path").substring("/savedcart/".length()).replaceAll("\\D", ""));
        JsonObject saved = null;
        for (JsonObject x : r.store.savedCarts) if (i(x, "id_keyuppsavedcarts") == id) saved = x;
        if (saved == null) return null;
        StringBuilder rows = new StringBuilder("<table>");
        for (JsonElement e : saved.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject(), p = r.store.product(i(l, "id_product"));
            double unit = basePrice(r, p, i(l, "id_product_attribute"), i(l, "quantity"));
            rows.append("<tr><td>").append(r.tr(p.get("name"))).append("</td><td>").append(i(l, "quantity")).append("</td><td>")
                    .append(money(r, unit * i(l, "quantity"))).append("</td></tr>");
        }
        return ShopServer.html(r, s(saved, "name"), rows.append("</table><p>").append(r.t("Total")).append(": ")
                .append(savedCartJson(r, saved).get("total_display").getAsString()).append("</p>").toString());
    }
}
