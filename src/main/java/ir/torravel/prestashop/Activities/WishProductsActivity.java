/*
 * Lists the user's wishlist products from a response that the caller places in the static field
 * before starting this screen, or shows an empty message with a Back button. Deleting an item asks
 * for confirmation, remembers its position and sends a remove_wish_product request. The completion
 * callback checks the reply, and only on success removes the item from the shared list, then
 * either updates the adapter or switches to the empty view.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.MyProductsAdapter;
import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.ProductSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.WishProduct;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class WishProductsActivity extends ProductSupportActivity {
    /**
     * Static, so it must be assigned before launch; it is read here and modified by afterRemove.
     * title is handed over the same way.
     */
    public static WishProduct.GetWishProductsResponse response;
    public static String title;

    private RecyclerView recyclerView;
    private LinearLayout emptyContainer;
    private MyProductsAdapter adapter;
    /**
     * Position of the most recently confirmed removal, kept until requestCompletedWishProduct
     * reports success; a second confirmation before then replaces it.
     */
    private int removedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);

        if (G.isCustomApp()) {
            setContentView(R.layout.common_recycler_view_custom);
            initViewsCustom(BaseActivity.CustomActivityType.List, title);
            setBreadCrumbImageForAccountOption("wishlist");
        } else {
            setContentView(R.layout.common_recycler_view);
            LayoutBuilder.setToolbarTitle(this, title);
        }

        // Runs after setContentView because it looks up views in the chosen layout.
        processResponse();
    }

    private void processResponse() {
        // Missing data closes the screen at once rather than showing an empty list.
        if (
                response == null
                        || response.data == null
                        || response.data.products == null
        ) {
            finish();
            return;
        }

        // Views are set up in both branches so the empty view can still be shown later, when the
        // last item is removed.
        initViews();

        if (response.data.products.size() == 0) {
            switchToEmptyView();
        } else {
            initAdapter();
        }
    }


    /*
     * Init
     * */

    private void initViews() {
        emptyContainer = findViewById(R.id.emptyViewContainer);
        recyclerView = findViewById(R.id.commonRecyclerView);

        LayoutBuilder.initDefaultLabel(
                (TextView) findViewById(R.id.emptyViewLabel),
                response.data.empty_message
        );

        CustomButton emptyViewButton = findViewById(R.id.emptyViewButton);
        emptyViewButton.setText(Tr.trans("Back"));
        LayoutBuilder.setDefaultButtonShape(emptyViewButton, true);

        emptyViewButton.setOnClickListener(v -> finish());
    }

    private void initAdapter() {
        adapter = new MyProductsAdapter(this, response.data.products);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void switchToEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void removeMyProduct(int id, int idProductAttribute, String name, int position) {
        ToolsCore.showDialogYesNo(this,
                String.format(Tr.trans("Delete \"%s\"?"), name),
                (dialog, which) -> {
                    removedPosition = position;

                    final HashMap<String, String> params = new HashMap<>();
                    params.put("id_product", String.valueOf(id));
                    params.put("id_product_attribute", String.valueOf(idProductAttribute));

                    // The returned token is kept in the inherited activeToken; the reply arrives
                    // in requestCompletedWishProduct.
                    activeToken = NetworkClass.sendRequestSimple(this, "remove_wish_product", params);
                }
        );
    }

    private void afterRemove() {
        // Removes from the same list the adapter was built with. For example, with one product
        // left, removing position 0 leaves size 0, so the empty view is shown instead of notifying
        // the adapter.
        response.data.products.remove(removedPosition);

        if (response.data.products.size() == 0) {
            switchToEmptyView();
        } else {
            adapter.notifyItemRemoved(removedPosition);
        }
    }

    @Override
    protected void requestCompletedWishProduct(String response, String action) {
        // Here response is the raw reply text and shadows the static field. Errors are checked
        // both at the top level and inside data, and only a reply that passes every check removes
        // the item.
        WishProduct.SwitchWishProductResponse swpr = ToolsCore.jsonDecode(response, WishProduct.SwitchWishProductResponse.class);

        if (swpr == null) {
            ToolsCore.operationFailed();
        } else if (swpr.hasError) {
            ToolsCore.displayErrors(this, swpr.errors);
        } else if (swpr.data == null) {
            ToolsCore.operationFailed();
        } else if (swpr.data.hasError) {
            ToolsCore.displayErrors(this, swpr.data.errors);
        } else {
            afterRemove();
            ToolsCore.displayInfo(swpr.data.message);
        }
    }

}
