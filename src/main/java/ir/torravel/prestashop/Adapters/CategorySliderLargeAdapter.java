/*
 * Shows shop categories as card tiles in a RecyclerView and opens the tapped category. Each tile
 * has an image and an optional name above or below it. One constructor fixes the tile height and
 * card margin, and the other fixes the tile width; a size of zero keeps the inflated layout's own
 * value. onCreateViewHolder applies the size, margin, label visibility and typeface once per
 * inflated view. onBindViewHolder only fills in the name, image and click target, so the display
 * settings stay fixed for the adapter's life.
 */
package ir.torravel.prestashop.Adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class CategorySliderLargeAdapter extends RecyclerView.Adapter<CategorySliderLargeAdapter.CategoryViewHolder> {

    private Activity activity;
    private ArrayList<CategoryCore.Category> categories;
    private boolean displayName;
    private boolean stretchImage;
    private Typeface font;
    /**
     * Tile width and height in pixels, as written into the item's LayoutParams; each constructor
     * sets the other one to 0, which onCreateViewHolder reads as keeping the layout's size.
     */
    private int tileWidth;
    private int tileHeight;
    private int padding;
    /**
     * Compared only against LayoutCore.NamePositions.BOTTOM; any other value puts the name on the
     * top label.
     */
    private byte namePosition;
    private boolean nameBold;

    /**
     * Height-based variant: tiles keep the layout's width, and a positive padding becomes an equal
     * margin on all four sides of the card.
     */
    public CategorySliderLargeAdapter(Activity activity, ArrayList<CategoryCore.Category> categories, int height, int padding, boolean stretchImage, boolean displayName, byte namePosition, boolean nameBold) {
        this.font = LayoutBuilder.getFont(activity);
        this.activity = activity;
        this.categories = categories;
        this.displayName = displayName;
        this.nameBold = nameBold;
        this.tileWidth = 0;
        this.tileHeight = height;
        this.padding = padding;
        this.stretchImage = stretchImage;
        this.namePosition = namePosition;
    }

    /**
     * Width-based variant: height and padding are zeroed, so the card keeps the margins from its
     * layout.
     */
    public CategorySliderLargeAdapter(Activity activity, ArrayList<CategoryCore.Category> categories, int width, boolean stretchImage, boolean displayName, byte namePosition, boolean nameBold) {
        this.font = LayoutBuilder.getFont(activity);
        this.activity = activity;
        this.categories = categories;
        this.displayName = displayName;
        this.tileWidth = width;
        this.nameBold = nameBold;
        this.tileHeight = 0;
        this.padding = 0;
        this.stretchImage = stretchImage;
        this.namePosition = namePosition;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_slider_item_large, parent, false);
        if (tileWidth > 0) {
            view.getLayoutParams().width = tileWidth;
        }
        if (tileHeight > 0) {
            view.getLayoutParams().height = tileHeight;
        }
        // The margin is set on the card inside the item rather than on the item, so the tile's
        // outer size set above is unchanged and the gap appears inside it.
        if (padding > 0) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ((CardView) view.findViewById(R.id.categorySliderItemLargeCardView)).getLayoutParams();
            params.setMargins(padding, padding, padding, padding);
        }
        CategoryViewHolder vh = new CategoryViewHolder(view);
        // Exactly one label is made visible and the other is GONE so it takes no space; the
        // typeface is set here once because a recycled holder keeps it.
        if (displayName) {
            if (namePosition == LayoutCore.NamePositions.BOTTOM) {
                vh.labelBottom.setVisibility(View.VISIBLE);
                vh.labelTop.setVisibility(View.GONE);
                if (nameBold) {
                    vh.labelBottom.setTypeface(font, Typeface.BOLD);
                } else {
                    vh.labelBottom.setTypeface(font, Typeface.NORMAL);
                }
            } else {
                vh.labelTop.setVisibility(View.VISIBLE);
                vh.labelBottom.setVisibility(View.GONE);
                if (nameBold) {
                    vh.labelTop.setTypeface(font, Typeface.BOLD);
                } else {
                    vh.labelTop.setTypeface(font, Typeface.NORMAL);
                }
            }
        } else {
            vh.labelTop.setVisibility(View.GONE);
            vh.labelBottom.setVisibility(View.GONE);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        CategoryCore.Category category = categories.get(position);
        // Writes only to the label made visible in onCreateViewHolder; the hidden label is never
        // filled.
        if (displayName) {
            if (namePosition == LayoutCore.NamePositions.BOTTOM) {
                LayoutBuilder.initDefaultLabel(holder.labelBottom, category.name);
            } else {
                LayoutBuilder.initDefaultLabel(holder.labelTop, category.name);
            }
        }
        // A null image clears the drawable, so a recycled tile does not keep the previous
        // category's picture.
        if (category.image != null) {
            ImageClass.loadImage(activity, category.image, holder.imageView, R.drawable.placeholder);
            // stretchImage picks FIT_CENTER, which scales the image up or down to fit the view;
            // otherwise CENTER_INSIDE, which only shrinks images larger than the view.
            if (stretchImage) {
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        } else {
            holder.imageView.setImageDrawable(null);
        }

        holder.cardView.setOnClickListener(v -> {
            // A category id of 0 opens the general category list instead of a single category
            // page.
            if (category.id_category == 0) {
                ToolsCore.gotoCategories(activity, null);
            } else {
                ToolsCore.gotoCategoryPage(activity, category.id_category, category.name);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Caches the four views of category_slider_item_large so each bind avoids repeated
     * findViewById lookups.
     */
    static class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView labelTop;
        TextView labelBottom;
        ImageView imageView;
        CardView cardView;

        CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            labelTop = itemView.findViewById(R.id.categorySliderItemLargeLabelTop);
            labelBottom = itemView.findViewById(R.id.categorySliderItemLargeLabelBottom);
            imageView = itemView.findViewById(R.id.categorySliderItemLargeImageView);
            cardView = itemView.findViewById(R.id.categorySliderItemLargeCardView);
        }
    }
}
