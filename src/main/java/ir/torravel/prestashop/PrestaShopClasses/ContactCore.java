package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Core classes for Contact functionality in PrestaShop.
 * Handles the contact form: its recipients and the orders and products a message can refer to.
 */
public class ContactCore {

    // A recipient of the contact form
    public static class Contact {
        public int id_contact;
        public String name;
        public String description;
    }

    // An entry of a choice list, e.g. an order or a product
    public static class Option {
        public String label;
        // id of the order or product
        public int value;
    }

    // Response for getting the contact form
    public static class GetContactResponse extends ResponseCore {
        public GetContactData data;
    }

    public static class GetContactData extends DataCore {
        public ArrayList<Contact> contacts;
        public byte is_logged;
        public String identity_label;
        // Whether a message can refer to an order and a product
        public byte can_display_reference;
        public ArrayList<Option> order_list;
        // Products of each order by id_order
        public HashMap<Integer, ArrayList<Option>> ordered_product_list;
    }

    // Response for sending a message
    public static class AddContactResponse extends ResponseCore {
        public DataCore data;
    }
}
