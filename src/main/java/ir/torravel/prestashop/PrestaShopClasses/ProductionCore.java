package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.ToolsCore;

/**
 * What a product and each of its combinations share: prices, stock and availability date.
 * ProductPageActivity shows either one through this type.
 */
public class ProductionCore {
    // Prices as display text
    public String price_display;
    public String old_price_display;
    public String reduction_display;
    public String unit_price_display;
    public String ecotax_price_display;
    // Stock
    public int quantity;
    public String quantity_display;
    public int minimal_quantity;
    // 0 or less means no upper bound
    public int maximum_quantity;
    public int quantity_step;
    // Date from which an out-of-stock item can be had again
    public byte can_display_availability_date;
    public String availability_date_display;
    // Loyalty points text
    public String loyalty;

    public ProductionCore() {
        price_display = old_price_display = reduction_display = unit_price_display = ecotax_price_display = null;
        quantity = minimal_quantity = maximum_quantity = quantity_step = 0;
        quantity_display = availability_date_display = loyalty = null;
        can_display_availability_date = 0;
    }

    // Out of stock, with a date when it will be available
    public boolean isComingSoon() {
        return quantity <= 0 && !ToolsCore.isNullOrEmpty(availability_date_display);
    }
}
