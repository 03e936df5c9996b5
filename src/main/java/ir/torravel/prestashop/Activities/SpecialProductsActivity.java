/*
 * Lists price-drop products through ProductListOnDemand, picking the custom or standard layout and
 * then requesting the first page.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.ProductListOnDemand;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class SpecialProductsActivity extends ProductListOnDemand {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutBuilder.setLayoutDirection(this);

        if (G.isCustomApp()) {
            setContentView(R.layout.common_product_list_custom);
            initViewsCustom(BaseActivity.CustomActivityType.ProductList, Tr.trans("Price drop"), "special_products");
            SpecialProductsActivity.super.initCustom();
        } else {
            setContentView(R.layout.common_product_list);
            LayoutBuilder.setToolbarTitle(this, Tr.trans("Price drop"));
            SpecialProductsActivity.super.init();
        }

        requestFirstPage();
    }

    /**
     * Only the action is overridden; getData is not, so the request uses whatever parameters the
     * base class supplies.
     */
    @Override
    public String getAction() {
        return "get_special_products";
    }
}
