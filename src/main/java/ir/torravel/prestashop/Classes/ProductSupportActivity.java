/*
 * Activity layer that sends add-to-cart requests and routes finished network responses for cart,
 * alert and wishlist actions. An add-to-cart request goes out as a simple request or a multipart
 * request, depending on whether files are attached, and its token is kept in activeToken.
 * requestCompleted first defers to the superclass and then dispatches by action name. The
 * add_to_cart path decodes the JSON, updates cookies and refreshes the cart count. It then shows a
 * layer-cart dialog, a message or the cart, according to the server's action code. The alert,
 * wishlist and removeMyProduct methods have empty bodies here.
 */
package ir.torravel.prestashop.Classes;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Interfaces.IProductSupport;
import ir.torravel.prestashop.PrestaShopClasses.CartCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;
import java.util.Map;

public class ProductSupportActivity extends RequestSupportActivity implements IProductSupport {
    /**
     * Receives the raw response and the action name, add_alert or remove_alert; the body is empty
     * here.
     */
    protected void requestCompletedProductAlert(String jString, String reqName) {
    }
    @Override
    public void addToCart(int idProduct) {
        // Sends only the product id, with no attribute or input fields.
        HashMap<String, String> postData = new HashMap<>();
        postData.put("id_product", String.valueOf(idProduct));
        // Overwrites activeToken with this request's token.
        activeToken = NetworkClass.sendRequestSimple(this, "add_to_cart", postData);
    }
    @Override
    public void addToCart(int idProduct, int idAttribute, HashMap<String, String> inputFields, HashMap<String, String> inputFiles) {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("id_product", String.valueOf(idProduct));
        postData.put("id_product_attribute", String.valueOf(idAttribute));
        if (inputFields != null) {
            // Input fields are copied in after the ids, so a field keyed id_product or
            // id_product_attribute replaces the value set above.
            for (Map.Entry<String, String> entry : inputFields.entrySet()) {
                postData.put(entry.getKey(), entry.getValue());
            }
        }
        // Attached files switch the request to a multipart upload and show a wait dialog first;
        // plain requests show no dialog.
        if (inputFiles == null || inputFiles.size() == 0) {
            activeToken = NetworkClass.sendRequestSimple(this, "add_to_cart", postData);
        } else {
            showWaitDialog();
            activeToken = NetworkClass.sendRequestMultiPart(this, "add_to_cart", postData, inputFiles);
        }
    }
    @Override
    public void afterAddToCart() {
        // Refreshes the header cart count after a successful add.
        setCartNumber();
    }
    @Override
    public void removeMyProduct(int idProduct, int idAttribute, String customization, int idAddress) {
    }
    /**
     * Receives add_wish_product or remove_wish_product responses; the body is empty here.
     */
    protected void requestCompletedWishProduct(String jString, String reqName) {
    }
    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // When the superclass returns false, no action handler runs and false is passed back.
        if (!super.requestCompleted(success, token, action, response))
            return false;
        // Actions not listed fall through the switch and still return true.
        switch (action) {
            case "remove_alert":
            case "add_alert":
                requestCompletedProductAlert(response, action);
                break;
            case "add_to_cart":
                requestCompletedAddToCart(response);
                break;
            case "add_wish_product":
            case "remove_wish_product":
                requestCompletedWishProduct(response, action);
                break;
            case "get_cart":
                requestCompletedGetCart(response);
                break;
        }
        return true;
    }
    private void requestCompletedAddToCart(String jString) {
        // Errors are checked at two levels, the outer response and its data. A failed decode or
        // missing data is reported as a generic failure.
        CartCore.AddToCartResponse response = ToolsCore.jsonDecode(jString, CartCore.AddToCartResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (null == response.data) {
            ToolsCore.operationFailed();
        } else {
            if (response.data.hasError) {
                ToolsCore.displayErrors(this, response.data.errors);
            } else {
                // The cookie update and cart count refresh happen before the action-specific UI,
                // so the header count is already current when the dialog or cart appears.
                CookieCore.update(response);
                afterAddToCart();
                // Action code 0 shows the layer-cart dialog, 1 shows the message and 2 opens the
                // cart. Any other value does both, for example 3 shows the message and then opens
                // the cart.
                switch (response.data.action) {
                    case 0:
                        displayLayerCart(response);
                        break;
                    case 1:
                        ToolsCore.displayInfo(response.data.message);
                        break;
                    case 2:
                        gotoCart();
                        break;
                    default:
                        ToolsCore.displayInfo(response.data.message);
                        gotoCart();
                        break;
                }
            }
        }
    }
    private void displayLayerCart(CartCore.AddToCartResponse response) {
        // A new dialog is built for every add-to-cart response that asks for it.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.layer_cart);
        TextView layerCartPrimaryTitle = dialog.findViewById(R.id.layerCartPrimaryTitle);
        TextView layerCartPrimaryDisplay = dialog.findViewById(R.id.layerCartPrimaryDisplay);
        TextView layerCartSecondaryTitle = dialog.findViewById(R.id.layerCartSecondaryTitle);
        TextView layerCartSecondaryDisplay = dialog.findViewById(R.id.layerCartSecondaryDisplay);
        Button layerCartReturn = dialog.findViewById(R.id.layerCartButtonReturn);
        Button layerCartCheckout = dialog.findViewById(R.id.layerCartButtonCheckout);
        ImageView layerCartCover = dialog.findViewById(R.id.layerCartCover);
        layerCartPrimaryTitle.setText(response.data.primary_title);
        layerCartPrimaryDisplay.setText(response.data.primary_display);
        layerCartSecondaryTitle.setText(response.data.secondary_title);
        layerCartSecondaryDisplay.setText(response.data.secondary_display);
        layerCartReturn.setText(Tr.trans("Return"));
        layerCartCheckout.setText(Tr.trans("Checkout"));
        layerCartPrimaryTitle.setTypeface(LayoutBuilder.getFont(this));
        layerCartPrimaryDisplay.setTypeface(LayoutBuilder.getFont(this));
        layerCartSecondaryTitle.setTypeface(LayoutBuilder.getFont(this));
        layerCartSecondaryDisplay.setTypeface(LayoutBuilder.getFont(this));
        layerCartReturn.setTypeface(LayoutBuilder.getFont(this));
        layerCartCheckout.setTypeface(LayoutBuilder.getFont(this));
        // Both buttons get 12dp top and 8dp bottom padding, with no horizontal padding.
        int pTop = ToolsCore.dpToPx(12);
        int pBottom = ToolsCore.dpToPx(8);
        layerCartPrimaryTitle.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.layer_cart_primary_title_bg));
        layerCartPrimaryTitle.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_primary_title_fg));
        layerCartPrimaryDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.layer_cart_primary_display_bg));
        layerCartPrimaryDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_primary_display_fg));
        layerCartSecondaryTitle.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.layer_cart_secondary_title_bg));
        layerCartSecondaryTitle.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_secondary_title_fg));
        layerCartSecondaryDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.layer_cart_secondary_display_bg));
        layerCartSecondaryDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_secondary_display_fg));
        layerCartReturn.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.layer_cart_return_bg));
        layerCartReturn.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_return_fg));
        layerCartReturn.setPadding(0, pTop, 0, pBottom);
        layerCartCheckout.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.layer_cart_checkout_bg));
        layerCartCheckout.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_checkout_fg));
        layerCartCheckout.setPadding(0, pTop, 0, pBottom);
        // Return only closes the dialog; Checkout closes it and then opens the cart.
        layerCartReturn.setOnClickListener(v -> dialog.dismiss());
        layerCartCheckout.setOnClickListener(v -> {
            dialog.dismiss();
            gotoCart();
        });
        if (null != response.data.cover) {
            // The cover is chosen by the image type configured under the key home. With no cover
            // data, or none for that type, the image view keeps its layout content.
            String type = G.getConfiguration().image_types.get("home");
            ImageCore.Image cover = response.data.cover.get(type);
            if (cover != null) {
                ImageClass.loadImage(this, cover.url, layerCartCover, R.drawable.placeholder);
            }
        }
        dialog.show();
        // The window background is made transparent after show(), and only when a window exists,
        // so only the styled content shapes show.
        if (null != dialog.getWindow())
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
    private void requestCompletedGetCart(String jString) {
        // Uses the same two-level error check as add-to-cart; only a response with no errors at
        // either level reaches gotoOrderStep1Activity.
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(jString, OrderCore.GetCartResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (null == response.data) {
            ToolsCore.operationFailed();
        } else {
            if (response.data.hasError) {
                ToolsCore.displayErrors(this, response.data.errors);
            } else {
                gotoOrderStep1Activity(response);
            }
        }
    }
    protected void initCartIconInHeader() {
        final ViewGroup cartButton = findViewById(R.id.toolbarButtonCartContainer);
        // Layouts without the cart container skip all header cart setup.
        if (cartButton == null)
            return;
        // catalog_mode 1 hides the cart button entirely. Any other value shows it, colors the
        // icon, wires clicks to the cart and updates the count.
        if (G.getConfiguration().catalog_mode == 1) {
            cartButton.setVisibility(View.GONE);
        } else {
            cartButton.setVisibility(View.VISIBLE);
            CustomButton button = findViewById(R.id.cartIconButton);
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
            button.setOnClickListener(v -> gotoCart());
            setCartNumber();
        }
    }
}
