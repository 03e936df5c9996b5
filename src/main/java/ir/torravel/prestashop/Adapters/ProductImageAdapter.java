/*
 * Supplies pages of product images to a pager, one full-size ImageView per URL. A successful load
 * records the drawable in the inherited loadedImages map under its position; a failed load is only
 * logged. Tapping any page opens the product's full-screen image view. update replaces the URL
 * list and clears that map.
 */
package ir.torravel.prestashop.Adapters;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.squareup.picasso.Callback;

import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.SharableImageAdapter;

import java.util.ArrayList;

public class ProductImageAdapter extends SharableImageAdapter {
    private final ProductPageActivity activity;

    public ProductImageAdapter(ProductPageActivity activity_, ArrayList<String> imageUrls) {
        activity = activity_;
        imageURLs = imageUrls;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A new ImageView is built for each page and added to the container; the view itself is
        // returned as the page's key object.
        ImageView imageView = new ImageView(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageClass.loadImage(imageURLs.get(position), imageView, new Callback() {
            @Override
            public void onSuccess() {
                // Only successful loads are recorded, so a failed position has no entry in
                // loadedImages.
                loadedImages.put(position, imageView.getDrawable());
            }

            @Override
            public void onError(Exception e) {
                Log.d("Picasso", "ProductImageAdapter " + imageURLs.get(position) + " " + e.getMessage());
            }
        });
        container.addView(imageView);
        imageView.setOnClickListener((v) -> activity.gotoFullScreenImageActivity());
        return imageView;
    }

    /**
     * Swaps in the new URL list. loadedImages is keyed by position, so it is cleared.
     */
    public void update(ArrayList<String> arrayList) {
        imageURLs = arrayList;
        loadedImages.clear();
        notifyDataSetChanged();
    }
}
