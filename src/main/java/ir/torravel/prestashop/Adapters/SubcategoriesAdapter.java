/*
 * Lists child categories, each row with a name, an optional image and a separator, and opens a
 * CategoryActivity for the tapped category. The list is fixed at construction. Each image is
 * loaded through ImageClass or cleared, depending on a configuration switch and on whether the
 * category has an image path. The held activity serves both for image loading and for starting the
 * next screen.
 */
package ir.torravel.prestashop.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class SubcategoriesAdapter extends RecyclerView.Adapter<SubcategoriesAdapter.CategoryViewHolder> {
    private final ArrayList<CategoryCore.Category> subCategories;
    private Activity activity;

    public SubcategoriesAdapter(Activity activity, ArrayList<CategoryCore.Category> subCategories) {
        this.activity = activity;
        this.subCategories = subCategories;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.subcategory_item, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        final CategoryCore.Category category = subCategories.get(position);
        // The category is captured per bind so a tap opens the category shown in this row.
        holder.container.setOnClickListener(v -> gotoCategoryPage(category.id_category, category.name));
        LayoutBuilder.initDefaultLabel(holder.name, category.name);
        holder.name.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        // A subcategories_without_image value of 1 hides the image view; any other value falls
        // through to loading or clearing the image.
        if (G.getConfiguration().subcategories_without_image == 1) {
            holder.image.setVisibility(View.GONE);
        } else if (!ToolsCore.isNullOrEmpty(category.image)) {
            // A non-empty image path is loaded with the placeholder drawable shown until the image
            // arrives.
            ImageClass.loadImage(activity, category.image, holder.image, R.drawable.placeholder);
        } else {
            // Cancelling any pending Picasso request on a recycled holder stops an earlier row's
            // image from landing here after the transparent fill.
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageResource(android.R.color.transparent);
        }
        // Only the first row hides its separator, so separators appear between rows but never
        // above the first one.
        if (position == 0) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The id is sent as a String under "id_category" and the name under "name";
     * FLAG_ACTIVITY_NEW_TASK starts the activity in a new task as Android defines that flag.
     */
    private void gotoCategoryPage(int categoryId, String name) {
        Intent goIntent = new Intent(activity, CategoryActivity.class);
        goIntent.putExtra("id_category", String.valueOf(categoryId));
        goIntent.putExtra("name", name);
        goIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(goIntent);
    }

    @Override
    public int getItemCount() {
        return subCategories.size();
    }


    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView image;
        ConstraintLayout container;
        ImageView separator;

        CategoryViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.subCategoryItemTextView);
            image = itemView.findViewById(R.id.subCategoryItemImageView);
            container = itemView.findViewById(R.id.subCategoryItemContainer);
            separator = itemView.findViewById(R.id.subCategoryItemSeparator);
        }
    }
}
