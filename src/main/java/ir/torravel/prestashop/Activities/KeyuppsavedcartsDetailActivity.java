/*
 * Shows one saved cart from a static response set by the list screen: its name, number, total and
 * date, Load, Download and Delete buttons, and a product slider. Load and delete confirm first and
 * then send requests, as the list screen does. A successful delete is reported back to the caller
 * through setResult with the cart id, and the screen closes. Removing a product sends a request
 * whose reply is a fresh invoice response. That reply replaces the static one, and processResponse
 * redraws the screen from it.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.ProductSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.EnumClasses.ScreenSizes;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.KeyuppsavedcartsCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class KeyuppsavedcartsDetailActivity extends ProductSupportActivity {

    /**
     * Package-private handoff written by the list screen before start and replaced here after a
     * product is removed.
     */
    static KeyuppsavedcartsCore.KeyuppsavedcartsGetInvoiceResponse response;
    static String title;
    private TextView labelName;
    private TextView labelNumberLabel;
    private TextView labelNumber;
    private TextView labelTotalLabel;
    private TextView labelTotal;
    private TextView labelDateLabel;
    private TextView labelDate;
    private CustomButton buttonLoad;
    private CustomButton buttonDownload;
    private CustomButton buttonDelete;
    private TextView labelProductsHeading;
    private ViewGroup productsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before any layout is set, so missing data closes the screen without drawing
        // anything.
        if (response == null || response.data == null) {
            finish();
            return;
        }
        LayoutBuilder.setLayoutDirection(this);
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_keyuppsavedcarts_detail_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, title);
            setBreadCrumbImageForAccountOption("module-keyuppsavedcarts");
        } else {
            setContentView(R.layout.activity_keyuppsavedcarts_detail);
            LayoutBuilder.setToolbarTitle(this, title);
        }
        initViews();
        processResponse();
    }

    private void initViews() {
        labelName = findViewById(R.id.keyuppsavedcartsDetailLabelName);
        labelNumberLabel = findViewById(R.id.keyuppsavedcartsDetailLabelNumberLabel);
        labelNumber = findViewById(R.id.keyuppsavedcartsDetailLabelNumber);
        labelTotalLabel = findViewById(R.id.keyuppsavedcartsDetailLabelTotalLabel);
        labelTotal = findViewById(R.id.keyuppsavedcartsDetailLabelTotal);
        labelDateLabel = findViewById(R.id.keyuppsavedcartsDetailLabelDateLabel);
        labelDate = findViewById(R.id.keyuppsavedcartsDetailLabelDate);
        buttonLoad = findViewById(R.id.keyuppsavedcartsDetailButtonLoad);
        buttonDownload = findViewById(R.id.keyuppsavedcartsDetailButtonDownload);
        buttonDelete = findViewById(R.id.keyuppsavedcartsDetailButtonDelete);
        productsContainer = findViewById(R.id.keyuppsavedcartsDetailProductsContainer);
        labelProductsHeading = findViewById(R.id.keyuppsavedcartsLabelProductsHeading);
    }

    /**
     * Fills every view from the current static response. It runs from onCreate and again after
     * each product removal, so each step must be safe to repeat.
     */
    private void processResponse() {
        LayoutBuilder.initHeadingLabel(labelName, response.data.cart.name);
        LayoutBuilder.initDefaultLabel(labelNumberLabel, response.data.translate("Number"));
        LayoutBuilder.initDefaultLabel(labelNumber, String.valueOf(response.data.cart.id_cart));
        LayoutBuilder.initDefaultLabel(labelTotalLabel, response.data.translate("Total"));
        LayoutBuilder.initDefaultLabel(labelTotal, response.data.cart.total_display);
        LayoutBuilder.initDefaultLabel(labelDateLabel, response.data.translate("Date"));
        LayoutBuilder.initDefaultLabel(labelDate, response.data.cart.date_add_display);

        buttonLoad.setText(response.data.translate("Load"), "\ue802");
        buttonDownload.setText(response.data.translate("Download"), "\ue805");
        buttonDelete.setText(response.data.translate("Delete"), "\ue807");

        LayoutBuilder.setDefaultButtonShape(buttonLoad, true);
        LayoutBuilder.setDefaultButtonShape(buttonDownload, true);
        LayoutBuilder.setDefaultButtonShape(buttonDelete, true);

        // The listeners read the static response at click time, so after a refresh they act on the
        // new cart data.
        buttonLoad.setOnClickListener(v -> load(response.data.cart.id_keyuppsavedcarts));
        // Download opens the cart's url through ToolsCore.openLink, passing the cart name along.
        buttonDownload.setOnClickListener(v -> ToolsCore.openLink(this, response.data.cart.url, 0, response.data.cart.name));
        buttonDelete.setOnClickListener(v -> delete(response.data.cart.id_keyuppsavedcarts, response.data.cart.name));

        // With no layout, or with a null or empty product list, the slider area is hidden.
        if (response.data.layout == null || response.data.layout.products == null || response.data.layout.products.size() == 0) {
            productsContainer.setVisibility(View.GONE);
        } else {
            // Clears the slider from any earlier run before building it again.
            productsContainer.removeAllViews();
            LayoutBuilder.initHeadingLabel(labelProductsHeading, response.data.layout.name);
            // Posted so it runs after layout, when getWidth returns the measured width rather than
            // 0.
            productsContainer.post(() -> {
                int width = productsContainer.getWidth();
                ScreenSizes screenSizes = ToolsCore.detectScreenSize(this);
                // removeProduct is passed as the callback the slider uses to hand back a product
                // id, attribute id and name.
                LayoutBuilder.createProductSliderBodyStatic(this, productsContainer, response.data.layout, screenSizes, width, 0, 0, this::removeProduct);
            });
        }
    }

    /**
     * The question shows the product name on its own line; the request sends the cart id, product
     * id and attribute id together.
     */
    private void removeProduct(int idProduct, int idProductAttribute, String productName) {
        ToolsCore.showDialogYesNo(this, productName + "\n" + response.data.translate("Remove from pre-invoice?"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("id_keyuppsavedcarts", String.valueOf(response.data.cart.id_keyuppsavedcarts));
                parameters.put("id_product", String.valueOf(idProduct));
                parameters.put("id_product_attribute", String.valueOf(idProductAttribute));
                activeToken = NetworkClass.sendRequestSimple(KeyuppsavedcartsDetailActivity.this, "remove_product_from_keyuppsavedcarts", parameters);
            }
        });
    }

    /**
     * The same confirm-then-request flow as the list screen; a clean reply goes to order step 1.
     */
    public void load(int idKeyuppsavedcarts) {
        ToolsCore.showDialogYesNo(this, response.data.load_warning, (dialog, which) -> {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("id_keyuppsavedcarts", String.valueOf(idKeyuppsavedcarts));
            activeToken = NetworkClass.sendRequestSimple(KeyuppsavedcartsDetailActivity.this, "load_keyuppsavedcarts", parameters);
        });
    }

    public void delete(int idKeyuppsavedcarts, String name) {
        ToolsCore.showDialogYesNo(this, String.format(Tr.trans("Delete \"%s\"?"), name), (dialog, which) -> {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("id_keyuppsavedcarts", String.valueOf(idKeyuppsavedcarts));
            activeToken = NetworkClass.sendRequestSimple(KeyuppsavedcartsDetailActivity.this, "delete_keyuppsavedcarts", parameters);
        });
    }

    // region Requests Callback

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // The base class screens each reply first; the remaining replies are routed by the action
        // name given when the request was sent.
        if (!super.requestCompleted(success, token, action, response))
            return false;
        switch (action) {
            case "remove_product_from_keyuppsavedcarts":
                requestCompletedRemoveProductFromKeyuppsavedcarts(response);
                break;
            case "load_keyuppsavedcarts":
                requestCompletedLoadKeyuppsavedcarts(response);
                break;
            case "delete_keyuppsavedcarts":
                requestCompletedDeleteKeyuppsavedcarts(response);
                break;
        }
        return true;
    }

    private void requestCompletedLoadKeyuppsavedcarts(@NonNull String content) {
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(content, OrderCore.GetCartResponse.class);
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else if (response.data == null)
            ToolsCore.operationFailed();
        else if (response.data.hasError)
            ToolsCore.displayErrors(this, response.data.errors);
        else
            gotoOrderStep1Activity(response);
    }

    /**
     * Error checks run in the same order as the load reply.
     */
    private void requestCompletedDeleteKeyuppsavedcarts(@NonNull String content) {
        KeyuppsavedcartsCore.KeyuppsavedcartsDeleteResponse response = ToolsCore.jsonDecode(content, KeyuppsavedcartsCore.KeyuppsavedcartsDeleteResponse.class);
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else if (response.data == null)
            ToolsCore.operationFailed();
        else if (response.data.hasError)
            ToolsCore.displayErrors(this, response.data.errors);
        else {
            ToolsCore.displayInfo(response.data.message);
            // Instead of editing a list, the deleted id is returned under "id_keyuppsavedcarts"
            // with RESULT_OK, which the list screen reads for its AFTER_REMOVE request.
            Intent intent = new Intent();
            intent.putExtra("id_keyuppsavedcarts", response.data.id_keyuppsavedcarts);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * The server answers a product removal with a whole updated invoice of the same type as the
     * original.
     */
    private void requestCompletedRemoveProductFromKeyuppsavedcarts(@NonNull String content) {
        KeyuppsavedcartsCore.KeyuppsavedcartsGetInvoiceResponse response = ToolsCore.jsonDecode(content, KeyuppsavedcartsCore.KeyuppsavedcartsGetInvoiceResponse.class);
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else if (response.data == null)
            ToolsCore.operationFailed();
        else if (response.data.hasError)
            ToolsCore.displayErrors(this, response.data.errors);
        else {
            // Must be assigned before processResponse, which reads only the static field.
            KeyuppsavedcartsDetailActivity.response = response;
            processResponse();
        }
    }

    // endregion
}
