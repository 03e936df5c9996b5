package ir.torravel.prestashop.CoreClasses;

import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;

import java.util.ArrayList;

/**
 * The envelope of every web-service reply: its error state, the action flag and the context of
 * the session, which CookieCore.update copies into the cookie. Each response adds its own data.
 */
public class ResponseCore {
    public boolean hasError = false;
    public ArrayList<String> errors = null;
    // Next step chosen by the server (e.g. 1 or 2 after setting addresses)
    public int flag = 0;
    public int
            context_id_shop = 0,
            context_id_lang = 0,
            context_id_currency = 0,
            context_id_cart = 0,
            context_nb_products = 0,
            context_id_customer = 0,
            context_id_guest = 0;
    public String
            context_lang_iso_code = null,
            context_customer_display = null,
            context_customer_identity = null;
    // Logged-in customer, null for a guest
    public CustomerCore.Customer customer = null;
}
