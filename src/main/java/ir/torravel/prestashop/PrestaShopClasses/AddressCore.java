package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.Modules.KfaDeliveryTime;

import java.util.ArrayList;

/**
 * Core classes for Address functionality in PrestaShop.
 * Handles user addresses, address creation, deletion, and cart address management.
 *
 */

public class AddressCore {

    // Store information of each state
    public static class State {
        // id_state
        public int id_state;
        // name
        public String name;
        // List of the cities for specific state
        public ArrayList<City> cities;

        /**
         * cities starts null, so check it before iterating the cities of a state.
         */
        public State() {
            id_state = 0;
            name = null;
            cities = null;
        }
    }

    // Store information of each city
    public static class City {
        // id_city
        public int id_city;
        // name
        public String name;

        public City() {
            id_city = 0;
            name = null;
        }
    }

    // Store information of each country
    public static class Country {
        // id_country
        public int id_country;
        // name
        public String name;
        // List of the states for specific country
        public ArrayList<State> states;
        // Require zip code
        public byte need_zip_code;
        // Zip Code Format
        public String zip_code_format;
        // Whether country contain states or not
        public byte contains_states;
        // Whether country contain cities or not
        public byte contains_cities;
        // Whether country need identification number or not
        public byte need_identification_number;
        // Default city
        public String city_default;
        // id_state_default
        public int id_state_default;
        // id_city_default
        public int id_city_default;

        /**
         * All byte flags and both default ids start at 0. A lookup of id_state_default or
         * id_city_default in states or cities must handle finding no match.
         */
        public Country() {
            id_country = 0;
            name = zip_code_format = null;
            states = null;
            contains_states = contains_cities = need_zip_code = need_identification_number = 0;
            city_default = null;
            id_state_default = id_city_default = 0;
        }
    }

    // Address of the current user
    public static class Address {
        // id_address
        public int id_address;
        // Address title
        public String alias;
        // Customer firstname
        public String firstname;
        // Customer lastname
        public String lastname;
        // Customer state
        public int id_state;
        // Customer country
        public int id_country;
        /**
         * id_state_prestacart and id_city_prestacart are separate from id_state and city. The
         * constructor does not set them, so they start at the Java default of 0.
         */
        public int id_state_prestacart;
        public int id_city_prestacart;
        // Special addtional information for customer (eg. floor number)
        public String other;
        // Customer zip/Postal code
        public String postcode;
        public String address_display;
        // Customer city
        public String city;
        // Customer address
        public String address1;
        // Customer phone number
        public String phone;
        // Customer mobile phone number
        public String phone_mobile;
        // dni
        public String dni;
        // Whether selected as delivery address
        public byte selected_for_delivery;
        // Selected as invoice address
        public byte selected_for_invoice;

        /**
         * id_state, id_country and both prestacart ids keep the Java default of 0. Every string
         * starts null, so display code must handle a missing address_display, phone or postcode.
         */
        public Address() {
            id_address = 0;
            alias = firstname = lastname = other = postcode = city = address1 = phone = phone_mobile = dni = null;
            selected_for_delivery = 0;
            selected_for_invoice = 0;
            address_display = null;
        }
    }

    // Get a list of user's addresses
    public static class GetAddressesData extends CartCore.CommonGetCartData {
        // id_address_delivery_label
        public String id_address_delivery_label;
        // id_address_invoice_label
        public String id_address_invoice_label;
        // Titles of the addresses
        public ArrayList<String> address_titles;
        // List of the addresses
        public ArrayList<Address> addresses;
        // List of the countries
        public ArrayList<Country> countries;
        // Whether the invoice address is removed
        public byte remove_invoice_address;
        // Cart without physical goods
        public byte virtual_cart;
        public String old_message;
        public int id_country_default;
        // Whether display the same option or not
        byte can_display_same;
        // First name of the user
        public String firstname;
        // Last name of the user
        public String lastname;
        // Title
        public String title_3;
        public String static_top_3;
        public String static_bottom_3;
        public String cart_advance_3;

