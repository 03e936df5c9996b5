/*
 * Builds the cart's product and voucher rows for the custom card style of the first order step,
 * turning the cart response held by the base class into views. Cart entries arrive as one flat
 * list in which customization entries follow the product they belong to. processProducts therefore
 * keeps the current product card open and adds each customization, with its own quantity box, into
 * it. The card is finished and attached only when the next entry starts a new product or the list
 * ends. Gifts follow as plain cards without controls. Buttons call back into OrderStep1Activity
 * with the product's ids.
 */
package ir.torravel.prestashop.Classes;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

public class OrderStep1HelperCustom extends OrderStepHelperCustom {

    /**
     * Kept as the concrete activity type so the quantity, delete and discount callbacks can be
     * called on it.
     */
    private OrderStep1Activity activity;
    /**
     * Colours are read from the configuration once per helper instance.
     */
    private int incTextColor = ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_inc_fg);
    private int decTextColor = ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_dec_fg);
    private int deleteTextColor = ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_delete_fg);
    /**
     * Computed once when the class loads, using the display density at that time.
     */
    private static final int eightDp = ToolsCore.dpToPx(8);

    public OrderStep1HelperCustom(OrderStep1Activity activity, OrderCore.GetCartResponse response) {
        super(activity, response);
        this.activity = activity;
    }

    @Override
    public void processProducts(ViewGroup container) {
        int productBorderColor = ToolsCore.fromHtml(G.getConfiguration().custom_colors.cards_border);
        MaterialCardView customizeableProduct = null;
        LinearLayout currentProductContainer = null;
        int numberOfProducts = response.data.products.size();
        int lastProductIndex = numberOfProducts - 1;
        boolean thereIsGifts = response.data.gifts != null && response.data.gifts.size() > 0;
        for (int i = 0; i < response.data.products.size(); i++) {
            ProductCore.CartProduct cartProduct = response.data.products.get(i);
            // True when the current card's group ends here, that is, when the next entry is a
            // product or this is the last entry. For entries P1, C1, C2, P2 it is false at C1,
            // true at C2 (where the P1 card holding both customizations is finished) and true at
            // P2.
            boolean splitter = (((i < lastProductIndex && response.data.products.get(i + 1).isProduct()) || (i == lastProductIndex && thereIsGifts)) ? true : false) || (i == lastProductIndex);
            // Describes the current entry only, so at a split it tells whether the group ended on
            // a customization.
            boolean customization = false;

            if (cartProduct.isProduct()) {
                customizeableProduct = (MaterialCardView) activity.getLayoutInflater().inflate(R.layout.cart_product_main_custom, container, false);
                currentProductContainer = customizeableProduct.findViewById(R.id.cartProductCustomInnerContainer);
                createProductTop(cartProduct, customizeableProduct);
            } else {
                customization = true;
                ViewGroup customizationView = createProductCustomization(cartProduct);
                // A customization that comes before any product has no card to join and is not
                // shown.
                if (currentProductContainer != null) {
                    currentProductContainer.addView(customizationView);
                    // Passing asChild as true puts a delete button inside the customization's own
                    // quantity box.
                    View productQuantityView = createProductQuantityBox(currentProductContainer, cartProduct, true);
                    if (productQuantityView != null) customizationView.addView(productQuantityView);
                }
            }

            // A leading customization never set a card, so the null check skips its split.
            if (splitter && customizeableProduct != null) {
                View q = customizeableProduct.findViewById(R.id.cartProductCustomSeparatorBeforePrice);
                View t = customizeableProduct.findViewById(R.id.cartProductCustomSeparatorBeforeDelete);
                q.setBackgroundColor(productBorderColor);
                t.setBackgroundColor(productBorderColor);

                LayoutHelper.layoutCardViewStatic(customizeableProduct);
                CustomButton deleteButton = customizeableProduct.findViewById(R.id.cartProductCustomDelete);
                // The card-level delete is offered only for a product whose group has no
                // customizations; customized products rely on the delete buttons in each
                // customization's box. Hiding the button also hides the separator before it.
                if (!customization && cartProduct.deletable != 0) {
                    deleteButton.setText(Tr.trans("Delete"), "\ue807");
                    deleteButton.setTextColor(deleteTextColor);
                    deleteButton.setOnClickListener((View v) -> activity.deleteProduct(cartProduct.id_product, cartProduct.id_product_attribute, cartProduct.id_address_delivery, cartProduct.id_customization));
                    deleteButton.swapIconPosition();
                } else {
                    t.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                }

                // A product without customizations gets its one quantity box in the card's top
                // area.
                if (!customization) {
                    View productQuantityView = createProductQuantityBox(currentProductContainer, cartProduct, false);
                    if (productQuantityView != null)
                        ((ViewGroup) customizeableProduct.findViewById(R.id.cartProductCustomTopContainer)).addView(productQuantityView);
                }

                container.addView(customizeableProduct);
            }
        }

        if (thereIsGifts) {
            for (ProductCore.CartProduct product : response.data.gifts) {
                // Gifts use the plain product layout and get neither quantity nor delete controls.
                MaterialCardView p = (MaterialCardView) activity.getLayoutInflater().inflate(R.layout.cart_product_main, container, false);
                createProductTop(product, p);
                container.addView(p);
            }
        }
    }

    /**
     * Returns null when the cart hides quantities, and callers then add nothing. Plus raises the
     * count by 1, minus lowers it by 1, and tapping the number asks the activity for direct entry.
     */
    private View createProductQuantityBox(LinearLayout productContainer, ProductCore.CartProduct product, boolean asChild) {
        if (response.data.hide_qty == 1) return null;

        View quantityLayout = activity.getLayoutInflater().inflate(R.layout.cart_product_quantity_custom, productContainer, false);
        // Both placements get the same 8 dp top padding.
        if (asChild) quantityLayout.setPadding(0, eightDp, 0, 0);
        else quantityLayout.setPadding(0, eightDp, 0, 0);
        TextView labelQuantityLabel = quantityLayout.findViewById(R.id.cartProductQuantityCustomQtyLabel);
        TextView labelQuantity = quantityLayout.findViewById(R.id.cartProductQuantityCustomQtyDisplay);
        CustomButton buttonMinus = quantityLayout.findViewById(R.id.cartProductQuantityCustomMinus);
        CustomButton buttonPlus = quantityLayout.findViewById(R.id.cartProductQuantityCustomPlus);
        CustomButton buttonDelete = quantityLayout.findViewById(R.id.cartProductQuantityCustomDelete);

        LayoutBuilder.initDefaultLabel(labelQuantityLabel, Tr.trans("Quantity"));
        buttonPlus.setTextColor(incTextColor);
        buttonPlus.setOnClickListener((View v) -> activity.updateQuantity(product.id_product, product.id_product_attribute, product.id_address_delivery, product.id_customization, "up", 1));
        LayoutBuilder.initDefaultLabel(labelQuantity, ToolsCore.displayDigits(String.valueOf(product.quantity)));
        labelQuantity.setOnClickListener((View v) -> activity.updateQuantityDirect(product));
        // A disabled minus keeps its default colour and gets no listener.
        if (product.quantity_reducible == 0) {
            buttonMinus.setEnabled(false);
        } else {
            buttonMinus.setTextColor(decTextColor);
            buttonMinus.setOnClickListener((View v) -> activity.updateQuantity(product.id_product, product.id_product_attribute, product.id_address_delivery, product.id_customization, "down", 1));
        }

        // Delete appears here only on customization rows, because a plain product uses the card's
        // own delete button.
        if (!asChild || product.deletable == 0) {
            buttonDelete.setVisibility(View.GONE);
        } else {
            buttonDelete.setTextColor(deleteTextColor);
            buttonDelete.setOnClickListener((View v) -> activity.deleteProduct(product.id_product, product.id_product_attribute, product.id_address_delivery, product.id_customization));
        }

        // Swaps the icon for a translated label, sized to its text with 4 dp of side padding. This
        // also runs when the button was hidden above.
        if (response.data.use_delete_text == 1) {
            buttonDelete.setText(Tr.trans("Delete"), null);
            buttonDelete.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int pad = ToolsCore.dpToPx(4);
            buttonDelete.setPadding(pad, 0, pad, 0);
        }

        return quantityLayout;
    }

    @Override
    public void processDiscounts(ViewGroup usedContainer) {
        // Clearing first lets the method run again on the same container without duplicating rows.
        ViewGroup innerContainer = usedContainer.findViewById(R.id.orderStep1DiscountsInnerContainer);
        innerContainer.removeAllViews();
        // With no discounts, the whole voucher section is hidden, heading included.
        if (!response.data.hasDiscount()) {
            usedContainer.setVisibility(View.GONE);
        } else {
            int color = ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_vouchers_fg);
            for (OrderCore.CartRule rule : response.data.discounts) {
                View rulesContainer = activity.getLayoutInflater().inflate(R.layout.cart_discount_custom, innerContainer, false);
                TextView symbol = rulesContainer.findViewById(R.id.cartDiscountCustomSymbol);
                symbol.setTextColor(color);
                TextView ruleLabel = rulesContainer.findViewById(R.id.cartDiscountCustomName);
                ruleLabel.setText(rule.name);
                ruleLabel.setTextColor(color);
                // Text direction follows the shop's localization rather than the device, so names
                // and prices read correctly in right-to-left languages.
                ruleLabel.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                TextView labelPrice = rulesContainer.findViewById(R.id.cartDiscountCustomPrice);
                labelPrice.setText(rule.price_display);
                labelPrice.setTextColor(color);
                labelPrice.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                // A deletable rule is removed by tapping anywhere on its row.
                if (rule.deletable == 1) {
                    rulesContainer.setOnClickListener((View v) -> activity.deleteDiscount(rule.id_cart_rule));
                } else {
                    // INVISIBLE keeps the symbol's space so the text stays in place. Clearing the
                    // foreground drawable needs API 23, where View.setForeground first appears.
                    symbol.setVisibility(View.INVISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        rulesContainer.setForeground(null);
                }
                innerContainer.addView(rulesContainer);
            }

            TextView labelUsedVouchers = usedContainer.findViewById(R.id.orderStep1LabelUsedVouchers);
            labelUsedVouchers.setText(Tr.trans("Your vouchers:"));
            labelUsedVouchers.setTextColor(color);

            usedContainer.setVisibility(View.VISIBLE);
        }
    }
}
