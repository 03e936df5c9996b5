package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;

/**
 * Product alerts: the products the customer waits for to be in stock again.
 */
public class ProductAlert {
    public static class GetAlertsResponse extends ResponseCore {
        public GetAlertsData data = null;
    }

    public static class GetAlertsData extends DataCore {
        public ArrayList<ProductCore.CartProduct> products = null;
    }

    // Reply of adding or removing one product
    public static class SwitchAlertResponse extends ResponseCore {
        public SwitchAlertData data = null;
    }

    public static class SwitchAlertData extends DataCore {
        public int id_product_attribute = 0;
    }
}
