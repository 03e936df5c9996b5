/*
 * Shows product videos as fixed-width cards, each with a thumbnail and an optional name. Tapping a
 * card starts VideoViewActivity with the video's URL. The tile width, the image scaling and the
 * name display are fixed when the adapter is built. The label and the thumbnail are reset on every
 * bind, because holders are recycled.
 */
package ir.torravel.prestashop.Adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.VideoViewActivity;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.ProductSupportActivity;
import ir.torravel.prestashop.Modules.ProductVideoCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class ProductVideoAdapter extends RecyclerView.Adapter<ProductVideoAdapter.VideoViewHolder> {
    private ProductSupportActivity activity;
    private ArrayList<ProductVideoCore.Video> videos;
    private boolean displayName;
    private int tileWidth;
    private boolean stretchImage;

    public ProductVideoAdapter(ProductSupportActivity activity_, ArrayList<ProductVideoCore.Video> list, int width, boolean stretch, boolean showName) {
        activity = activity_;
        videos = list;
        displayName = showName;
        tileWidth = width;
        stretchImage = stretch;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_video_item, parent, false);
        // Every tile is forced to the width given at construction; this relies on inflating with
        // the parent, so that layout params already exist.
        view.getLayoutParams().width = tileWidth;
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        final ProductVideoCore.Video video = videos.get(position);
        if (displayName) {
            LayoutBuilder.initDefaultLabel(holder.label, video.name);
            holder.label.setVisibility(View.VISIBLE);
        } else {
            holder.label.setVisibility(View.GONE);
        }
        // With no image, the drawable is cleared, so a recycled card does not keep the previous
        // video's thumbnail.
        if (video.image != null) {
            ImageClass.loadImage(activity, video.image, holder.imageView, R.drawable.placeholder);
            // FIT_CENTER scales the image up or down to fill the tile, while CENTER_INSIDE only
            // shrinks images larger than the tile and leaves smaller ones at their own size.
            if (stretchImage)
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            holder.imageView.setImageDrawable(null);
        }
        // The URL is passed under the extra key "url"; VideoViewActivity must read that same key.
        holder.cardView.setOnClickListener(view -> {
            Intent intent = new Intent(activity, VideoViewActivity.class);
            intent.putExtra("url", video.url);
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView label;
        CardView cardView;

        VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.productVideoItemLabel);
            imageView = itemView.findViewById(R.id.productVideoItemImageView);
            cardView = itemView.findViewById(R.id.productVideoItemCardView);
        }
    }
}
