/*
 * Builds the cart's product and voucher rows for the standard layout of the first order step, from
 * the cart response held by the base class. Like the custom helper, it walks the flat product
 * list, where customization entries follow their product. It keeps one product view open until the
 * next product or the end of the list, then adds a summary box and attaches the view. It remembers
 * the owning product's quantity and total, so a group that ends in a customization is summarized
 * with the product's figures. Gifts are grouped the same way but get only a summary.
 */
package ir.torravel.prestashop.Classes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

public class OrderStep1HelperNormal extends OrderStepHelperNormal {
    /**
     * Kept as the concrete activity type so the cart callbacks can be called on it.
     */
    private OrderStep1Activity activity;

    public OrderStep1HelperNormal(OrderStep1Activity activity, OrderCore.GetCartResponse response) {
        super(activity, response);
        this.activity = activity;
    }

    @Override
    public void processProducts(ViewGroup usedContainer) {
        LinearLayout currentProductContainer = null;
        View productQuantityView;
        // Quantity and total of the last product entry seen, used when its group ends on a
        // customization.
        String productSummaryTotal = null;
        int productSummaryQuantity = 0;
        View p = null;
        int numberOfProducts = response.data.products.size();
        int lastProductIndex = numberOfProducts - 1;
        boolean thereIsGifts = response.data.gifts != null && response.data.gifts.size() > 0;

        for (int i = 0; i < response.data.products.size(); i++) {
            ProductCore.CartProduct cartProduct = response.data.products.get(i);

            // True when the current product's group ends here: the next entry is a product, or
            // this entry is the last one.
            boolean splitter = (((i < lastProductIndex && response.data.products.get(i + 1).isProduct()) || (i == lastProductIndex && thereIsGifts)) ? true : false) || (i == lastProductIndex);
            boolean isCustomization = false;

            if (cartProduct.isProduct()) {
                // Saved here because at the split the current entry may be a customization, whose
                // own figures are not the product's.
                productSummaryTotal = cartProduct.total_display;
                productSummaryQuantity = cartProduct.quantity;
                p = activity.getLayoutInflater().inflate(R.layout.cart_product_main, usedContainer, false);
                currentProductContainer = p.findViewById(R.id.cartProductInnerContainer);
                createProductTop(cartProduct, p);
            } else {
                isCustomization = true;
                // A customization with no preceding product is skipped entirely.
                if (currentProductContainer != null) {
                    ViewGroup customizationView = createProductCustomization(cartProduct);
                    currentProductContainer.addView(customizationView);
                    productQuantityView = createProductQuantityBox(currentProductContainer, cartProduct);
                    if (productQuantityView != null)
                        customizationView.addView(productQuantityView);
                }
            }

            // Example: for P1 with quantity 3, then C1, then P2, C1 is a split point, so P1's view
            // gets a summary of 3 and P1's total. P2, the last entry, gets its own quantity box
            // and a summary of 0 with its own total.
            if (splitter) {
                if (isCustomization) {
                    if (p != null) createProductSummaryBox(p, productSummaryQuantity, productSummaryTotal);
                } else {
                    // A product without customizations carries one quantity box in its inner
                    // container. Reaching here on a product entry means p and its container were
                    // just set.
                    productQuantityView = createProductQuantityBox(currentProductContainer, cartProduct);
                    if (productQuantityView != null)
                        currentProductContainer.addView(productQuantityView);
                    createProductSummaryBox(p, 0, cartProduct.total_display);
                }
                if (p != null)
                    usedContainer.addView(p);
            }
        }
        if (thereIsGifts) {
            // Reset so that no product view left over from the loop above is reused for gifts.
            p = null;
            int numberOfGifts = response.data.gifts.size();
            int lastGiftIndex = numberOfGifts - 1;
            for (int i = 0; i < response.data.gifts.size(); i++) {
                ProductCore.CartProduct product = response.data.gifts.get(i);
                // A gift group ends when the next gift is a product or at the last gift.
                boolean splitter = (i < lastGiftIndex && response.data.gifts.get(i + 1).isProduct()) || (i == lastGiftIndex);
                // Non-product gift entries add no view of their own; only the gift's product card
                // is shown.
                if (product.isProduct()) {
                    p = activity.getLayoutInflater().inflate(R.layout.cart_product_main, usedContainer, false);
                    createProductTop(product, p);
                }
                if (splitter && p != null) {
                    // The total comes from the entry at which the group ends, and the quantity is
                    // passed as 0.
                    createProductSummaryBox(p, 0, product.total_display);
                    usedContainer.addView(p);
                }
            }
        }
    }

