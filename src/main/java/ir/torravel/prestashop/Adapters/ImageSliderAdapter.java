/*
 * Builds a horizontal image slider from a layout's slide group and hands out its view, height and
 * optional dot indicator through IImageSlider. The constructor fixes tileWidth and tileHeight once
 * for the detected screen class. getView lazily creates a single RecyclerView wired to this
 * adapter and returns that same instance afterwards. When tileWidth is 0, onBindViewHolder instead
 * derives each slide's width from its image's aspect ratio at the fixed height. The padding,
 * preview and gap values used in the width formula are the same ones applied to the RecyclerView's
 * padding and item decoration.
 */
package ir.torravel.prestashop.Adapters;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Classes.CircleIndicator;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.ProductSupportActivity;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.EnumClasses.ScreenSizes;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Interfaces.IImageSlider;
import ir.torravel.prestashop.R;

public class ImageSliderAdapter extends RecyclerView.Adapter<ImageSliderAdapter.ImageViewHolder> implements IImageSlider {
    /**
     * Created on the first getView call and returned unchanged on later calls.
     */
    private RecyclerView recyclerView = null;

    private final ProductSupportActivity activity;
    private final LayoutCore.SlideGroup slideGroup;
    private final int tileWidth;
    private final int tileHeight;

    public ImageSliderAdapter(ProductSupportActivity activity, LayoutCore.Layout layout, int screenWidth) {
        this.activity = activity;
        slideGroup = layout.slide_group;
        int itemsInOnePage;
        int imageHeight;
        ScreenSizes screenSize = ToolsCore.detectScreenSize(activity);
        // Mobile and Phablet have their own values; every other screen size falls back to the
        // tablet values.
        switch (screenSize) {
            case Mobile:
                itemsInOnePage = layout.items_in_mobile;
                imageHeight = slideGroup.height_in_mobile;
                break;
            case Phablet:
                itemsInOnePage = layout.items_in_phablet;
                imageHeight = slideGroup.height_in_phablet;
                break;
            default:
                itemsInOnePage = layout.items_in_tablet;
                imageHeight = slideGroup.height_in_tablet;
                break;
        }
        // Three cases: 0 lets each image set its own width; above 20 the count is read as a width
        // in dp; otherwise the screen width minus padding, gaps and previews is split evenly.
        // Example with dpToPx doubling values: 3 items, padding 8 and 8, gap 4, no previews gives
        // (1080 - 48) / 3 = 344px.
        if (itemsInOnePage == 0) tileWidth = 0;
        else if (itemsInOnePage > 20) tileWidth = ToolsCore.dpToPx(itemsInOnePage);
        else tileWidth = (screenWidth
                - ToolsCore.dpToPx(slideGroup.padding_start + slideGroup.padding_end + slideGroup.gap * (itemsInOnePage - 1) + slideGroup.preview_start + slideGroup.preview_end))
                / itemsInOnePage;
        // A height of 0 takes the first slide's aspect ratio in integer math, e.g. a 600x300 image
        // with tileWidth 344 gives 300 * 344 / 600 = 172; it needs at least one slide with a
        // non-zero image width, and tileWidth 0 yields 0.
        if (imageHeight == 0) {
            int width = slideGroup.slides.get(0).image.width;
            tileHeight = slideGroup.slides.get(0).image.height * tileWidth / width;
        } else tileHeight = ToolsCore.dpToPx(imageHeight);
    }

    @Override
    public int getSliderHeight() {
        return tileHeight;
    }

    @Override
    public ViewGroup getView() {
        if (recyclerView == null) {
            recyclerView = new RecyclerView(activity);
            // With clipping off, neighbouring slides stay visible inside the padding, which is how
            // the previews show.
            recyclerView.setClipToPadding(false);
            // Each side combines padding and preview; relative padding swaps start and end in RTL.
            recyclerView.setPaddingRelative(ToolsCore.dpToPx(slideGroup.padding_start + slideGroup.preview_start),
                    0, ToolsCore.dpToPx(slideGroup.padding_end + slideGroup.preview_end), 0);
            recyclerView.setAdapter(this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            // The decoration is only added for a positive gap, so no space is inserted otherwise.
            if (slideGroup.gap > 0) {
                VerticalSpaceItemDecoration spaceDecoration = new VerticalSpaceItemDecoration(ToolsCore.dpToPx(slideGroup.gap));
                recyclerView.addItemDecoration(spaceDecoration);
            }
        }
        return recyclerView;
    }

    @Override
    public CircleIndicator createIndicator() {
        // Returns null when the indicator is turned off or there are fewer than 2 slides; callers
        // must handle null.
        if (slideGroup.show_indicator == 0 || slideGroup.slides.size() < 2) return null;
        else {
            CircleIndicator indicator = new CircleIndicator(activity, false,
                    ToolsCore.fromAHtml(slideGroup.indicator_fg1, slideGroup.indicator_fg1_opacity),
                    ToolsCore.fromAHtml(slideGroup.indicator_fg2, slideGroup.indicator_fg2_opacity));
            indicator.setCount(slideGroup.slides.size());
            return indicator;
        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        // With tileWidth 0 no params are set here; onBindViewHolder sizes each slide itself.
        if (tileWidth > 0) image.setLayoutParams(new GridLayoutManager.LayoutParams(tileWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ImageViewHolder(image);
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {
        LayoutCore.ImageBase imageBase = slideGroup.slides.get(position);

        // bg color
        holder.imageView.setBackgroundColor(ToolsCore.fromHtml(imageBase.color_bg));

        // image size
        if (tileWidth == 0) {
            int imageWidth = imageBase.image.width;
            int imageHeight = imageBase.image.height;
            // Integer math keeps the image's aspect ratio at the fixed height, e.g. tileHeight 200
            // with an 800x400 image gives 400.
            int width = tileHeight * imageWidth / imageHeight;
            GridLayoutManager.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(width, tileHeight);
            holder.imageView.setLayoutParams(layoutParams);
            holder.imageView.requestLayout();
            // The scale type is applied only in this per-image sizing branch.
            imageBase.setScaleType(holder.imageView, ImageView.ScaleType.CENTER_CROP);
        }

        // image
        ImageClass.loadImage(activity, imageBase.image.url, holder.imageView, R.drawable.placeholder);

        // onclick; a slide whose action sets no listener must not keep the recycled holder's one
        holder.imageView.setOnClickListener(null);
        imageBase.setOnClick(activity, holder.imageView);
    }

    @Override
    public int getItemCount() {
        return slideGroup.slides.size();
    }

    /**
     * Adds spacing after every item except the last one, on the left in RTL and on the right otherwise.
     */
    public static class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        VerticalSpaceItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            RecyclerView.Adapter adapter = parent.getAdapter();
            // The item count is read at each layout, so after the list grows the previous last
            // item gets its spacing.
            if (adapter != null && parent.getChildAdapterPosition(view) != adapter.getItemCount() - 1) {
                if (G.isRtl()) rect.left = spacing;
                else rect.right = spacing;
            }
        }
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        ImageViewHolder(View view) {
            super(view);
            // The holder's view is the ImageView itself, as created in onCreateViewHolder.
            imageView = (ImageView) view;
        }
    }
}
