/*
 * Lists the products matching a search query passed in the "query" extra, using the
 * ProductListOnDemand base with the "search" action and a search_query parameter. The title is the
 * translated word "Search" plus the query. The activity then picks the custom or standard layout
 * and requests the first page.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.ProductListOnDemand;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.HashMap;
import java.util.Objects;

public class SearchResultActivity extends ProductListOnDemand {
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutBuilder.setLayoutDirection(this);

        // The query must be read before building the title; for the query shoes the format yields
        // "Search: shoes" in the default language.
        initExtras();

        String title = String.format("%s: %s", Tr.trans("Search"), this.query);

        if (G.isCustomApp()) {
            setContentView(R.layout.common_product_list_custom);
            initViewsCustom(BaseActivity.CustomActivityType.ProductList, title, "search");
            super.initCustom();
        } else {
            setContentView(R.layout.common_product_list);
            LayoutBuilder.setToolbarTitle(this, title);
            super.init();
        }

        // The first page is requested only after init or initCustom has set up the list.
        requestFirstPage();
    }

    private void initExtras() {
        // requireNonNull throws when the intent carries no extras, so callers must supply the
        // "query" extra.
        query = Objects.requireNonNull(getIntent().getExtras()).getString("query");
    }

    @Override
    protected HashMap<String, String> getData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("search_query", query);

        return params;
    }

    @Override
    protected String getAction() {
        return "search";
    }
}
