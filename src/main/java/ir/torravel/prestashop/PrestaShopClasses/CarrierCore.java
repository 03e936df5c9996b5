package ir.torravel.prestashop.PrestaShopClasses;

/**
 * Carriers that can deliver the cart.
 */
public class CarrierCore {
    public static class Carrier {
        public int id_carrier;
        // Delivery option of the carrier, as sent back when it is chosen
        public String key;
        public String name;
        public String img;
        public String details;
        // Why the carrier can't be chosen, empty when it can
        public String error;
        public String shipping_display;
        public String total_shipping_display;
        public byte is_selected;
        // Whether the customer must pick the delivery location
        public byte need_location;
        public String pick_location_text;
    }
}
