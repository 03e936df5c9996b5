/*
 * Base activity that sends web-service requests through NetworkClass and keeps the token of the
 * one request whose reply it still wants in activeToken. requestCompleted routes each accepted
 * reply by request name to a handler. The handler decodes the JSON and either shows errors or
 * info, or passes the decoded response to a child activity through that activity's static fields
 * before starting it. The goto* methods send a request and record the child screen's title in
 * mapChildrenActivitiesTitles under the same request name. A wait dialog, built once and reused,
 * can abandon the pending request by clearing activeToken, so a late reply is then ignored. It
 * also drives a shared call-to-action panel (empty or retry) and a progress bar that subclasses
 * bind with initCallToActionViews.
 */
package ir.torravel.prestashop.Classes;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.AlertsActivity;
import ir.torravel.prestashop.Activities.ContactActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderHistoryActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.UpdateActivity;
import ir.torravel.prestashop.Activities.WishProductsActivity;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Interfaces.IRequestSupport;
import ir.torravel.prestashop.Modules.ProductAlert;
import ir.torravel.prestashop.Modules.WishProduct;
import ir.torravel.prestashop.PrestaShopClasses.ContactCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderHistoryCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class RequestSupportActivity
    extends BaseActivity
    implements IRequestSupport
{
    /**
     * Child screen titles keyed by request name, such as "get_alerts"; each goto* call overwrites
     * its entry and the matching handler reads it back with get, which yields null if no title was
     * ever recorded.
     */
    protected HashMap<String, String> mapChildrenActivitiesTitles = new HashMap<>();
    /**
     * Token of the only request whose reply is still accepted; null means every reply is ignored.
     * Each send overwrites it, so starting a new request makes replies to older ones fail the
     * check in requestCompleted.
     */
    protected String activeToken = null;
    /**
     * Created lazily on the first showWaitDialog call and reused afterwards; requestCompleted
     * dismisses it for every reply whose token matches.
     */
    private AlertDialog alertDialog;
    protected static final int CALL_TO_ACTION_MODE_EMPTY = 0;
    protected static final int CALL_TO_ACTION_MODE_RETRY = 1;
    /**
     * Set by switchToEmptyMode or switchToRetryMode to record which label and button pair the
     * panel is currently showing.
     */
    protected int callToActionMode;
    private ViewGroup callToActionContainer;
    private TextView callToActionLabel;
    protected CustomButton callToActionButton;
    /**
     * Shared progress view from the layout; it is hidden whenever the call-to-action panel is
     * shown.
     */
    protected View progressBar;

    /**
     * Revealing the panel also hides the progress bar, so a load that ends in an empty or error
     * state needs only this one call.
     */
    protected void showCallToActionView()
    {
        // These views stay null when the layout lacks the shared ids or initCallToActionViews was
        // never called, so each helper checks for null and then does nothing.
        if(callToActionContainer != null)
        {
            callToActionContainer.setVisibility(View.VISIBLE);
        }
        hideProgressBar();
    }

    protected void showProgressBar()
    {
        if(progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgressBar()
    {
        if(progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    protected void hideCallToActionView()
    {
        if(callToActionContainer != null)
        {
            callToActionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The mode is recorded first, even when the views are missing; the label and the button's text
     * and icon are then applied and the panel is shown.
     */
    protected void switchToEmptyMode(
        String label,
        String buttonText,
        String buttonIcon
    )
    {
        callToActionMode = CALL_TO_ACTION_MODE_EMPTY;
        if(callToActionLabel != null)
        {
            callToActionLabel.setText(label);
        }
        if(callToActionButton != null)
        {
            callToActionButton.setText(buttonText, buttonIcon);
        }

        showCallToActionView();
    }

    /**
     * Retry mode keeps the caller's label but always sets the button to the translated word
     * "Retry", with no icon.
     */
    protected void switchToRetryMode(String label)
    {
        callToActionMode = CALL_TO_ACTION_MODE_RETRY;
        if(callToActionLabel != null)
        {
            callToActionLabel.setText(label);
        }
        if(callToActionButton != null)
        {
            callToActionButton.setText(Tr.trans("Retry"));
        }

        showCallToActionView();
    }

    /**
     * Must run after the content view is set, because it looks up the shared ids in the current
     * layout; the label and button it finds are then given the default LayoutBuilder styling.
     */
    protected void initCallToActionViews()
    {
        callToActionContainer = findViewById(R.id.emptyViewContainer);
        callToActionLabel = findViewById(R.id.emptyViewLabel);
        callToActionButton = findViewById(R.id.emptyViewButton);
        progressBar = findViewById(R.id.commonProgressBar);

        LayoutBuilder.initDefaultLabel(callToActionLabel);
        LayoutBuilder.setDefaultButtonShape(callToActionButton, true);
    }


    //region Navigation
    public void gotoProductPage(
        int productId,
        String name
    )
    {
        // Passes 0 as the attribute id.
        gotoProductPage(productId, 0, name);
    }

    public void gotoProductPage(
        int productId,
        int productAttributeId,
        String name
    )
    {
        Intent i = new Intent(this, ProductPageActivity.class);
        i.putExtra("id_product", productId);
        i.putExtra("id_product_attribute", productAttributeId);
        // A null name is sent as an empty string, so the product page always receives a string
        // extra.
        i.putExtra("name", name == null ? "" : name);
        startActivity(i);
    }

    @Override
    public void gotoDiscount(String title)
    {
    }

    @Override
    public boolean onKeyLongPress(
        int keyCode,
        KeyEvent event
    )
    {
        // A long press on back from any screen other than MainActivity jumps to the main screen,
        // but only while MainActivity.alive is true. FLAG_ACTIVITY_CLEAR_TOP closes the activities
        // above an existing main screen instead of stacking a new copy.
        if(
            keyCode == KeyEvent.KEYCODE_BACK
                && !this.getClass().equals(MainActivity.class)
                && MainActivity.alive
        )
        {
            // Clearing the token drops any reply still pending for this screen, since the user is
            // leaving it.
            activeToken = null;
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // The toolbar up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch(menuItem.getItemId())
        {
            // The home item finishes the screen, but the call still falls through to super, whose
            // return value is what this method returns.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    //endregion Navigation

    @Override
    public boolean requestCompleted(
        boolean isSuccessful,
        String token,
        String request,
        String result
    )
    {
        // A reply is accepted only when its token equals activeToken. A reply to an older or
        // abandoned request, or any reply while activeToken is null, returns false at once with no
        // UI change, so the wait dialog is not dismissed.
        if(!(activeToken != null && activeToken.equals(token)))
        {
            return false;
        }

        // The dialog is dismissed before the outcome is checked, so both failures and successes
        // end the wait.
        if(alertDialog != null)
        {
            alertDialog.dismiss();
        }

        if(!isSuccessful)
        {
            // A failed request with a blank body shows the generic failure message; otherwise the
            // body itself is shown as the warning text.
            if(ToolsCore.isNullOrWhiteSpace(result))
            {
                ToolsCore.operationFailed();
            }
            else
            {
                ToolsCore.displayWarning(result);
            }
            return false;
        }

        // The body is decoded here as the common ResponseCore envelope, only to read the guest id;
        // each handler below decodes the same string again into its own type. JSON that cannot be
        // decoded returns false.
        ResponseCore response = ToolsCore.jsonDecode(result, ResponseCore.class);
        if(response == null)
        {
            ToolsCore.operationFailed();
            return false;
        }

        // The stored cookie's guest id is brought in step with the server's value before any
        // handler runs, and the cookie is written only when the id changed.
        if(G.getCookie().id_guest != response.context_id_guest)
        {
            G.getCookie().id_guest = response.context_id_guest;
            G.getCookie().write();
        }

        // Dispatch is by request name; a name not listed here is still accepted and returns true
        // after the guest-id update, with no further action.
        switch(request)
        {
            case "get_customer_orders":
                requestCompletedGetCustomerOrders(result);
                break;

            case "get_wish_products":
                requestCompletedGetWishProducts(result, request);
                break;

            case "get_version_info":
                requestCompletedGetVersionInfo(result);
                break;

            case "get_iprestapayment_orders":
                requestCompletedGetIprestapaymentOrders(result);
                break;

            case "get_alerts":
                requestCompletedGetAlerts(result, request);
                break;

            case "get_contact":
                requestCompletedGetContact(result, request);
                break;
        }

        return true;
    }


    //region WebService requests
    public void getVersionInfo()
    {
        // Replaces activeToken, so from now on only the version reply is handled.
        activeToken = NetworkClass.sendRequestSimple(
            this,
            "get_version_info",
            null
        );
    }

    //region WebService responses
    private void requestCompletedGetCustomerOrders(String result)
    {
        // Each handler checks in this order: undecodable body, top-level hasError, missing data,
        // data-level hasError, then empty content. Only when all checks pass is the decoded object
        // handed on; here a null or empty order list shows the server's message instead of opening
        // the history screen.
        OrderHistoryCore.GetOrdersResponse response =
            ToolsCore.jsonDecode(result, OrderHistoryCore.GetOrdersResponse.class);
        if(response == null)
        {
            ToolsCore.operationFailed();
            return;
        }

        if(response.hasError)
        {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }

        if(response.data == null)
        {
            ToolsCore.operationFailed();
        }
        else if(response.data.hasError)
        {
            ToolsCore.displayErrors(this, response.data.errors);
        }
        else if(response.data.orders == null || response.data.orders.size() == 0)
        {
            ToolsCore.displayInfo(response.data.message);
        }
        else
        {
            // The response is passed through a static field, not the Intent, so it must be
            // assigned before startActivity.
            OrderHistoryActivity.response = response;
            Intent i = new Intent(this, OrderHistoryActivity.class);
            startActivity(i);
        }
    }

    /**
     * Same flow as the customer orders handler; both open OrderHistoryActivity, and each
     * overwrites the same static response.
     */
    private void requestCompletedGetIprestapaymentOrders(String result)
    {
        OrderHistoryCore.GetOrdersResponse response =
            ToolsCore.jsonDecode(result, OrderHistoryCore.GetOrdersResponse.class);
        if(response == null)
        {
            ToolsCore.operationFailed();
            return;
        }

        if(response.hasError)
        {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }

        if(response.data == null)
        {
            ToolsCore.operationFailed();
        }
        else if(response.data.hasError)
        {
            ToolsCore.displayErrors(this, response.data.errors);
        }
        else if(response.data.orders == null || response.data.orders.size() == 0)
        {
            ToolsCore.displayInfo(response.data.message);
        }
        else
        {
            OrderHistoryActivity.response = response;
            Intent i = new Intent(this, OrderHistoryActivity.class);
            startActivity(i);
        }
    }

    /**
     * action is the request name and selects this screen's title from mapChildrenActivitiesTitles.
     * An empty product list shows data.empty_message rather than opening an empty screen.
     */
    private void requestCompletedGetWishProducts(
        String result,
        String action
    )
    {
        WishProduct.GetWishProductsResponse response =
            ToolsCore.jsonDecode(result, WishProduct.GetWishProductsResponse.class);
        if(response == null)
        {
            ToolsCore.operationFailed();
            return;
        }

        if(response.hasError)
        {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }

        if(response.data == null)
        {
            ToolsCore.operationFailed();
        }
        else if(response.data.hasError)
        {
            ToolsCore.displayErrors(this, response.data.errors);
        }
        else if(response.data.products == null || response.data.products.size() == 0)
        {
            ToolsCore.displayInfo(response.data.empty_message);
        }
        else
        {
            // Both static fields are set before startActivity, so they are in place when the new
            // screen is created.
            WishProductsActivity.title = mapChildrenActivitiesTitles.get(action);
            WishProductsActivity.response = response;

            Intent i = new Intent(this, WishProductsActivity.class);
            startActivity(i);
        }
    }

    /**
     * Same checks as the wish list handler, with the title stored under "get_alerts".
     */
    private void requestCompletedGetAlerts(
        String result,
        String action
    )
    {
        ProductAlert.GetAlertsResponse response =
            ToolsCore.jsonDecode(result, ProductAlert.GetAlertsResponse.class);
        if(response == null)
        {
            ToolsCore.operationFailed();
            return;
        }

        if(response.hasError)
        {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }

        if(response.data == null)
        {
            ToolsCore.operationFailed();
        }
        else if(response.data.hasError)
        {
            ToolsCore.displayErrors(this, response.data.errors);
        }
        else if(response.data.products == null || response.data.products.size() == 0)
        {
            ToolsCore.displayInfo(response.data.empty_message);
        }
        else
        {
            AlertsActivity.title = mapChildrenActivitiesTitles.get(action);
            AlertsActivity.response = response;

            Intent i = new Intent(this, AlertsActivity.class);
            startActivity(i);
        }
    }

    /**
     * Unlike the list handlers, this one has no empty-content check: any data without errors opens
     * ContactActivity.
     */
    private void requestCompletedGetContact(
        String result,
        String action
    )
    {
        ContactCore.GetContactResponse response =
            ToolsCore.jsonDecode(result, ContactCore.GetContactResponse.class);
        if(response == null)
        {
            ToolsCore.operationFailed();
            return;
        }

        if(response.hasError)
        {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }

        if(response.data == null)
        {
            ToolsCore.operationFailed();
        }
        else if(response.data.hasError)
        {
            ToolsCore.displayErrors(this, response.data.errors);
        }
        else
        {
            ContactActivity.title = mapChildrenActivitiesTitles.get(action);
            ContactActivity.response = response;

            Intent i = new Intent(this, ContactActivity.class);
            startActivity(i);
        }
    }

    /**
     * Every failure path returns early. A null version_info means there is no newer version,
     * reported as a message translated by the response's own translate method; otherwise
     * UpdateActivity receives the whole response.
     */
    private void requestCompletedGetVersionInfo(String result)
    {
        WebServiceCore.GetShopInfoResponse response =
            ToolsCore.jsonDecode(result, WebServiceCore.GetShopInfoResponse.class);
        if(response == null)
        {
            ToolsCore.operationFailed();
            return;
        }

        if(response.hasError)
        {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }

        if(response.data == null)
        {
            ToolsCore.operationFailed();
            return;
        }
        else if(response.data.hasError)
        {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }

        if(response.data.version_info == null)
        {
            ToolsCore.displayInfo(response.data.translate("You are using latest version of this application."));
        }
        else
        {
            UpdateActivity.response = response;
            startActivity(new Intent(this, UpdateActivity.class));
        }
    }
    //endregion WebService responses
    //endregion WebService requests

    void showWaitDialog()
    {
        // The dialog is built and styled once from G's loading configuration and then only
        // re-shown, so configuration changes made after the first call do not affect it.
        if(alertDialog == null)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RequestSupportActivity.this);

            View dialogView = getLayoutInflater().inflate(R.layout.wait_dialog, null);
            dialogBuilder.setView(dialogView);

            alertDialog = dialogBuilder.create();

            ConfigurationCore.Loading conf = G.getConfiguration().loading;

            // An empty configured background falls back to a fixed default color.
            String bgColor =
                ToolsCore.isNullOrEmpty(conf.bg) ?
                    "#FFFFFF" : conf.bg;

            // The container gets a rounded shape with 16dp corners, wrapped in a shadow drawable.
            View v = dialogView.findViewById(R.id.waitDialogContainer);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(ToolsCore.fromHtml(bgColor).intValue());
            shape.setCornerRadius(ToolsCore.dpToPx(16));

            v.setBackground(
                GraphicHelper.createShadows(
                    shape, 0, 8, ToolsCore.dpToPx(16), 1,
                    2, 0, 0, true
                )
            );

            // show_image and show_progress_bar are int flags: 0 hides that part, and any other
            // value keeps it.
            if(conf.show_image == 0)
            {
                ((ImageView) dialogView.findViewById(R.id.waitDialogImageView))
                    .setVisibility(View.GONE);
            }

            final ProgressBar progressBar = dialogView.findViewById(R.id.waitDialogProgressBar);
            if(conf.show_progress_bar == 0)
            {
                progressBar.setVisibility(View.GONE);
            }
            else
            {
                // Tinting is posted to the progress bar's message queue and runs later; a null
                // indeterminate drawable is left untinted. SRC_IN recolors the drawable to
                // progress_bar_color while keeping its shape.
                progressBar.post(
                    () ->
                    {
                        Drawable drawable = progressBar.getIndeterminateDrawable();
                        if(drawable != null)
                        {
                            drawable.setColorFilter(
                                ToolsCore.fromHtml(conf.progress_bar_color).intValue(),
                                PorterDuff.Mode.SRC_IN
                            );

                            progressBar.setIndeterminateDrawable(drawable);
                        }
                    }
                );
            }

            final TextView textView = dialogView.findViewById(R.id.waitDialogTextView);
            // Empty text hides the label; otherwise the text is shown in the fg color.
            if(ToolsCore.isNullOrEmpty(conf.text))
            {
                textView.setVisibility(View.GONE);
            }
            else
            {
                textView.setText(conf.text);
                textView.setTextColor(ToolsCore.fromHtml(conf.fg).intValue());
            }

            CustomButton button = dialogView.findViewById(R.id.waitDialogButton);
            // With no cancel text, the button is hidden and the request can be dropped by tapping
            // the dialog content, touching outside or pressing back. Every one of these paths
            // clears activeToken, so a late reply is ignored.
            if(ToolsCore.isNullOrEmpty(conf.cancel_text))
            {
                //only this layout is clickable not the dialog
                dialogView.setOnClickListener(
                    v1 ->
                    {
                        activeToken = null;
                        alertDialog.dismiss();
                    }
                );

                // Outside touches and back cancel the dialog rather than only dismissing it, and
                // this listener is what clears the token in those cases.
                alertDialog.setOnCancelListener(
                    di -> activeToken = null
                );

                //clicking anywhere dismisses the dialog
                alertDialog.setCanceledOnTouchOutside(true);

                button.setVisibility(View.GONE);
            }
            else
            {
                // With cancel text, an outside touch does nothing and the button or back is the way
                // to abandon the request.
                alertDialog.setCanceledOnTouchOutside(false);

                alertDialog.setOnCancelListener(
                    di -> activeToken = null
                );

                // The cancel button takes its text, background shape and text color from the
                // configuration, and it clears the token before dismissing.
                button.setText(conf.cancel_text);
                button.setBackground(
                    LayoutBuilder.createShape(conf.cancel_bg)
                );
                button.setTextColor(ToolsCore.fromHtml(conf.cancel_fg));

                button.setOnClickListener(
                    v2 ->
                    {
                        activeToken = null;
                        alertDialog.dismiss();
                    }
                );
            }

            // The window's default background is made transparent, so the rounded, shadowed
            // container is the only visible frame.
            Window view = alertDialog.getWindow();
            if(view != null)
            {
                view.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }

        // Showing leaves activeToken as it is; callers set the token from their own request.
        alertDialog.show();
    }

    protected void gotoOrderStep1Activity(OrderCore.GetCartResponse response)
    {
        // The cookie is updated from the cart response before the order step screen receives that
        // response through its static field.
        CookieCore.update(response);

        OrderStep1Activity.response = response;
        startActivity(new Intent(this, OrderStep1Activity.class));
    }

    @Override
    public void gotoIdentity(String title)
    {
    }

    public void gotoAddresses(String title)
    {
    }

    @Override
    public void gotoPassword(String title)
    {
    }

    public void gotoOrderHistory(String title)
    {
        // Replaces activeToken with the new request's token, then records the title under the same
        // request name.
        activeToken = NetworkClass.sendRequestSimple(
            this,
            "get_customer_orders",
            null
        );
        mapChildrenActivitiesTitles.put("get_customer_orders", title);
    }

    public void gotoModulePrepayment(String title)
    {
    }

    public void gotoModuleReferralbyphone(String title)
    {
    }

    public void gotoModuleLoyalty(String title)
    {
    }

    public void gotoModuleKfaSupport(String title)
    {
    }

    public void gotoIprestapaymentOrders(String title)
    {
        HashMap<String, String> map = new HashMap<>();
        // The app id is sent as back_to_app_action, the only parameter that any request in this
        // class carries.
        map.put("back_to_app_action", G.app_id);

        activeToken = NetworkClass.sendRequestSimple(
            this,
            "get_iprestapayment_orders",
            map
        );
        mapChildrenActivitiesTitles.put("get_iprestapayment_orders", title);
    }

    public void gotoModuleKeyuppsavedcarts(String title)
    {
    }

    public void gotoWishProducts(String title)
    {
        activeToken = NetworkClass.sendRequestSimple(
            this,
            "get_wish_products",
            null
        );
        mapChildrenActivitiesTitles.put("get_wish_products", title);
    }

    public void gotoAlerts(String title)
    {
        activeToken = NetworkClass.sendRequestSimple(
            this,
            "get_alerts",
            null
        );
        mapChildrenActivitiesTitles.put("get_alerts", title);
    }

    public void gotoContact(String title)
    {
        activeToken = NetworkClass.sendRequestSimple(
            this,
            "get_contact",
            null
        );
        mapChildrenActivitiesTitles.put("get_contact", title);
    }

    @Override
    public void logout()
    {
    }

    /**
     * Hands the launching Intent's extras to BundleInfo to act on any custom data and only logs
     * the outcome; it returns early when there is no Intent.
     */
    protected void checkNotificationBundle()
    {
        final Intent intent = this.getIntent();
        if(intent == null)
        {
            return;
        }

        BundleInfo bundleInfo =
            new BundleInfo(this, intent.getExtras());
        if(bundleInfo.processCustomData())
        {
            Log.d("Handle Bundle", "RequestSupportActivity: Custom data found");
        }
        else
        {
            Log.d("Handle Bundle", "RequestSupportActivity: No custom data");
        }
    }
}
