package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.HashMap;

/**
 * Core classes for Cart functionality in PrestaShop.
 * Holds what every cart step shares and the reply of adding a product to the cart.
 */
public class CartCore {

    // Data shared by the replies of the cart steps
    public static class CommonGetCartData extends DataCore {
        // Whether the cart can be saved as a pre-invoice (saved carts module)
        public byte keyuppsavedcarts_can_add;
        // Text of the save button
        public String keyuppsavedcarts_add_text;
        // Label of the name prompt
        public String keyuppsavedcarts_add_prompt;

        public CommonGetCartData() {
            super();
            keyuppsavedcarts_can_add = 0;
            keyuppsavedcarts_add_text = keyuppsavedcarts_add_prompt = null;
        }
    }

    // Response for adding a product to the cart
    public static class AddToCartResponse extends ResponseCore {
        public AddToCartData data;
    }

    public static class AddToCartData extends DataCore {
        // 0 shows the layer cart, 1 the message, 2 opens the cart
        public int action;
        // Image of the added product by image type
        public HashMap<String, ImageCore.Image> cover;
        public String primary_title;
        public String primary_display;
        public String secondary_title;
        public String secondary_display;
    }
}
