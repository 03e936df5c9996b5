/*
 * Lists new products through the inherited paged loader, which uses the action "get_new_products".
 * The screen is titled "New products" in both the custom and the classic layout.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.ProductListOnDemand;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class NewProductsActivity extends ProductListOnDemand
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);

        if (G.isCustomApp())
        {
            setContentView(R.layout.common_product_list_custom);
            // The extra "new_products" argument goes only to the custom header setup.
            initViewsCustom(CustomActivityType.ProductList, Tr.trans("New products"), "new_products");
            super.initCustom();
        }
        else
        {
            setContentView(R.layout.common_product_list);
            LayoutBuilder.setToolbarTitle(this, Tr.trans("New products"));
            super.init();
        }

        requestFirstPage();
    }

    @Override
    public String getAction()
    {
        return "get_new_products";
    }
}
