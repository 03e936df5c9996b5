/*
 * Shows the product list of one manufacturer. The id, name and image come from the intent extras.
 * The inherited ProductListOnDemand loads the pages using the action
 * "get_products_by_manufacturer" and the id from getData. Each loaded page updates the title, and
 * the first page whose description is not blank adds an info button that opens the description in
 * a WebViewActivity.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.ProductListOnDemand;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.HashMap;
import java.util.Objects;

public class ManufacturerActivity extends ProductListOnDemand
{
    private String id_manufacturer;
    private String name;
    private String image;
    private boolean descriptionsInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);

        // The extras must be read before the layout branch, which uses the name for the title and
        // the image for the breadcrumb.
        initExtras();

        if (G.isCustomApp())
        {
            setContentView(R.layout.common_product_list_custom);
            initViewsCustom(CustomActivityType.ProductList, name);
            setBreadCrumbImage(image, false, false);
            super.initCustom();
        }
        else
        {
            setContentView(R.layout.common_product_list);
            LayoutBuilder.setToolbarTitle(this, name);
            super.init();
        }

        requestFirstPage();
    }

    private void initExtras()
    {
        // Starting this activity without extras makes requireNonNull throw, so callers must always
        // pass at least the manufacturer id.
        Bundle bundle = Objects.requireNonNull(getIntent().getExtras());
        id_manufacturer = bundle.getString("id_manufacturer");
        name = bundle.getString("name");
        image = bundle.getString("image");
    }

    @Override
    protected HashMap<String, String> getData()
    {
        HashMap<String, String> data = new HashMap<>();
        data.put("id_manufacturer", id_manufacturer);
        return data;
    }

    @Override
    protected void processDescriptions(ProductCore.GetProductListData data)
    {
        // The title is updated from each response, while the description button below is set up
        // only once.
        LayoutBuilder.setToolbarTitle(this, data.name);

        if (descriptionsInitialized)
        {
            return;
        }

        descriptionsInitialized = true;

        if (!ToolsCore.isNullOrWhiteSpace(data.description))
        {
            CustomButton btnDesc = findViewById(R.id.commonProductListActionsButtonInfo);
            // The button is used only when the current layout contains it; otherwise the
            // description is ignored, although the flag is already set.
            if (btnDesc != null)
            {
                btnDesc.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
                btnDesc.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
                btnDesc.setVisibility(View.VISIBLE);
                btnDesc.setOnClickListener(v -> gotoWebViewActivity(data.name, data.description));
            }
        }
    }

    private void gotoWebViewActivity(String title, String html)
    {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("html", html);
        intent.putExtra("title", title);

        startActivity(intent);
    }

    @Override
    protected String getAction()
    {
        return "get_products_by_manufacturer";
    }
}
