/*
 * Renders categories as tag-style chips. Their colours and optional vertical padding are fixed at
 * construction and applied once per inflated view, not on each bind. Binding only sets the name
 * and a click listener that calls ToolsCore.gotoCategoryPage with the category's id and name. The
 * arrow view of the shared tag layout is always hidden here.
 */
package ir.torravel.prestashop.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class SubcategoryListAdapter extends RecyclerView.Adapter<SubcategoryListAdapter.SubcategoryListViewHolder> {

    private Activity activity;
    private int backgroundColor;
    private int textColor;
    private ArrayList<CategoryCore.Category> categories;
    private int verticalPadding;

    /**
     * backgroundColor and textColor are colour ints applied as given; verticalPadding is in
     * pixels, and zero or a negative value keeps the layout's own padding.
     */
    public SubcategoryListAdapter(Activity activity, ArrayList<CategoryCore.Category> categories, int backgroundColor, int textColor, int verticalPadding) {
        this.activity = activity;
        this.categories = categories;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.verticalPadding = verticalPadding;
    }

    @NonNull
    @Override
    public SubcategoryListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_item, parent, false);
        SubcategoryListViewHolder holder = new SubcategoryListViewHolder(v);
        // Padding changes only when the value is positive: start and end padding stay as the
        // layout sets them while top and bottom are replaced, so 12 gives 12 px above and below
        // the label.
        if (verticalPadding > 0) {
            View tagBack = v.findViewById(R.id.tagItemBackground);
            tagBack.setPaddingRelative(tagBack.getPaddingStart(), verticalPadding, tagBack.getPaddingEnd(), verticalPadding);
        }
        // Styling in onCreateViewHolder is enough because every chip shares the same colours, and
        // recycled holders keep them.
        holder.icon.setVisibility(View.GONE);
        holder.label.setTextColor(textColor);
        holder.background.setBackgroundColor(backgroundColor);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SubcategoryListViewHolder holder, int position) {
        // The category is captured per bind so the listener opens the category shown in this chip.
        CategoryCore.Category category = categories.get(position);
        holder.label.setText(category.name);
        holder.container.setOnClickListener(v -> {
            ToolsCore.gotoCategoryPage(activity, category.id_category, category.name);
        });
    }

    /**
     * The count follows the list given at construction, and there is no update method to replace
     * it.
     */
    @Override
    public int getItemCount() {
        return categories.size();
    }


    class SubcategoryListViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView label;
        TextView icon;
        LinearLayout background;

        SubcategoryListViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            label = itemView.findViewById(R.id.tagItemContent);
            icon = itemView.findViewById(R.id.tagItemArrow);
            background = itemView.findViewById(R.id.tagItemBackground);
        }
    }
}