        /**
         * can_display_same has package access, unlike the other fields, so code outside this
         * package sees it only through isInvoiceEnabled.
         */
        public GetAddressesData() {
            super();
            countries = null;
            addresses = null;
            id_address_delivery_label = id_address_invoice_label = null;
            address_titles = null;
            remove_invoice_address = virtual_cart = can_display_same = 0;
            old_message = null;
            id_country_default = 0;
            firstname = lastname = null;
            static_top_3 = static_bottom_3 = cart_advance_3 = title_3 = null;
        }

        // Check if invoice address functionality is enabled.
        public boolean isInvoiceEnabled() {
            // True only when can_display_same is exactly 1 and remove_invoice_address is exactly
            // 0. Example: 1 and 0 gives true, while 1 and 1 gives false. Any other byte value,
            // such as 2, also gives false.
            return can_display_same == 1 && remove_invoice_address == 0;
        }

        /**
         * Linear search on id_address. It returns null when the list is null or nothing matches,
         * so callers must check the result. With duplicate ids, only the first match is returned.
         */
        public Address GetAddress(int id_address) {
            if (addresses == null)
                return null;

            for (int i = 0; i < addresses.size(); i++)
                if (addresses.get(i).id_address == id_address)
                    return addresses.get(i);

            return null;
        }

    }

    // Add/Edit user's address
    public static class SetAddressesData extends CartCore.CommonGetCartData {
        // Carriers that can deliver to the user's address
        public ArrayList<CarrierCore.Carrier> carriers;
        // True if cart is virtual
        public byte virtual_cart;
        // Edit address flag
        public byte edit_address;
        // Display choose carrier heading
        public byte display_choose_carrier_heading;
        // Whether recyclable packaging is allowed
        public byte recyclable_pack_allowed;
        // Whether recyclable packaging is chosen
        public byte recyclable;
        // Whether gift wrapping is allowed
        public byte gift_allowed;
        // If gift is chosen, it increases the order price by an amount
        public String gift_price_display;
        // Delivered as a gift
        public byte gift;
        // Gift wrapping Message to be carried
        public String gift_message;
        // Terms Of Service(TOS)
        public byte can_display_cgv;
        public String cgv_display, cgv_warning;
        public String title_4, static_top_4, static_bottom_4, cart_advance_4;
        public KfaDeliveryTime.Data delivery_time;

        /**
         * delivery_time starts null, so it must be checked before any of its per-carrier maps are
         * read. Every byte flag starts at 0.
         */
        public SetAddressesData() {
            super();
            display_choose_carrier_heading = edit_address = virtual_cart = recyclable_pack_allowed = recyclable = gift_allowed = gift = can_display_cgv = 0;
            carriers = null;
            gift_message = gift_price_display = cgv_display = cgv_warning = null;
            title_4 = static_top_4 = static_bottom_4 = cart_advance_4 = null;
            delivery_time = null;
        }
    }

    // Register user's address
    public static class RegisterAddressData extends DataCore {
        // Registered address
        public Address address;

        public RegisterAddressData() {
            super();
            address = null;
        }
    }

    // Delete user's address
    public static class DeleteAddressData extends DataCore {
        // id of deleted address
        public int id_address;

        public DeleteAddressData() {
            super();
            id_address = 0;
        }
    }

    // Response for getting list of addresses
    public static class GetAddressesResponse extends ResponseCore {
        /**
         * These response classes declare no constructor, so data takes the Java default of null,
         * as in the other response types.
         */
        public GetAddressesData data;
    }

    // Response for set user's address
    public static class SetAddressesResponse extends ResponseCore {
        public SetAddressesData data;
    }

    // Response for registering user's address
    public static class RegisterAddressResponse extends ResponseCore {
        public RegisterAddressData data;
    }

    // Response for deleting user's address
    public static class DeleteAddressResponse extends ResponseCore {
        public DeleteAddressData data;
    }
}
