/*
 * Shows one card per cart rule from the list passed in, pairing translated captions with the
 * rule's own display strings. onCreateViewHolder inflates and styles each card once, while
 * onBindViewHolder refills every label, visibility and listener whenever a holder is reused for
 * another position. The gift-product row appears only when the rule names a gift product. Both
 * click handlers route back to the owning activity: one opens the gift product's page, the other
 * applies the rule. The list is held by reference, so changes made to it by the caller show up
 * only after a notify call.
 */
package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.DiscountsActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.PrestaShopClasses.CartRuleCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class DiscountsAdapter extends RecyclerView.Adapter<DiscountsAdapter.DiscountsViewHolder> {
    /**
     * Converted once per adapter and reused as the button's horizontal padding on every bind.
     */
    private final int eightDp = ToolsCore.dpToPx(8);
    /**
     * Receives both click actions; the adapter only forwards to it and holds no other state about
     * them.
     */
    private DiscountsActivity activity;
    /**
     * Held by reference, not copied; item count and positions always follow this list's current
     * contents.
     */
    private final ArrayList<CartRuleCore.CartRule> cartRules;

    public DiscountsAdapter(DiscountsActivity activity, ArrayList<CartRuleCore.CartRule> cartRules) {
        this.activity = activity;
        this.cartRules = cartRules;
    }

    @Override
    public DiscountsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the cast relies on the
        // layout's root being a CardView.
        CardView cardView = (CardView)LayoutInflater.from(parent.getContext()).inflate(R.layout.discount_item, parent, false);
        // Styling placed here runs once per created holder rather than on every bind.
        LayoutHelper.layoutCardViewStatic(cardView);
        DiscountsViewHolder viewHolder = new DiscountsViewHolder(cardView);
        // The separator carries no per-rule data, so it is styled at creation and never touched
        // again while binding.
        LayoutHelper.layoutSeparatorStatic(viewHolder.separator);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(DiscountsAdapter.DiscountsViewHolder holder, int position) {
        // Final so the click lambdas below capture the rule bound to this position, not whatever
        // the holder shows later.
        final CartRuleCore.CartRule cartRule = cartRules.get(position);
        LayoutBuilder.initDefaultLabel(holder.labelCode, cartRule.code);
        LayoutBuilder.initDefaultLabel(holder.labelNameLabel, Tr.trans("Description"));
        LayoutBuilder.initDefaultLabel(holder.labelName, cartRule.name);
        LayoutBuilder.initDefaultLabel(holder.labelQuantityLabel, Tr.trans("Quantity"));
        LayoutBuilder.initDefaultLabel(holder.labelQuantity, cartRule.quantity_display);
        LayoutBuilder.initDefaultLabel(holder.labelValueLabel, Tr.trans("Value"));
        LayoutBuilder.initDefaultLabel(holder.labelValue, cartRule.discount_value);
        LayoutBuilder.initDefaultLabel(holder.labelMinimumLabel, Tr.trans("Minimum"));
        LayoutBuilder.initDefaultLabel(holder.labelMinimum, cartRule.discount_minimum);
        LayoutBuilder.initDefaultLabel(holder.labelDateToLabel, Tr.trans("Expiration date"));
        LayoutBuilder.initDefaultLabel(holder.labelDateTo, cartRule.date_to_display);
        // Both checks must pass: for example id 5 with an empty name, or id 0 with a name, hides
        // the gift row.
        if (cartRule.gift_product_id > 0 && !ToolsCore.isNullOrEmpty(cartRule.gift_product_name)) {
            LayoutBuilder.initDefaultLabel(holder.labelGiftProductLabel, Tr.trans("Gift product:"));
            LayoutBuilder.initDefaultLabel(holder.labelGiftProduct, cartRule.gift_product_name);
            // Re-set on every bind that shows the row, so a reused holder always opens the current
            // rule's gift product.
            holder.labelGiftProduct.setOnClickListener(view -> activity.gotoProductPage(cartRule.gift_product_id,
                    cartRule.gift_product_id_attribute, cartRule.gift_product_name));
            // Visibility is set in both branches because holders are recycled; a row hidden for
            // one rule must be shown again for the next.
            holder.labelGiftProductLabel.setVisibility(View.VISIBLE);
            holder.labelGiftProduct.setVisibility(View.VISIBLE);
        } else {
            holder.labelGiftProductLabel.setVisibility(View.GONE);
            holder.labelGiftProduct.setVisibility(View.GONE);
        }
        // The button is reconfigured on every bind, covering text, shape, padding and listener.
        holder.buttonUse.setText(Tr.trans("Use"));
        LayoutBuilder.setDefaultButtonShape(holder.buttonUse, true);
        // Horizontal padding of 8dp on each side, with no vertical padding.
        holder.buttonUse.setPadding(eightDp, 0, eightDp, 0);
        holder.buttonUse.setOnClickListener(view -> activity.useVoucher(cartRule));
    }

    @Override
    public int getItemCount() {
        return cartRules.size();
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids shift when the list changes; removing item 0 moves
        // every later id down by one.
        return position;
    }

    /**
     * Caches the lookups once per inflated card so binding never repeats findViewById.
     */
    class DiscountsViewHolder extends RecyclerView.ViewHolder {
        CustomButton buttonUse;
        TextView labelCode;
        TextView labelNameLabel;
        TextView labelName;
        TextView labelQuantityLabel;
        TextView labelQuantity;
        TextView labelValueLabel;
        TextView labelValue;
        TextView labelMinimumLabel;
        TextView labelMinimum;
        TextView labelDateToLabel;
        TextView labelDateTo;
        TextView labelGiftProductLabel;
        TextView labelGiftProduct;
        View separator;

        DiscountsViewHolder(View itemView) {
            super(itemView);
            buttonUse = itemView.findViewById(R.id.discountItemButtonUse);
            labelCode = itemView.findViewById(R.id.discountItemLabelCode);
            labelNameLabel = itemView.findViewById(R.id.discountItemLabelNameLabel);
            labelName = itemView.findViewById(R.id.discountItemLabelName);
            labelQuantityLabel = itemView.findViewById(R.id.discountItemLabelQuantityLabel);
            labelQuantity = itemView.findViewById(R.id.discountItemLabelQuantity);
            labelValueLabel = itemView.findViewById(R.id.discountItemLabelValueLabel);
            labelValue = itemView.findViewById(R.id.discountItemLabelValue);
            labelMinimumLabel = itemView.findViewById(R.id.discountItemLabelMinimumLabel);
            labelMinimum = itemView.findViewById(R.id.discountItemLabelMinimum);
            labelDateToLabel = itemView.findViewById(R.id.discountItemLabelDateToLabel);
            labelDateTo = itemView.findViewById(R.id.discountItemLabelDateTo);
            labelGiftProductLabel = itemView.findViewById(R.id.discountItemLabelGiftProductLabel);
            labelGiftProduct = itemView.findViewById(R.id.discountItemLabelGiftProduct);
            separator = itemView.findViewById(R.id.discountItemSeparator);
        }
    }
}
