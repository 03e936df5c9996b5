/*
 * Lists a customer's recent prepayment activities, one card per entry in the shared
 * PrepaymentData. Each card pairs translated captions with the activity's display values. Partial
 * entries also get Pay and Cancel buttons that call back into PrepaymentActivity. Captions come
 * from data.translate and are set once per holder. The values and the buttons are reset on every
 * bind, because holders are reused across rows.
 */
package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.PrepaymentActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Modules.PrepaymentCore;
import ir.torravel.prestashop.R;

public class PrepaymentAdapter extends RecyclerView.Adapter<PrepaymentAdapter.DiscountsViewHolder> {
    private PrepaymentActivity activity;
    /**
     * Holds both the translation source and the activities list; getItemCount and onBindViewHolder
     * both index data.activities, so replacing that list needs a notify call on this adapter.
     */
    private PrepaymentCore.PrepaymentData data;

    public PrepaymentAdapter(PrepaymentActivity activity, PrepaymentCore.PrepaymentData prepayment_data) {
        this.activity = activity;
        data = prepayment_data;
    }

    @NonNull
    @Override
    public DiscountsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prepayment_last_activity_item, parent, false);
        DiscountsViewHolder viewHolder = new DiscountsViewHolder(view);
        // The captions are identical on every row, so they are set here once instead of on each
        // bind.
        LayoutBuilder.initDefaultLabel(viewHolder.labelOperationLabel, data.translate("Operation"));
        LayoutBuilder.initDefaultLabel(viewHolder.labelReferenceLabel, data.translate("Reference"));
        LayoutBuilder.initDefaultLabel(viewHolder.labelDateLabel, data.translate("Date"));
        LayoutBuilder.initDefaultLabel(viewHolder.labelPriceLabel, data.translate("Order price"));
        LayoutBuilder.initDefaultLabel(viewHolder.labelCreditsLabel, data.translate("Credits"));
        LayoutBuilder.initDefaultLabel(viewHolder.labelStatusLabel, data.translate("Status"));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull DiscountsViewHolder holder, int position) {
        // The position indexes data.activities directly; it must stay within the size reported by
        // getItemCount.
        final PrepaymentCore.LastActivity discountData = data.activities.get(position);
        LayoutBuilder.initDefaultLabel(holder.labelOperation, discountData.operation);
        LayoutBuilder.initDefaultLabel(holder.labelReference, discountData.reference);
        LayoutBuilder.initDefaultLabel(holder.labelDate, discountData.date_add_display);
        LayoutBuilder.initDefaultLabel(holder.labelPrice, discountData.price_display);
        LayoutBuilder.initDefaultLabel(holder.labelCredits, discountData.credits_display);
        LayoutBuilder.initDefaultLabel(holder.labelStatus, discountData.status);
        // Visibility is set explicitly in both branches because a recycled holder may come from a
        // row with the opposite is_partial value; when it is 0, both buttons are hidden.
        if(discountData.is_partial == 0) {
            holder.buttonPay.setVisibility(View.GONE);
            holder.buttonCancel.setVisibility(View.GONE);
        } else {
            holder.buttonPay.setVisibility(View.VISIBLE);
            holder.buttonCancel.setVisibility(View.VISIBLE);
            // CustomButton.setText takes the label and an icon glyph; the Pay label comes from the
            // activity record, while Cancel is translated.
            holder.buttonPay.setText(discountData.pay, "\ue802");
            holder.buttonCancel.setText(data.translate("Cancel"), "\ue807");
            LayoutBuilder.setDefaultButtonShape(holder.buttonPay, true);
            LayoutBuilder.setDefaultButtonShape(holder.buttonCancel, true);
           // Pay is keyed by id_partial, but Cancel is keyed by id_prepayment_last_activities; the
           // two callbacks expect different identifiers.
           holder.buttonPay.setOnClickListener(view -> activity.pay(discountData.id_partial));
           holder.buttonCancel.setOnClickListener(view -> activity.cancel(discountData.id_prepayment_last_activities));
        }
    }

    @Override
    public int getItemCount() {
        return data.activities.size();
    }

    /**
     * The id is just the row position, so it names a slot in the list rather than a particular
     * activity record.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each field pair holds a caption view (…Label) and a value view, matching the pairs in the
     * item layout.
     */
    class DiscountsViewHolder extends RecyclerView.ViewHolder {
        TextView labelOperationLabel, labelOperation;
        TextView labelReferenceLabel, labelReference;
        TextView labelDateLabel, labelDate;
        TextView labelPriceLabel, labelPrice;
        TextView labelCreditsLabel, labelCredits;
        TextView labelStatusLabel, labelStatus;
        CustomButton buttonPay, buttonCancel;

        DiscountsViewHolder(@NonNull View view) {
            super(view);
            labelOperationLabel = view.findViewById(R.id.prepaymentItemLabelOperationLabel);
            labelOperation = view.findViewById(R.id.prepaymentItemLabelOperation);
            labelReferenceLabel = view.findViewById(R.id.prepaymentItemLabelReferenceLabel);
            labelReference = view.findViewById(R.id.prepaymentItemLabelReference);
            labelDateLabel = view.findViewById(R.id.prepaymentItemLabelDateLabel);
            labelDate = view.findViewById(R.id.prepaymentItemLabelDate);
            labelPriceLabel = view.findViewById(R.id.prepaymentItemLabelPriceLabel);
            labelPrice = view.findViewById(R.id.prepaymentItemLabelPrice);
            labelCreditsLabel = view.findViewById(R.id.prepaymentItemLabelCreditsLabel);
            labelCredits = view.findViewById(R.id.prepaymentItemLabelCredits);
            labelStatusLabel = view.findViewById(R.id.prepaymentItemLabelStatusLabel);
            labelStatus = view.findViewById(R.id.prepaymentItemLabelStatus);
            buttonPay = view.findViewById(R.id.prepaymentItemButtonPay);
            buttonCancel = view.findViewById(R.id.prepaymentItemButtonCancel);
        }
    }
}
