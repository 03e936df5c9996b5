/*
 * Shows top-level categories as fixed-height cards in a RecyclerView and sends a tap to one of
 * three destinations depending on the category. The constructor works out the card height and
 * padding once, onCreateViewHolder applies the layout choice, size and configured colours to each
 * new holder, and onBindViewHolder fills in the name and image and sets the click action. Tapping
 * a category that has children stores it in the static CategoriesLevel2Activity.parentCategory
 * field before that activity starts, so the two share state through that field.
 */
package ir.torravel.prestashop.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import ir.torravel.prestashop.Activities.CategoriesLevel2Activity;
import ir.torravel.prestashop.Classes.GraphicHelper;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class CategoriesLevel1AdapterCustom extends RecyclerView.Adapter<CategoriesLevel1AdapterCustom.CategoryViewHolder> {
    private final Activity activity;
    private final ArrayList<CategoryCore.Category> categories;
    /**
     * Worked out once in the constructor and applied to every card in onCreateViewHolder.
     */
    private final int height, padding;
    /**
     * Corner radius in pixels, used for both the card background and its shadow.
     */
    private final int radius = ToolsCore.dpToPx(20);

    /**
     * When minItemHeight is zero or negative, columns must be nonzero, or the division throws
     * ArithmeticException.
     */
    public CategoriesLevel1AdapterCustom(Activity activity, ArrayList<CategoryCore.Category> categories, int availableHeight, int minItemHeight, int columns, int totalPadding) {
        this.activity = activity;
        this.categories = categories;
        // Half of totalPadding goes on each side of a card, so 16 gives 8 pixels on every edge.
        padding = totalPadding / 2;
        // A positive minItemHeight always wins; otherwise the available height is split evenly, so
        // 1200 over 3 columns gives 400 pixels per card.
        height = minItemHeight <= 0 ? availableHeight / columns : minItemHeight;
    }

    /**
     * Lets callers read the height that every card was given.
     */
    public int getItemHeight() {
        return this.height;
    }

    @NonNull
    @Override
    public CategoriesLevel1AdapterCustom.CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is picked by the categories_without_image flag; that layout may have no image
        // view, which is why binding checks for null.
        View view;
        if (G.getConfiguration().categories_without_image == 1)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_level1_item_without_image, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_level1_item, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(view);
        // The inflated view already has layout params from its parent, so the height can be set on
        // them directly.
        view.getLayoutParams().height = height;
        view.setPadding(padding, padding, padding, padding);
        // Colours come from configuration and are the same for every card, so they are applied
        // once per holder and not on every bind.
        int foreground_color = ToolsCore.fromHtml(G.getConfiguration().custom_colors.categories_fg);
        int background_color = ToolsCore.fromHtml(G.getConfiguration().custom_colors.categories_bg);
        int shadow_color = ToolsCore.fromHtml(G.getConfiguration().custom_colors.categories_sh);
        holder.textView.setTextColor(foreground_color);
        GradientDrawable gd = GraphicHelper.createBackground(background_color, radius);
        holder.backgroundView.setBackground(GraphicHelper.createShadows(gd, shadow_color, 8, radius, 1, 2, 0, 0, true));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoriesLevel1AdapterCustom.CategoryViewHolder holder, int position) {
        final CategoryCore.Category category = categories.get(position);
        holder.textView.setText(category.name);
        if (holder.imageView != null) {
            // Cancelling any pending Picasso load stops an earlier request on this recycled view
            // from replacing the placeholder later.
            if (category.image == null) {
                Picasso.get().cancelRequest(holder.imageView);
                holder.imageView.setImageResource(R.drawable.placeholder);
            }
            else if (ToolsCore.isNullOrEmpty(G.getConfiguration().custom_colors.categories_cf))
                ImageClass.loadImage(category.image, holder.imageView, 0f, null, 5);
            else
                ImageClass.loadImage(activity, category.image, holder.imageView, G.getConfiguration().custom_colors.categories_cf);
        }
        // An id of 0 opens the full category list, a category without children opens its product
        // page, and one with children opens the level-2 screen.
        holder.backgroundView.setOnClickListener(view -> {
            // all category
            if (category.id_category == 0)
                ToolsCore.gotoCategories(activity, null);
                // no sub categories
            else if (category.categories == null || category.categories.size() == 0) {
                ToolsCore.gotoCategoryPage(activity, category.id_category, category.name);
            }
            // sub categories
            else {
                // The level-2 activity reads its parent from this static field, so it has to be
                // set before startActivity.
                CategoriesLevel2Activity.parentCategory = category;
                Intent intent = new Intent(activity, CategoriesLevel2Activity.class);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        View backgroundView;
        TextView textView;
        ImageView imageView;

        CategoryViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.categoryLevel1ItemTextView);
            imageView = view.findViewById(R.id.categoryLevel1ItemImageView);
            backgroundView = view.findViewById(R.id.categoryLevel1ItemBackgroundView);
        }
    }
}
