/*
 * Holds the wish-list replies. The list reply gives the products as ProductCore.CartProduct, and
 * the switch reply gives only the combination id it acted on.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;

/**
 * Wish list of the customer.
 */
public class WishProduct {
    public static class GetWishProductsResponse extends ResponseCore {
        public GetWishProductsData data = null;
    }

    public static class GetWishProductsData extends DataCore {
        public ArrayList<ProductCore.CartProduct> products = null;
    }

    // Reply of adding or removing one product
    public static class SwitchWishProductResponse extends ResponseCore {
        public SwitchWishProductData data = null;
    }

    /**
     * Same shape as the switch reply of ProductAlert.
     */
    public static class SwitchWishProductData extends DataCore {
        public int id_product_attribute = 0;
    }
}
