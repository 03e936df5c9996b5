package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.LoyaltyActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.LoyaltyCore;
import ir.torravel.prestashop.R;

/**
 * An adapter class for the recycler view used in LoyaltyActivity to display a list of discounts
 */
public class LoyaltyDiscountsAdapter extends RecyclerView.Adapter<LoyaltyDiscountsAdapter.LoyaltyDiscountViewHolder>
{
    /**
     * Not final because reset replaces the data; null is tolerated here, since getItemCount then
     * reports no items.
     */
    private LoyaltyCore.GetLoyaltyData data;
    private LoyaltyActivity activity;

    /**
     * The constructor
     * @param activity the activity containing the recycler view
     * @param data the data object to get the discounts load from
     */
    public LoyaltyDiscountsAdapter(LoyaltyActivity activity, LoyaltyCore.GetLoyaltyData data)
    {
        this.data = data;
        this.activity = activity;
    }

    @Override
    public LoyaltyDiscountViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    { // Called by the RecyclerView.LayoutManager when it needs a new ViewHolder of the given type to represent an item
        CardView view = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.loyalty_discount_item, parent, false);
        LayoutHelper.layoutCardViewStatic(view); // stylize the layout according to the app styles and configuration
        return new LoyaltyDiscountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LoyaltyDiscountViewHolder holder, int position)
    { // Called by the RecyclerView.LayoutManager to display the data at the specified position
        // No null check is needed here because RecyclerView only binds positions below
        // getItemCount, which is 0 when data or its list is null.
        LoyaltyCore.Discount discount = data.discounts.get(position);
        LayoutBuilder.initDefaultLabel(holder.labelDateAddLabel, data.translate("Created"));
        LayoutBuilder.initDefaultLabel(holder.labelDateAdd, discount.date_add_display);
        LayoutBuilder.initDefaultLabel(holder.labelValueLabel, data.translate("Value"));
        LayoutBuilder.initDefaultLabel(holder.labelValue, discount.value);
        LayoutBuilder.initDefaultLabel(holder.labelCodeLabel, data.translate("Code"));
        LayoutBuilder.initDefaultLabel(holder.labelCode, discount.code);
        LayoutBuilder.initDefaultLabel(holder.labelDateFromLabel, data.translate("Valid from"));
        LayoutBuilder.initDefaultLabel(holder.labelDateFrom, discount.date_from_display);
        LayoutBuilder.initDefaultLabel(holder.labelDateToLabel, data.translate("Valid until"));
        LayoutBuilder.initDefaultLabel(holder.labelDateTo, discount.date_to_display);
        LayoutBuilder.initDefaultLabel(holder.labelStateLabel, data.translate("Status"));
        LayoutBuilder.initDefaultLabel(holder.labelState, discount.state);
        // Unlike the saved-cart buttons, this one gets text only, with no second argument.
        holder.buttonDetails.setText(data.translate("Details"));
        LayoutBuilder.setDefaultButtonShape(holder.buttonDetails, true);
        // The discount is captured per binding, so a recycled holder shows the details of the
        // discount it currently displays.
        holder.buttonDetails.setOnClickListener(view -> ToolsCore.showDialogOk(activity, discount.details));
    }

    @Override
    public int getItemCount() {return (data == null || data.discounts == null) ? 0 : data.discounts.size();}

    /**
     * Resets the data and notifies all change observers
     * @param data the new data to display in the recycler view
     */
    public void reset(LoyaltyCore.GetLoyaltyData data)
    {
        this.data = data;
        // Rebinds every visible item without item animations; as with any RecyclerView change
        // notification, call it on the main thread.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {return position;}

    /**
     * Keeping references to all of the individual views in each item of the RecyclerView
     * so that We won't have to call findViewById on the container, every time the ViewHolder is bound to data
     */
    class LoyaltyDiscountViewHolder extends RecyclerView.ViewHolder
    {
        TextView labelDateAddLabel, labelDateAdd, labelValueLabel, labelValue, labelCodeLabel, labelCode, labelDateFromLabel, labelDateFrom,
                labelDateToLabel, labelDateTo, labelStateLabel, labelState;
        CustomButton buttonDetails;

        LoyaltyDiscountViewHolder(View view)
        {
            super(view);
            labelDateAddLabel = view.findViewById(R.id.loyaltyDiscountLabelDateAddLabel);
            labelDateAdd = view.findViewById(R.id.loyaltyDiscountLabelDateAdd);
            labelValueLabel = view.findViewById(R.id.loyaltyDiscountLabelValueLabel);
            labelValue = view.findViewById(R.id.loyaltyDiscountLabelValue);
            labelCodeLabel = view.findViewById(R.id.loyaltyDiscountLabelCodeLabel);
            labelCode = view.findViewById(R.id.loyaltyDiscountLabelCode);
            labelDateFromLabel = view.findViewById(R.id.loyaltyDiscountLabelDateFromLabel);
            labelDateFrom = view.findViewById(R.id.loyaltyDiscountLabelDateFrom);
            labelDateToLabel = view.findViewById(R.id.loyaltyDiscountLabelDateToLabel);
            labelDateTo = view.findViewById(R.id.loyaltyDiscountLabelDateTo);
            labelStateLabel = view.findViewById(R.id.loyaltyDiscountLabelStateLabel);
            labelState = view.findViewById(R.id.loyaltyDiscountLabelState);
            buttonDetails = view.findViewById(R.id.loyaltyDiscountButtonDetails);
        }
    }
}
