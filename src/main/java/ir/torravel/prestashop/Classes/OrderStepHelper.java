/*
 * Shared base for the order step helpers that turn a cart response into product and voucher views.
 * It keeps the activity and response given to the constructor and loads the font once from the
 * activity. Subclasses must supply createProductTop and createProductCustomization, and they can
 * override the summary box and the two process methods, which do nothing here. initProductCover
 * and initProductLabels fill the common parts of a product card from the cart item and the
 * response flags.
 */
package ir.torravel.prestashop.Classes;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

public abstract class OrderStepHelper {

    /**
     * These pixel sizes are computed once, when the class loads, from density-independent values.
     */
    protected static final int twoDp = ToolsCore.dpToPx(2);
    protected static final int eightDp = ToolsCore.dpToPx(8);
    protected static final int GAP_BEFORE_CUSTOMIZATION = ToolsCore.dpToPx(8);

    protected OrderStepActivity activity;
    protected OrderCore.GetCartResponse response;
    protected final Typeface typeface;

    OrderStepHelper(OrderStepActivity activity, OrderCore.GetCartResponse response) {
        this.activity = activity;
        this.response = response;
        // The font is looked up once per helper and kept for the views it builds.
        this.typeface = LayoutBuilder.getFont(activity);
    }

    // Fills the top of a product card (cover, labels, availability and prices) in the helper's style.
    abstract void createProductTop(ProductCore.CartProduct product, View cartView);

    // Builds the block that shows the pictures and texts of a customization.
    abstract ViewGroup createProductCustomization(ProductCore.CartProduct product);

    // The custom cards have no summary box: their prices and quantity are shown by createProductTop
    // and the quantity box, so by default nothing is added.
    void createProductSummaryBox(View cartView, int quantity, String totalDisplay) {
    }

    // Each order step's helper lays out the cart products and the vouchers in these.
    public void processProducts(ViewGroup container) {
    }

    /**
     * This default does nothing, so a helper that does not override it leaves the voucher
     * container untouched.
     */
    public void processDiscounts(ViewGroup container) {
    }

    /**
     * Loads the small cover image of a cart item into the given view and, if allowed,
     * makes it open the product page when clicked.
     */
    protected void initProductCover(ProductCore.CartProduct product, ImageView coverView) {
        // The cover is looked up under the key the configuration maps "small" to. With no cover,
        // or no entry for that key, nothing is loaded and no click handler is set.
        final String size = G.getConfiguration().image_types.get("small");
        if (product.cover != null && product.cover.containsKey(size)) {
            final ImageCore.Image img = product.cover.get(size);
            // An entry that holds a null image loads nothing, but the cover is still made
            // clickable when cover_clickable is 1.
            if (img != null) {
                ImageClass.loadImage(activity, img.url, coverView, R.drawable.placeholder);
            }
            if (response.data.cover_clickable == 1) {
                // The click opens the product page with the item's product id, attribute id and
                // name.
                coverView.setOnClickListener(v -> activity.gotoProductPage(product.id_product, product.id_product_attribute, product.name));
            }
        }
    }

    protected void initProductLabels(final ProductCore.CartProduct product, TextView name, TextView ref, TextView isbn, TextView ean13, TextView upc, TextView attrs) {
        LayoutBuilder.initDefaultLabel(name, product.name);
        name.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        // Reference, ISBN, EAN-13 and UPC follow one pattern. Each is hidden when null or empty;
        // otherwise it is shown colored when its response flag equals 1, or in default style, with
        // text direction from is_rtl.
        if (ToolsCore.isNullOrEmpty(product.reference)) {
            ref.setVisibility(View.GONE);
        } else {
            if (response.data.colored_reference == 1) {
                initColoredLabel(ref, product.reference, G.getConfiguration().colors.reference_bg, G.getConfiguration().colors.reference_fg);
            } else {
                LayoutBuilder.initDefaultLabel(ref, product.reference);
            }
            ref.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }
        if (ToolsCore.isNullOrEmpty(product.isbn)) {
            isbn.setVisibility(View.GONE);
        } else {
            if (response.data.colored_isbn == 1) {
                initColoredLabel(isbn, product.isbn, G.getConfiguration().colors.isbn_bg, G.getConfiguration().colors.isbn_fg);
            } else {
                LayoutBuilder.initDefaultLabel(isbn, product.isbn);
            }
            isbn.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }
        if (ToolsCore.isNullOrEmpty(product.ean13)) {
            ean13.setVisibility(View.GONE);
        } else {
            if (response.data.colored_ean13 == 1) {
                initColoredLabel(ean13, product.ean13, G.getConfiguration().colors.ean13_bg, G.getConfiguration().colors.ean13_fg);
            } else {
                LayoutBuilder.initDefaultLabel(ean13, product.ean13);
            }
            ean13.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }
        if (ToolsCore.isNullOrEmpty(product.upc)) {
            upc.setVisibility(View.GONE);
        } else {
            if (response.data.colored_upc == 1) {
                initColoredLabel(upc, product.upc, G.getConfiguration().colors.upc_bg, G.getConfiguration().colors.upc_fg);
            } else {
                LayoutBuilder.initDefaultLabel(upc, product.upc);
            }
            upc.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }
        // Attributes have no colored style and no direction setting.
        if (ToolsCore.isNullOrEmpty(product.attributes)) {
            attrs.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(attrs, product.attributes);
        }
    }

    /**
     * The first color becomes the background shape and the second becomes the text color.
     */
    private void initColoredLabel(TextView tv, String value, String primary, String headerIcons) {
        tv.setBackground(LayoutBuilder.createShape(primary));
        tv.setTextColor(ToolsCore.fromHtml(headerIcons));
        tv.setText(value);
        // The cast needs the label to carry LinearLayout params. Margins of 2dp above and below
        // and a wrap-content width turn the label into a badge sized to its text.
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
        layoutParams.setMargins(0, twoDp, 0, twoDp);
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
    }
}
