package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

/**
 * Core classes for Keyuppsavedcarts module
 *
 */

public class KeyuppsavedcartsCore {

    // Saved cart information
    public static class Cart {
        // Saved cart ID
        public int id_keyuppsavedcarts;
        // Saved cart name
        public String name;
        // Associated cart ID
        public int id_cart;
        // Cart total display
        public String total_display;
        // Date added display
        public String date_add_display;
        // Cart URL
        public String url;

        /**
         * Every field starts at 0 or null, so display code must handle a null name, total or date.
         */
        public Cart() {
            id_keyuppsavedcarts = 0;
            name = null;
            id_cart = 0;
            total_display = null;
            date_add_display = null;
            url = null;
        }
    }

    // Response for getting saved carts
    public static class KeyuppsavedcartsResponse extends ResponseCore {
        // Response data
        public KeyuppsavedcartsData data;

        /**
         * data stays null until it is assigned, so readers must check it before reaching the carts
         * list.
         */
        public KeyuppsavedcartsResponse() {
            super();
            data = null;
        }
    }

    // Data for saved carts list response
    public static class KeyuppsavedcartsData extends DataCore {
        // List of saved carts
        public ArrayList<Cart> carts;
        // Warning message
        public String load_warning;

        /**
         * carts starts null rather than empty, so a null list and an empty list both mean there
         * are no saved carts to show.
         */
        public KeyuppsavedcartsData() {
            super();
            carts = null;
            load_warning = null;
        }
    }

    // Response for getting invoice of saved cart
    public static class KeyuppsavedcartsGetInvoiceResponse extends ResponseCore {
        // Response data
        public KeyuppsavedcartsGetInvoiceData data;

        public KeyuppsavedcartsGetInvoiceResponse() {
            super();
            data = null;
        }
    }

    // Data for saved cart invoice response
    public static class KeyuppsavedcartsGetInvoiceData extends DataCore {
        // Invoice title
        public String title;
        // Cart information
        public Cart cart;
        // Invoice layout
        public LayoutCore.Layout layout;
        // Warning message
        public String load_warning;

        /**
         * title, cart, layout and load_warning each start null and must each be checked on their
         * own before use.
         */
        public KeyuppsavedcartsGetInvoiceData() {
            super();
            title = null;
            cart = null;
            layout = null;
            load_warning = null;
        }
    }

    // Response for deleting saved carts
    public static class KeyuppsavedcartsDeleteResponse extends ResponseCore {
        // Response data
        public KeyuppsavedcartsDeleteData data;

        public KeyuppsavedcartsDeleteResponse() {
            super();
            data = null;
        }
    }

    // Data for deleting saved carts response
    public static class KeyuppsavedcartsDeleteData extends DataCore {
        // Deleted save ID
        public int id_keyuppsavedcarts;

        /**
         * id_keyuppsavedcarts is not assigned here and keeps the Java default of 0, the same
         * starting value Cart uses.
         */
        public KeyuppsavedcartsDeleteData() {
            super();
        }
    }

}
