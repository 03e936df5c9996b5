/*
 * Pages through image URLs full screen, inflating one zoomable view per page and recording each
 * loaded drawable in loadedImages, a map the SharableImageAdapter base holds by page position.
 * Tapping an image asks the activity to toggle its thumbnails.
 */
package ir.torravel.prestashop.Adapters;

import android.view.View;
import android.view.ViewGroup;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;

import ir.torravel.prestashop.Activities.FullScreenImageActivity;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.SharableImageAdapter;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class FullScreenImageAdapter extends SharableImageAdapter {
    private FullScreenImageActivity activity;

    public FullScreenImageAdapter(FullScreenImageActivity activity, ArrayList<String> imageURLs) {
        this.activity = activity;
        // Sets the inherited field directly; each page reads its URL from it by position.
        this.imageURLs = imageURLs;
    }

    @Override
    public Object instantiateItem(ViewGroup view, final int position) {
        final View itemView = activity.getLayoutInflater().inflate(R.layout.full_screen_image_item, view, false);
        final PhotoView imageView = itemView.findViewById(R.id.fullScreenImagePanelImage);
        ImageClass.loadImage(imageURLs.get(position), imageView, new Callback() {
            @Override
            public void onSuccess() {
                // Stored under the page position only after a successful load; a failed load
                // leaves no entry.
                loadedImages.put(position, imageView.getDrawable());
            }

            @Override
            public void onError(Exception e) {}
        });
        // The page is added to the container before being returned as that position's page object.
        view.addView(itemView);
        imageView.setOnClickListener(view1 -> activity.switchThumbnails());
        return itemView;
    }
}
