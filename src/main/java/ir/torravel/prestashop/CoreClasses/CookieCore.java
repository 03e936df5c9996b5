/*
 * Holds the session state and keeps it in step with server responses. Cookie stores shop,
 * language, currency, cart, customer and guest identifiers, credentials and UserPreferences, and
 * write() hands the object to G.setCookie. update copies the context fields of a ResponseCore into
 * the cookie from G.getCookie and writes it back. logout resets the credential, identity and cart
 * fields and writes the cookie as well.
 */
package ir.torravel.prestashop.CoreClasses;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;

import java.util.ArrayList;
import java.util.HashMap;

public class CookieCore {
    public static class Cookie {
        /**
         * Package-private, so it can be set from this package, as update does.
         */
        int id_shop = 0;
        public int
                id_lang = 0,
                id_currency = 0,
                id_cart = 0,
                nb_products = 0,
                id_customer = 0,
                id_guest = 0;
        public String
                lang_iso_code = null,
                email = null,
                password = null,
                context_customer_display = null,
                context_customer_identity = null;
        /**
         * Starts as a non-null instance, so preferences can be read without a null check.
         */
        public UserPreferences user_preferences = new UserPreferences();
        public CustomerCore.Customer customer = null;

        /**
         * Changes to a Cookie are stored only when this is called.
         */
        public void write() {
            G.setCookie(this);
        }
    }

    public static class UserPreferences {
        public boolean
                first_use_passed = false,
                same = false,
                checkedTOS = false;
        public int
                id_address_delivery = 0,
                id_address_invoice = 0,
                product_list_view_type = 0;
        /**
         * Held as a long.
         */
        public long last_review = 0;
        public String
                sort_option = null,
                last_search = null;
        /**
         * Has no initializer, so it is null until assigned.
         */
        public HashMap<String, Integer> recent_search_items;
        ArrayList<String> subscribed_notification_topics;
    }

    /**
     * Overwrites each context field, including customer, with whatever the response holds, null
     * included. email, password and user_preferences are left unchanged.
     */
    public static void update(ResponseCore response) {
        Cookie cookie = G.getCookie();
        cookie.id_shop = response.context_id_shop;
        cookie.id_lang = response.context_id_lang;
        cookie.lang_iso_code = response.context_lang_iso_code;
        cookie.id_currency = response.context_id_currency;
        cookie.id_cart = response.context_id_cart;
        cookie.nb_products = response.context_nb_products;
        cookie.id_customer = response.context_id_customer;
        cookie.id_guest = response.context_id_guest;
        cookie.customer = response.customer;
        cookie.context_customer_display = response.context_customer_display;
        cookie.context_customer_identity = response.context_customer_identity;
        cookie.write();
    }

    /**
     * Shop, language, currency, the customer object and user preferences are kept. Only
     * credentials, the displayed identity, cart, guest and customer ids are reset before writing.
     */
    public static void logout() {
        Cookie cookie = G.getCookie();
        cookie.email = null;
        cookie.password = null;
        cookie.context_customer_display = null;
        cookie.context_customer_identity = null;
        cookie.id_cart = 0;
        cookie.nb_products = 0;
        cookie.id_guest = 0;
        cookie.id_customer = 0;
        cookie.write();
    }
}
