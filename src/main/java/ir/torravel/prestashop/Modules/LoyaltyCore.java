/*
 * Holds the reply of the loyalty request. GetLoyaltyResponse carries one GetLoyaltyData, which
 * adds to what DataCore holds: the orders that earned points, the vouchers made from points, the
 * point total, and the texts of the prompt that turns points into a voucher. Every field is either
 * a string or a byte flag, and none of these types computes anything.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

/**
 * Loyalty points of the customer: the orders that earned them and the vouchers they became.
 */
public class LoyaltyCore {
    /**
     * data starts as null and stays null unless it is set, so it must be checked before use.
     */
    public static class GetLoyaltyResponse extends ResponseCore {
        public GetLoyaltyData data = null;
    }

    public static class GetLoyaltyData extends DataCore {
        public ArrayList<Order> orders = null;
        public ArrayList<Discount> discounts = null;
        public String categories = null;
        public String minimal_loyalty_text = null;
        public String no_discounts_text = null;
        public String total_points = null;
        // Whether the points can be turned into a voucher
        public byte transformation_allowed = 0;
        public String transformation_question = null;
        public String transformation_text = null;
    }

    /**
     * Not the same type as OrderHistoryCore.Order: this one has no id, only four display strings.
     */
    public static class Order {
        public String order;
        public String date_display;
        public String points_display;
        public String state;
    }

    public static class Discount {
        public String code;
        public String value;
        public String date_add_display;
        public String date_from_display;
        public String date_to_display;
        public String state;
        public String details;
    }
}
