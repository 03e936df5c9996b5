/*
 * Shows the details of one order from the static response field and lets the customer message the
 * shop or reorder. onCreate checks that order data is present, picks a layout, binds views and
 * then runs processResponse. processResponse fills each section in turn: header, history,
 * addresses, payments, products, vouchers, totals, shipments and messages. Each section hides its
 * container when its data is null or empty. The message form and reorder button send requests
 * through NetworkClass. Their replies come back through requestCompleted, which hands each one to
 * a handler by action name; the handler either shows errors or updates the screen.
 */
package ir.torravel.prestashop.Activities;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CustomizationCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderDetailCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

/**
 * The screen's data lives in the static response, and view references are bound once in initViews
 * or looked up where they are used. Replies from network requests come back through
 * requestCompleted from the superclass.
 */
public class OrderDetailActivity extends RequestSupportActivity {
    /**
     * Static, so it is shared by every instance of this screen. It must hold order data by the
     * time onCreate runs, and each process method reads its values from here; onCreate closes the
     * screen when it or its data is null.
     */
    static OrderDetailCore.GetOrderDetailResponse response;

    //region LayoutFields
    private CustomButton buttonInvoice;
    private CustomButton buttonReorder;
    private LinearLayout productsContainer;
    private LinearLayout messagesContainer;

    private TextView labelTotalProductsNoTaxLabel;
    private TextView labelTotalProductsNoTaxDisplay;
    private TextView labelTotalProductsLabel;
    private TextView labelTotalProductsDisplay;
    private TextView labelTotalDiscountsLabel;
    private TextView labelTotalDiscountsDisplay;
    private TextView labelTotalWrappingLabel;
    private TextView labelTotalWrappingDisplay;
    private TextView labelTotalShippingLabel;
    private TextView labelTotalShippingDisplay;
    private TextView labelTotalLabel;
    private TextView labelTotalDisplay;

    private Spinner spinnerProducts;
    private EditText textBoxMessage;
    //endregion
    private int eightDp;
    /**
     * Cached inflater for the product, customization, carrier and message cards. It is set in
     * onCreate before processResponse builds any of them.
     */
    private LayoutInflater inflater;

    /**
     * Maps a spinner position in the message form to a product id. Position 0 is the "None" entry
     * with id 0, and position n is the n-th entry of response.data.products. processMessageForm
     * fills it and sendMessage reads it.
     */
    private SparseIntArray mapProducts = new SparseIntArray();
    /**
     * Font for labels created in code, such as history rows and customization text fields. It
     * stays null until onCreate assigns it just before processResponse.
     */
    private Typeface typeface = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without order data nothing can be drawn, so the screen closes at once. The return stops
        // the rest of setup from reading the null response.
        if (response == null || response.data == null) {
            finish();
            return;
        }

        LayoutBuilder.setLayoutDirection(this);

