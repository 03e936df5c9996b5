/*
 * Shows the delivery time groups as labeled rows, with the options list of the one active group
 * placed in a separate container. Each group gets its own RecyclerView with a
 * DeliveryTimeGroupOptionsAdapter, stored on the group. All these lists share one RecycledViewPool
 * and one height, derived from the largest option count. activateGroup keeps the active flag
 * unique, redraws the affected rows and swaps the list shown in the container. The constructor
 * calls it for the first group already marked active.
 */
package ir.torravel.prestashop.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.OrderStep4Activity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.KfaDeliveryTime;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class DeliveryTimeGroupsAdapter extends RecyclerView.Adapter<DeliveryTimeGroupsAdapter.DeliveryTimeGroupViewHolder> {

    /**
     * Shared by every group's options list so option rows can be reused across groups.
     */
    private final RecyclerView.RecycledViewPool groupOptionsRecycledViewPool;
    private final OrderStep4Activity activity;
    private final ArrayList<KfaDeliveryTime.Group> groups;
    private final KfaDeliveryTime.Data data;
    /**
     * Holds the active group's options list as its second child; activateGroup replaces only the
     * child at index 1.
     */
    private final ViewGroup container;
    /**
     * Largest option count over all groups, capped at data.group_max_options_display; it sets the
     * height of every options list.
     */
    private int max_options = 0;

    public DeliveryTimeGroupsAdapter(OrderStep4Activity activity, ArrayList<KfaDeliveryTime.Group> groups,
                                     ViewGroup groupOptionsLayout, KfaDeliveryTime.Data data) {
        groupOptionsRecycledViewPool = new RecyclerView.RecycledViewPool();
        this.activity = activity;
        this.groups = groups;
        container = groupOptionsLayout;
        this.data = data;
        // Must run before activateGroup, because creating an options list reads max_options for
        // its height.
        setMaxOptions();
        // Only the first group flagged active is activated; if none is, the container shows no
        // options list until a group is clicked.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).active == 1) {
                activateGroup(i);
                break;
            }
        }
    }

    /**
     * For example, groups with 2, 5 and 3 options and a display cap of 4 give max_options 4.
     */
    private void setMaxOptions() {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).options.size() > max_options)
                max_options = groups.get(i).options.size();
        }
        if (max_options > data.group_max_options_display) {
            max_options = data.group_max_options_display;
        }
    }

    @NonNull
    @Override
    public DeliveryTimeGroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.kfadeliverytime_group, parent, false);
        return new DeliveryTimeGroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeliveryTimeGroupViewHolder holder, int position) {
        KfaDeliveryTime.Group group = groups.get(position);

        if (group.active == 1) {
            holder.borderBottom.setBackgroundColor(ToolsCore.fromHtml(data.group_border_color_active));
        } else {
            holder.borderBottom.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.label.setText(group.label);
        holder.label.setTextColor(ToolsCore.fromHtml(data.group_fg_color));

        holder.container.setOnClickListener(v -> {
            activateGroup(position);
        });

        // Each bind builds a new options list and stores it on the group, replacing any earlier
        // one; activateGroup uses whatever list is stored at that time.
        group.recyclerView = createDeliveryTimeGroupRecyclerView(group);

    }

    /**
     * Clears active on every group while remembering the last one that had it, then marks the new
     * group. It notifies both rows so their bottom borders redraw, then shows the new group's
     * list, creating it if none is stored yet.
     */
    private void activateGroup(int position) {
        int oldActiveGroupPosition = -1;
        for (int i = 0; i < groups.size(); i++) {
            KfaDeliveryTime.Group aGroup = groups.get(i);
            if (aGroup.active == 1) {
                oldActiveGroupPosition = i;
            }
            aGroup.active = 0x00;
        }
        KfaDeliveryTime.Group newActiveGroup = groups.get(position);
        newActiveGroup.active = 1;

        if (oldActiveGroupPosition != -1) {
            notifyItemChanged(oldActiveGroupPosition);
        }
        notifyItemChanged(position);

        // Keeps the container's first child and removes the previous options list at index 1
        // before the new one is added.
        if (container.getChildCount() > 0x01) {
            container.removeViewAt(1);
        }
        if (newActiveGroup.recyclerView == null)
            newActiveGroup.recyclerView = createDeliveryTimeGroupRecyclerView(newActiveGroup);
        container.addView(newActiveGroup.recyclerView);
    }

    private RecyclerView createDeliveryTimeGroupRecyclerView(KfaDeliveryTime.Group group) {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setBackgroundColor(ToolsCore.fromHtml(data.group_bg_color));
        recyclerView.setHasFixedSize(true);
        recyclerView.setRecycledViewPool(groupOptionsRecycledViewPool);
        int rowHeight = ToolsCore.getListItemHeight(activity);
        // The height fits max_options rows plus half a row: with rowHeight 100 px and max_options
        // 3 the list is 350 px tall, so groups with more options scroll.
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight * max_options + rowHeight / 2));
        DeliveryTimeGroupOptionsAdapter adapter = new DeliveryTimeGroupOptionsAdapter(activity, group, data);
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(ToolsCore.fromHtml(data.group_bg_color));

        LinearLayoutManager verticalLinearLayoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(verticalLinearLayoutManager);
        // Scrolls to the first selected option so a preselected choice is visible when the list
        // appears.
        for (int i = 0; i < group.options.size(); i++) {
            if (group.options.get(i).selected == 0x01) {
                verticalLinearLayoutManager.scrollToPosition(i);
                break;
            }
        }
        return recyclerView;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    static class DeliveryTimeGroupViewHolder extends RecyclerView.ViewHolder {
        public View borderBottom;
        public TextView label;
        public View container;

        public DeliveryTimeGroupViewHolder(View view) {
            super(view);
            container = view;
            borderBottom = view.findViewById(R.id.kfadeliverytimeGroupBorderBottom);
            label = view.findViewById(R.id.kfadeliverytimeGroupTextView);
        }
    }
}
