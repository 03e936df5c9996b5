/*
 * Lists categories as rounded chips, and tapping a chip opens that category's page. The chip
 * colors, the arrow icon and the bold setting are the same for every chip in the adapter. Because
 * that styling depends only on constructor values, it is applied when a view is created, and
 * binding sets just the name and the click handler.
 */
package ir.torravel.prestashop.Adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class PathListAdapter extends RecyclerView.Adapter<PathListAdapter.PathListViewHolder> {

    private Activity activity;
    private ArrayList<CategoryCore.Category> categories;
    private final String backgroundColor;
    private final String textColor;
    private boolean displayArrow;
    /**
     * Loaded once in the constructor and shared by every chip.
     */
    private Typeface font;
    private boolean nameBold;

    public PathListAdapter(@NonNull Activity activity, ArrayList<CategoryCore.Category> categories, boolean dp, String backgroundColor, String textColor, boolean nb) {
        this.font = LayoutBuilder.getFont(activity);
        this.activity = activity;
        this.categories = categories;
        this.displayArrow = dp;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.nameBold = nb;
    }

    @NonNull
    @Override
    public PathListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        PathListViewHolder holder;
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.path_item, parent, false);

        holder = new PathListViewHolder(view);

        // The background shape uses the adapter's color with a corner value of 10.
        holder.container.setBackground(LayoutBuilder.createShape(backgroundColor, 10));
        holder.label.setTextColor(ToolsCore.fromHtml(textColor));

        // The arrow glyph points the other way in right-to-left layouts; with arrows turned off
        // the icon is hidden instead.
        if (displayArrow) {
            if (G.getLocalization().is_rtl == 1) {
                holder.icon.setText("\uf104");
            } else {
                holder.icon.setText("\uf105");
            }
            holder.icon.setTextColor(ToolsCore.fromHtml(textColor));
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // Bold or normal style is fixed for the adapter, so every chip uses the same weight.
        if (nameBold) {
            holder.label.setTypeface(font, Typeface.BOLD);
        } else {
            holder.label.setTypeface(font, Typeface.NORMAL);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PathListViewHolder holder, int position) {
        // Positions index straight into the categories list given to the constructor.
        CategoryCore.Category category = categories.get(position);

        holder.label.setText(category.name);
        // Each tap opens the category page by its id and name.
        holder.container.setOnClickListener(v -> ToolsCore.gotoCategoryPage(activity, category.id_category, category.name));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class PathListViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView label, icon;

        /**
         * The whole item view serves as the clickable container that carries the background shape.
         */
        PathListViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView;
            label = itemView.findViewById(R.id.pathItemContent);
            icon = itemView.findViewById(R.id.pathItemArrow);
        }
    }
}
