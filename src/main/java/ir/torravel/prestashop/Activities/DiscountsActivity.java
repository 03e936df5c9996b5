/*
 * Shows the current customer's cart rules as a vertical list and lets one be applied as a voucher.
 * The rule list and the title are static fields that must be set before the activity starts.
 * onCreate closes the activity at once when the list is missing or empty. Applying a rule posts
 * its code as an add_discount request. The reply comes back through requestCompleted and either
 * shows errors or moves on to the first order step with the returned cart.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.DiscountsAdapter;
import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.ProductSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CartRuleCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class DiscountsActivity extends ProductSupportActivity {
    private RecyclerView recyclerView;

    /**
     * Static, so it outlives any single instance and is shared by every DiscountsActivity;
     * onCreate reads whatever was last stored here.
     */
    static CartRuleCore.GetCustomerCartRulesResponse response;
    static String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutBuilder.setLayoutDirection(this);

        if (G.isCustomApp()) {
            setContentView(R.layout.common_recycler_view_custom);
            initViewsCustom(BaseActivity.CustomActivityType.List, title);

            setBreadCrumbImageForAccountOption("discount");
        } else {
            setContentView(R.layout.common_recycler_view);

            LayoutBuilder.setToolbarTitle(this, title);
        }

        // Runs after setContentView, so the recycler view already exists when initViews looks it
        // up.
        processResponse();
    }

    private void processResponse() {
        // A missing level or an empty list closes the screen without building anything;
        // initAdapter relies on cart_rules being non-null past this point.
        if (response == null || response.data == null || response.data.cart_rules == null || response.data.cart_rules.size() == 0) {
            finish();
            return;
        }

        initViews();
        initAdapter();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.commonRecyclerView);
    }

    private void initAdapter() {
        DiscountsAdapter discountsAdapter = new DiscountsAdapter(this, response.data.cart_rules);
        recyclerView.setAdapter(discountsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    }

    /**
     * Sends only the rule's code under the discount_name key and keeps the request token in
     * activeToken.
     */
    public void useVoucher(CartRuleCore.CartRule cartRule) {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("discount_name", cartRule.code);
        activeToken = NetworkClass.sendRequestSimple(this, "add_discount", postData);
    }
    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // The base class checks the reply first; when it returns false, the reply is dropped and
        // false is passed on.
        if (!super.requestCompleted(success, token, action, response)) return false;

        if ("add_discount".equals(action)) {
            requestCompletedAddDiscount(response);
        }

        return true;
    }
    /**
     * Errors are checked at two levels, first the outer response and then its data. A null at
     * either level is reported as a generic failure. Only an error-free cart goes on to
     * gotoOrderStep1Activity.
     */
    private void requestCompletedAddDiscount(String jsonString) {
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(jsonString, OrderCore.GetCartResponse.class);

        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (response.data == null) {
            ToolsCore.operationFailed();
        } else if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
        } else {
            gotoOrderStep1Activity(response);
        }
    }
}
