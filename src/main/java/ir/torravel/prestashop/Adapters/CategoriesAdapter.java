/*
 * Lists categories as rows with a name and an optional image, where a tap opens CategoryActivity
 * for that category. Whether images are shown at all is a global switch read from the
 * configuration on every bind. getItemCount treats a null list as zero rows, so no row is bound in
 * that case.
 */
package ir.torravel.prestashop.Adapters;

import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.isNullOrEmpty;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.CategoryViewHolder> {
    private Activity activity;
    private ArrayList<CategoryCore.Category> categories;

    public CategoriesAdapter(Activity activity, ArrayList<CategoryCore.Category> categories) {
        this.activity = activity;
        this.categories = categories;
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView image, separator;
        ConstraintLayout container;

        CategoryViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.categoryItemTextView);
            image = v.findViewById(R.id.categoryItemImageView);
            separator = v.findViewById(R.id.categoryItemSeparator);
            container = v.findViewById(R.id.categoryItemContainer);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public CategoriesAdapter.CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CategoriesAdapter.CategoryViewHolder holder, int position) {
        final CategoryCore.Category category = categories.get(position);
        holder.container.setOnClickListener(view -> gotoCategoryPage(category.id_category, category.name));
        holder.name.setText(category.name);

        // When categories_without_image equals 1, every image view is hidden. Any other value
        // shows the category image, or a transparent image when the category has none.
        if (G.getConfiguration().categories_without_image == 1) {
            holder.image.setVisibility(View.GONE);
        } else {
            if (!isNullOrEmpty(category.image)) {
                ImageClass.loadImage(activity, category.image, holder.image, R.drawable.placeholder);
            } else {
                // Cancelling the pending load before clearing stops a previous bind's image from
                // filling this recycled row later.
                Picasso.get().cancelRequest(holder.image);
                holder.image.setImageResource(android.R.color.transparent);
            }
        }
    }

    private void gotoCategoryPage(int categoryId, String name) {
        Intent intent = new Intent(activity, CategoryActivity.class);

        // The category id is sent as a String extra under "id_category", not as an int, so it must
        // be read back as a string.
        intent.putExtra("id_category", String.valueOf(categoryId));
        intent.putExtra("name", name);

        // The intent carries FLAG_ACTIVITY_NEW_TASK, which, together with CategoryActivity's
        // launch settings, decides which task the activity joins.
        intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero items, so RecyclerView never calls onBindViewHolder, the only
        // place that indexes the list.
        return categories == null ? 0 : categories.size();
    }
}
