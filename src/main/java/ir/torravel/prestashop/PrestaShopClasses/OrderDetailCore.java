package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Core classes for OrderDetail functionality in PrestaShop.
 * Handles order details, order history, and order messages.
 *
 */

public class OrderDetailCore {

    // Product customization fields
    public static class Customization {
        // quantity
        public int quantity;
        // The text customization field
        public ArrayList<CustomizationCore.CustomizationField> text;
        // The picture customization field
        public ArrayList<CustomizationCore.CustomizationField> picture;

        /**
         * quantity starts at 0. text and picture start null and must be checked on their own.
         */
        public Customization() {
            quantity = 0;
            text = picture = null;
        }
    }

    // Product information
    public static class Product {
        // id_product
        public int id_product;
        // id_product_attribute
        public int id_product_attribute;
        // product name
        public String name;
        // Product reference
        public String reference;
        // Product quantity
        public int product_quantity;
        // Returned quantity of product
        public int returned_quantity;
        // Product price display
        public String price_display;
        // Total product price display
        public String total_display;
        // Total quantity of customization fields
        public int customization_total_quantity;
        // Total price of customization fields
        public String customization_total_display;
        // Product download address
        public String download_url;
        // Product cover image
        public HashMap<String, ImageCore.Image> cover;
        // Customization fields
        public ArrayList<Customization> customization;

        /**
         * All ids and quantities start at 0 and all strings at null. cover starts null, so check
         * it before looking up an image by key.
         */
        public Product() {
            product_quantity = returned_quantity = id_product = id_product_attribute = customization_total_quantity = 0;
            name = reference = download_url = price_display = total_display = customization_total_display = null;
            cover = null;
            customization = null;
        }

        // Returns true if product has customization fields
        public boolean isCustomization() {
            // True only when customization has at least one entry; null and empty both give false.
            return customization != null && customization.size() > 0;
        }
    }

    // Data for order details response
    public static class GetOrderDetailData extends DataCore {
        // id_order
        public int id_order;
        // Reference
        public String reference;
        // Payment method
        public String payment;
        // Payment information to display to the customer.
        public PaymentCore.GetPaymentMethodsData checkout_data;
        // Date added
        public String date_add_display;
        // Whether reordering is allowed or not.
        public byte reordering_allowed;
        // Whether product cover and name are clickable
        public byte cover_clickable;
        /**
         * name_clickable and cover_clickable are separate byte flags that both start at 0.
         */
        public byte name_clickable;
        // Invoice link
        public String invoice_url;
        // Status label
        public String history_title;
        // History of the order
        public ArrayList<History> history;
        // Recyclable packaging
        public String recyclable;
        // Gift wrapping display
        public String gift_display;
        // address_delivery title
        public String address_delivery_title;
        // address_delivery display
        public String address_delivery_display;
        // address_invoice title
        public String address_invoice_title;
        // address_invoice display
        public String address_invoice_display;
        // Delivery time
        public String delivery_time;
        // List of the products
        public ArrayList<Product> products;
        // A section titled shipping, contains the carrier information and status
        public ArrayList<Shipping> carriers;
        // carrier title
        public String carrier;
        // All the discounts used in this order.
        public ArrayList<Discount> discounts;
        // Indicate the availability of an invoice for this order.
        public byte has_invoice;
        // Indicate if returning items is allowed
        public byte has_return;
        // Order messages
        public ArrayList<Message> messages;
        // total products label
        public String total_products_label;
        // total products display
        public String total_products_display;
        // total products no tax label
        public String total_products_no_tax_label;
        // total products no tax display
        public String total_products_no_tax_display;
        // total shipping label
        public String total_shipping_label;
        // total shipping display
        public String total_shipping_display;
        // total discounts label
        public String total_discounts_label;
        // total discounts display
        public String total_discounts_display;
        // total wrapping label
        public String total_wrapping_label;
        // total wrapping display
        public String total_wrapping_display;
        // total label
        public String total_price_label;
        // total display
        public String total_price_display;
        // Follow up label
        public String followup_text;
        // Follow up url
        public String followup_url;

        /**
         * Every list starts null rather than empty, and every flag starts at 0. checkout_data is
         * null until it is assigned, so payment details must be checked before display.
         */
        public GetOrderDetailData() {
            super();
            invoice_url = address_delivery_title = address_delivery_display = address_invoice_title = address_invoice_display = null;
            date_add_display = recyclable = gift_display = carrier = null;
            history_title = null;
            history = null;
            products = null;
            carriers = null;
            messages = null;
            discounts = null;
            followup_url = followup_text = total_price_label = null;
            // One chained statement sets every totals label and display string to null.
            total_price_display = total_wrapping_display = total_wrapping_label = total_discounts_display = total_discounts_label
                    = total_shipping_display = total_shipping_label = total_products_no_tax_display = total_products_label
                    = total_products_display = total_discounts_display = total_products_label = total_products_no_tax_label
                    = total_products_display = total_products_no_tax_display = total_shipping_label = total_shipping_display = null;
            reordering_allowed = has_invoice = has_return = cover_clickable = name_clickable = 0;
            delivery_time = payment = reference = null;
            id_order = 0;
            checkout_data = null;
        }

    }

    // Order details
    public static class GetOrderDetailResponse extends ResponseCore {
        public GetOrderDetailData data;

        /**
         * data is null until it is assigned, so check it before reading order details.
         */
        public GetOrderDetailResponse() {
            super();
            data = null;
        }
    }

    // Send additional information
    public static class AddMessageResponse extends ResponseCore {
        public AddMessageData data;

        /**
         * data is null until it is assigned, so check it before reading the added message.
         */
        public AddMessageResponse() {
            super();
            data = null;
        }
    }

    // Data for add message response
    public static class AddMessageData extends DataCore {
        // Added message
        public Message added_message;

        /**
         * added_message starts null, so check it before appending it to the message list.
         */
        public AddMessageData() {
            super();
            added_message = null;
        }
    }

    // Message information
    public static class Message {
        // Message name
        public String name;
        // Message
        public String message;
        // Message date
        public String date_add_display;

        /**
         * All three strings start null and may each be missing from a message.
         */
        public Message() {
            name = message = date_add_display = null;
        }
    }

    // Discount information
    public static class Discount {
        // discount name
        public String name;
        // discount value
        public String value;

        public Discount() {
            name = value = null;
        }
    }

    // Shipping information
    public static class Shipping {
        // shipping date
        public String date_add_display;
        // carrier name
        public String carrier_name;
        // weight display
        public String weight_display;
        // shipping cost display
        public String shipping_cost_display;
        // tracking number
        public String tracking_number;
        // tracking url
        public String tracking_url;

        /**
         * tracking_number and tracking_url start null and are independent, so either may be
         * present without the other.
         */
        public Shipping() {
            weight_display = carrier_name = date_add_display = tracking_number = tracking_url = null;
        }
    }

    // History information
    public static class History {
        // state color background
        public String state_color_bg;
        // state color foreground
        public String state_color_fg;
        // state
        public String state;
        // date add
        public String date_add_display;

        /**
         * state_color_bg and state_color_fg are color strings. They start null, so a history entry
         * may have no colors.
         */
        public History() {
            date_add_display = state_color_bg = state_color_fg = state = null;
        }
    }

}
