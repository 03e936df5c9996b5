/*
 * Shows the last checkout step, with the payment methods held in the static response. Each method
 * card leads to one of three paths. A free method checks the order as free. An internal method
 * asks for confirmation, then sends an internal_payment request. Any other method opens its URL.
 * onCreate restores the response from saved state when needed, finds the views and renders the
 * list; with no response it reports failure and finishes. Every onResume silently asks the server
 * whether an order already exists for the current cart. requestCompleted dispatches the three
 * server actions by name, and a positive check or a successful validation goes on to the
 * after-payment flow.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.SimpleResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class OrderStep5Activity extends RequestSupportActivity {

    /**
     * Held statically, so it outlives this instance. onCreate decodes the saved copy only when
     * this is null, so a value already present wins over the saved state.
     */
    static PaymentCore.GetPaymentMethodsResponse response = null;

    private TextView labelPaymentTop;
    private TextView labelStaticTop5;
    private TextView labelStaticBottom5;
    private LinearLayout paymentsContainer;

    //activity general area
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutBuilder.setLayoutDirection(this);

        // In the custom layout the toolbar title is computed before any saved-state restore, so
        // after recreation it can briefly fall back to the translated "Payment". processResponse
        // sets the title again once the response is known.
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_order_step_5_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, getToolbarTitle(),"order_step_5");
        } else {
            setContentView(R.layout.activity_order_step_5);
        }

        //recreate data
        if (savedInstanceState != null) {
            // Only reached when the static field was lost, for example after the process was
            // recreated. It decodes the JSON written by onSaveInstanceState under the "response"
            // key.
            if (response == null) {
                response = ToolsCore.jsonDecode(savedInstanceState.getString("response"), PaymentCore.GetPaymentMethodsResponse.class);
            }
        }

        initViews();
        processResponse();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including on return from a page opened by pay(). If the server
        // reports the cart already became an order, the after-payment flow runs without the user
        // choosing a method again.
        checkOrderExists();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //recreate data
        outState.putString("response", ToolsCore.jsonEncode(response));
    }

    private String getToolbarTitle(){
        // Uses the response's step-5 title when it is present and non-empty; otherwise, including
        // when the response or its data is null, it uses the translated "Payment".
        if (response != null && response.data != null) {
            if(!ToolsCore.isNullOrEmpty(response.data.title_5)) {
                return response.data.title_5;
            }
        }
        return Tr.trans("Payment");
    }

    private void initViews() {
        labelPaymentTop = findViewById(R.id.orderStep5LabelPaymentTop);
        labelStaticTop5 = findViewById(R.id.orderStep5LabelStaticTop5);
        labelStaticBottom5 = findViewById(R.id.orderStep5LabelStaticBottom5);
        paymentsContainer = findViewById(R.id.orderStep5PaymentsContainer);
    }

    private void processResponse() {
        // The title is set before the null check, so even a failing launch shows the fallback
        // title before finishing.
        setToolbarTitle(getToolbarTitle());
        if (response == null) {
            ToolsCore.operationFailed();
            finish();
        } else {
            //display statics
            displayStatics();

            //payment top
            if (ToolsCore.isNullOrWhiteSpace(response.data.payment_top)) {
                labelPaymentTop.setVisibility(View.GONE);
            } else {
                LayoutBuilder.initDefaultLabel(labelPaymentTop, response.data.payment_top);
                labelPaymentTop.setVisibility(View.VISIBLE);
            }

            // Builds one card per payment method. Each card is inflated without attaching to the
            // container and added explicitly at the end of the iteration, so cards appear in
            // response order.
            for (PaymentCore.Payment payment : response.data.payments) {
                CardView container = (CardView) getLayoutInflater().inflate(R.layout.payment, paymentsContainer, false);
                LayoutHelper.layoutCardViewStatic(container);

                // The flags are tested in order, so a method marked both free and internal takes
                // the free-order path.
                if (payment.free == 1) {
                    container.setOnClickListener(v -> checkFreeOrder());
                } else if (payment.is_internal == 1) {
                    int intColorPositive = ToolsCore.fromHtml(G.getConfiguration().colors.payment_yes_f);
                    int intColorNegative = ToolsCore.fromHtml(G.getConfiguration().colors.payment_no_f);
                    // The dialog shows the method's description, uses the method's button text for
                    // the positive choice and "Choose another method" for the negative one. Only
                    // the positive choice sends the internal payment with the method's module
                    // name.
                    container.setOnClickListener(v -> ToolsCore.showDialogYesNo(this, payment.description, (dialog, which) -> internalPayment(payment.module), payment.button, Tr.trans("Choose another method"), intColorPositive, intColorNegative));
                } else {
                    container.setOnClickListener(v -> pay(payment.url));
                }

                TextView labelName = container.findViewById(R.id.paymentLabelName);
                labelName.setText(payment.text);
                labelName.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));

                TextView labelArrow = container.findViewById(R.id.paymentLabelArrow);
                // The arrow glyph depends on the localization: the first glyph is used when is_rtl
                // is 1, the second otherwise.
                labelArrow.setText((G.getLocalization().is_rtl == 1) ? "\uE80E" : "\uE80F");
                if (G.isCustomApp()) {
                    labelArrow.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.cards_border));
                } else {
                    labelArrow.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
                }

                ImageView imageView = container.findViewById(R.id.paymentImageView);
                // The default icon serves both as the placeholder and as the error image, and it
                // is used directly when no image URL is given.
                if (!ToolsCore.isNullOrEmpty(payment.img)) {
                    ImageClass.loadImage(this, payment.img, imageView, R.mipmap.default_payment_icon, R.mipmap.default_payment_icon);
                } else {
                    imageView.setImageResource(R.mipmap.default_payment_icon);
                }

                paymentsContainer.addView(container);
            }
        }
    }

    private void displayStatics() {
        // Blank or null texts hide their label; non-blank ones are handed to the static-label
        // builder without an explicit visibility change.
        if (ToolsCore.isNullOrWhiteSpace(response.data.static_top_5)) {
            labelStaticTop5.setVisibility(View.GONE);
        }else{
            LayoutBuilder.initStaticLabel(this, labelStaticTop5, response.data.static_top_5);
        }

        if (ToolsCore.isNullOrWhiteSpace(response.data.static_bottom_5)) {
            labelStaticBottom5.setVisibility(View.GONE);
        }else{
            LayoutBuilder.initStaticLabel(this, labelStaticBottom5, response.data.static_bottom_5);
        }
    }

    private void pay(String url) {
        // Hands the URL to the shared link opener along with the response's payment type, so the
        // same method decides how the page is shown.
        ToolsCore.openLink(this, url, response.data.payment_type, Tr.trans("Payment"));
    }

    private void checkFreeOrder() {
        // The request sends no parameters. The server is expected to decide from the session's
        // current cart, and the reply goes to requestCompletedValidateOrder.
        activeToken = NetworkClass.sendRequestSimple(this, "check_free_order", null);
    }

    private void internalPayment(String moduleName) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("module_name", moduleName);
        activeToken = NetworkClass.sendRequestSimple(this, "internal_payment", parameters);
    }

    private void checkOrderExists() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_cart", String.valueOf(G.getCookie().id_cart));
        activeToken = NetworkClass.sendRequestSimpleNoDialog(this, "check_order_exists", params);
    }


    //request complete area
    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // If the base class rejects the reply, nothing is processed here and false is passed back
        // up.
        if (!super.requestCompleted(success, token, action, response)) return false;
        //process responses
        switch (action) {
            case "check_order_exists":
                requestCompletedCheckOrderExists(response);
                break;
            // Free-order checks and internal payments share one validation handler, since both
            // return a simple response with a message.
            case "check_free_order":
            case "internal_payment":
                requestCompletedValidateOrder(response);
                break;
        }
        //response received successfully
        return true;
    }

    private void requestCompletedValidateOrder(String responseString) {
        //create response object from string
        SimpleResponseCore.SimpleResponse response = ToolsCore.jsonDecode(responseString, SimpleResponseCore.SimpleResponse.class);
        // Errors are checked at two levels, the envelope and its data: a null object at either
        // level is a generic failure, and a flagged error shows that level's errors. Only a clean
        // reply shows the message and runs the after-payment flow.
        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (response.data == null) {
            ToolsCore.operationFailed();
        } else if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
        } else {
            ToolsCore.displayInfo(response.data.message);
            ToolsCore.afterPayment(this);
        }
    }

    private void requestCompletedCheckOrderExists(String responseString) {
        //create response object from string
        OrderCore.OrderExistsResponse response = ToolsCore.jsonDecode(responseString, OrderCore.OrderExistsResponse.class);
        if (response != null) {
            // The order exists only when data is 1. Any other value, or a reply that fails to
            // decode, leaves the user on this page without a message.
            if (response.data == 1) {
                ToolsCore.afterPayment(this);
            }
        }
    }
}
