/*
 * Shows filter tabs and swaps the matching panel into a container when a tab is picked. The tabs
 * and panels are parallel lists, so tab i shows panels.get(i). The highlighted tab is tracked in
 * activePosition, which selectPanel changes before asking for both affected rows to be redrawn.
 */
package ir.torravel.prestashop.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Blocklayered;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class CategoryFiltersAdapter extends RecyclerView.Adapter<CategoryFiltersAdapter.CategoryFilterViewHolder> {
    private final ArrayList<Blocklayered.Filter> tabs;
    private final LinearLayout panelContainer;
    private final ArrayList<View> panels;
    /**
     * Starts at 0 to match the constructor, which shows the first panel right away.
     */
    private int activePosition = 0;

    public CategoryFiltersAdapter(ArrayList<Blocklayered.Filter> tabs, ArrayList<View> panels, LinearLayout panelContainer) {
        this.tabs = tabs;
        this.panels = panels;
        this.panelContainer = panelContainer;
        // The first panel is shown at once, so panels must not be empty when the adapter is built.
        showPanel(0);
    }

    @NonNull
    @Override
    public CategoryFiltersAdapter.CategoryFilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_filters_item, parent, false);
        CategoryFilterViewHolder holder = new CategoryFilterViewHolder(view);
        holder.label.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryFiltersAdapter.CategoryFilterViewHolder holder, int position) {
        Blocklayered.Filter filter = tabs.get(position);
        holder.label.setText(filter.name);
        // Only the active tab gets the highlight colours; every other tab is reset to transparent,
        // which clears the highlight left by recycling.
        if (position == activePosition) {
            holder.label.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_bg));
            holder.label.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));
        } else {
            holder.label.setBackgroundColor(Color.TRANSPARENT);
            holder.label.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_fg));
        }
        holder.label.setOnClickListener(view -> {
            selectPanel(position);
        });
    }

    private void selectPanel(int position) {
        // Tapping the tab that is already active changes nothing.
        if (position == activePosition)
            return;
        int oldActivePosition = activePosition;
        activePosition = position;
        // Both the old and the new row are rebound, so the highlight moves from one to the other.
        notifyItemChanged(oldActivePosition);
        notifyItemChanged(position);
        showPanel(position);
    }

    private void showPanel(int position) {
        View panel = panels.get(position);
        // The container is cleared first, so it holds only the selected panel.
        panelContainer.removeAllViews();
        // The panel is sized to fill the container.
        panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        panelContainer.addView(panel);
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class CategoryFilterViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        CategoryFilterViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.categoryFilterItemLabel);
        }
    }
}
