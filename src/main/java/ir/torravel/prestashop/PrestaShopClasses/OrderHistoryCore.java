package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

/**
 * Core classes for OrderHistory functionality in PrestaShop.
 * Handles the list of the customer's orders.
 */
public class OrderHistoryCore {

    // An order of the customer
    public static class Order {
        public int id_order;
        public String reference;
        public String date_add_display;
        public String total_paid_display;
        // State name and its colours
        public String order_state;
        public String order_state_color_bg;
        public String order_state_color_fg;
        // Payment method
        public String payment;
        // Address to pay an unpaid order
        public String payment_url;
        public byte has_download;
        public String download_display;
    }

    // Response for getting the list of orders
    public static class GetOrdersResponse extends ResponseCore {
        public GetOrdersData data;
    }

    public static class GetOrdersData extends DataCore {
        public ArrayList<Order> orders;
        public byte reordering_allowed;
        // How a payment_url opens, as ToolsCore.openLink takes it
        public byte payment_type;
    }
}
