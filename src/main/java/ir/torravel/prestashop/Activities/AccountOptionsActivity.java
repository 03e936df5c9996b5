/*
 * Shows the signed-in customer's account screen: a header with the customer's display name and
 * identity taken from the cookie, and a vertical list of account options taken from the
 * configuration. The goto methods either open a screen at once (identity, password) or send a
 * named request and store the caller's title under that action name. requestCompleted routes each
 * reply by action name to a handler that decodes the JSON and checks the outer and inner error
 * flags. On success the handler passes the title and decoded response to the target activity
 * through its static fields, then starts it. Logout asks for confirmation and finishes with
 * RESULT_OK.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.AccountOptionsAdapter;
import ir.torravel.prestashop.Adapters.AccountOptionsAdapterCustom;
import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.MyItemDecoration;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.KeyuppsavedcartsCore;
import ir.torravel.prestashop.Modules.LoyaltyCore;
import ir.torravel.prestashop.Modules.PrepaymentCore;
import ir.torravel.prestashop.Modules.ReferralbyphoneCore;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.CartRuleCore;
import ir.torravel.prestashop.R;

public class AccountOptionsActivity extends RequestSupportActivity {
    /**
     * Header label, bound to a different view id in each layout; initViews or initViewsCustom must
     * assign it before setInfo runs, or setInfo fails on a null view.
     */
    private TextView labelInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is chosen before any findViewById call, so processAccountOptions and setInfo
        // run last, when the views of whichever layout was inflated exist.
        LayoutBuilder.setLayoutDirection(this);
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_account_options_custom);
            this.initViewsCustom(BaseActivity.CustomActivityType.Account);

        }
        else {
            setContentView(R.layout.activity_account_options);
            LayoutBuilder.setToolbarTitle(this, Tr.trans("Manage account"));
            this.initViews();

        }
        this.processAccountOptions();
        this.setInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any child started for a result that returns
        // RESULT_OK refreshes the header; in this class only gotoIdentity starts one.
        if (resultCode != RESULT_OK)
            return;
        this.setInfo();
    }

    private void initViews() {
        labelInfo = findViewById(R.id.accountOptionsLabelInfo);
        // Both colors come from the configuration as strings and are converted to color ints by
        // ToolsCore.fromHtml.
        labelInfo.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        labelInfo.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
    }
    @Override
    protected void initViewsCustom(BaseActivity.CustomActivityType customActivityType) {
        // The custom layout gets its title through the base initViewsCustom, while the standard
        // layout sets it on the toolbar in onCreate.
        super.initViewsCustom(customActivityType, Tr.trans("Manage account"));
        labelInfo = findViewById(R.id.activityAccountOptionsHeaderUserInfo);
        labelInfo.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.header_inner_pages_fg));
    }

    private void setInfo() {
        CookieCore.Cookie cookie = G.getCookie();
        // Builds two lines joined by CRLF; for example, a display value "A B" and an identity
        // "a@b" give "A B" on the first line and "a@b" on the second.
        String infoText = cookie.context_customer_display
                + "\r\n" + cookie.context_customer_identity;
        labelInfo.setText(infoText);
    }

    private void processAccountOptions() {
        // With a null or empty option list the method returns before touching the RecyclerView, so
        // no adapter is attached and, in the standard layout, the icon's visibility is left as the
        // layout declares it.
        if (G.getConfiguration().account_options == null)
            return;
        if (G.getConfiguration().account_options.size() == 0)
            return;

        RecyclerView accountOptionsRecyclerView = findViewById(R.id.accountOptionsRecyclerView);
        RecyclerView.Adapter adapter;
        if(G.isCustomApp()) {
            adapter = new AccountOptionsAdapterCustom(this, G.getConfiguration().account_options);
            // getDimension returns pixels as a float; the cast truncates it to a whole pixel count
            // before it is passed to the decoration.
            int footerHeight = (int) getResources().getDimension(R.dimen.custom_app_footer_height);
            accountOptionsRecyclerView.addItemDecoration(new MyItemDecoration(1, 0, footerHeight));
        }else {
            adapter = new AccountOptionsAdapter(this, G.getConfiguration().account_options);
            ImageView accountOptionsIconImageView = findViewById(R.id.accountOptionsIconImageView);
            // The icon is shown only when the configuration has an account_icon with a non-empty
            // url; otherwise it is set to GONE so it takes no space.
            if (G.getConfiguration().account_icon != null && !ToolsCore.isNullOrEmpty(G.getConfiguration().account_icon.url)) {
                ImageClass.loadImage(this, G.getConfiguration().account_icon.url, accountOptionsIconImageView);
                accountOptionsIconImageView.setVisibility(View.VISIBLE);
                accountOptionsIconImageView.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
            }
            else {
                accountOptionsIconImageView.setVisibility(View.GONE);
            }
        }


        // Item changes will not change the RecyclerView's own size, which lets it skip
        // re-measuring itself when the adapter changes.
        accountOptionsRecyclerView.setHasFixedSize(true);
        accountOptionsRecyclerView.setAdapter(adapter);
        accountOptionsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

    }

    @Override
    public void gotoAddresses(String parent) {
        // The returned token is kept in activeToken, and the title is stored under the action
        // name; requestCompleted later passes that same name as method to the handler, so the key
        // here, the switch case and the handler's lookup must all match.
        activeToken = NetworkClass.sendRequestSimple(this, "get_customer_addresses", null);
        mapChildrenActivitiesTitles.put("get_customer_addresses", parent);
    }

    @Override
    public void gotoIdentity(String parentTitle) {
        // The title reaches the child through a static field set before the intent is started, not
        // through an intent extra.
        IdentityActivity.title = parentTitle;
        Intent intent = new Intent(this, IdentityActivity.class);
        // Started for a result so that a RESULT_OK return triggers setInfo in onActivityResult and
        // the header shows updated customer details.
        this.startActivityForResult(intent, 1);
    }

    @Override
    public void gotoDiscount(String parent) {
        activeToken = NetworkClass.sendRequestSimple(this, "get_customer_cart_rules", null);
        mapChildrenActivitiesTitles.put("get_customer_cart_rules", parent);
    }

    @Override
    public void gotoPassword(String parent) {
        // Started without a result, so returning from the password screen does not refresh the
        // header.
        PasswordActivity.title = parent;
        Intent intent = new Intent(this, PasswordActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void gotoModuleReferralbyphone(String parent){
        activeToken = NetworkClass.sendRequestSimple(this, "get_referralbyphone", null);
        mapChildrenActivitiesTitles.put("get_referralbyphone", parent);
    }

    @Override
    public void gotoModuleLoyalty(String parent){
        activeToken = NetworkClass.sendRequestSimple(this, "get_loyalty", null);
        mapChildrenActivitiesTitles.put("get_loyalty", parent);
    }

    @Override
    public void gotoModulePrepayment(String parent){
        activeToken = NetworkClass.sendRequestSimple(this, "get_prepayment", null);
        mapChildrenActivitiesTitles.put("get_prepayment", parent);
    }

    @Override
    public void gotoModuleKeyuppsavedcarts(String parent){
        activeToken = NetworkClass.sendRequestSimple(this, "get_keyuppsavedcarts", null);
        mapChildrenActivitiesTitles.put("get_keyuppsavedcarts", parent);
    }

    @Override
    public void gotoModuleKfaSupport(String parent) {
        activeToken = NetworkClass.sendRequestSimple(this, "get_kfasupport_threads", null);
        mapChildrenActivitiesTitles.put("get_kfasupport_threads", parent);
    }

    @Override
    public void logout() {
        // The listener is handed to the yes/no dialog; when it runs it calls CookieCore.logout,
        // shows a notice, and returns the launching intent with RESULT_OK before finishing, so the
        // caller can react to the logout.
        DialogInterface.OnClickListener logoutlistener = (dialog, which) -> {
            CookieCore.logout();
            ToolsCore.displayInfo(Tr.trans("You have been logged out."));
            setResult(RESULT_OK, getIntent());
            finish();
        };
        ToolsCore.showDialogYesNo(this, Tr.trans("Are you sure you want to log out?"), logoutlistener);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // When the base handling returns false, this method returns false without dispatching to
        // any handler.
        if (!super.requestCompleted(success, token, action, response)) {
            return false;
        }
        // An action with no case here falls through and the method still returns true.
        switch (action) {
            case "get_customer_addresses":
                requestCompletedGetCustomerAddresses(response, action);
                break;

            case "get_customer_cart_rules":
                requestCompletedGetCustomerCartRules(response, action);
                break;
            case "get_referralbyphone":
                requestCompletedGetReferralbyphone(response, action);
                break;
            case "get_loyalty":
                requestCompletedGetLoyalty(response, action);
                break;
            case "get_prepayment":
                requestCompletedGetPrepayment(response, action);
                break;
            case "get_keyuppsavedcarts":
                requestCompletedGetKeyuppsavedcarts(response, action);
                break;
            case "get_kfasupport_threads":
                requestCompletedGetKfaSupportThread(response, action);
                break;
        }

        return true;
    }

    private void requestCompletedGetKeyuppsavedcarts(String jAnswer, String method) {
        // Each handler applies the same checks in this order: an undecodable reply gives a generic
        // failure, an outer error flag shows the server errors, a null data block gives a generic
        // failure, and an inner error flag shows the data errors; only after all pass does the
        // screen open.
        KeyuppsavedcartsCore.KeyuppsavedcartsResponse response = ToolsCore.jsonDecode(jAnswer, KeyuppsavedcartsCore.KeyuppsavedcartsResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        if (response.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        // A null or empty cart list shows the server's empty_message instead of opening an empty
        // list screen.
        if ((response.data.carts == null) || (response.data.carts.size() == 0)) {
            ToolsCore.displayInfo(response.data.empty_message);
            return;
        }
        // The title comes from the map filled by gotoModuleKeyuppsavedcarts; without that entry
        // the lookup yields null.
        KeyuppsavedcartsActivity.title = mapChildrenActivitiesTitles.get(method);
        KeyuppsavedcartsActivity.response = response;
        Intent intent = new Intent(this, KeyuppsavedcartsActivity.class);
        this.startActivity(intent);
    }

    private void requestCompletedGetKfaSupportThread(String jAnswer, String method) {
        Intent intent = new Intent(this, KfaSupportThreadActivity.class);
        this.startActivity(intent);
    }

    private void requestCompletedGetPrepayment(String jAnswer, String method) {
        PrepaymentCore.PrepaymentResponse response = ToolsCore.jsonDecode(jAnswer, PrepaymentCore.PrepaymentResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        if (response.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        // Unlike the saved carts and loyalty handlers, there is no empty-list check here, so the
        // screen opens whenever both error checks pass.
        PrepaymentActivity.title = mapChildrenActivitiesTitles.get(method);
        PrepaymentActivity.response = response;
        Intent intent = new Intent(this, PrepaymentActivity.class);
        this.startActivity(intent);
    }

    private void requestCompletedGetLoyalty(String jAnswer, String method) {
        LoyaltyCore.GetLoyaltyResponse response = ToolsCore.jsonDecode(jAnswer, LoyaltyCore.GetLoyaltyResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        if (response.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        // An empty or missing orders list shows empty_message and does not open the loyalty
        // screen.
        if ((response.data.orders == null) || (response.data.orders.size() == 0)) {
            ToolsCore.displayInfo(response.data.empty_message);
            return;
        }
        LoyaltyActivity.title = mapChildrenActivitiesTitles.get(method);
        LoyaltyActivity.response = response;
        Intent intent = new Intent(this, LoyaltyActivity.class);
        this.startActivity(intent);
    }

    private void requestCompletedGetReferralbyphone(String jAnswer, String method) {
        ReferralbyphoneCore.GetReferralbyphoneResponse response = ToolsCore.jsonDecode(jAnswer, ReferralbyphoneCore.GetReferralbyphoneResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        if (response.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        // The referral screen opens whenever both error checks pass, with no check on list
        // contents.
        ReferralbyphoneActivity.title = mapChildrenActivitiesTitles.get(method);
        ReferralbyphoneActivity.response = response;
        Intent intent = new Intent(this, ReferralbyphoneActivity.class);
        this.startActivity(intent);
    }

    private void requestCompletedGetCustomerAddresses(String jAnswer, String method) {
        AddressCore.GetAddressesResponse getCustomerAddressesResponse = ToolsCore.jsonDecode(jAnswer, AddressCore.GetAddressesResponse.class);
        if (getCustomerAddressesResponse == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (getCustomerAddressesResponse.hasError) {
            ToolsCore.displayErrors(this, getCustomerAddressesResponse.errors);
            return;
        }
        if (getCustomerAddressesResponse.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (getCustomerAddressesResponse.data.hasError) {
            ToolsCore.displayErrors(this, getCustomerAddressesResponse.data.errors);
            return;
        }
        // The addresses screen opens even when the customer has no addresses; that case is left to
        // AddressesActivity.
        AddressesActivity.title = mapChildrenActivitiesTitles.get(method);
        AddressesActivity.response = getCustomerAddressesResponse;
        Intent intent = new Intent(this, AddressesActivity.class);
        this.startActivity(intent);
    }

    private void requestCompletedGetCustomerCartRules(String jAnswer, String method) {
        CartRuleCore.GetCustomerCartRulesResponse getCustomerCartRulesResponse = ToolsCore.jsonDecode(jAnswer, CartRuleCore.GetCustomerCartRulesResponse.class);
        if (getCustomerCartRulesResponse == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (getCustomerCartRulesResponse.hasError) {
            ToolsCore.displayErrors(this, getCustomerCartRulesResponse.errors);
            return;
        }
        if (getCustomerCartRulesResponse.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (getCustomerCartRulesResponse.data.hasError) {
            ToolsCore.displayErrors(this, getCustomerCartRulesResponse.data.errors);
            return;
        }
        // For cart rules the empty case shows data.message, not an empty_message field as the
        // module handlers do.
        if ((getCustomerCartRulesResponse.data.cart_rules == null) || (getCustomerCartRulesResponse.data.cart_rules.size() == 0)) {
            ToolsCore.displayInfo(getCustomerCartRulesResponse.data.message);
            return;
        }
        DiscountsActivity.title = this.mapChildrenActivitiesTitles.get(method);
        DiscountsActivity.response = getCustomerCartRulesResponse;
        Intent intent = new Intent(this, DiscountsActivity.class);
        this.startActivity(intent);
    }
}
