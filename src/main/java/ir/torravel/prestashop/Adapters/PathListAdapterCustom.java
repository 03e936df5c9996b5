/*
 * Renders a list of categories as rounded, clickable chips, each showing the category name, an
 * optional image and an optional direction arrow. Tapping a chip opens that category's page
 * through ToolsCore. The colors and the arrow setting are fixed when the adapter is built. Text
 * and arrow colors are applied once per holder in onCreateViewHolder. The rounded background, with
 * or without a shadow, is rebuilt at every bind.
 */
package ir.torravel.prestashop.Adapters;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import ir.torravel.prestashop.Classes.GraphicHelper;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class PathListAdapterCustom extends RecyclerView.Adapter<PathListAdapterCustom.PathListViewHolder> {
    private final String backgroundColor;
    private final String textColor;
    private Activity activity;
    private ArrayList<CategoryCore.Category> categories;
    private boolean displayArrow;
    /**
     * HTML color string for the chip shadow; when it is null or empty, onBindViewHolder draws the
     * plain rounded shape with no shadow.
     */
    private String shadowHtmlColor;

    public PathListAdapterCustom(Activity activity_, ArrayList<CategoryCore.Category> categories_, boolean displayArrow_,
                                 String backgroundColor_, String textColor_, String shadowColor_) {
        activity = activity_;
        categories = categories_;
        displayArrow = displayArrow_;
        backgroundColor = backgroundColor_;
        textColor = textColor_;
        shadowHtmlColor = shadowColor_;
    }

    @NonNull
    @Override
    public PathListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView =
                LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.path_item_custom, parent, false);
        PathListViewHolder viewHolder = new PathListViewHolder(rootView);
        viewHolder.textView.setTextColor(ToolsCore.fromHtml(textColor));
        if (displayArrow) {
            if (G.getLocalization().is_rtl == 1)
                viewHolder.symbolView.setText("\uF104");
            else
                viewHolder.symbolView.setText("\uF105");
            viewHolder.symbolView.setTextColor(ToolsCore.fromHtml(textColor));
        } else {
            viewHolder.symbolView.setVisibility(View.GONE);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull PathListViewHolder holder, int position) {
        final CategoryCore.Category category = categories.get(position);
        holder.textView.setText(category.name);
        // A recycled ImageView may still have a Picasso request running for an earlier category,
        // so it is cancelled before the view is cleared with resource 0; without this, an old
        // image could land on this row.
        if (ToolsCore.isNullOrEmpty(category.image)) {
            Picasso.get().cancelRequest(holder.imageView);
            holder.imageView.setImageResource(0);
        }
        else
            ImageClass.loadImage(category.image, holder.imageView, 0, null, 8);
        // A fresh drawable is made on each bind so that rows never share one mutable background;
        // the corner radius of 64 px gives pill-shaped ends on typical chip heights.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ToolsCore.fromHtml(backgroundColor));
        shape.setCornerRadius(64);
        if (ToolsCore.isNullOrEmpty(shadowHtmlColor))
            holder.container.setBackground(shape);
        else
            holder.container.setBackground(GraphicHelper.createShadows(shape, ToolsCore.fromHtml(shadowHtmlColor), 5, 64, 2, 2, 0, 0, true));
        // The lambda captures this row's category, and rebinding replaces the listener, so a
        // recycled chip always opens the category it currently shows.
        holder.container.setOnClickListener(view -> ToolsCore.gotoCategoryPage(activity, category.id_category, category.name));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    class PathListViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        TextView symbolView;
        ImageView imageView;
        View container;

        PathListViewHolder(@NonNull View itemView) {
            super(itemView);
            // The inflated root itself serves as the container, so the background and click
            // handling cover the whole item.
            container = itemView;
            textView = itemView.findViewById(R.id.pathItemCustomTextView);
            symbolView = itemView.findViewById(R.id.pathItemCustomSymbolView);
            imageView = itemView.findViewById(R.id.pathItemCustomImageView);
        }
    }
}
