package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Modules.LoyaltyCore;
import ir.torravel.prestashop.R;

/**
 * An adapter class for a recycler view to display a list of orders related to the loyalty points
 */
public class LoyaltyOrdersAdapter extends RecyclerView.Adapter<LoyaltyOrdersAdapter.LoyaltyOrderViewHolder>
{
    /**
     * Same data type as LoyaltyDiscountsAdapter, so both can be reset with one loaded object; this
     * one reads only orders.
     */
    private LoyaltyCore.GetLoyaltyData data;

    /**
     * The constructor
     * @param data the data object to get the orders load from
     */
    public LoyaltyOrdersAdapter(LoyaltyCore.GetLoyaltyData data) {this.data = data;}

    @Override
    public LoyaltyOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    { // Called by the RecyclerView.LayoutManager when it needs a new ViewHolder of the given type to represent an item
        CardView view = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.loyalty_order_item, parent, false);
        LayoutHelper.layoutCardViewStatic(view); // stylize the layout according to the app styles and configuration
        return new LoyaltyOrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LoyaltyOrderViewHolder holder, int position)
    { // Called by the RecyclerView.LayoutManager to display the data at the specified position
        // Items are display-only: no click listeners are attached, so recycled holders carry no
        // stale handlers.
        LoyaltyCore.Order order = data.orders.get(position);
        LayoutBuilder.initDefaultLabel(holder.labelOrderLabel, data.translate("Order"));
        LayoutBuilder.initDefaultLabel(holder.labelOrder, order.order);
        LayoutBuilder.initDefaultLabel(holder.labelDateLabel, data.translate("Date"));
        LayoutBuilder.initDefaultLabel(holder.labelDate, order.date_display);
        LayoutBuilder.initDefaultLabel(holder.labelPointsLabel, data.translate("Points"));
        LayoutBuilder.initDefaultLabel(holder.labelPoints, order.points_display);
        LayoutBuilder.initDefaultLabel(holder.labelStateLabel, data.translate("Points Status"));
        LayoutBuilder.initDefaultLabel(holder.labelState, order.state);
    }

    @Override
    public int getItemCount() {return data.orders.size();}

    /**
     * Resets the data and notifies all change observers
     * @param data the new data to display in the recycler view
     */
    public void reset(LoyaltyCore.GetLoyaltyData data)
    {
        this.data = data;
        // Rebinds all visible rows; call it on the main thread.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {return position;}

    /**
     * Keeping references to all of the individual views in each item of the RecyclerView
     * so that We won't have to call findViewById on the container, every time the ViewHolder is bound to data
     */
    static class LoyaltyOrderViewHolder extends RecyclerView.ViewHolder
    {
        TextView labelOrderLabel, labelOrder, labelDateLabel, labelDate, labelPointsLabel, labelPoints, labelStateLabel, labelState;

        LoyaltyOrderViewHolder(View view)
        {
            super(view);
            labelOrderLabel = view.findViewById(R.id.loyaltyOrderLabelOrderLabel);
            labelOrder = view.findViewById(R.id.loyaltyOrderLabelOrder);
            labelDateLabel = view.findViewById(R.id.loyaltyOrderLabelDateLabel);
            labelDate = view.findViewById(R.id.loyaltyOrderLabelDate);
            labelPointsLabel = view.findViewById(R.id.loyaltyOrderLabelPointsLabel);
            labelPoints = view.findViewById(R.id.loyaltyOrderLabelPoints);
            labelStateLabel = view.findViewById(R.id.loyaltyOrderLabelStateLabel);
            labelState = view.findViewById(R.id.loyaltyOrderLabelState);
        }
    }
}
