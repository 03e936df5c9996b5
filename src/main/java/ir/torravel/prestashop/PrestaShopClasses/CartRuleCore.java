package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

/**
 * Core classes for CartRule functionality in PrestaShop.
 * Handles the vouchers of the customer.
 */
public class CartRuleCore {

    // A voucher of the customer
    public static class CartRule {
        // Code to enter in the cart
        public String code;
        public String name;
        public String quantity_display;
        public String discount_value;
        public String discount_minimum;
        public String date_to_display;
        // Gift product of the voucher, 0 when none
        public int gift_product_id;
        public int gift_product_id_attribute;
        public String gift_product_name;
    }

    // Response for getting the vouchers of the customer
    public static class GetCustomerCartRulesResponse extends ResponseCore {
        public GetCustomerCartRulesData data;
    }

    public static class GetCustomerCartRulesData extends DataCore {
        public ArrayList<CartRule> cart_rules;
    }
}
