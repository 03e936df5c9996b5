/*
 * Lists one group's delivery time options as a single-choice list, coloring each row by whether it
 * is disabled and showing its time, date and optional description. A tap goes through handleClick,
 * which marks only the tapped option as selected, refreshes every row and reports the choice to
 * OrderStep4Activity. The selection state lives on the option objects of the group, not in the
 * adapter.
 */
package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.OrderStep4Activity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.KfaDeliveryTime;
import ir.torravel.prestashop.R;

public class DeliveryTimeGroupOptionsAdapter extends RecyclerView.Adapter<DeliveryTimeGroupOptionsAdapter.DeliveryTimeOptionViewHolder> {

    private final KfaDeliveryTime.Data data;
    private final KfaDeliveryTime.Group group;
    private final OrderStep4Activity activity;

    public DeliveryTimeGroupOptionsAdapter(OrderStep4Activity activity,
                                           KfaDeliveryTime.Group group,
                                           KfaDeliveryTime.Data data) {
        this.activity = activity;
        this.group = group;
        this.data = data;
    }

    @NonNull
    @Override
    public DeliveryTimeOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.delivery_time_option_no_card_view, parent, false);
        return new DeliveryTimeOptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeliveryTimeOptionViewHolder holder, int position) {
        KfaDeliveryTime.Option option = group.options.get(position);
        String color;
        // Disabled rows use the disabled foreground color and a disabled container; in both
        // branches the symbol string depends only on whether the option is selected.
        if (option.disabled == 1) {
            color = data.disabled_fg;
            holder.symbolTextView.setText(option.selected == 1 ? "\uf192" : "\uf10c");
            holder.container.setEnabled(false);
        } else {
            color = data.fg;
            holder.symbolTextView.setText(option.selected == 1 ? "\uf192" : "\uf10c");
            holder.container.setEnabled(true);
            holder.container.setOnClickListener(v -> handleClick(position));
        }
        // The color string chosen above is converted through ToolsCore.fromHtml and applied to all
        // four texts of the row.
        holder.symbolTextView.setTextColor(ToolsCore.fromHtml(color));
        holder.timeTextView.setTextColor(ToolsCore.fromHtml(color));
        holder.dateTextView.setTextColor(ToolsCore.fromHtml(color));
        holder.descriptionTextView.setTextColor(ToolsCore.fromHtml(color));
        holder.symbolTextView.setTag(option);

        holder.timeTextView.setText(option.time_display);
        holder.dateTextView.setText(option.date_display);
        // An empty or null description hides the view so the row collapses; it is made visible
        // again explicitly because a recycled row may have hidden it.
        if (ToolsCore.isNullOrEmpty(option.description)) {
            holder.descriptionTextView.setVisibility(View.GONE);
        } else {
            holder.descriptionTextView.setVisibility(View.VISIBLE);
            holder.descriptionTextView.setText(option.description);
        }

        holder.container.setOnClickListener(v -> handleClick(position));
    }

    /**
     * Rewrites selected on every option of the group, 1 for the clicked position and 0 for the
     * rest, and notifies each row so its symbol redraws. For example, with 4 options and a click
     * on 2, options 0, 1 and 3 get 0 and option 2 gets 1. The activity is told only after the data
     * is updated.
     */
    private void handleClick(int position) {
        for (int i = 0; i < group.options.size(); i++) {
            group.options.get(i).selected = position == i ? (byte) 1 : 0;
            notifyItemChanged(i);
        }

        activity.onDeliverytimeOptionClick(group, group.options.get(position));
    }

    @Override
    public int getItemCount() {
        return group.options.size();
    }

    static class DeliveryTimeOptionViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView symbolTextView;
        public TextView timeTextView;
        public TextView dateTextView;
        public TextView descriptionTextView;

        public DeliveryTimeOptionViewHolder(View view) {
            super(view);
            container = view;
            symbolTextView = view.findViewById(R.id.deliveryTimeOptionSymbol);
            timeTextView = view.findViewById(R.id.deliveryTimeOptionTime);
            dateTextView = view.findViewById(R.id.deliveryTimeOptionDate);
            descriptionTextView = view.findViewById(R.id.deliveryTimeOptionDescription);
        }
    }
}