        // Custom builds use a separate layout and toolbar setup. Both layouts must provide every
        // view id that initViews and the process methods look up.
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_order_detail_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, Tr.trans("Order detail"));
        } else {
            setContentView(R.layout.activity_order_detail);

            LayoutBuilder.setToolbarTitle(this, Tr.trans("Order detail"));
        }

        // Views are bound first. Then the font, the 8 dp margin and the inflater are prepared,
        // because the history, product and message builders called from processResponse use all
        // three.
        initViews();

        typeface = LayoutBuilder.getFont(this);
        // Converted to pixels once so that every history row reuses the same margin value.
        eightDp = ToolsCore.dpToPx(8);
        inflater = getLayoutInflater();

        processResponse();
    }

    /**
     * Maps layout fields to fields in this class
     */
    private void initViews() {
        // Only views used by more than one method are kept in fields; the other views are looked
        // up where they are used.
        buttonInvoice = findViewById(R.id.orderDetailButtonInvoice);
        buttonReorder = findViewById(R.id.orderDetailButtonReorder);
        productsContainer = findViewById(R.id.orderDetailProductsContainer);

        messagesContainer = findViewById(R.id.orderDetailMessagesContainer);

        labelTotalProductsNoTaxLabel = findViewById(R.id.orderDetailTotalsLabelTotalProductsNoTaxLabel);
        labelTotalProductsNoTaxDisplay = findViewById(R.id.orderDetailTotalsLabelTotalProductsNoTaxDisplay);
        labelTotalProductsLabel = findViewById(R.id.orderDetailTotalsLabelTotalProductsLabel);
        labelTotalProductsDisplay = findViewById(R.id.orderDetailTotalsLabelTotalProductsDisplay);
        labelTotalDiscountsLabel = findViewById(R.id.orderDetailTotalsLabelTotalDiscountsLabel);
        labelTotalDiscountsDisplay = findViewById(R.id.orderDetailTotalsLabelTotalDiscountsDisplay);
        labelTotalWrappingLabel = findViewById(R.id.orderDetailTotalsLabelTotalWrappingLabel);
        labelTotalWrappingDisplay = findViewById(R.id.orderDetailTotalsLabelTotalWrappingDisplay);
        labelTotalShippingLabel = findViewById(R.id.orderDetailTotalsLabelTotalShippingLabel);
        labelTotalShippingDisplay = findViewById(R.id.orderDetailTotalsLabelTotalShippingDisplay);
        labelTotalLabel = findViewById(R.id.orderDetailTotalsLabelTotalLabel);
        labelTotalDisplay = findViewById(R.id.orderDetailTotalsLabelTotalDisplay);
    }

    /**
     * Builds view based on the response form server
     */
    private void processResponse() {
        LayoutBuilder.initDefaultLabel(findViewById(R.id.orderDetailLabelReferenceIcon));
        // The reference and the order date are always set, with no empty check, unlike the
        // optional blocks below.
        LayoutBuilder.initDefaultLabel(findViewById(R.id.orderDetailLabelReference), response.data.reference);
        LayoutBuilder.initDefaultLabel(findViewById(R.id.orderDetailLabelDateAdd), response.data.date_add_display);

        // The invoice button is shown only when the server flags an invoice (has_invoice == 1) and
        // also sends a non-empty link. Otherwise the button is set to GONE so it takes no space.
        if (response.data.has_invoice == 1 && !ToolsCore.isNullOrEmpty(response.data.invoice_url)) {
            buttonInvoice.setText(Tr.trans("Invoice"), "\uf0f6");
            LayoutBuilder.setDefaultButtonShape(buttonInvoice, true);
            buttonInvoice.setOnClickListener(v -> {
                ToolsCore.openLink(OrderDetailActivity.this, response.data.invoice_url, 0, null);
            });
        } else {
            buttonInvoice.setVisibility(View.GONE);
        }

        // The carrier and delivery-time blocks are hidden as whole containers when their text is
        // null or empty, so no bare icon or label is left behind.
        ViewGroup carrierContainer = findViewById(R.id.orderDetailCarrierContainer);
        if (ToolsCore.isNullOrEmpty(response.data.carrier)) {
            carrierContainer.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(carrierContainer.findViewById(R.id.orderDetailLabelCarrierLabel), Tr.trans("Carrier"));
            LayoutBuilder.initDefaultLabel(carrierContainer.findViewById(R.id.orderDetailLabelCarrierIcon));
            LayoutBuilder.initDefaultLabel(carrierContainer.findViewById(R.id.orderDetailLabelCarrier), response.data.carrier);
        }

        ViewGroup deliveryTimeContainer = findViewById(R.id.orderDetailDeliveryTimeContainer);
        if (ToolsCore.isNullOrEmpty(response.data.delivery_time)) {
            deliveryTimeContainer.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(deliveryTimeContainer.findViewById(R.id.orderDetailLabelDeliveryTimeLabel), response.data.delivery_time);
            LayoutBuilder.initDefaultLabel(deliveryTimeContainer.findViewById(R.id.orderDetailLabelDeliveryTimeIcon));
        }

        LayoutBuilder.initDefaultLabel(findViewById(R.id.orderDetailLabelPaymentLabel), Tr.trans("Payment method"));
        LayoutBuilder.initDefaultLabel(findViewById(R.id.orderDetailLabelPaymentIcon));
        LayoutBuilder.initDefaultLabel(findViewById(R.id.orderDetailLabelPayment), response.data.payment);

        // Each step checks its own part of the response and hides or fills its own views. Only the
        // message form leaves state for later use: the mapProducts entries that sendMessage reads.
        processRecyclable();
        processGift();
        processHistory();
        processFollowup();
        processAddresses();
        processPayment();
        processProducts();
        processDiscounts();
        processTotals();
        processCarriers();
        processMessages();
        processMessageForm();
        processReorder();
    }

    /**
     * Sets text for recyclable labels if any
     */
    private void processRecyclable() {
        // A null or empty recyclable text hides the whole recyclable container, icon included.
        if (ToolsCore.isNullOrEmpty(response.data.recyclable)) {
            findViewById(R.id.orderDetailAddressRecyclableContainer).setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(findViewById(R.id.orderDetailLabelRecyclable), response.data.recyclable);
            LayoutBuilder.initDefaultLabel(findViewById(R.id.orderDetailLabelRecyclableIcon));
        }
    }

    /**
     * Sets text for gift labels if any
     */
    private void processGift() {
        // The gift block follows the same rule: an empty gift_display removes its container.
        if (ToolsCore.isNullOrEmpty(response.data.gift_display)) {
            findViewById(R.id.orderDetailAddressGiftContainer).setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(findViewById(R.id.orderDetailLabelGift), response.data.gift_display);
            LayoutBuilder.initDefaultLabel(findViewById(R.id.orderDetailLabelGiftIcon));
        }
    }

    /**
     * Shows order history in layout
     */
    private void processHistory() {
        // A null or empty history list hides the history section and skips building the table.
        if (response.data.history == null || response.data.history.size() == 0) {
            findViewById(R.id.orderDetailHistoryContainer).setVisibility(View.GONE);
            return;
        }

        TextView labelHistoryTitle = findViewById(R.id.orderDetailLabelHistoryTitle);
        TextView labelDateLabel = findViewById(R.id.orderDetailLabelDateLabel);
        TextView labelStatusLabel = findViewById(R.id.orderDetailLabelStatusLabel);
        TableLayout tableHistory = findViewById(R.id.orderDetailTableHistory);

        LayoutBuilder.initHeadingLabel(labelHistoryTitle, response.data.history_title);
        LayoutBuilder.initDefaultLabel(labelDateLabel, Tr.trans("Date"));
        LayoutBuilder.initDefaultLabel(labelStatusLabel, Tr.trans("Status"));

        // One LayoutParams object is shared by every date and status label in the table. It gives
        // each label a top margin and a start margin of eightDp.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.setMargins(0, eightDp, 0, 0);
        layoutParams.setMarginStart(eightDp);

        TextView labelDate;
        TextView labelStatus;
        TableRow row;
        for (OrderDetailCore.History item : response.data.history) {
            labelDate = new TextView(this);
            labelDate.setTypeface(typeface);
            labelDate.setLayoutParams(layoutParams);
            LayoutBuilder.initDefaultLabel(labelDate, item.date_add_display);

            // The status is drawn as a coloured badge. The background shape comes from
            // state_color_bg, the text colour is parsed from state_color_fg, and the padding is 4
            // dp horizontal and 2 dp vertical.
            labelStatus = new TextView(this);
            labelStatus.setTypeface(typeface);
            labelStatus.setPadding(ToolsCore.dpToPx(4), ToolsCore.dpToPx(2), ToolsCore.dpToPx(4), ToolsCore.dpToPx(2));
            labelStatus.setLayoutParams(layoutParams);
            labelStatus.setText(item.state);
            labelStatus.setBackground(LayoutBuilder.createShape(item.state_color_bg));
            labelStatus.setTextColor(ToolsCore.fromHtml(item.state_color_fg));

            // Each history entry becomes one TableRow with two cells, date then status, appended
            // in list order below the header labels.
            row = new TableRow(this);
            row.addView(labelDate);
            row.addView(labelStatus);

            tableHistory.addView(row);
        }
    }

    /**
     * Sets text and url for follow up if any
     */
    private void processFollowup() {
        CustomButton button = findViewById(R.id.orderDetailButtonFollowup);
        // Both the text and the url are needed; if either one is missing, the follow-up button is
        // hidden.
        if (ToolsCore.isNullOrEmpty(response.data.followup_text) || ToolsCore.isNullOrEmpty(response.data.followup_url)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(response.data.followup_text, "\ue806");
            LayoutBuilder.setDefaultButtonShape(button, true);
            button.setOnClickListener(v -> {
                ToolsCore.openLink(OrderDetailActivity.this, response.data.followup_url, 0, null);
            });
        }
    }

    /**
     * Sets delivery and invoice addresses in layout if required
     */
    private void processAddresses() {
        // The delivery and invoice addresses are checked separately, so one can be shown while the
        // other is hidden.
        if (ToolsCore.isNullOrEmpty(response.data.address_delivery_display)) {
            findViewById(R.id.orderDetailAddressDeliveryContainer).setVisibility(View.GONE);
        } else {
            TextView labelDeliveryTitle = findViewById(R.id.orderDetailLabelAddressDeliveryTitle);
            TextView labelDeliveryDisplay = findViewById(R.id.orderDetailLabelAddressDeliveryDisplay);

            LayoutBuilder.initHeadingLabel(labelDeliveryTitle, response.data.address_delivery_title);
            LayoutBuilder.initDefaultLabel(labelDeliveryDisplay, response.data.address_delivery_display);
        }

        if (ToolsCore.isNullOrEmpty(response.data.address_invoice_display)) {
            findViewById(R.id.orderDetailAddressInvoiceContainer).setVisibility(View.GONE);
        } else {
            TextView labelInvoiceTitle = findViewById(R.id.orderDetailLabelAddressInvoiceTitle);
            TextView labelInvoiceDisplay = findViewById(R.id.orderDetailLabelAddressInvoiceDisplay);

            LayoutBuilder.initHeadingLabel(labelInvoiceTitle, response.data.address_invoice_title);
            LayoutBuilder.initDefaultLabel(labelInvoiceDisplay, response.data.address_invoice_display);
        }
    }

    /**
     * Sets payment methods information if there are any
     */
    private void processPayment() {
        // With no checkout data or no payments, the method returns before touching the checkout
        // views, so they keep the visibility the layout gives them. Below, the title, message and
        // container are made VISIBLE explicitly.
        if (response.data.checkout_data == null || response.data.checkout_data.payments == null || response.data.checkout_data.payments.size() == 0) {
            return;
        }

        TextView labelCheckoutTitle = findViewById(R.id.orderDetailLabelCheckout);

        LayoutBuilder.initHeadingLabel(labelCheckoutTitle, Tr.trans("Checkout"));
        labelCheckoutTitle.setVisibility(View.VISIBLE);

        TextView labelCheckoutMessage = findViewById(R.id.orderDetailLabelCheckoutMessage);
        LayoutBuilder.initDefaultLabel(labelCheckoutMessage, response.data.checkout_data.message);
        labelCheckoutMessage.setVisibility(View.VISIBLE);

        LinearLayout paymentsContainer = findViewById(R.id.orderDetailPaymentsContainer);

        for (PaymentCore.Payment item : response.data.checkout_data.payments) {
            // Each payment option gets its own card. It is inflated against paymentsContainer for
            // its layout params but attached only later, by addView.
            CardView payment = (CardView) getLayoutInflater().inflate(R.layout.payment, paymentsContainer, false);
            LayoutHelper.layoutCardViewStatic(payment);

            // Tapping a card opens item.url through openLink with the response's payment_type and
            // a translated "Payment" title. The other links on this screen pass 0 and null
            // instead.
            payment.setOnClickListener(v -> {
                ToolsCore.openLink(OrderDetailActivity.this, item.url, response.data.checkout_data.payment_type, Tr.trans("Payment"));
            });

            TextView label = payment.findViewById(R.id.paymentLabelName);
            label.setText(item.text);
            label.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));

            label = payment.findViewById(R.id.paymentLabelArrow);
            // The arrow glyph depends on whether the current localization is right-to-left (is_rtl
            // == 1).
            label.setText(G.getLocalization().is_rtl == 1 ? "\ue80e" : "\ue80f");
            label.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));

            ImageView imageView = payment.findViewById(R.id.paymentImageView);
            // Without an image url, the default payment icon is set directly. With one, the same
            // icon is passed as both the placeholder and the error image of the load.
            if (!ToolsCore.isNullOrEmpty(item.img)) {
                ImageClass.loadImage(this, item.img, imageView, R.mipmap.default_payment_icon, R.mipmap.default_payment_icon);
            } else {
                imageView.setImageResource(R.mipmap.default_payment_icon);
            }

            paymentsContainer.addView(payment);
        }

        paymentsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Creates a CardView for each product (if product has customizations, it creates two separate CardViews; one fo
     * normal and one for customized) and adds into OrderDetail product container
     */
    private void processProducts() {
        TextView labelCartHeading = findViewById(R.id.orderDetailLabelCart);
        LayoutBuilder.initHeadingLabel(labelCartHeading, Tr.trans("Shopping cart"));

        CardView productCardView;
        int normalQuantity;
        // A product can produce up to two cards. Example: product_quantity 5 with
        // customization_total_quantity 3 gives a customized card showing 3 and
        // customization_total_display, then a plain card showing 5 - 3 = 2 and total_display.
        for (OrderDetailCore.Product product : response.data.products) {
            if (product.isCustomization()) {
                productCardView = (CardView) inflater.inflate(R.layout.order_detail_product, productsContainer, false);
                LayoutHelper.layoutCardViewStatic(productCardView);

                createProductTop(productCardView, product);
                createProductCustomizations(productCardView.findViewById(R.id.orderDetailProductCustomizationContainer), product);
                createProductBottom(productCardView, product, product.customization_total_quantity, product.customization_total_display);

                productsContainer.addView(productCardView);
            }

            // When the difference is zero or less, no plain card is made, so a fully customized
            // product shows only its customized card. When customization_total_quantity is 0, the
            // plain card shows the whole product_quantity.
            normalQuantity = product.product_quantity - product.customization_total_quantity;
            if (normalQuantity > 0) {
                productCardView = (CardView) inflater.inflate(R.layout.order_detail_product, productsContainer, false);
                LayoutHelper.layoutCardViewStatic(productCardView);
                // Plain cards hide the customization area, because createProductCustomizations is
                // never called for them.
                productCardView.findViewById(R.id.orderDetailProductCustomizationContainer).setVisibility(View.GONE);

                createProductTop(productCardView, product);
                createProductBottom(productCardView, product, normalQuantity, product.total_display);

                productsContainer.addView(productCardView);
            }
        }
    }

    /**
     * Sets name and reference and download link if present fo the product layout
     *
     * @param parent Product {@link CardView}
     * @param product The {@link OrderDetailCore.Product}
     */
    private void createProductTop(View parent, OrderDetailCore.Product product) {
        initProductCover(parent, product);

        TextView labelName = parent.findViewById(R.id.orderDetailProductLabelName);
        LayoutBuilder.initDefaultLabel(labelName, product.name);
        // The name opens the product page only when the server sets name_clickable to 1; otherwise
        // the label has no click listener.
        if (response.data.name_clickable == 1) {
            labelName.setOnClickListener(v -> {
                gotoProductPage(product.id_product, product.id_product_attribute, product.name);
            });
        }

        TextView labelReference = parent.findViewById(R.id.orderDetailProductLabelReference);
        if (!ToolsCore.isNullOrEmpty(product.reference)) {
            LayoutBuilder.initDefaultLabel(labelReference, product.reference);
        } else {
            labelReference.setVisibility(View.GONE);
        }

        // The download button keeps its state from the layout unless download_url is non-empty. In
        // that case it gets its text, shape and listener and is made visible.
        if (!ToolsCore.isNullOrEmpty(product.download_url)) {
            CustomButton buttonDownload = parent.findViewById(R.id.orderDetailProductButtonDownload);
            buttonDownload.setText(Tr.trans("Download product"), "\ue805");
            LayoutBuilder.setDefaultButtonShape(buttonDownload, true);
            buttonDownload.setOnClickListener(v -> {
                ToolsCore.openLink(OrderDetailActivity.this, product.download_url, 0, null);
            });

            buttonDownload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates product's cover image if available
     *
     * @param productView {@link CardView} containing product info
     * @param product The current {@link OrderDetailCore.Product}
     */
    private void initProductCover(View productView, OrderDetailCore.Product product) {
        ImageView coverImageView = productView.findViewById(R.id.orderDetailProductCover);

        // The cover is looked up by the image type the configuration maps from "small". A product
        // with no cover map, or no entry for that type, has its cover view hidden.
        String imageType = G.getConfiguration().image_types.get("small");
        if (product.cover == null || !product.cover.containsKey(imageType)) {
            coverImageView.setVisibility(View.GONE);
            return;
        }

        ImageCore.Image image = product.cover.get(imageType);
        // If the key is present but maps to null, the view stays visible and nothing is loaded.
        // The click listener below is still attached.
        if (image != null) {
            ImageClass.loadImage(this, image.url, coverImageView, R.drawable.placeholder);
        }

        // Like the name, the cover opens the product page only when the server flag
        // cover_clickable is 1.
        if (response.data.cover_clickable == 1) {
            coverImageView.setOnClickListener(v -> {
                gotoProductPage(product.id_product, product.id_product_attribute, product.name);
            });
        }
    }

    /**
     * Creates customization details for a specific product and puts it's fields into provided CardView
     *
     * @param container The {@link ViewGroup} to put customization items into
     * @param product The {@link OrderDetailCore.Product} to process
     */
    private void createProductCustomizations(ViewGroup container, OrderDetailCore.Product product) {
        ConstraintLayout cartCustomization;
        LinearLayout fieldsContainer;
        ImageView imageView;
        TextView textView;

        // Each customization entry becomes one inflated block with its own background. It holds
        // the picture fields first, then the text fields, then its own quantity.
        for (OrderDetailCore.Customization item : product.customization) {
            cartCustomization = (ConstraintLayout) inflater.inflate(R.layout.order_detail_customization, container, false);
            cartCustomization.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.cart_customization_bg));

            fieldsContainer = cartCustomization.findViewById(R.id.orderDetailCustomizationFieldsContainer);

            // A null picture or text list is skipped, so a customization may show nothing but its
            // quantity.
            if (item.picture != null) {
                for (CustomizationCore.CustomizationField field : item.picture) {
                    imageView = new ImageView(this);

                    // The image size comes from configured dp values converted to pixels. Each
                    // image gets a new LayoutParams object.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_width),
                            ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_height));
                    imageView.setLayoutParams(layoutParams);
                    ImageClass.loadImage(this, field.url, imageView);

                    fieldsContainer.addView(imageView);
                }
            }

            if (item.text != null) {
                for (CustomizationCore.CustomizationField field : item.text) {
                    textView = new TextView(this);
                    // The text is built by buildCustomizationFieldLabel from the field's name and
                    // value, then given the shared font.
                    LayoutBuilder.initDefaultLabel(textView, ToolsCore.buildCustomizationFieldLabel(field.name, field.value));
                    textView.setTypeface(typeface);

                    fieldsContainer.addView(textView);
                }
            }

            LayoutBuilder.initDefaultLabel(
                    cartCustomization.findViewById(R.id.orderDetailCustomizationQuantityLabel),
                    Tr.trans("Quantity"));

            LayoutBuilder.initDefaultLabel(
                    cartCustomization.findViewById(R.id.orderDetailCustomizationQuantity),
                    ToolsCore.displayDigits(String.valueOf(item.quantity)));

            container.addView(cartCustomization);
        }
    }

    /**
     * Sets up the bottom part of the product view
     *
     * @param productView The current product's {@link CardView}
     * @param product The actual product
     * @param quantity Product's quantity
     * @param totalDisplay Product's total price
     */
    private void createProductBottom(View productView, OrderDetailCore.Product product, int quantity, String totalDisplay) {
        // The returned row is shown only when the order's has_return is 1. It always shows
        // product.returned_quantity, so both cards of a split product carry the same number.
        if (response.data.has_return == 1) {
            LayoutBuilder.initDefaultLabel(productView.findViewById(R.id.orderDetailProductLabelReturnedLabel), Tr.trans("Returned"));
            LayoutBuilder.initDefaultLabel(productView.findViewById(R.id.orderDetailProductLabelReturned), String.valueOf(product.returned_quantity));

            productView.findViewById(R.id.orderDetailProductReturnedContainer).setVisibility(View.VISIBLE);
        }

        LayoutBuilder.initDefaultLabel(productView.findViewById(R.id.orderDetailProductLabelQuantityLabel), Tr.trans("Quantity"));
        // The quantity shown is the value the caller passes, not product_quantity, so each card of
        // a split product shows only its own share.
        LayoutBuilder.initDefaultLabel(productView.findViewById(R.id.orderDetailProductLabelQuantity), ToolsCore.displayDigits(String.valueOf(quantity)));

        LayoutBuilder.initDefaultLabel(productView.findViewById(R.id.orderDetailProductLabelUnitPriceLabel), Tr.trans("Unit price"));
        LayoutBuilder.initDefaultLabel(productView.findViewById(R.id.orderDetailProductLabelUnitPrice), product.price_display);

        LayoutBuilder.initDefaultLabel(productView.findViewById(R.id.orderDetailProductLabelTotalLabel), Tr.trans("Total"));
        LayoutBuilder.initDefaultLabel(productView.findViewById(R.id.orderDetailProductLabelTotal), totalDisplay);
    }

    /**
     * Sets each discount item in OrderDetail discounts container (based on {@link CardView})
     */
    private void processDiscounts() {
        CardView container = findViewById(R.id.orderDetailDiscountsContainer);

        // With no discounts, the whole vouchers card is hidden and no rows are inflated.
        if (response.data.discounts == null || response.data.discounts.size() == 0) {
            container.setVisibility(View.GONE);
            return;
        }

        LayoutHelper.layoutCardViewStatic(container);

        TextView labelHeading = findViewById(R.id.orderDetailLabelDiscountsHeading);
        LayoutBuilder.initHeadingLabel(labelHeading, Tr.trans("Vouchers"));

        ConstraintLayout discountView;
        ViewGroup layoutContainer = findViewById(R.id.orderDetailDiscountsInnerContainer);

        for (OrderDetailCore.Discount item : response.data.discounts) {
            // Discount rows reuse the read-only cart discount layout. Each one shows the name and
            // value strings exactly as the server sent them.
            discountView = (ConstraintLayout) getLayoutInflater().inflate(R.layout.cart_discount_readonly, layoutContainer, false);

            LayoutBuilder.initDefaultLabel(discountView.findViewById(R.id.cartDiscountLabelName), item.name);
            LayoutBuilder.initDefaultLabel(discountView.findViewById(R.id.cartDiscountLabelPrice), item.value);

            layoutContainer.addView(discountView);
        }
    }

    /**
     * Initializes each layout {@link TextView} that contains a total
     */
    private void processTotals() {
        LayoutHelper.layoutCardViewStatic((CardView) findViewById(R.id.orderDetailTotalsContainer));

        // The no-tax, discount and wrapping lines appear only when their display value is
        // non-empty; if not, the label and the value are hidden together. The products, shipping
        // and grand total lines are always filled.
        if (!ToolsCore.isNullOrEmpty(response.data.total_products_no_tax_display)) {
            LayoutBuilder.initDefaultLabel(labelTotalProductsNoTaxLabel, response.data.total_products_no_tax_label);
            LayoutBuilder.initDefaultLabel(labelTotalProductsNoTaxDisplay, response.data.total_products_no_tax_display);
        } else {
            labelTotalProductsNoTaxLabel.setVisibility(View.GONE);
            labelTotalProductsNoTaxDisplay.setVisibility(View.GONE);
        }

        LayoutBuilder.initDefaultLabel(labelTotalProductsLabel, response.data.total_products_label);
        LayoutBuilder.initDefaultLabel(labelTotalProductsDisplay, response.data.total_products_display);

        if (!ToolsCore.isNullOrEmpty(response.data.total_discounts_display)) {
            LayoutBuilder.initDefaultLabel(labelTotalDiscountsLabel, response.data.total_discounts_label);
            LayoutBuilder.initDefaultLabel(labelTotalDiscountsDisplay, response.data.total_discounts_display);
        } else {
            labelTotalDiscountsLabel.setVisibility(View.GONE);
            labelTotalDiscountsDisplay.setVisibility(View.GONE);
        }

        if (!ToolsCore.isNullOrEmpty(response.data.total_wrapping_display)) {
            LayoutBuilder.initDefaultLabel(labelTotalWrappingLabel, response.data.total_wrapping_label);
            LayoutBuilder.initDefaultLabel(labelTotalWrappingDisplay, response.data.total_wrapping_display);
        } else {
            labelTotalWrappingLabel.setVisibility(View.GONE);
            labelTotalWrappingDisplay.setVisibility(View.GONE);
        }

        LayoutBuilder.initDefaultLabel(labelTotalShippingLabel, response.data.total_shipping_label);
        LayoutBuilder.initDefaultLabel(labelTotalShippingDisplay, response.data.total_shipping_display);

        LayoutBuilder.initDefaultLabel(labelTotalLabel, response.data.total_price_label);
        LayoutBuilder.initDefaultLabel(labelTotalDisplay, response.data.total_price_display);
    }

    /**
     * Processes carriers list (if any) and shows information about each carrier that order has been shipped with
     */
    private void processCarriers() {
        ViewGroup layoutContainer = findViewById(R.id.orderDetailCarriersContainer);
        // With no shipments, the carriers container is hidden and the heading is not set.
        if (response.data.carriers == null || response.data.carriers.size() == 0) {
            layoutContainer.setVisibility(View.GONE);
            return;
        }

        TextView labelHeading = findViewById(R.id.orderDetailLabelShippingHistory);
        LayoutBuilder.initHeadingLabel(labelHeading, Tr.trans("Shipping history"));

        CardView carrierView;
        TextView labelName;
        TextView labelDateLabel;
        TextView labelDateDisplay;
        TextView labelWeightLabel;
        TextView labelWeightDisplay;
        TextView labelShippingCostLabel;
        TextView labelShippingCostDisplay;
        TextView labelTrackingNumberLabel;
        TextView labelTrackingNumberDisplay;
        // Each shipment gets its own card showing the carrier name, date, weight and shipping
        // cost. Its tracking rows depend on tracking_number.
        for (OrderDetailCore.Shipping item : response.data.carriers) {
            carrierView = (CardView) inflater.inflate(R.layout.order_detail_carrier, layoutContainer, false);
            LayoutHelper.layoutCardViewStatic(carrierView);
            LayoutHelper.layoutSeparatorStatic(carrierView.findViewById(R.id.orderDetailCarrierSeparator));

            labelName = carrierView.findViewById(R.id.orderDetailMessageLabelName);
            labelDateLabel = carrierView.findViewById(R.id.orderDetailMessageLabelMessage);
            labelDateDisplay = carrierView.findViewById(R.id.orderDetailMessageLabelDateAdd);
            labelWeightLabel = carrierView.findViewById(R.id.orderDetailCarrierLabelWeightLabel);
            labelWeightDisplay = carrierView.findViewById(R.id.orderDetailCarrierLabelWeight);
            labelShippingCostLabel = carrierView.findViewById(R.id.orderDetailCarrierLabelShippingCostLabel);
            labelShippingCostDisplay = carrierView.findViewById(R.id.orderDetailCarrierLabelShippingCost);
            labelTrackingNumberLabel = carrierView.findViewById(R.id.orderDetailCarrierLabelTrackingNumberLabel);
            labelTrackingNumberDisplay = carrierView.findViewById(R.id.orderDetailCarrierLabelTrackingNumber);

            LayoutBuilder.initDefaultLabel(labelName, item.carrier_name);
            LayoutBuilder.initDefaultLabel(labelDateLabel, Tr.trans("Date"));
            LayoutBuilder.initDefaultLabel(labelDateDisplay, item.date_add_display);
            LayoutBuilder.initDefaultLabel(labelWeightLabel, Tr.trans("Weight"));
            LayoutBuilder.initDefaultLabel(labelWeightDisplay, item.weight_display);
            LayoutBuilder.initDefaultLabel(labelShippingCostLabel, Tr.trans("Shipping cost"));
            LayoutBuilder.initDefaultLabel(labelShippingCostDisplay, item.shipping_cost_display);

            // With no tracking number, both the tracking label and the value are hidden and no
            // click action is attached.
            if (ToolsCore.isNullOrEmpty(item.tracking_number)) {
                labelTrackingNumberLabel.setVisibility(View.GONE);
                labelTrackingNumberDisplay.setVisibility(View.GONE);
            } else {
                LayoutBuilder.initDefaultLabel(labelTrackingNumberLabel, Tr.trans("Tracking number"));

                String[] options;
                // Without a tracking_url, the number is shown as plain text and the dialog offers
                // only copying. With a url, the number is underlined and the dialog offers three
                // actions.
                if (ToolsCore.isNullOrEmpty(item.tracking_url)) {
                    LayoutBuilder.initDefaultLabel(labelTrackingNumberDisplay, item.tracking_number);
                    options = new String[]{Tr.trans("Copy tracking number")};
                } else {
                    options = new String[]{
                            Tr.trans("Copy tracking number"),
                            Tr.trans("Copy tracking link"),
                            Tr.trans("Open tracking link")
                    };

                    SpannableString spannableString = new SpannableString(item.tracking_number);
                    spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                    labelTrackingNumberDisplay.setText(spannableString);
                }

                labelTrackingNumberDisplay.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this);
                    // which is the tapped position in options: 0 copies the number, 1 copies the
                    // url, and any other value opens the url. With the one-option array, only 0
                    // can arrive.
                    builder.setItems(options, (dialog, which) -> {
                        if (which == 0) {
                            ToolsCore.copyToClipboard(OrderDetailActivity.this, item.tracking_number);
                        } else if (which == 1) {
                            ToolsCore.copyToClipboard(OrderDetailActivity.this, item.tracking_url);
                        } else {
                            ToolsCore.openLink(OrderDetailActivity.this, item.tracking_url, 0, null);
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                });
            }

            layoutContainer.addView(carrierView);
        }
    }

    /**
     * Processes messages list and adds them to layout if there are any. Sets heading for messages container
     */
    private void processMessages() {
        TextView labelHeading = findViewById(R.id.orderDetailLabelMessages);

        // The heading is set before the empty check. This keeps it ready for a message added
        // later, when the container may be shown again.
        LayoutBuilder.initHeadingLabel(labelHeading, Tr.trans("Messages"));

        // The container is hidden when there are no messages. requestCompletedAddMessageToOrder
        // makes it visible again when the first message is added.
        if (response.data.messages == null || response.data.messages.size() == 0) {
            messagesContainer.setVisibility(View.GONE);
            return;
        }

        View messageView;
        for (OrderDetailCore.Message item : response.data.messages) {
            messageView = createMessage(item);

            messagesContainer.addView(messageView);
        }
    }

    /**
     * Creates a message view to be added to the messages container
     *
     * @param message Message details
     * @return Message view
     */
    private View createMessage(OrderDetailCore.Message message) {
        // Used for both the first list and newly added messages, so all message cards look the
        // same. The card is inflated against messagesContainer for its layout params and returned
        // unattached for the caller to add.
        CardView messageView = (CardView) inflater.inflate(R.layout.order_detail_message, messagesContainer, false);
        LayoutHelper.layoutCardViewStatic(messageView);
        LayoutHelper.layoutSeparatorStatic(messageView.findViewById(R.id.orderDetailMessageSeparator));

        TextView labelName = messageView.findViewById(R.id.orderDetailMessageLabelName);
        TextView labelDateAdd = messageView.findViewById(R.id.orderDetailMessageLabelDateAdd);
        TextView labelMessage = messageView.findViewById(R.id.orderDetailMessageLabelMessage);

        LayoutBuilder.initDefaultLabel(labelName, message.name);
        LayoutBuilder.initDefaultLabel(labelDateAdd, message.date_add_display);
        LayoutBuilder.initDefaultLabel(labelMessage, message.message);

        return messageView;
    }

    /**
     * Sets message form heading and populates products spinner
     */
    private void processMessageForm() {
        LayoutHelper.layoutCardViewStatic((CardView) findViewById(R.id.orderDetailMessageForm));

        TextView labelAddMessage = findViewById(R.id.orderDetailMessageFormLabelAddMessage);
        TextView labelProduct = findViewById(R.id.orderDetailMessageFormLabelProduct);
        spinnerProducts = findViewById(R.id.orderDetailMessageFormSpinnerProducts);
        textBoxMessage = findViewById(R.id.orderDetailMessageFormTextBoxMessage);
        CustomButton buttonSendMessage = findViewById(R.id.orderDetailMessageFormButtonSend);

        LayoutBuilder.initDefaultLabel(labelAddMessage, Tr.trans("If you would like to add a comment about your order, please write it in the field below."));
        LayoutBuilder.initDefaultLabel(labelProduct, Tr.trans("Product"));

        // Position 0 holds "None", mapped to id 0, and products follow from position 1. Example:
        // products A (id 7) and B (id 9) give 0→0, 1→7 and 2→9.
        ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this);
        adapter.add(Tr.trans("None"));
        mapProducts.put(0, 0);

        int index = 1;
        for (OrderDetailCore.Product item : response.data.products) {
            adapter.add(item.name);
            mapProducts.put(index, item.id_product);
            index++;
        }
        spinnerProducts.setAdapter(adapter);

        buttonSendMessage.setText(Tr.trans("Send message"));
        LayoutBuilder.setDefaultButtonShape(buttonSendMessage, true);
        buttonSendMessage.setOnClickListener(v -> {
            sendMessage();
        });
    }

    /**
     * Sends a message about the order
     */
    private void sendMessage() {
        String message = textBoxMessage.getText().toString();
        // Null or whitespace-only text sends nothing; focus moves to the message box instead.
        if (ToolsCore.isNullOrWhiteSpace(message)) {
            textBoxMessage.requestFocus();
            return;
        }

        int index = spinnerProducts.getSelectedItemPosition();
        // get falls back to 0 for an unmapped position. Id 0, the "None" entry, leaves id_product
        // out of the params, so the message refers to the whole order.
        int product = mapProducts.get(index, 0);

        HashMap<String, String> params = new HashMap<>();
        params.put("id_order", String.valueOf(response.data.id_order));
        params.put("message", message);
        if (product > 0) {
            params.put("id_product", String.valueOf(product));
        }

        // The returned token is kept in activeToken, a field inherited from the superclass. The
        // reply comes back to requestCompleted under the action "add_message_to_order".
        activeToken = NetworkClass.sendRequestSimple(this, "add_message_to_order", params);
    }

    /**
     * Sets reorder button's visibility and text
     */
    private void processReorder() {
        // A server value of 0 hides the reorder button; any other value shows it with a glyph
        // chosen by text direction.
        if (response.data.reordering_allowed == 0) {
            buttonReorder.setVisibility(View.GONE);
            return;
        }
        buttonReorder.setText(Tr.trans("Reorder"), G.getLocalization().is_rtl == 1 ? "\ue817" : "\ue819");
        LayoutBuilder.setDefaultButtonShape(buttonReorder, true);
        buttonReorder.setOnClickListener(v -> {
            reorder();
        });
    }

    /**
     * Sends a reorder request
     */
    private void reorder() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_order", String.valueOf(response.data.id_order));
        // Only the order id is sent. The reply comes back to requestCompleted under the action
        // "reorder".
        activeToken = NetworkClass.sendRequestSimple(this, "reorder", params);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // The superclass checks the reply first. When it returns false, this method returns false
        // at once and no handler runs.
        if (!super.requestCompleted(success, token, action, response)) {
            return false;
        }

        // The action name picks the handler. An action that matches no case runs nothing, and the
        // method still returns true.
        switch (action) {
            case "add_message_to_order":
                requestCompletedAddMessageToOrder(response);
                break;
            case "reorder":
                requestCompletedReorder(response);
                break;
        }

        return true;
    }

    /**
     * Handles the response for adding a message to the order
     *
     * @param responseString Response body
     */
    private void requestCompletedAddMessageToOrder(String responseString) {
        // This local response hides the static order data inside this method, so from here on it
        // means the decoded reply.
        OrderDetailCore.AddMessageResponse response = ToolsCore.jsonDecode(responseString, OrderDetailCore.AddMessageResponse.class);

        // The checks go from outer to inner. A missing decoded object or missing data gives a
        // generic failure, error flags at either level show the server's errors, and only a fully
        // clean reply updates the screen.
        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (response.data == null) {
            ToolsCore.operationFailed();
        } else if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
        } else {
            // On success, the text box is cleared and the new message is appended after the
            // existing ones. The container is shown in case it was hidden because the order had no
            // messages.
            textBoxMessage.setText("");

            View messageView = createMessage(response.data.added_message);
            messagesContainer.addView(messageView);
            if (messagesContainer.getVisibility() != View.VISIBLE) {
                messagesContainer.setVisibility(View.VISIBLE);
            }

            ToolsCore.displayInfo(response.data.message);
        }
    }

    /**
     * Response for reorder
     *
     * @param responseString Response body
     */
    private void requestCompletedReorder(String responseString) {
        // The reply is decoded as a cart response and goes through the same chain of checks. Only
        // a clean reply opens the next checkout step with the decoded cart.
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(responseString, OrderCore.GetCartResponse.class);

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
