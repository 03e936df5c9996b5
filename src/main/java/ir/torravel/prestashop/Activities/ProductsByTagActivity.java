/*
 * Lists the products that carry one tag by building on ProductListOnDemand. onCreate reads the
 * tag, chooses the custom or standard list layout, runs the matching base initialisation and
 * requests the first page. getData and getAction supply the tag parameter and the action name for
 * the list requests.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.ProductListOnDemand;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.HashMap;
import java.util.Objects;

public class ProductsByTagActivity extends ProductListOnDemand {

    private String tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);
        // The tag is read first because it also serves as the screen title.
        initExtras();
        if (G.isCustomApp()) {
            setContentView(R.layout.common_product_list_custom);
            initViewsCustom(BaseActivity.CustomActivityType.ProductList, tag, "tag");
            super.initCustom();
        } else {
            setContentView(R.layout.common_product_list);
            LayoutBuilder.setToolbarTitle(this, tag);
            super.init();
        }
        requestFirstPage();
    }

    private void initExtras() {
        // requireNonNull throws when the activity is started without extras. A missing "tag" key
        // still leaves tag null.
        Bundle bundle = Objects.requireNonNull(getIntent().getExtras());
        tag = bundle.getString("tag");
    }

    @Override
    protected HashMap<String, String> getData() {
        // Builds a fresh map on each call, with "tag" as its only key.
        HashMap<String, String> data = new HashMap<>();
        data.put("tag", tag);
        return data;
    }

    @Override
    public String getAction() {
        return "get_products_by_tag";
    }
}
