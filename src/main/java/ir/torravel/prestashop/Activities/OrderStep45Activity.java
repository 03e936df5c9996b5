/*
 * Renders the cart-summary step of checkout from a cart response held in the static response
 * field, then asks the server for payment methods when the user advances. onCreate picks the
 * layout, restores response and carrierKey from the saved bundle when the statics are empty, binds
 * every view, and then processResponse fills warnings, static texts, loyalty, delivery time and,
 * when the cart has products, the totals, product and discount lists, carrier and addresses. The
 * advance button sends a get_payment_methods request with the chosen carrier key. requestCompleted
 * routes that reply through a chain of checks and, on success, passes the decoded result to
 * OrderStep5Activity through its static field before starting it.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.OrderStep45HelperCustom;
import ir.torravel.prestashop.Classes.OrderStep45HelperNormal;
import ir.torravel.prestashop.Classes.OrderStepActivity;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CarrierCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class OrderStep45Activity extends OrderStepActivity {
    /**
     * Shared by every instance and read by all display methods; processResponse finishes the
     * activity when it is null, and each method after that check reads response.data without
     * testing it for null.
     */
    static OrderCore.GetCartResponse response;
    /**
     * Carrier key sent as delivery_option with the payment-methods request, but only when it is
     * non-empty; saved and restored with response.
     */
    static String carrierKey;
    /**
     * Pixel paddings computed once at class load and used as horizontal (eight) and vertical
     * (four) padding on each warning label.
     */
    private static final int eightDp = ToolsCore.dpToPx(8);
    private static final int fourDp = ToolsCore.dpToPx(4);
    /**
     * Assigned in onCreate before processResponse runs, so warning labels built by displayWarnings
     * receive the loaded font rather than null.
     */
    private Typeface typeface = null;
    private TextView labelStaticTop45;
    private TextView labelStaticBottom45;
    private LinearLayout warningsContainer;
    private LinearLayout productsContainer;
    private CardView discountsContainer;
    private LinearLayout bottomContainer;
    private CardView addressDeliveryContainer;
    private CardView addressInvoiceContainer;
    private Button buttonAdvance;
    private TextView labelTotalProductsLabel;
    private TextView labelTotalProductsDisplay;
    private TextView labelTotalWrappingLabel;
    private TextView labelTotalWrappingDisplay;
    private TextView labelTotalShippingLabel;
    private TextView labelTotalShippingDisplay;
    private TextView labelTotalDiscountsLabel;
    private TextView labelTotalDiscountsDisplay;
    private TextView labelTotalBenefitLabel;
    private TextView labelTotalBenefitDisplay;
    private TextView labelSubTotalLabel;
    private TextView labelSubTotalDisplay;
    private TextView labelTaxLabel;
    private TextView labelTaxDisplay;
    private TextView labelTotalLabel;
    private TextView labelTotalDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);
        // The custom branch builds its toolbar from getToolbarTitle before the bundle is read, so
        // after a restore it may show the translated default; processResponse sets the title again
        // once response is available.
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_order_step_45_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, getToolbarTitle(), "order_step_45");
        } else {
            setContentView(R.layout.activity_order_step_45);
        }
        typeface = LayoutBuilder.getFont(this);
        // Statics outlive the activity while the process lives, so bundle values are used only
        // when a field is still null; a value already in memory wins over the saved one.
        if (savedInstanceState != null) {
            if (response == null) {
                response = ToolsCore.jsonDecode(savedInstanceState.getString("response"), OrderCore.GetCartResponse.class);
            }
            if (carrierKey == null) {
                carrierKey = savedInstanceState.getString("carrierKey");
            }
        }
        // initViews must run before processResponse because every display method writes into the
        // view fields bound here.
        initViews();
        processResponse();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The response is stored as JSON text and decoded back to OrderCore.GetCartResponse in
        // onCreate; a null carrierKey is stored as null and read back as null.
        outState.putString("response", ToolsCore.jsonEncode(response));
        outState.putString("carrierKey", carrierKey);
    }

    /**
     * Uses the server-sent title_45 when it is non-empty, otherwise the translated default title.
     */
    private String getToolbarTitle() {
        if (response != null && response.data != null && !ToolsCore.isNullOrEmpty(response.data.title_45)) {
            return response.data.title_45;
        }
        return Tr.trans("Shopping-cart summary");
    }

    private void initViews() {
        buttonAdvance = findViewById(R.id.orderStep45ButtonAdvance);
        labelStaticTop45 = findViewById(R.id.orderStep45LabelStaticTop45);
        labelStaticBottom45 = findViewById(R.id.orderStep45LabelStaticBottom45);
        warningsContainer = findViewById(R.id.orderStep45WarningsContainer);
        productsContainer = findViewById(R.id.orderStep45ProductsContainer);
        discountsContainer = findViewById(R.id.orderStep45DiscountsContainer);
        // The voucher card is styled with configured border and background colours here, before
        // the discount helper fills it.
        LayoutHelper.layoutCardViewStatic(discountsContainer,
                G.getConfiguration().custom_colors.cart_vouchers_border,
                G.getConfiguration().custom_colors.cart_vouchers_bg);
        bottomContainer = findViewById(R.id.orderStep45BottomContainer);
        addressDeliveryContainer = findViewById(R.id.orderStep45AddressDelivery);
        addressInvoiceContainer = findViewById(R.id.orderStep45AddressInvoice);
        buttonAdvance.setOnClickListener(v -> gotoNextStep());
        // Styled with true here; processResponse repeats the call with false when the cart is in
        // catalog mode or carries warnings.
        LayoutHelper.layoutAdvanceButton(buttonAdvance, true);

        labelTotalProductsLabel = findViewById(R.id.cartSummaryLabelTotalProductsLabel);
        labelTotalProductsDisplay = findViewById(R.id.cartSummaryLabelTotalProductsDisplay);
        labelTotalWrappingLabel = findViewById(R.id.cartSummaryLabelTotalWrappingLabel);
        labelTotalWrappingDisplay = findViewById(R.id.cartSummaryLabelTotalWrappingDisplay);
        labelTotalShippingLabel = findViewById(R.id.cartSummaryLabelTotalShippingLabel);
        labelTotalShippingDisplay = findViewById(R.id.cartSummaryLabelTotalShippingDisplay);
        labelTotalDiscountsLabel = findViewById(R.id.cartSummaryLabelTotalDiscountsLabel);
        labelTotalDiscountsDisplay = findViewById(R.id.cartSummaryLabelTotalDiscountsDisplay);
        labelTotalBenefitLabel = findViewById(R.id.cartSummaryLabelTotalBenefitLabel);
        labelTotalBenefitDisplay = findViewById(R.id.cartSummaryLabelTotalBenefitDisplay);
        labelSubTotalLabel = findViewById(R.id.cartSummaryLabelSubTotalLabel);
        labelSubTotalDisplay = findViewById(R.id.cartSummaryLabelSubTotalDisplay);
        labelTaxLabel = findViewById(R.id.cartSummaryLabelTaxLabel);
        labelTaxDisplay = findViewById(R.id.cartSummaryLabelTaxDisplay);
        labelTotalLabel = findViewById(R.id.cartSummaryLabelTotalLabel);
        labelTotalDisplay = findViewById(R.id.cartSummaryLabelTotalDisplay);
        // The summary card gets configured colours only in the custom app; the normal layout keeps
        // its own styling.
        if (G.isCustomApp()) {
            LayoutHelper.layoutCardViewStatic((CardView) findViewById(R.id.cartSummary),
                    G.getConfiguration().custom_colors.cart_summary_border,
                    G.getConfiguration().custom_colors.cart_summary_bg);
        }
    }

    private void processResponse() {
        setToolbarTitle(getToolbarTitle());
        // With no response there is nothing to show, so a failure is reported and the activity
        // closes; the return keeps the code below from reading response.data.
        if (response == null) {
            ToolsCore.operationFailed();
            finish();
            return;
        }
        buttonAdvance.setText(response.data.cart_advance_45);
        // Either flag alone is enough: catalog mode equal to 1 or any warning restyles the advance
        // button with false.
        if (response.data.ps_catalog_mode == 1 || response.data.hasWarning) {
            LayoutHelper.layoutAdvanceButton(buttonAdvance, false);
        }
        // These four sections are filled even for an empty cart; only the products, discounts and
        // bottom containers depend on noProducts.
        displayWarnings();
        displayStatics();
        displayLoyalty();
        displayDeliveryTime();
        // For an empty cart the carrier and address cards are left untouched, since processCarrier
        // and displayAddresses are not called.
        if (response.data.noProducts()) {
            productsContainer.setVisibility(View.GONE);
            discountsContainer.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.GONE);
        } else {
            displayTotals();
            // Both helpers receive this activity and the same response and fill the same two
            // containers; only the app type decides which one renders them.
            if (G.isCustomApp()) {
                OrderStep45HelperCustom helperCustom = new OrderStep45HelperCustom(this, response);
                helperCustom.processProducts(productsContainer);
                helperCustom.processDiscounts(discountsContainer);
            } else {
                OrderStep45HelperNormal helperNormal = new OrderStep45HelperNormal(this, response);
                helperNormal.processProducts(productsContainer);
                helperNormal.processDiscounts(discountsContainer);
            }
            processCarrier();
            displayAddresses();
            // Called last, after carrier and addresses, with the cart data; it belongs to the
            // inherited step base class.
            initPreInvoiceButton(response.data);
        }
    }

    private void displayDeliveryTime() {
        // A blank delivery time returns early and leaves the container with whatever visibility
        // the layout gives it.
        if (ToolsCore.isNullOrWhiteSpace(response.data.delivery_time)) {
            return;
        }
        int defaultTextColor = ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg);
        CardView container = findViewById(R.id.orderStep45DeliveryTimeContainer);
        if (G.isCustomApp()) {
            LayoutHelper.layoutCardViewStatic(container);
        }
        // One variable is reused: first the icon view, then the text view, both coloured with the
        // default text colour before the text is set.
        TextView labelWarning = container.findViewById(R.id.orderStep45DeliveryTimeIcon);
        labelWarning.setTextColor(defaultTextColor);
        labelWarning = container.findViewById(R.id.orderStep45DeliveryTimeLabel);
        labelWarning.setTextColor(defaultTextColor);
        labelWarning.setText(response.data.delivery_time);
        container.setVisibility(View.VISIBLE);
    }

    private void displayStatics() {
        // Each static text is handled independently; a blank value hides only its own label.
        if (ToolsCore.isNullOrWhiteSpace(response.data.static_top_45)) {
            labelStaticTop45.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initStaticLabel(this, labelStaticTop45, response.data.static_top_45);
        }
        if (ToolsCore.isNullOrWhiteSpace(response.data.static_bottom_45)) {
            labelStaticBottom45.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initStaticLabel(this, labelStaticBottom45, response.data.static_bottom_45);
        }
    }

    private void displayLoyalty() {
        CardView container = findViewById(R.id.loyaltyCardView);
        // A blank loyalty text hides the card; otherwise the text and symbol get their configured
        // colours before the card is shown and styled.
        if (ToolsCore.isNullOrWhiteSpace(response.data.loyalty)) {
            container.setVisibility(View.GONE);
            return;
        }
        TextView labelLoyalty = findViewById(R.id.loyaltyText);
        labelLoyalty.setText(response.data.loyalty);
        labelLoyalty.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_loyalty_text_fg));
        labelLoyalty = findViewById(R.id.loyaltySymbol);
        labelLoyalty.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_loyalty_symbol_fg));
        container.setVisibility(View.VISIBLE);
        LayoutHelper.layoutCardViewStatic(container);
    }

    private void displayWarnings() {
        // A null or empty list hides the container; otherwise each warning becomes one padded
        // TextView, appended in list order, sharing one full-width layout-params object.
        if (response.data.warnings != null && response.data.warnings.size() > 0) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView label;
            for (String warning : response.data.warnings) {
                label = new TextView(this);
                label.setText(warning);
                label.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_bg));
                label.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));
                label.setPadding(eightDp, fourDp, eightDp, fourDp);
                label.setTypeface(typeface);
                label.setLayoutParams(layoutParams);
                warningsContainer.addView(label);
            }
            warningsContainer.setVisibility(View.VISIBLE);
        } else {
            warningsContainer.setVisibility(View.GONE);
        }
    }

    private void displayTotals() {
        // When totals_single_row is 1, null values hide every breakdown pair, so only the grand
        // total below remains; for example, products, shipping and tax rows all disappear.
        if (response.data.totals_single_row == 1) {
            displayPairLabels(labelTotalProductsLabel, labelTotalProductsDisplay, null, null);
            displayPairLabels(labelTotalWrappingLabel, labelTotalWrappingDisplay, null, null);
            displayPairLabels(labelTotalShippingLabel, labelTotalShippingDisplay, null, null);
            displayPairLabels(labelTotalDiscountsLabel, labelTotalDiscountsDisplay, null, null);
            displayPairLabels(labelTotalBenefitLabel, labelTotalBenefitDisplay, null, null);
            displayPairLabels(labelSubTotalLabel, labelSubTotalDisplay, null, null);
            displayPairLabels(labelTaxLabel, labelTaxDisplay, null, null);
        } else {
            displayPairLabels(labelTotalProductsLabel, labelTotalProductsDisplay, response.data.total_products_label, response.data.total_products_display);
            displayPairLabels(labelTotalWrappingLabel, labelTotalWrappingDisplay, response.data.total_wrapping_label, response.data.total_wrapping_display);
            displayPairLabels(labelTotalShippingLabel, labelTotalShippingDisplay, response.data.total_shipping_label, response.data.total_shipping_display);
            displayPairLabels(labelTotalDiscountsLabel, labelTotalDiscountsDisplay, response.data.total_discounts_label, response.data.total_discounts_display);
            displayPairLabels(labelTotalBenefitLabel, labelTotalBenefitDisplay, response.data.total_profit_label, response.data.total_profit_display);
            displayPairLabels(labelSubTotalLabel, labelSubTotalDisplay, response.data.sub_total_label, response.data.sub_total_display);
            displayPairLabels(labelTaxLabel, labelTaxDisplay, response.data.total_tax_label, response.data.total_tax_display);
        }
        // The grand total always goes through displayPairLabels, so it too is hidden when
        // total_price_display is empty.
        displayPairLabels(labelTotalLabel, labelTotalDisplay, response.data.total_price_label, response.data.total_price_display);
    }

    /**
     * The display value decides the row: an empty value2 hides both views, while an empty value1
     * hides only the caption. For example, (null, "10") shows the amount without a caption, and
     * ("Tax", "") hides both.
     */
    private void displayPairLabels(TextView labelLabel, TextView labelDisplay, String value1, String value2) {
        if (ToolsCore.isNullOrEmpty(value2)) {
            labelDisplay.setVisibility(View.GONE);
            labelLabel.setVisibility(View.GONE);
        } else {
            initCartSummaryLabel(labelDisplay, value2);
            if (ToolsCore.isNullOrEmpty(value1)) {
                labelLabel.setVisibility(View.GONE);
            } else {
                initCartSummaryLabel(labelLabel, value1);
                labelLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The custom app colours the label from cart_summary_fg and sets the text directly; the normal
     * app delegates both to LayoutBuilder.initDefaultLabel.
     */
    private void initCartSummaryLabel(TextView label, String text) {
        if (G.isCustomApp()) {
            label.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_summary_fg));
            label.setText(text);
        } else {
            LayoutBuilder.initDefaultLabel(label, text);
        }
    }

    private void displayAddresses() {
        displayAddress(addressDeliveryContainer, response.data.delivery_title, response.data.delivery_display);
        // remove_invoice_address equal to 1 hides the invoice card regardless of invoice_display;
        // any other value renders it like the delivery card.
        if (response.data.remove_invoice_address == 1) {
            addressInvoiceContainer.setVisibility(View.GONE);
        } else {
            displayAddress(addressInvoiceContainer, response.data.invoice_title, response.data.invoice_display);
        }
    }

    private void displayAddress(CardView addressContainer, String title, String address) {
        // An empty address hides the whole card; the card is styled only when there is something
        // to show.
        if (ToolsCore.isNullOrEmpty(address)) {
            addressContainer.setVisibility(View.GONE);
            return;
        }
        TextView titleLabel = addressContainer.findViewById(R.id.addressReadOnlyLabelTitle);
        TextView displayLabel = addressContainer.findViewById(R.id.addressReadOnlyLabelDisplay);
        View separator = addressContainer.findViewById(R.id.addressReadOnlySeparator);
        LayoutHelper.layoutCardViewStatic(addressContainer);
        if (G.isCustomApp()) {
            LayoutHelper.layoutSeparatorStatic(separator);
        }
        LayoutBuilder.initDefaultLabel(displayLabel, address);
        // Without a title, both the heading and the separator are hidden so the address text
        // stands alone.
        if (ToolsCore.isNullOrEmpty(title)) {
            titleLabel.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initHeadingLabel(titleLabel, title);
        }
    }

    private void processCarrier() {
        CardView carrierContainer = findViewById(R.id.carrierReadOnlyCardView);
        // The carrier card appears only when a carrier exists and its is_selected is non-zero; a
        // null carrier or zero hides it.
        if (response.data.carrier == null || response.data.carrier.is_selected == 0) {
            carrierContainer.setVisibility(View.GONE);
        } else {
            LayoutHelper.layoutCardViewStatic(carrierContainer);
            if (G.isCustomApp()) {
                LayoutHelper.layoutSeparatorStatic(carrierContainer.findViewById(R.id.carrierReadOnlySeparator));
            }
            CarrierCore.Carrier carrier = response.data.carrier;
            TextView labelCarrierTitle = carrierContainer.findViewById(R.id.carrierReadOnlyLabelTitle);
            TextView labelCarrierName = carrierContainer.findViewById(R.id.carrierReadOnlyInfo);
            TextView labelCarrierPrice = carrierContainer.findViewById(R.id.carrierReadOnlyPrice);
            LayoutBuilder.initHeadingLabel(labelCarrierTitle, Tr.trans("Shipping method"));
            // Name and details go into one label, separated by a CRLF line break.
            LayoutBuilder.initDefaultLabel(labelCarrierName, carrier.name + "\r\n" + carrier.details);
            // shipping_display is preferred; total_shipping_display is shown only when
            // shipping_display is null or empty.
            if (!ToolsCore.isNullOrEmpty(carrier.shipping_display)) {
                labelCarrierPrice.setText(carrier.shipping_display);
            } else {
                labelCarrierPrice.setText(carrier.total_shipping_display);
            }
            LayoutBuilder.initDefaultLabel(labelCarrierPrice);
            // The image is loaded only for a non-empty URL, with the default carrier icon as both
            // the placeholder and the error image.
            if (!ToolsCore.isNullOrEmpty(carrier.img)) {
                ImageView imageView = carrierContainer.findViewById(R.id.carrierReadOnlyImageView);
                ImageClass.loadImage(this, carrier.img, imageView, R.mipmap.default_carrier_icon, R.mipmap.default_carrier_icon);
            }
        }
    }

    private void gotoNextStep() {
        HashMap<String, String> params = new HashMap<>();
        // delivery_option is omitted when no carrier key is known; back_to_app_action is always
        // sent with the app id.
        if (!ToolsCore.isNullOrEmpty(carrierKey)) {
            params.put("delivery_option", carrierKey);
        }
        params.put("back_to_app_action", G.app_id);
        // The returned token is kept in the inherited activeToken field; the reply arrives later
        // through requestCompleted.
        activeToken = NetworkClass.sendRequestSimple(this, "get_payment_methods", params);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // The base class handles the reply first; when it returns false that result is passed on
        // and this class does nothing with the reply.
        if (!super.requestCompleted(success, token, action, response)) {
            return false;
        }
        // Only get_payment_methods is handled here; any other action still returns true without
        // further work.
        if ("get_payment_methods".equals(action)) {
            requestCompletedGetPaymentMethods(response);
        }
        return true;
    }

    private void requestCompletedGetPaymentMethods(String data) {
        // Checks run in order: an undecodable body and a missing data object report a generic
        // failure, while errors at the top level or inside data are shown to the user; each case
        // returns early.
        PaymentCore.GetPaymentMethodsResponse result = ToolsCore.jsonDecode(data, PaymentCore.GetPaymentMethodsResponse.class);
        if (result == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (result.hasError) {
            ToolsCore.displayErrors(this, result.errors);
            return;
        }
        if (result.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (result.data.hasError) {
            ToolsCore.displayErrors(this, result.data.errors);
            return;
        }
        // The result is stored in OrderStep5Activity's static field before that activity is
        // started.
        OrderStep5Activity.response = result;
        startActivity(new Intent(this, OrderStep5Activity.class));
    }
}
