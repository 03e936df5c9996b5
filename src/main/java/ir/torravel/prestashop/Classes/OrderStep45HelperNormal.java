/*
 * Lays out the cart's products and vouchers for the standard-styled order step. processProducts
 * groups each main product with the customization rows after it into one card. It remembers the
 * latest main product's quantity and total, and when a card closes it adds a summary box built
 * from them before adding the card to the container. Gifts are grouped the same way in a second
 * pass, with a summary whose quantity is 0. createProductQuantityBox adds the read-only quantity
 * row under each customization unless the cart hides quantities, and processDiscounts fills the
 * voucher block or hides it.
 */
package ir.torravel.prestashop.Classes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ir.torravel.prestashop.Activities.OrderStep45Activity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

public class OrderStep45HelperNormal extends OrderStepHelperNormal {

    public OrderStep45HelperNormal(OrderStep45Activity activity, OrderCore.GetCartResponse response) {
        super(activity, response);
    }

    public void processProducts(ViewGroup container) {
        LinearLayout customizationsInnerContainer = null;
        View mainProductCard = null;
        // quantity and total hold the values of the most recent main product, so a card whose last
        // row is a customization still gets that product's figures in its summary.
        int quantity = 0;
        String total = null;
        // Tells whether the row that closes the card is the main product itself; in that case its
        // own quantity and total are used directly.
        boolean lastItemIsProduct = false;
        int lastItem = response.data.products.size() - 1;
        boolean hasGift = response.data.gifts != null && response.data.gifts.size() > 0;
        for (int i = 0; i < response.data.products.size(); i++) {
            ProductCore.CartProduct p = response.data.products.get(i);
            // The current card is closed before the next main product and at the last item.
            boolean endCard = (i < lastItem && response.data.products.get(i + 1).isProduct())
                    || (i == lastItem && hasGift);
            endCard = endCard || i == lastItem;
            if (p.isProduct()) {
                quantity = p.quantity;
                total = p.total_display;
                mainProductCard = activity.getLayoutInflater().inflate(R.layout.cart_product_main, container, false);
                customizationsInnerContainer = mainProductCard.findViewById(R.id.cartProductInnerContainer);
                createProductTop(p, mainProductCard);
                lastItemIsProduct = true;
            } else {
                // Customizations seen before any main product are skipped entirely, including
                // their quantity box.
                if (customizationsInnerContainer != null) {
                    ViewGroup customizationContainer = createProductCustomization(p);
                    customizationsInnerContainer.addView(customizationContainer);
                    // The quantity box is appended inside the customization block, after its
                    // pictures and texts.
                    View t = createProductQuantityBox(customizationsInnerContainer, p);
                    if (t != null) {
                        customizationContainer.addView(t);
                    }
                }
                lastItemIsProduct = false;
            }
            // Example with products [A, A-custom, B]: at i=1 the card for A closes using A's saved
            // quantity and total. At i=2 the card for B closes with B's own values, because
            // lastItemIsProduct is true.
            if (endCard) {
                if (lastItemIsProduct) {
                    createProductSummaryBox(mainProductCard, p.quantity, p.total_display);
                } else {
                    // mainProductCard stays null until a main product is seen, so these checks
                    // keep a leading customization from building or adding anything.
                    if (mainProductCard != null)
                        createProductSummaryBox(mainProductCard, quantity, total);
                }
                if (mainProductCard != null)
                    container.addView(mainProductCard);
            }
        }
        if (hasGift) {
            // The reset stops a gift group from reusing the last product card.
            mainProductCard = null;
            int lastItemGift = response.data.gifts.size() - 1;
            for (int i = 0; i < response.data.gifts.size(); i++) {
                ProductCore.CartProduct p = response.data.gifts.get(i);
                // A gift card closes before the next gift that is a main product, or at the last
                // gift.
                boolean endCard = (i < lastItemGift && response.data.gifts.get(i + 1).isProduct());
                endCard = endCard || i == lastItemGift;
                if (p.isProduct()) {
                    mainProductCard = activity.getLayoutInflater().inflate(R.layout.cart_product_main, container, false);
                    createProductTop(p, mainProductCard);
                }
                if (endCard) {
                    if (mainProductCard != null) {
                        // Gift summaries pass quantity 0 and the total of the row that closes the
                        // card.
                        createProductSummaryBox(mainProductCard, 0, p.total_display);
                        container.addView(mainProductCard);
                    }
                }
            }
        }
    }

    /**
     * @return the read-only quantity box, or null when quantities are hidden
     */
    private View createProductQuantityBox(LinearLayout rootContainer, ProductCore.CartProduct product) {
        // hide_qty equal to 1 suppresses the row, and the caller adds nothing when null is
        // returned.
        if (response.data.hide_qty == 1) {
            return null;
        }
        ConstraintLayout quantityBox = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.cart_product_quantity_read_only, rootContainer, false);
        // Full width, weight 0 and zero margins make the box span the block without taking a share
        // of any extra space.
        LinearLayout.LayoutParams quantityBoxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
        quantityBoxLayoutParams.setMargins(0, 0, 0, 0);
        quantityBox.setLayoutParams(quantityBoxLayoutParams);
        TextView labelQuantityLabel = quantityBox.findViewById(R.id.cartProductReadOnlyLabelSubQuantityLabel);
        LayoutBuilder.initDefaultLabel(labelQuantityLabel, Tr.trans("Quantity"));
        TextView labelQuantity = quantityBox.findViewById(R.id.cartProductReadOnlyLabelSubQuantity);
        // The quantity is turned into text and passed through ToolsCore.displayDigits before it is
        // shown.
        LayoutBuilder.initDefaultLabel(labelQuantity, ToolsCore.displayDigits(String.valueOf(product.quantity)));
        return quantityBox;
    }

    public void processDiscounts(ViewGroup container) {
        // Unlike the custom helper, this method sets the container visible again when discounts
        // exist, so a container hidden earlier is shown.
        if (!response.data.hasDiscount()) {
            container.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel((TextView) container.findViewById(R.id.orderStep45LabelVouchers), Tr.trans("Your vouchers:"));
            ViewGroup innerContainer = container.findViewById(R.id.orderStep45DiscountsInnerContainer);
            for (OrderCore.CartRule cartRule : response.data.discounts) {
                ConstraintLayout discountContainer = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.cart_discount_readonly, innerContainer, false);
                TextView discountNameTextView = discountContainer.findViewById(R.id.cartDiscountLabelName);
                LayoutBuilder.initDefaultLabel(discountNameTextView, cartRule.name);
                // The direction is set after the default label setup, from the is_rtl flag.
                discountNameTextView.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                TextView priceTextView = discountContainer.findViewById(R.id.cartDiscountLabelPrice);
                LayoutBuilder.initDefaultLabel(priceTextView, cartRule.price_display);
                innerContainer.addView(discountContainer);
            }
            container.setVisibility(View.VISIBLE);
        }
    }
}
