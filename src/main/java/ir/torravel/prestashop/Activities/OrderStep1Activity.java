/*
 * Drives the cart step of checkout. Cart data arrives from the "get_cart" network action and is
 * decoded into the static response field, and processResponse rebuilds the whole screen from it.
 * Cart edits (quantity, removal, emptying, vouchers) go through changeCart, and each valid reply
 * replaces response and redraws the screen the same way. The advance button requests
 * "get_addresses": on success it hands the result to OrderStep3Activity through a static field,
 * and on a data error it opens login and retries after a successful result. requestCompleted
 * routes every reply by its action string, and initViews must bind the views before any response
 * is processed.
 */
package ir.torravel.prestashop.Activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.OrderStep1HelperCustom;
import ir.torravel.prestashop.Classes.OrderStep1HelperNormal;
import ir.torravel.prestashop.Classes.OrderStepActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class OrderStep1Activity extends OrderStepActivity {

    /**
     * Request codes for LoginActivity results: onActivityResult uses 1 to resume the advance to
     * the next step and 2 to reload the cart.
     */
    private static final int LOGIN_AND_GOTO_NEXT_STEP = 1;
    private static final int LOGIN_AND_GET_CART = 2;
    /**
     * Computed once when the class loads; used as horizontal and vertical padding for each warning
     * row.
     */
    private static final int eightDp = ToolsCore.dpToPx(8);
    private static final int fourDp = ToolsCore.dpToPx(4);
    /**
     * Static and public, so it outlives any single instance; onCreate draws from it directly when
     * non-null instead of requesting the cart again.
     */
    public static OrderCore.GetCartResponse response = null;
    /**
     * Set when a restriction link is opened, so the cart is fetched again when the user comes back
     * to this screen.
     */
    private boolean refreshOnResume = false;
    private Typeface typeface = null;
    private LinearLayout mainContainer, productsContainer, offersContainer, warningsContainer, bottomContainer;
    private TextView labelVouchers, labelOffers, labelStaticTop1, labelStaticBottom1;
    private Button buttonAdvance;
    private EditText textBoxDiscountName;
    private CustomButton buttonEmptyCart, buttonRestrictionAction, buttonSubmitAddDiscount;
    /**
     * Inflated in initViews but attached to mainContainer only by initVoucherSection, which
     * positions it on every redraw.
     */
    CardView vouchersCardView;
    private ScrollView scrollView;
    /**
     * In custom mode this lives inside the voucher card; otherwise it is looked up in the activity
     * layout, which matters for where initVoucherSection inserts the card.
     */
    private ViewGroup discountsContainer;
    private CheckBox checkBoxAllowSeparatePackage;
    //summary
    private TextView labelTotalProductsLabel, labelTotalProductsDisplay, labelTotalWrappingLabel, labelTotalWrappingDisplay,
	    labelTotalShippingLabel, labelTotalShippingDisplay, labelTotalDiscountsLabel, labelTotalDiscountsDisplay,
	    labelTotalBenefitLabel, labelTotalBenefitDisplay, labelSubTotalLabel, labelSubTotalDisplay, labelTaxLabel, labelTaxDisplay,
	    labelTotalLabel, labelTotalDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	LayoutBuilder.setLayoutDirection(this);
	// Custom apps get a different layout plus custom toolbar setup; both layouts must provide the
	// ids that initViews looks up.
	if (G.isCustomApp()) {
	    setContentView(R.layout.activity_order_step_1_custom);
	    initViewsCustom(BaseActivity.CustomActivityType.Other, getToolbarTitle(), "order_step_1");
	} else {
	    setContentView(R.layout.activity_order_step_1);
	}
	// Cached before any rows are built, because displayWarnings and the separate-package checkbox
	// apply it.
	typeface = LayoutBuilder.getFont(this);
	initViews();
	// Without a cached cart the title falls back to the translated default until the reply
	// arrives.
	if (response == null) {
	    setToolbarTitle(getToolbarTitle());
	    requestResponse();
	} else {
	    processResponse();
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// A cancelled or failed login leaves the screen unchanged.
	if (resultCode != RESULT_OK)
	    return;
	if (requestCode == LOGIN_AND_GOTO_NEXT_STEP)
	    gotoNextStep(); else if (requestCode == LOGIN_AND_GET_CART) {
	    // Reloads the cart with the dialog-showing request variant; the reply comes back through
	    // requestCompleted as "get_cart".
	    activeToken = NetworkClass.sendRequestSimple(this, "get_cart", null);
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
	if (refreshOnResume) {
	    // Cleared before requesting, so a single return from the restriction link triggers only
	    // one reload.
	    refreshOnResume = false;
	    requestResponse();
	}
    }

    private void requestResponse() {
	// Offline: shows the retry view instead of sending a request, and the retry button calls this
	// method again.
	if (NetworkClass.disconnected(this)) {
	    switchToRetryMode(Tr.trans("Please check your internet connection."));
	    return;
	}
	hideCallToActionView();
	showProgressBar();
	// INVISIBLE rather than GONE keeps the layout in place while loading; processResponse makes it
	// visible again.
	scrollView.setVisibility(View.INVISIBLE);
	activeToken = NetworkClass.sendRequestSimpleNoDialog(this, "get_cart", null);
    }

    @Override
    protected void initCallToActionViews() {
	super.initCallToActionViews();
	// One listener serves both call-to-action modes. In empty mode a logged-in user leaves the
	// screen, while a guest is sent to login and the cart reloads after a successful return.
	callToActionButton.setOnClickListener(v -> {
	    if (callToActionMode == CALL_TO_ACTION_MODE_EMPTY) {
		if (G.isLogged()) {
		    finish();
		} else {
		    gotoLoginActivity(LOGIN_AND_GET_CART);
		}
	    } else if (callToActionMode == CALL_TO_ACTION_MODE_RETRY) {
		requestResponse();
	    }
	});
    }

    private String getToolbarTitle() {
	// Prefers the server-provided title and falls back to a translated default when there is no
	// cart or the title is empty.
	if (response != null && response.data != null && !ToolsCore.isNullOrEmpty(response.data.title_1)) {
	    return response.data.title_1;
	}
	return Tr.trans("Your shopping cart");
    }

    private void initViews() {
	initCallToActionViews();
	scrollView = findViewById(R.id.orderStep1ScrollView);
	mainContainer = findViewById(R.id.orderStepMainContainer);
	productsContainer = findViewById(R.id.orderStep1ProductsContainer);
	if (G.isCustomApp()) {
	    // Custom mode inflates a separate voucher card, colours it from configuration and finds
	    // the discounts container inside that card.
	    vouchersCardView = (CardView) getLayoutInflater().inflate(R.layout.order_step_1_vouchers_custom, mainContainer, false);
	    LayoutHelper.layoutCardViewStatic(vouchersCardView, G.getConfiguration().custom_colors.cart_vouchers_border, G.getConfiguration().custom_colors.cart_vouchers_bg);
	    discountsContainer = vouchersCardView.findViewById(R.id.orderStep1DiscountsContainer);
	} else {
	    vouchersCardView = (CardView) getLayoutInflater().inflate(R.layout.order_step_1_vouchers, mainContainer, false);
	    // Normal mode takes the discounts container from the activity layout rather than from the
	    // voucher card.
	    discountsContainer = findViewById(R.id.orderStep1DiscountsContainer);
	}
	offersContainer = vouchersCardView.findViewById(R.id.orderStep1OffersContainer);
	labelVouchers = vouchersCardView.findViewById(R.id.orderStep1LabelVouchers);
	labelOffers = vouchersCardView.findViewById(R.id.orderStep1LabelOffers);
	labelStaticTop1 = findViewById(R.id.orderStep1LabelStaticTop1);
	labelStaticBottom1 = findViewById(R.id.orderStep1LabelStaticBottom1);
	textBoxDiscountName = vouchersCardView.findViewById(R.id.orderStep1TextBoxDiscountName);
	if (G.isCustomApp()) {
	    // Custom input styling: white fill, a 1dp stroke in the configured colour and 5dp rounded
	    // corners.
	    GradientDrawable border = new GradientDrawable();
	    border.setColor(Color.WHITE);
	    border.setStroke(ToolsCore.dpToPx(1), ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_vouchers_input_border));
	    border.setCornerRadius(ToolsCore.dpToPx(5));
	    textBoxDiscountName.setBackground(border);
	}
	buttonEmptyCart = findViewById(R.id.orderStep1EmptyCartButton);
	buttonRestrictionAction = findViewById(R.id.orderStep1ButtonRestrictionAction);
	buttonSubmitAddDiscount = vouchersCardView.findViewById(R.id.orderStep1ButtonSubmitAddDiscount);
	buttonAdvance = findViewById(R.id.orderStep1ButtonAdvance);
	checkBoxAllowSeparatePackage = findViewById(R.id.orderStep1CheckBoxAllowSeparatePackage);
	warningsContainer = findViewById(R.id.orderStep1WarningsContainer);
	bottomContainer = findViewById(R.id.orderStep1BottomContainer);
	buttonEmptyCart.setOnClickListener(v -> emptyCart());
	LayoutBuilder.setDefaultButtonShape(buttonEmptyCart, true);
	buttonSubmitAddDiscount.setOnClickListener(v -> addDiscount());
	LayoutBuilder.setDefaultButtonShape(buttonSubmitAddDiscount, true);
	// The click listener stays attached whatever look processResponse later gives this button.
	buttonAdvance.setOnClickListener(v -> gotoNextStep());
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
	// The summary card gets configured border and background colours only in custom apps.
	if (G.isCustomApp()) {
	    LayoutHelper.layoutCardViewStatic((CardView) findViewById(R.id.cartSummary), G.getConfiguration().custom_colors.cart_summary_border, G.getConfiguration().custom_colors.cart_summary_bg);
	}
    }

    private void initVoucherSection() {
	// Removing first lets processResponse run repeatedly without attaching the card twice;
	// Android's addView throws when a view already has a parent.
	if (mainContainer.indexOfChild(vouchersCardView) != -1) {
	    mainContainer.removeView(vouchersCardView);
	}
	int position;
	if (G.isCustomApp()) {
	    // Custom mode always inserts the card at the advance button's index, pushing the button
	    // down one slot.
	    position = mainContainer.indexOfChild(buttonAdvance);
	} else {

	    // voucher_position chooses placement. For example, with productsContainer at index 2, case
	    // 0 inserts at 2 (before products), case 1 inserts at 3 (just after), and any other value
	    // goes just after the discounts container. indexOfChild returns -1 for a view that is not
	    // a direct child, which would make that position 0.
	    switch (response.data.voucher_position) {
		case 0:
		    position = mainContainer.indexOfChild(productsContainer);
		    break;
		case 1:
		    position = mainContainer.indexOfChild(productsContainer) + 1;
		    break;
		default:
		    position = mainContainer.indexOfChild(discountsContainer) + 1;
		    break;
	    }
	}
	mainContainer.addView(vouchersCardView, position);
    }

    @Override
    protected void switchToEmptyMode(String message, String buttonCaption, String errorText) {
	// Any exception from the base switch or from hiding the content is swallowed, leaving whatever
	// state was reached.
	try {
	    super.switchToEmptyMode(message, buttonCaption, errorText);
	    hideCartContent();
	} catch (Exception ignored) {

	}
    }

    @Override
    protected void switchToRetryMode(String message) {
	super.switchToRetryMode(message);
	hideCartContent();
    }

    /**
     * Hides everything the cart draws so that only the call-to-action view shows in empty or retry
     * mode.
     */
    private void hideCartContent() {
	buttonEmptyCart.setVisibility(View.GONE);
	vouchersCardView.setVisibility(View.GONE);
	productsContainer.setVisibility(View.GONE);
	bottomContainer.setVisibility(View.GONE);
	buttonAdvance.setVisibility(View.GONE);
	scrollView.setVisibility(View.GONE);
    }

    private void processResponse() {
	setToolbarTitle(getToolbarTitle());
	// Dynamic rows are cleared before rebuilding; without this, each redraw after a cart change
	// would append duplicate warnings, offers and products.
	clearViews();
	initVoucherSection();
	scrollView.setVisibility(View.VISIBLE);
	buttonAdvance.setVisibility(View.VISIBLE);
	// An empty cart shows the first warning as the empty-mode message. The button caption matches
	// the listener's branch: "Back" for logged-in users, "Login" for guests.
	if (response.data.noProducts()) {
	    switchToEmptyMode(response.data.warnings.get(0), Tr.trans(G.isLogged() ? "Back" : "Login"), null);
	    return;
	}
	buttonAdvance.setText(response.data.cart_advance_1);
	// Catalog mode or any warning selects the advance button's other look; the click listener set
	// in initViews still stays active.
	if (response.data.ps_catalog_mode == 1 || response.data.hasWarning) {
	    LayoutHelper.layoutAdvanceButton(buttonAdvance, false);
	} else {
	    LayoutHelper.layoutAdvanceButton(buttonAdvance, true);
	}
	if (response.data.empty_cart_allowed == 1) {
	    buttonEmptyCart.setVisibility(View.VISIBLE);
	    buttonEmptyCart.setText(Tr.trans("Empty cart"), response.data.empty_cart_icon);
	} else {
	    buttonEmptyCart.setVisibility(View.GONE);
	}
	productsContainer.setVisibility(View.VISIBLE);
	bottomContainer.setVisibility(View.VISIBLE);
	hideCallToActionView();
	displayWarnings();
	processRestriction();
	displayStatics();
	displayTotals();
	displayLoyalty();
	processSeparatedPackageOption();
	processVouchers();
	// The helper matching the app mode builds the product rows and discount rows from the same
	// response.
	if (G.isCustomApp()) {
	    OrderStep1HelperCustom helper = new OrderStep1HelperCustom(this, response);
	    helper.processProducts(productsContainer);
	    helper.processDiscounts(discountsContainer);
	} else {
	    OrderStep1HelperNormal helper = new OrderStep1HelperNormal(this, response);
	    helper.processProducts(productsContainer);
	    helper.processDiscounts(discountsContainer);
	}
	initPreInvoiceButton(response.data);
    }

    private void clearViews() {
	warningsContainer.removeAllViews();
	offersContainer.removeAllViews();
	productsContainer.removeAllViews();

    }

    private void displayWarnings() {
	// Empty messages are skipped, but the container still becomes visible when the list is
	// non-empty, even if every entry was skipped.
	if (response.data.warnings != null && response.data.warnings.size() > 0) {

	    for (String message : response.data.warnings) {
		if (ToolsCore.isNullOrEmpty(message))
		    continue;
		TextView textView = new TextView(this);
		textView.setText(message);
		textView.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_bg));
		textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));
		textView.setPadding(eightDp, fourDp, eightDp, fourDp);
		textView.setTypeface(typeface);
		warningsContainer.addView(textView);
	    }
	    warningsContainer.setVisibility(View.VISIBLE);
	} else {
	    warningsContainer.setVisibility(View.GONE);
	}
    }

    private void displayStatics() {
	if (ToolsCore.isNullOrWhiteSpace(response.data.static_top_1)) {
	    labelStaticTop1.setVisibility(View.GONE);
	} else {
	    LayoutBuilder.initStaticLabel(this, labelStaticTop1, response.data.static_top_1);
	}
	if (ToolsCore.isNullOrWhiteSpace(response.data.static_bottom_1)) {
	    labelStaticBottom1.setVisibility(View.GONE);
	} else {
	    LayoutBuilder.initStaticLabel(this, labelStaticBottom1, response.data.static_bottom_1);
	}
    }

    private void displayTotals() {
	// Single-row mode hides every subtotal pair by passing a null display string; only the grand
	// total below is drawn in both modes.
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
	displayPairLabels(labelTotalLabel, labelTotalDisplay, response.data.total_price_label, response.data.total_price_display);
    }

    private void displayLoyalty() {
	CardView card = findViewById(R.id.loyaltyCardView);
	if (ToolsCore.isNullOrWhiteSpace(response.data.loyalty)) {
	    card.setVisibility(View.GONE);
	} else {
	    LayoutHelper.layoutCardViewStatic(card);
	    TextView loyaltyText = findViewById(R.id.loyaltyText);
	    loyaltyText.setText(response.data.loyalty);
	    loyaltyText.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_loyalty_text_fg));
	    TextView symbol = findViewById(R.id.loyaltySymbol);
	    symbol.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_loyalty_symbol_fg));
	    card.setVisibility(View.VISIBLE);
	}
    }

    private void displayPairLabels(TextView label, TextView display, String labelString, String displayString) {
	// The display string controls both views: without it, the label is hidden too. A display shown
	// without a label is allowed.
	if (ToolsCore.isNullOrEmpty(displayString)) {
	    display.setVisibility(View.GONE);
	    label.setVisibility(View.GONE);
	} else {
	    initCartSummaryLabel(display, displayString);
	    display.setVisibility(View.VISIBLE);
	    if (ToolsCore.isNullOrEmpty(labelString)) {
		label.setVisibility(View.GONE);
	    } else {
		initCartSummaryLabel(label, labelString);
		label.setVisibility(View.VISIBLE);
		// totals_position 0 aligns labels toward the view's end edge; any other value aligns them
		// to the start.
		if (response.data.totals_position == 0) {
		    label.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
		} else {
		    label.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		}
	    }
	}
    }

    private void initCartSummaryLabel(TextView textView, String txt) {
	if (G.isCustomApp()) {
	    textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_summary_fg));
	    textView.setText(txt);
	} else {
	    LayoutBuilder.initDefaultLabel(textView, txt);
	}
    }

    private void processRestriction() {
	boolean showRestrictionButton;
	try {
	    // Only the "url_app" and "url_browser" actions show the button. Other or missing actions
	    // hide it, and any exception while reading the restriction also hides it.
	    if (response.data.restriction == null || ToolsCore.isNullOrEmpty(response.data.restriction.action)) {
		showRestrictionButton = false;
	    } else {
		switch (response.data.restriction.action) {
		    case "url_app":
		    case "url_browser":
			buttonRestrictionAction.setOnClickListener(view -> {
			    // The mode argument is 0 for "url_browser" and 1 for "url_app". Setting
			    // refreshOnResume makes onResume reload the cart once the user returns.
			    ToolsCore.openLink(this, response.data.restriction.url, response.data.restriction.action.equals("url_browser") ? 0 : 1, response.data.restriction.text, response.data.restriction.customer_centric == 1);
			    refreshOnResume = true;
			});
			showRestrictionButton = true;
			break;
		    default:
			showRestrictionButton = false;
		}
	    }
	    if (showRestrictionButton && response.data.restriction != null) {
		LayoutBuilder.setDefaultButtonShape(buttonRestrictionAction, true);
		buttonRestrictionAction.setText(response.data.restriction.text);
		buttonRestrictionAction.setVisibility(View.VISIBLE);
	    } else {
		buttonRestrictionAction.setVisibility(View.GONE);
	    }
	} catch (Exception ignored) {
	    buttonRestrictionAction.setVisibility(View.GONE);
	}
    }

    private void processSeparatedPackageOption() {
	// The checkbox is shown only when the flag equals 1; its visibility later decides whether
	// gotoNextStep sends the choice.
	if (response.data.show_option_allow_separate_package == 1) {
	    checkBoxAllowSeparatePackage.setText(response.data.allow_separated_package_label);
	    if (response.data.allow_separated_package == 1) {
		checkBoxAllowSeparatePackage.setChecked(true);
	    } else {

		checkBoxAllowSeparatePackage.setChecked(false);
	    }
	    checkBoxAllowSeparatePackage.setVisibility(View.VISIBLE);
	    checkBoxAllowSeparatePackage.setTypeface(typeface);
	} else {
	    checkBoxAllowSeparatePackage.setVisibility(View.GONE);
	}
    }

    private void processVouchers() {
	// Any value other than 1 hides the whole voucher card, including the code input.
	if (response.data.voucher_allowed != 1) {
	    vouchersCardView.setVisibility(View.GONE);
	    return;
	}
	if (G.isCustomApp()) {
	    labelVouchers.setText(Tr.trans("Discount code:"));
	    labelVouchers.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_vouchers_fg));
	    buttonSubmitAddDiscount.setBackgroundColor(Color.TRANSPARENT);
	    buttonSubmitAddDiscount.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_vouchers_fg));
	    buttonSubmitAddDiscount.setText(Tr.trans("OK"), "\ue804");
	    buttonSubmitAddDiscount.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
	    buttonSubmitAddDiscount.setMinimumWidth(0);
	    labelOffers.setText(Tr.trans("Take advantage of our exclusive offers:"));
	    labelOffers.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_vouchers_fg));
	} else {
	    LayoutBuilder.initDefaultLabel(labelVouchers, Tr.trans("Vouchers"));
	    buttonSubmitAddDiscount.setText(Tr.trans("OK"));
	    LayoutBuilder.initDefaultLabel(labelOffers, Tr.trans("Take advantage of our exclusive offers:"));
	}
	// Offers without a code are skipped, yet the offers label stays visible whenever the list is
	// non-empty.
	if (response.data.highlighted_vouchers == null || response.data.highlighted_vouchers.size() <= 0) {
	    labelOffers.setVisibility(View.GONE);
	} else {
	    for (OrderCore.CartRule rule : response.data.highlighted_vouchers) {
		if (ToolsCore.isNullOrEmpty(rule.code))
		    continue;
		if (G.isCustomApp()) {
		    createHighlightVoucherCustom(rule);
		} else {
		    createHighlightVoucher(rule);
		}
	    }
	    labelOffers.setVisibility(View.VISIBLE);
	}
	vouchersCardView.setVisibility(View.VISIBLE);
    }

    private void createHighlightVoucher(OrderCore.CartRule rule) {
	// Tapping "Insert code" only copies the rule's code into the discount box; the user still
	// presses OK to submit it through addDiscount.
	View view = getLayoutInflater().inflate(R.layout.cart_highlight_voucher, offersContainer, false);
	TextView label = view.findViewById(R.id.cartHighlightVoucherLabel);
	CustomButton button = view.findViewById(R.id.cartHighlightVoucherButton);
	LayoutBuilder.initDefaultLabel(label, rule.name);
	// Text direction follows the localization's RTL flag so that voucher names read correctly.
	label.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
	button.setText(Tr.trans("Insert code"));
	LayoutBuilder.setDefaultButtonShape(button, true);
	button.setOnClickListener(view1 -> textBoxDiscountName.setText(rule.code));
	offersContainer.addView(view);
    }

    private void createHighlightVoucherCustom(OrderCore.CartRule rule) {
	CustomButton button = (CustomButton) getLayoutInflater().inflate(R.layout.cart_highlight_voucher_custom, offersContainer, false);
	button.setText(rule.name, "\ue814");
	button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_vouchers_fg));
	button.setBackgroundColor(Color.TRANSPARENT);
	button.setOnClickListener(view1 -> textBoxDiscountName.setText(rule.code));
	offersContainer.addView(button);
    }

    /**
     * Shows a numeric dialog prefilled with the current quantity. Both the OK button and the
     * keyboard action parse the text and send a "direct" update only for positive numbers. For
     * example, "3" sends qty 3, while "0", an empty field or an out-of-range number sends nothing.
     */
    public void updateQuantityDirect(ProductCore.CartProduct product) {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	View content = getLayoutInflater().inflate(R.layout.get_identity, null);
	TextView label = content.findViewById(R.id.getIdentityLabel);
	int minAllowed = product.minimal_quantity;
	// The minimum quantity is shown in the label when above 1 but is not checked before sending.
	String txt = minAllowed > 1 ? String.format(Tr.trans("Quantity (At least %s items)"), ToolsCore.displayDigits(String.valueOf(minAllowed))) : Tr.trans("Quantity");
	LayoutBuilder.initDefaultLabel(label, txt);
	EditText editText = content.findViewById(R.id.getIdentityEditText);
	editText.setText(String.valueOf(product.quantity));
	editText.setInputType(InputType.TYPE_CLASS_NUMBER);
	editText.requestFocus();
	editText.selectAll();
	builder.setView(content);
	builder.setPositiveButton(Tr.trans("OK"), (dialog1, which) -> {
	    String quantityStr = editText.getText().toString();
	    try {
		int quantity = Integer.parseInt(quantityStr);
		if (quantity > 0)
		    updateQuantity(product.id_product, product.id_product_attribute, product.id_address_delivery, product.id_customization, "direct", quantity);
	    } catch (NumberFormatException ignored) {

	    }
	});
	builder.setNegativeButton(Tr.trans("Cancel"), (dialog12, which) -> dialog12.cancel());
	AlertDialog dialog = builder.create();
	LayoutBuilder.prepareDialogWindow(dialog, true);
	// The keyboard action dismisses the dialog before parsing, then returns true only when an
	// update was sent.
	editText.setOnEditorActionListener((v, actionId, event) -> {
	    dialog.dismiss();
	    String quantityStr = editText.getText().toString();
	    try {
		int quantity = Integer.parseInt(quantityStr);
		if (quantity > 0) {
		    updateQuantity(product.id_product, product.id_product_attribute, product.id_address_delivery, product.id_customization, "direct", quantity);
		    return true;
		}
	    } catch (NumberFormatException ignored) {

	    }
	    return false;
	});
    }

    /**
     * Every quantity change goes through the "add_to_cart" action with mod "update"; op tells the
     * server how to apply qty, such as "direct" from the dialog.
     */
    public void updateQuantity(int productId, int productAttributeId, int addressId, int customizationId, String op, int quantity) {
	HashMap<String, String> params = new HashMap<>();
	params.put("id_product", String.valueOf(productId));
	params.put("id_product_attribute", String.valueOf(productAttributeId));
	params.put("id_address_delivery", String.valueOf(addressId));
	params.put("id_customization", String.valueOf(customizationId));
	params.put("op", op);
	params.put("qty", String.valueOf(quantity));
	params.put("mod", "update");
	changeCart("add_to_cart", params);
    }

    private void emptyCart() {
	// Emptying the cart runs only after the yes/no confirmation.
	ToolsCore.showDialogYesNo(this, Tr.trans("Empty cart?"), (dialog, which) -> changeCart("empty_cart", null));
    }

    public void deleteProduct(int productId, int productAttributeId, int addressId, int customizationId) {
	// Removal waits for confirmation; the four ids identify the exact cart line, including
	// attribute, delivery address and customization.
	ToolsCore.showDialogYesNo(this, Tr.trans("Remove product?"), (dialog, which) -> {
	    HashMap<String, String> params = new HashMap<>();
	    params.put("id_product", String.valueOf(productId));
	    params.put("id_product_attribute", String.valueOf(productAttributeId));
	    params.put("id_address_delivery", String.valueOf(addressId));
	    params.put("id_customization", String.valueOf(customizationId));
	    changeCart("delete_from_cart", params);
	});
    }

    private void addDiscount() {
	// The code is trimmed, and a blank entry just refocuses the box instead of sending a request.
	String code = textBoxDiscountName.getText().toString().trim();
	if (ToolsCore.isNullOrEmpty(code)) {
	    textBoxDiscountName.requestFocus();
	    return;
	}
	HashMap<String, String> params = new HashMap<>();
	params.put("discount_name", code);
	changeCart("add_discount", params);
    }

    public void deleteDiscount(int discountId) {
	ToolsCore.showDialogYesNo(this, Tr.trans("Remove cart rule?"), (dialog, which) -> {
	    HashMap<String, String> params = new HashMap<>();
	    params.put("deleteDiscount", String.valueOf(discountId));
	    changeCart("delete_discount", params);
	});
    }

    private void changeCart(String action, HashMap<String, String> params) {
	// Every cart edit uses the dialog-showing request, and its reply is handled by
	// requestCompletedChangeCart.
	activeToken = NetworkClass.sendRequestSimple(this, action, params);
    }

    private void gotoNextStep() {
	HashMap<String, String> params = new HashMap<>();
	// The separate-package choice is sent only when the option is visible, meaning the server
	// offered it.
	if (checkBoxAllowSeparatePackage.getVisibility() == View.VISIBLE) {
	    params.put("allow_separated_package", checkBoxAllowSeparatePackage.isChecked() ? "1" : "0");
	}
	activeToken = NetworkClass.sendRequestSimple(this, "get_addresses", params);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
	// When the base class reports failure, a failed "get_cart" switches to the retry view and any
	// other action shows a generic failure. Unknown actions fall through the switch and still
	// return true.
	final boolean shouldContinue = super.requestCompleted(success, token, action, response);
	if (!shouldContinue) {
	    if (action.equals("get_cart"))
		switchToRetryMode(Tr.trans("Operation failed."));
	    else
		ToolsCore.operationFailed();
	    return false;
	}
	switch (action) {
	    case "get_cart":
		requestCompletedGetCart(response);
		break;
	    case "add_discount":
	    case "delete_discount":
	    case "delete_from_cart":
	    case "add_to_cart":
	    case "empty_cart":
		requestCompletedChangeCart(response);
		break;
	    case "get_addresses":
		requestCompletedGetAddresses(response);
		break;
	}
	return true;
    }

    private void requestCompletedChangeCart(String responseString) {
	// Checks run in order: decode failure, top-level error, missing data, then data-level error.
	// On any failure response keeps its previous value and the screen is left as it was.
	OrderCore.GetCartResponse updateCartResponse = ToolsCore.jsonDecode(responseString, OrderCore.GetCartResponse.class);
	if (updateCartResponse == null)
	    ToolsCore.operationFailed();
	else if (updateCartResponse.hasError)
	    ToolsCore.displayErrors(this, updateCartResponse.errors);
	else if (updateCartResponse.data == null)
	    ToolsCore.operationFailed();
	else if (updateCartResponse.data.hasError)
	    ToolsCore.displayErrors(this, updateCartResponse.data.errors);
	else {
	    // A valid reply replaces the shared cart, updates the cookie and cart badge, then redraws
	    // the whole screen.
	    response = updateCartResponse;
	    CookieCore.update(response);
	    setCartNumber();
	    processResponse();
	}
    }

    private void requestCompletedGetAddresses(String responseString) {
	AddressCore.GetAddressesResponse getAddressesResponse = ToolsCore.jsonDecode(responseString, AddressCore.GetAddressesResponse.class);
	if (getAddressesResponse == null)
	    ToolsCore.operationFailed();
	else if (getAddressesResponse.hasError)
	    ToolsCore.displayErrors(this, getAddressesResponse.errors);
	else if (getAddressesResponse.data == null)
	    ToolsCore.operationFailed();
	else if (getAddressesResponse.data.hasError)
	    gotoLoginActivity(LOGIN_AND_GOTO_NEXT_STEP);
	else {
	    // The addresses reply is handed to the next step through its static field before that
	    // activity is started.
	    OrderStep3Activity.response = getAddressesResponse;
	    startActivity(new Intent(this, OrderStep3Activity.class));
	}
    }

    private void gotoLoginActivity(int requestCode) {
	Intent i = new Intent(this, LoginActivity.class);
	startActivityForResult(i, requestCode);
    }

    private void requestCompletedGetCart(String responseString) {
	hideProgressBar();
	OrderCore.GetCartResponse getCartResponse = ToolsCore.jsonDecode(responseString, OrderCore.GetCartResponse.class);
	// response is overwritten before validation, so after a failed load it holds null or the error
	// reply rather than the previous cart.
	response = getCartResponse;
	if (getCartResponse == null) {
	    switchToRetryMode(Tr.trans("Operation failed."));
	    ToolsCore.operationFailed();
	} else if (getCartResponse.hasError) {
	    switchToRetryMode(Tr.trans("Operation failed."));
	    ToolsCore.displayErrors(this, response.errors);
	} else if (response.data == null) {
	    switchToRetryMode(Tr.trans("Operation failed."));
	    ToolsCore.operationFailed();
	} else if (response.data.hasError) {
	    switchToRetryMode(Tr.trans("Operation failed."));
	    ToolsCore.displayErrors(this, response.data.errors);
	} else {
	    CookieCore.update(response);
	    setCartNumber();
	    processResponse();
	}
    }
}
