/*
 * Shows second-level categories as rows with a name, an optional subtitle, a direction-aware arrow
 * and a rounded, bordered, shadowed square thumbnail, and opens the category page on tap.
 * onCreateViewHolder applies the configured level-2 colours once per holder. onBindViewHolder sets
 * the text and either draws the placeholder at once or lets the image loader fill the ImageView
 * and then redraws it through drawThumb. drawThumb depends on the shared radius field, so the
 * thumbnail corners match the card corners.
 */
package ir.torravel.prestashop.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Classes.GraphicHelper;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class CategoriesLevel2AdapterCustom extends RecyclerView.Adapter<CategoriesLevel2AdapterCustom.CategoryViewHolder> {
    /**
     * Corner radius in pixels, shared by the card background, the thumbnail corners and its
     * border.
     */
    int radius = ToolsCore.dpToPx(15);
    private Activity activity;
    private ArrayList<CategoryCore.Category> categories;

    public CategoriesLevel2AdapterCustom(Activity activity, ArrayList<CategoryCore.Category> categories) {
        this.activity = activity;
        this.categories = categories;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_level2_item, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(view);
        holder.nameTextView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.categories_l2_fg));
        holder.arrowTextView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.categories_l2_fg));
        holder.subtitleTextView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.categories_l2_fg2));
        GradientDrawable gd = GraphicHelper.createBackground(ToolsCore.fromHtml(G.getConfiguration().custom_colors.categories_l2_bg), radius);
        holder.backgroundView.setBackground(GraphicHelper.createShadows(gd, ToolsCore.fromHtml(G.getConfiguration().custom_colors.categories_l2_sh), 10, radius, 1, 2));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoriesLevel2AdapterCustom.CategoryViewHolder holder, int position) {
        final CategoryCore.Category category = categories.get(position);
        // The listener goes on the whole item view, so a tap anywhere on the row opens the
        // category.
        holder.container.setOnClickListener(view -> {
            gotoCategoryPage(category.id_category, category.name);
        });
        holder.nameTextView.setText(category.name);
        // The visibility is set both ways because a recycled holder may still carry GONE from an
        // earlier row.
        if (ToolsCore.isNullOrWhiteSpace(category.subtitle))
            holder.subtitleTextView.setVisibility(View.GONE);
        else {
            holder.subtitleTextView.setVisibility(View.VISIBLE);
            holder.subtitleTextView.setText(category.subtitle);
        }
        // One of two glyph codes is picked from G.isRtl(), so the arrow points in the reading
        // direction.
        holder.arrowTextView.setText(G.isRtl() ? "\uf104" : "\uf105");
        // A missing image cancels any pending load, so a late result from a recycled row cannot
        // overwrite the placeholder that is drawn here.
        if (ToolsCore.isNullOrEmpty(category.image)) {
            Picasso.get().cancelRequest(holder.imageView);
            Bitmap bitmapResImg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.placeholder);
            drawThumb(holder.imageView, bitmapResImg);
        } else {
            ImageClass.loadImage(category.image, holder.imageView, new Callback() {
                @Override
                public void onSuccess() {
                    // The loader first puts the plain image into the view, and it is read back and
                    // redrawn as a thumbnail. This cast needs the loaded drawable to be a
                    // BitmapDrawable.
                    Bitmap bitmapResImg = ((BitmapDrawable) (holder.imageView.getDrawable())).getBitmap();
                    drawThumb(holder.imageView, bitmapResImg);
                }

                // On failure nothing is redrawn, so the view keeps whatever the loader left in it.
                @Override
                public void onError(Exception e) {
                }
            });
        }
    }

    /**
     * Crops the centre square of the bitmap, scales it to 96dp, rounds the corners and overlays a
     * border in the card background colour, then wraps it in the same shadow style as the card.
     */
    private void drawThumb(ImageView holder, Bitmap bitmapResImg) {
        // For a 400x300 bitmap this gives 300, then horizontal start 50 and vertical start 0, so
        // the source rectangle is (50,0,350,300).
        int _cropMinimum = Math.min(bitmapResImg.getWidth(), bitmapResImg.getHeight());
        int _sourceStartHor = (bitmapResImg.getWidth() - _cropMinimum) / 2;
        int _sourceStartVer = (bitmapResImg.getHeight() - _cropMinimum) / 2;
        Rect _sourceRect = new Rect(_sourceStartHor, _sourceStartVer, _sourceStartHor + _cropMinimum, _sourceStartVer + _cropMinimum);
        int dp96 = ToolsCore.dpToPx(96);
        Rect _targetRect = new Rect(0, 0, dp96, dp96);
        Bitmap _croppedBitmap = Bitmap.createBitmap(dp96, dp96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(_croppedBitmap);
        // drawBitmap scales the source square into the 96dp target, which gives every thumbnail
        // the same size whatever the source size.
        canvas.drawBitmap(bitmapResImg, _sourceRect, _targetRect, null);
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(activity.getResources(), _croppedBitmap);
        drawable.setCornerRadius(radius);
        drawable.setAntiAlias(true);
        GradientDrawable gd = new GradientDrawable();
        // The stroke width is in raw pixels and uses the card background colour, so the image edge
        // blends into the card.
        gd.setStroke(15, ToolsCore.fromHtml(G.getConfiguration().custom_colors.categories_l2_bg));
        gd.setCornerRadius(radius);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable, gd});
        int dp2 = ToolsCore.dpToPx(2);
        // Only the image layer is inset by 2dp, leaving the border layer to reach the full bounds.
        layerDrawable.setLayerInset(0, dp2, dp2, dp2, dp2);
        holder.setImageDrawable(GraphicHelper.createShadows(layerDrawable, ToolsCore.fromHtml(G.getConfiguration().custom_colors.categories_l2_sh), 10, radius, 1, 2));
    }

    /**
     * The id is sent as a String extra under "id_category", together with "name".
     * FLAG_ACTIVITY_NEW_TASK starts the activity in a new task.
     */
    private void gotoCategoryPage(int id, String name) {
        Intent intent = new Intent(activity, CategoryActivity.class);
        intent.putExtra("id_category", String.valueOf(id));
        intent.putExtra("name", name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, not as an error.
        return categories == null ? 0 : categories.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they follow row order and not category identity.
        return position;
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView nameTextView, subtitleTextView, arrowTextView;
        ImageView imageView;
        View backgroundView, container;

        CategoryViewHolder(View view) {
            super(view);
            nameTextView = view.findViewById(R.id.categoryLevel2ItemNameTextView);
            subtitleTextView = view.findViewById(R.id.categoryLevel2ItemSubtitleTextView);
            arrowTextView = view.findViewById(R.id.categoryLevel2ItemArrowTextView);
            imageView = view.findViewById(R.id.categoryLevel2ItemImageView);
            backgroundView = view.findViewById(R.id.categoryLevel2ItemBackgroundView);
            // The root view is kept as the tap target for the whole row.
            container = view;
        }
    }
}
