/*
 * Shows a layout's categories in a RecyclerView as round or rounded images of a fixed tile width,
 * with an optional name above or below, and navigates on tap. The first onCreateViewHolder works
 * out the image diameter, border width and corner radius from the layout settings and the tile's
 * inner width. Every bind then reuses those values through processIcon. All display options are
 * read from the LayoutCore.Layout passed in.
 */
package ir.torravel.prestashop.Adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.ProductSupportActivity;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

public class CategorySliderSmallAdapter extends RecyclerView.Adapter<CategorySliderSmallAdapter.CategoryViewHolder> {

    private Typeface font;
    private ProductSupportActivity activity;
    private LayoutCore.Layout layout;
    private int tileWidth;
    private int diameterInPixels;
    private int borderWidth;
    private int cornerRadiusInDp;
    /**
     * Guards doCalculations so it runs only for the first created view; the stored results assume
     * every tile has the same width and padding.
     */
    private boolean calculationsDone = false;

    public CategorySliderSmallAdapter(ProductSupportActivity activity,
                                      LayoutCore.Layout layout, int tileWidth) {
        this.font = LayoutBuilder.getFont(activity);
        this.activity = activity;
        this.layout = layout;
        this.tileWidth = tileWidth;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.round_image_item, parent, false);
        // Every tile gets the same width, which is what lets the size calculation below run only
        // once.
        view.getLayoutParams().width = tileWidth;

        if (!calculationsDone) {
            // The inner width excludes the item's horizontal padding; for example, a 300 px tile
            // with 16 px padding on each side leaves 268 px for the image.
            int availableWidth = tileWidth - view.getPaddingLeft() - view.getPaddingRight();
            doCalculations(availableWidth);
        }

        CategoryViewHolder vh = new CategoryViewHolder(view);

        // display_name counts as on only when it equals 1; any other value hides both labels.
        if (layout.display_name == 0x01) {
            if (layout.name_position == LayoutCore.NamePositions.BOTTOM) {
                vh.labelBottom.setVisibility(View.VISIBLE);
                vh.labelTop.setVisibility(View.GONE);

                if (layout.name_style == LayoutCore.NameStyles.BOLD) {
                    vh.labelBottom.setTypeface(font, Typeface.BOLD);
                } else {
                    vh.labelBottom.setTypeface(font, Typeface.NORMAL);
                }
            } else {
                vh.labelTop.setVisibility(View.VISIBLE);
                vh.labelBottom.setVisibility(View.GONE);
                if (layout.name_style == LayoutCore.NameStyles.BOLD) {
                    vh.labelTop.setTypeface(font, Typeface.BOLD);
                } else {
                    vh.labelTop.setTypeface(font, Typeface.NORMAL);
                }
            }
        } else {
            vh.labelBottom.setVisibility(View.GONE);
            vh.labelTop.setVisibility(View.GONE);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        CategoryCore.Category category = layout.categories.get(position);
        if (layout.display_name == 0x01) {
            if (layout.name_position == LayoutCore.NamePositions.BOTTOM) {
                LayoutBuilder.initDefaultLabel(holder.labelBottom, category.name);
            } else {
                LayoutBuilder.initDefaultLabel(holder.labelTop, category.name);
            }
        }

        processIcon(holder, category);

        holder.container.setOnClickListener(v -> {
            if (category.id_category == 0) {
                ToolsCore.gotoCategories(activity, null);
            } else {
                ToolsCore.gotoCategoryPage(activity, category.id_category, category.name);
            }
        });
    }

    /**
     * Derives the image diameter in pixels and the corner radius in dp. A non-empty border color
     * means a border of 1 dp, which is taken off the diameter. An item_size not larger than that
     * border falls back to 60. For example, item_size 80 with a border gives 79 dp before
     * conversion. If the converted diameter exceeds availableWidth, it is clamped to that width
     * and the radius is scaled by the same ratio.
     */
    private void doCalculations(int availableWidth) {
        borderWidth = ToolsCore.isNullOrEmpty(layout.border_color) ? 0x00 : 0x01;
        diameterInPixels = (layout.item_size > borderWidth ? layout.item_size : 60) - borderWidth;
        diameterInPixels = ToolsCore.dpToPx(diameterInPixels);

        if (diameterInPixels > availableWidth) {
            // Multiplying before dividing keeps integer precision: if dpToPx gives 40 px for the
            // radius and a 200 px diameter must fit 150 px, then 40 * 150 / 200 = 30 px, which is
            // converted back to dp.
            cornerRadiusInDp = ToolsCore.dpToPx(layout.corner_radius) * availableWidth / diameterInPixels;
            cornerRadiusInDp = ToolsCore.pxToDp(cornerRadiusInDp);
            diameterInPixels = availableWidth;
        } else {
            cornerRadiusInDp = layout.corner_radius;
        }

        calculationsDone = true;
    }

    @Override
    public int getItemCount() {
        return layout.categories.size();
    }

    private void processIcon(CategoryViewHolder holder, CategoryCore.Category category) {
        // The image view is resized to the shared diameter on every bind, so recycled holders
        // always match the calculated size.
        ViewGroup.LayoutParams imageParams = holder.imageView.getLayoutParams();
        imageParams.width = diameterInPixels;
        imageParams.height = diameterInPixels;

        float imageArea;
        // The image area value passed to ImageClass.loadImage depends only on whether a border is
        // drawn.
        if (borderWidth == 0)
            imageArea = 0.0f;
        else
            imageArea = 0.5f;
        ImageClass.loadImage(category.image, holder.imageView, imageArea, layout.border_color, cornerRadiusInDp);
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView labelTop;
        TextView labelBottom;
        ImageView imageView;

        CategoryViewHolder(View containerView) {
            super(containerView);
            container = containerView;
            labelBottom = containerView.findViewById(R.id.roundItemLabelBottom);
            labelTop = containerView.findViewById(R.id.roundItemLabelTop);
            imageView = containerView.findViewById(R.id.roundItemImageView);
        }
    }
}
