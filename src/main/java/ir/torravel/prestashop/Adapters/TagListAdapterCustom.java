/*
 * Shows text tags as rounded chips from their own layout, with an optional icon loaded by key and
 * an optional shadow colour, both chosen at construction. Each bind builds a fresh rounded
 * background in the configured tag_bg colour, and when a shadow colour is given it wraps that
 * background with GraphicHelper.createShadows. Tapping a chip opens its tag page through
 * ToolsCore.gotoTagPage.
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

import ir.torravel.prestashop.Classes.GraphicHelper;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class TagListAdapterCustom extends RecyclerView.Adapter<TagListAdapterCustom.TagListViewHolder> {

    private Activity activity;
    private ArrayList<String> tags;
    private String imageKey;
    private String shadowHtmlColor;

    /**
     * iconKey is stored as imageKey; a null or empty key means no icon, and a null or empty
     * shadowHtmlColor means no shadow.
     */
    public TagListAdapterCustom(Activity activity, ArrayList<String> tags, String iconKey, String shadowHtmlColor) {
        this.activity = activity;
        this.tags = tags;
        this.imageKey = iconKey;
        this.shadowHtmlColor = shadowHtmlColor;
    }

    @NonNull
    @Override
    public TagListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_item_custom, parent, false);
        TagListViewHolder holder = new TagListViewHolder(v);
        holder.textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.tag_fg));
        // With a null or empty key every row hides its icon; otherwise the icon is loaded once per
        // holder and tinted with tag_fg, so all chips show the same one.
        if (ToolsCore.isNullOrEmpty(imageKey)) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            ImageClass.loadCustomIcon(imageKey, holder.imageView, G.getConfiguration().colors.tag_fg);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TagListViewHolder holder, int position) {
        final String tag = tags.get(position);
        holder.textView.setText(tag);
        // A new drawable on each bind keeps every chip's background separate; the corner radius of
        // 64 is in pixels, as GradientDrawable takes it.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.tag_bg));
        gd.setCornerRadius(64);
        if (ToolsCore.isNullOrEmpty(shadowHtmlColor)) {
            holder.container.setBackground(gd);
        } else {
            // With a shadow colour set, the plain rounded drawable goes to
            // GraphicHelper.createShadows with the parsed colour and fixed size arguments, and the
            // wrapped result becomes the background.
            holder.container.setBackground(GraphicHelper.createShadows(gd, ToolsCore.fromHtml(shadowHtmlColor), 5, 64, 2, 2, 0, 0, true));
        }
        holder.container.setOnClickListener(v -> {
            ToolsCore.gotoTagPage(activity, tag);
        });
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }


    class TagListViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView textView;
        ImageView imageView;

        TagListViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            textView = itemView.findViewById(R.id.tagItemCustomTextView);
            imageView = itemView.findViewById(R.id.tagItemCustomImageView);
        }
    }
}
