/*
 * Shows a strip of image thumbnails built in code without a layout file, and reports each tap to
 * the owning IThumbnailActivity through gotoImage with the tapped index. That interface supplies
 * the Android activity used to create views and load images, and also handles taps. The image list
 * can be swapped as a whole with update.
 */
package ir.torravel.prestashop.Adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Interfaces.IThumbnailActivity;

import java.util.ArrayList;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> {

    private IThumbnailActivity activity;
    private ArrayList<String> images;

    public ThumbnailAdapter(IThumbnailActivity activity, ArrayList<String> images) {
        this.activity = activity;
        this.images = images;
    }

    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each thumbnail is a bare ImageView 80 dp wide that fills the parent's height, with 8 dp
        // margins above and below; ToolsCore.dpToPx converts the dp values to pixels.
        ImageView v = new ImageView(activity.getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ToolsCore.dpToPx(80),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        params.setMargins(0, ToolsCore.dpToPx(8), 0, ToolsCore.dpToPx(8));
        v.setLayoutParams(params);
        return new ThumbnailViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
        final String image = images.get(position);
        ImageClass.loadImage(activity.getActivity(), image, holder.imageView);
        holder.imageView.setOnClickListener(v -> {
            // The index passed to gotoImage is the position this holder was bound at.
            activity.gotoImage(position);
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Takes the new list by reference and notifies the view, so every thumbnail rebinds.
     */
    public void update(ArrayList<String> items) {
        images = items;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        ThumbnailViewHolder(View itemView) {
            super(itemView);
            // The item view is the ImageView itself, so this cast matches what onCreateViewHolder
            // builds.
            imageView = (ImageView) itemView;
        }
    }
}