    /**
     * Returns null only when quantities are hidden and the product cannot be deleted. When
     * quantities are hidden but deletion is allowed, a lone icon-only delete button stands in for
     * the whole box.
     */
    private View createProductQuantityBox(LinearLayout productContainer, ProductCore.CartProduct product) {
        if (response.data.hide_qty == 1 && product.deletable == 0) return null;
        View quantityLayout;
        CustomButton buttonDelete;
        if (response.data.hide_qty == 1) {
            quantityLayout = buttonDelete = new CustomButton(activity);
            buttonDelete.setText(null, "\ue807");
            // This button is created in code rather than inflated, so it needs explicit layout
            // params; the delete-text step below edits their width.
            buttonDelete.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            quantityLayout = activity.getLayoutInflater().inflate(R.layout.cart_product_quantity, productContainer, false);
            TextView labelQuantityLabel = quantityLayout.findViewById(R.id.cartProductLabelSubQuantityLabel);
            TextView labelQuantity = quantityLayout.findViewById(R.id.cartProductLabelSubQuantity);
            CustomButton buttonMinus = quantityLayout.findViewById(R.id.cartProductButtonMinus);
            CustomButton buttonPlus = quantityLayout.findViewById(R.id.cartProductButtonPlus);
            buttonDelete = quantityLayout.findViewById(R.id.cartProductButtonDelete);

            LayoutBuilder.initDefaultLabel(labelQuantityLabel, Tr.trans("Quantity"));
            LayoutBuilder.setTripleButton(buttonPlus, true);
            buttonPlus.setOnClickListener((View v) -> activity.updateQuantity(product.id_product, product.id_product_attribute, product.id_address_delivery, product.id_customization, "up", 1));
            LayoutBuilder.initDefaultLabel(labelQuantity, ToolsCore.displayDigits(String.valueOf(product.quantity)));
            labelQuantity.setOnClickListener((View v) -> activity.updateQuantityDirect(product));
            // A product that cannot be reduced gets a disabled minus with no listener.
            if (product.quantity_reducible == 0) {
                LayoutBuilder.setTripleButton(buttonMinus, false);
                buttonMinus.setEnabled(false);
            } else {
                LayoutBuilder.setTripleButton(buttonMinus, true);
                buttonMinus.setOnClickListener((View v) -> activity.updateQuantity(product.id_product, product.id_product_attribute, product.id_address_delivery, product.id_customization, "down", 1));
            }
        }
        // In the hide_qty branch this test is always false, because the early return already
        // handled undeletable products there.
        if (product.deletable == 0) {
            LayoutBuilder.setTripleButton(buttonDelete, false);
            buttonDelete.setEnabled(false);
        } else {
            LayoutBuilder.setTripleButton(buttonDelete, true);
            buttonDelete.setOnClickListener((View v) -> activity.deleteProduct(product.id_product, product.id_product_attribute, product.id_address_delivery, product.id_customization));
        }
        // Replaces the icon with a translated label, sized to its text with 4 dp of side padding.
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
        ViewGroup innerContainer = usedContainer.findViewById(R.id.orderStep1DiscountsInnerContainer);
        // Cleared first so a second call does not duplicate rows.
        innerContainer.removeAllViews();
        if (!response.data.hasDiscount()) {
            usedContainer.setVisibility(View.GONE);
        } else {
            for (OrderCore.CartRule rule : response.data.discounts) {
                ConstraintLayout rulesContainer = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.cart_discount, innerContainer, false);
                TextView ruleLabel = rulesContainer.findViewById(R.id.cartDiscountLabelName);
                LayoutBuilder.initDefaultLabel(ruleLabel, rule.name);
                // Direction follows the shop's right-to-left setting rather than the device's.
                ruleLabel.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

                TextView labelPrice = rulesContainer.findViewById(R.id.cartDiscountLabelPrice);
                LayoutBuilder.initDefaultLabel(labelPrice, rule.price_display);
                CustomButton buttonDelete = rulesContainer.findViewById(R.id.cartDiscountButtonDelete);
                // Deletable rules get a translated delete button. On the others the button is made
                // INVISIBLE, so it still takes up its space in the row.
                if (rule.deletable == 1) {
                    buttonDelete.setText(Tr.trans("Delete voucher"));
                    LayoutBuilder.setDefaultButtonShape(buttonDelete, true);
                    buttonDelete.setOnClickListener((View v) -> activity.deleteDiscount(rule.id_cart_rule));
                } else {
                    buttonDelete.setVisibility(View.INVISIBLE);
                }
                innerContainer.addView(rulesContainer);
            }
            usedContainer.setVisibility(View.VISIBLE);
        }
    }
}
