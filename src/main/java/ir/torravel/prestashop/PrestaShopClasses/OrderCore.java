package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

/**
 * Core classes for Order functionality in PrestaShop.
 * Handles cart management, cart totals, cart restrictions, and order-related operations.
 *
 */

public class OrderCore {

    // Restriction actions for cart
    public static class RestrictionActions {
        // Redirect to url using in-app browser
        public static final String CART_RESTRICTION_ACTION_URL_APPLICATION = "url_app";
        // Redirect to url using Internet Browser
        public static final String CART_RESTRICTION_ACTION_URL_BROWSER = "url_browser";
    }

    // Get cart data information.
    public class GetCartData extends CartCore.CommonGetCartData {
        // Message to display if there is a problem in this cart.
        public ArrayList<String> warnings;
        // Cart warning
        public boolean hasWarning;
        // List of the products displayed in the cart.
        public ArrayList<ProductCore.CartProduct> products;
        // List of the gifts in the cart.
        public ArrayList<ProductCore.CartProduct> gifts;
        // Carrier information
        public CarrierCore.Carrier carrier;
        // Cart restriction
        public Restriction restriction;
        // Catalog mode is enabled or not.
        public byte ps_catalog_mode;
        // Whether the user use voucher in PrestaShop or not.
        public byte voucher_allowed;
        // Empty cart icon
        public String empty_cart_icon;
        // Whether the user can empty cart or not.
        public byte empty_cart_allowed;
        // List of the highlighted vouchers in the cart.
        public ArrayList<CartRule> highlighted_vouchers;
        // List of the remaining discounts in the cart.
        public ArrayList<CartRule> discounts;
        // Whether reference, ISBN, EAN-13 and UPC are colored in cart
        public byte colored_reference, colored_isbn, colored_ean13, colored_upc;
        // Voucher position in cart
        public byte voucher_position;
        // Total label in cart
        public String total_products_label;
        // Total display of the cart without taxes or shipping fees or discounts
        public String total_products_display;
        // Total label of wrapping in cart
        public String total_wrapping_label;
        // Total display of wrapping in cart
        public String total_wrapping_display;
        // Total label of shipping fees in cart
        public String total_shipping_label;
        // Total display of shipping fees in cart
        public String total_shipping_display;
        // Total label of discounts in cart
        public String total_discounts_label;
        // Total display of discounts in cart
        public String total_discounts_display;
        // Total label of profit in cart
        public String total_profit_label;
        // Total profit
        public String total_profit_display;
        // Total label without shipping fees or discounts in cart
        public String sub_total_label;
        // Total display without shipping fees or discounts in cart
        public String sub_total_display;
        // Total label of taxes in cart
        public String total_tax_label;
        // Total display of taxes in cart
        public String total_tax_display;
        // Total label including taxes and shipping fees and wrapping in cart
        public String total_price_label;
        // Total display including taxes and shipping fees and wrapping in cart
        public String total_price_display;
        // Summary single row or multi row in cart
        public byte totals_single_row;
        // Position of total summary in cart
        public byte totals_position;
        // Hide quantity of cart products or not
        public byte hide_qty;
        // Whether to show the separate package option or not.
        public byte show_option_allow_separate_package;
        // Label of the separate package option.
        public String allow_separated_package_label;
        // Whether separated packages are chosen or not.
        public byte allow_separated_package;
        // use_delete_text
        public byte use_delete_text;
        // cover_clickable
        public byte cover_clickable;
        // Invoice title
        public String invoice_title;
        // Invoice display
        public String invoice_display;
        // Delivery title
        public String delivery_title;
        // Delivery display
        public String delivery_display;
        // Whether the invoice address is removed
        public byte remove_invoice_address;
        // Title of page 45
        public String title_45;
        // static top of page 45
        public String static_top_45;
        // static bottom of page 45
        public String static_bottom_45;
        // cart advance of page 45
        public String cart_advance_45;
        // Title of page 1
        public String title_1;
        // static top of page 1
        public String static_top_1;
        // static bottom of page 1
        public String static_bottom_1;
        // cart advance
        public String cart_advance_1;
        // Loyalty discount
        public String loyalty;
        /**
         * delivery_time here is a plain String, unlike the KfaDeliveryTime.Data field of
         * AddressCore.SetAddressesData.
         */
        public String delivery_time;

        /**
         * GetCartData, GetCartResponse and CartRule are non-static inner classes, so creating one
         * needs an enclosing OrderCore instance. Restriction and RestrictionActions are static.
         * hasWarning is a boolean, while the other flags are bytes.
         */
        public GetCartData() {
            super();
            warnings = null;
            hasWarning = false;
            ps_catalog_mode = voucher_allowed = empty_cart_allowed = 0;
            empty_cart_icon = null;
            products = null;
            gifts = null;
            show_option_allow_separate_package = 0;
            allow_separated_package_label = null;
            allow_separated_package = use_delete_text = cover_clickable = colored_reference = colored_isbn = colored_upc = colored_ean13 = 0;
            invoice_display = delivery_display = invoice_title = delivery_title = null;
            carrier = null;
            restriction = null;
            discounts = null;
            highlighted_vouchers = null;
            voucher_position = totals_position = totals_single_row = 0;
            // Every totals label and display string starts null and must be checked before it is
            // shown.
            total_products_label = total_products_display = total_wrapping_label = total_wrapping_display = total_shipping_label = total_shipping_display = total_discounts_label = total_discounts_display = total_profit_label = total_profit_display = total_tax_label = total_tax_display = total_price_label
                    = total_price_display = total_profit_label = total_profit_display = sub_total_label = sub_total_display = null;
            loyalty = null;
            delivery_time = null;
            title_45 = static_top_45 = static_bottom_45 = cart_advance_45 = null;
            title_1 = static_top_1 = static_bottom_1 = cart_advance_1 = null;
            remove_invoice_address = hide_qty = 0;
        }

        // Check if cart has products.
        public boolean noProducts() {
            // True for both a null and an empty products list, so callers need not check products
            // first. Gifts are not counted, so a cart holding only gifts still reports no
            // products.
            return products == null || products.size() == 0;
        }

        // Check if cart has discounts.
        public boolean hasDiscount() {
            // False for both a null and an empty discounts list. highlighted_vouchers are not
            // counted.
            return discounts != null && discounts.size() > 0;
        }
    }

    // Get cart information and show it.
    public class GetCartResponse extends ResponseCore {
        // Response data
        public GetCartData data;

        /**
         * data is null until it is assigned, so check it before use.
         */
        public GetCartResponse() {
            super();
            data = null;
        }
    }

    // Store information of each CartRule.
    public class CartRule {
        // id_cart_rule
        public int id_cart_rule;
        // Discount name
        public String name;
        // Discount code
        public String code;
        // Value of discount
        public String price_display;
        // It shows if discount is deletable or not.
        public byte deletable;

        /**
         * price_display is display text, not a number. deletable is a byte flag that starts at 0.
         */
        public CartRule() {
            id_cart_rule = 0;
            name = code = null;
            price_display = null;
            deletable = 0;
        }
    }

    // Response for checking whether the cart became an order (data is 1 then)
    public static class OrderExistsResponse extends ResponseCore {
        public int data;
    }

    // Store a restriction
    public static class Restriction {
        /**
         * Restriction declares no constructor, so text, action and url default to null and
         * customer_centric to 0.
         */
        public String text;
        // Button text
        public String action;
        public byte customer_centric;
        // Url of the action
        public String url;
    }

}
