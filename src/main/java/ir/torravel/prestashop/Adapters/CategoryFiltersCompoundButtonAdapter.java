/*
 * Lists the values of one layered-navigation filter as check boxes or radio buttons, with an
 * optional colour swatch and count badge. The constructor seeds a position-to-checked map from
 * each value's checked flag. Bind reads that map to show state and writes changes back to it, and
 * callers read selections through isValueSelected. For filter types 1 and 2 only one value is
 * allowed: the active position is tracked, and the previous choice is cleared when another is
 * picked.
 */
package ir.torravel.prestashop.Adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Blocklayered;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class CategoryFiltersCompoundButtonAdapter extends RecyclerView.Adapter<CategoryFiltersCompoundButtonAdapter.CategoryFiltersCompoundButtonViewHolder> {
    private Activity activity;
    private Typeface typeface;
    private Blocklayered.Filter filter;
    private ArrayList<Blocklayered.FilterValue> filterValues;
    private boolean showQuantity, singleChoice;
    /**
     * -1 means no value is active; it only changes for single-choice filters.
     */
    private int activePosition = -1;
    /**
     * Keyed by adapter position, so positions must line up with filterValues.
     */
    private SparseBooleanArray selectedFilters;

    public CategoryFiltersCompoundButtonAdapter(Activity activity, Blocklayered.Filter filter, ArrayList<Blocklayered.FilterValue> filterValues, boolean showQuantity) {
        this.activity = activity;
        this.filter = filter;
        this.filterValues = filterValues;
        this.showQuantity = showQuantity;
        // Filter types 1 and 2 allow only one selected value.
        this.singleChoice = filter.filter_type == 2 || filter.filter_type == 1;
        selectedFilters = new SparseBooleanArray();
        // Only the exact string "true" counts as checked. For single choice, when several are
        // checked, the loop leaves the last one as active.
        for (int position = 0; position < filterValues.size(); position++)
            if (filterValues.get(position).checked != null && filterValues.get(position).checked.equals("true")) {
                selectedFilters.put(position, true);
                if (singleChoice)
                    activePosition = position;
            } else
                selectedFilters.put(position, false);
        this.typeface = LayoutBuilder.getFont(activity);
    }

    @NonNull
    @Override
    public CategoryFiltersCompoundButtonAdapter.CategoryFiltersCompoundButtonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 gets check boxes and every other type gets radio buttons.
        View view = filter.filter_type == 0 ?
                LayoutInflater.from(parent.getContext()).inflate(R.layout.category_filters_check_box_item, parent, false)
                :
                LayoutInflater.from(parent.getContext()).inflate(R.layout.category_filters_radio_button_item, parent, false);
        CategoryFiltersCompoundButtonViewHolder holder = new CategoryFiltersCompoundButtonViewHolder(view);
        holder.imageView.setSoundEffectsEnabled(false);
        holder.compoundButton.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        holder.compoundButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));
        holder.compoundButton.setTypeface(typeface);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryFiltersCompoundButtonViewHolder holder, int position) {
        Blocklayered.FilterValue value = filterValues.get(position);
        // The swatch is shown only for colour groups and only when no_filters is empty.
        if (filter.is_color_group != null && filter.is_color_group.equals("true") && ToolsCore.isNullOrEmpty(value.no_filters)) {
            holder.imageContainer.setVisibility(View.VISIBLE);
            if (ToolsCore.isNullOrEmpty(value.pattern))
                holder.imageView.setImageResource(0);
            else
                ImageClass.loadImage(activity, value.pattern, holder.imageView);
            holder.imageView.setBackgroundColor(ToolsCore.fromHtml(value.color));
            // A tap on the swatch is passed to the button, so it toggles the value as well.
            holder.imageView.setOnClickListener(view -> holder.compoundButton.performClick());
        } else
            holder.imageContainer.setVisibility(View.GONE);
        // The badge swaps the highlight colours, using the foreground as its fill and the
        // background as its text, so it stands out from the label.
        if (showQuantity && ToolsCore.isNullOrEmpty(value.no_filters)) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            // set corner radius
            drawable.setCornerRadius(ToolsCore.dpToPx(11));
            drawable.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));
            holder.labelNbr.setBackground(drawable);
            // displayDigits formats the count before it is shown.
            holder.labelNbr.setText(ToolsCore.displayDigits(String.valueOf(value.nbr)));
            holder.labelNbr.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_bg));
            holder.labelNbr.setVisibility(View.VISIBLE);
        } else
            holder.labelNbr.setVisibility(View.GONE);
        holder.compoundButton.setText(value.name);
        if (!singleChoice) {
            holder.compoundButton.setChecked(isValueSelected(position));
            // The selection is saved under the holder's current adapter position when the button
            // changes.
            holder.compoundButton.setOnCheckedChangeListener((compoundButton, b) -> {
                selectedFilters.put(holder.getAdapterPosition(), b);
            });
        } else {
            // Single choice handles clicks instead of check changes, so it can also clear the
            // earlier choice.
            boolean isChecked = selectedFilters.get(position, false);
            holder.compoundButton.setChecked(isChecked);
            holder.compoundButton.setOnClickListener(view -> {
                itemChecked((CompoundButton) view, position);
            });
        }
    }

    /**
     * When called from a click, the button has already toggled, so its state is stored as is. For
     * single choice, a different earlier choice is set false and rebound so it shows as unchecked,
     * and this position becomes the active one.
     */
    private void itemChecked(CompoundButton compoundButton, int position) {
        boolean isChecked = compoundButton.isChecked();
        selectedFilters.put(position, isChecked);
        if (singleChoice) {
            if (activePosition != position) {
                selectedFilters.put(activePosition, false);
                notifyItemChanged(activePosition);
            }
            activePosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return filterValues.size();
    }

    /**
     * An unknown position reads as not selected.
     */
    public boolean isValueSelected(int position) {
        return selectedFilters.get(position, false);
    }

    class CategoryFiltersCompoundButtonViewHolder extends RecyclerView.ViewHolder {
        TextView labelNbr;
        CompoundButton compoundButton;
        ImageView imageView;
        View imageContainer;

        CategoryFiltersCompoundButtonViewHolder(View view) {
            super(view);
            labelNbr = view.findViewById(R.id.categoryFiltersItemNbr);
            compoundButton = view.findViewById(R.id.categoryFiltersItemButton);
            imageView = view.findViewById(R.id.categoryFiltersItemImage);
            imageContainer = view.findViewById(R.id.categoryFiltersItemImageContainer);
        }
    }
}
