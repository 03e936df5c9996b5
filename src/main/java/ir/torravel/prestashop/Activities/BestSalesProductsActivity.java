/*
 * Shows the top-selling products in a paged list: onCreate picks the layout by app type, runs the
 * matching base setup (initCustom or init), then requests the first page. getAction overrides
 * ProductListOnDemand to name the server action that returns these products.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.ProductListOnDemand;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class BestSalesProductsActivity  extends ProductListOnDemand
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);
        if (G.isCustomApp())
        {
            setContentView(R.layout.common_product_list_custom);
            initViewsCustom(CustomActivityType.ProductList, Tr.trans("Top sellers"), "best_sales_products");
            super.initCustom();
        }
        else
        {
            setContentView(R.layout.common_product_list);
            LayoutBuilder.setToolbarTitle(this,Tr.trans("Top sellers"));
            super.init();
        }
        // Called after the base setup on both paths, so the list views are already in place.
        requestFirstPage();
    }

    /**
     * Name of the server action for this list.
     */
    @Override
    public String getAction()
    {
        return "get_best_sales_products";
    }
}
