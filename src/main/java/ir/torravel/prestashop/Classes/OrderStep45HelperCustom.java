/*
 * Lays out the cart's products and vouchers for the custom-styled order step, using the cart
 * response held by the parent helper. processProducts walks the product list in order. Each main
 * product starts a new card, and the customization rows after it go into that card's inner
 * container. The card is added to the container when the next item is a main product or the list
 * ends, and each gift then gets its own card. processDiscounts hides the voucher container when
 * the cart has no discount; otherwise it adds one read-only row per cart rule. Both methods only
 * add views, so calling one twice on the same container adds its rows again.
 */
package ir.torravel.prestashop.Classes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;

import ir.torravel.prestashop.Activities.OrderStep45Activity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

public class OrderStep45HelperCustom extends OrderStepHelperCustom {

    public OrderStep45HelperCustom(OrderStep45Activity activity, OrderCore.GetCartResponse response) {
        super(activity, response);
    }

    public void processProducts(ViewGroup container) {
        // The border color is read once and reused for the separator of every closed card.
        int boxColor = ToolsCore.fromHtml(G.getConfiguration().custom_colors.cards_border);
        LinearLayout customizationsInnerContainer = null;
        MaterialCardView mainProductCard = null;
        // For an empty product list lastItem is -1, the loop does not run, and only gifts are
        // shown.
        int lastItem = response.data.products.size() - 1;
        boolean hasGift = response.data.gifts != null && response.data.gifts.size() > 0;
        for (int i = 0; i < response.data.products.size(); i++) {
            ProductCore.CartProduct p = response.data.products.get(i);
            // The current card is closed before the next main product and at the last item.
            boolean endCard = (i < lastItem && response.data.products.get(i + 1).isProduct())
                    || (i == lastItem && hasGift);
            // The check i == lastItem alone closes the final card, with or without gifts. For
            // example, with products [main, custom, main], cards close at i=1 (the next item is a
            // main product) and at i=2 (the last item).
            endCard = endCard || i == lastItem;
            if (p.isProduct()) {
                mainProductCard = (MaterialCardView) activity.getLayoutInflater().inflate(R.layout.cart_product_main_custom, container, false);
                customizationsInnerContainer = mainProductCard.findViewById(R.id.cartProductCustomInnerContainer);
                createProductTop(p, mainProductCard);
            } else {
                ViewGroup customization = createProductCustomization(p);
                // A customization that comes before any main product has no card to join, so it is
                // built but never shown.
                if (customizationsInnerContainer != null) {
                    customizationsInnerContainer.addView(customization);
                }
            }
            // A card opened at index i is closed no later than the last index, so each card is
            // added to the container once.
            if (endCard && mainProductCard != null) {
                mainProductCard.findViewById(R.id.cartProductCustomSeparatorBeforePrice).setBackgroundColor(boxColor);
                LayoutHelper.layoutCardViewStatic(mainProductCard);
                container.addView(mainProductCard);
                // After the card is added, its delete separator and delete button are hidden, so
                // the card offers no way to remove the item.
                mainProductCard.findViewById(R.id.cartProductCustomSeparatorBeforeDelete).setVisibility(View.GONE);
                mainProductCard.findViewById(R.id.cartProductCustomDelete).setVisibility(View.GONE);
            }
        }
        if (hasGift) {
            for (ProductCore.CartProduct gift : response.data.gifts) {
                // Gift cards use the plain cart_product_main layout and are added straight away,
                // without the border color or the hidden delete controls.
                MaterialCardView giftCard = (MaterialCardView) activity.getLayoutInflater().inflate(R.layout.cart_product_main, container, false);
                createProductTop(gift, giftCard);
                container.addView(giftCard);
            }
        }
    }

    public void processDiscounts(ViewGroup container) {
        // With no discount the whole voucher container is hidden and nothing below runs.
        if (!response.data.hasDiscount()) {
            container.setVisibility(View.GONE);
            return;
        } else {
            TextView yourVouchersLabel = container.findViewById(R.id.orderStep45LabelVouchers);
            if (G.isCustomApp()) {
                yourVouchersLabel.setText(Tr.trans("Your vouchers:"));
                yourVouchersLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_vouchers_fg));
            } else {
                LayoutBuilder.initDefaultLabel(yourVouchersLabel, Tr.trans("Your vouchers:"));
            }
        }
        ViewGroup innerContainer = container.findViewById(R.id.orderStep45DiscountsInnerContainer);
        for (OrderCore.CartRule cartRule : response.data.discounts) {
            ConstraintLayout discountContainer = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.cart_discount_readonly, innerContainer, false);
            TextView discountNameTextView = discountContainer.findViewById(R.id.cartDiscountLabelName);
            // The name's text direction follows the localization's is_rtl flag, where 1 means
            // right-to-left.
            discountNameTextView.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            TextView priceTextView = discountContainer.findViewById(R.id.cartDiscountLabelPrice);
            // The custom app sets both texts directly and colors them with cart_vouchers_fg;
            // otherwise default label styling sets the text.
            if (G.isCustomApp()) {
                discountNameTextView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_vouchers_fg));
                priceTextView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_vouchers_fg));
                discountNameTextView.setText(cartRule.name);
                priceTextView.setText(cartRule.price_display);
            } else {
                LayoutBuilder.initDefaultLabel(discountNameTextView, cartRule.name);
                LayoutBuilder.initDefaultLabel(priceTextView, cartRule.price_display);
            }
            innerContainer.addView(discountContainer);
        }
    }
}
