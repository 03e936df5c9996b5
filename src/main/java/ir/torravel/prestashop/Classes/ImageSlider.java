/*
 * Pager adapter that shows one slide group as a horizontally paging image slider. The constructor
 * builds the page list (padded for looping when autoplay is set, reversed for RTL) and works out
 * the pixel height. getView lazily creates one ImageSliderViewPager that uses this adapter, and
 * createIndicator binds to that same pager. Pages are plain ImageViews created per position and
 * removed when the pager discards them.
 */
package ir.torravel.prestashop.Classes;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.EnumClasses.ScreenSizes;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Interfaces.IImageSlider;

import java.util.ArrayList;
import java.util.Collections;

public class ImageSlider extends PagerAdapter implements IImageSlider {

    /**
     * Pages actually shown, which may include duplicated wrap-around slides; slideGroup.slides
     * stays the real list.
     */
    private ArrayList<LayoutCore.ImageBase> slides = new ArrayList<>();
    private LayoutCore.SlideGroup slideGroup;
    private ProductSupportActivity activity;
    private int sliderHeight;
    /**
     * True only when no fixed height is configured and every slide has identical pixel dimensions.
     */
    private boolean sameSize;

    private ImageSliderViewPager viewPager = null;

    ImageSlider(ProductSupportActivity _activity, LayoutCore.SlideGroup _slideGroup, int maxWidth) {
        slideGroup = _slideGroup;
        activity = _activity;

        slides.addAll(_slideGroup.slides);

        int slidesCount = _slideGroup.slides.size();
        // For autoplay, the first two slides are appended and the last two prepended so paging can
        // wrap around. For example, A B C becomes B C A B C A B (7 pages), and the real first
        // slide sits at index 2.
        if (_slideGroup.delay > 0 && slidesCount > 1) {
            slides.add(_slideGroup.slides.get(0));
            slides.add(_slideGroup.slides.get(1));
            slides.add(0, _slideGroup.slides.get(slidesCount - 1));
            slides.add(0, _slideGroup.slides.get(slidesCount - 2));
        }
        if (G.isRtl())
            Collections.reverse(slides);


        ScreenSizes screenSize = ToolsCore.detectScreenSize(_activity);
        int heightInDp;
        switch (screenSize) {
            case Mobile:
                heightInDp = _slideGroup.height_in_mobile;
                break;
            case Phablet:
                heightInDp = _slideGroup.height_in_phablet;
                break;
            default:
                heightInDp = _slideGroup.height_in_tablet;
                break;
        }
        // A configured dp height for this screen size wins, and slides are then letterboxed inside
        // it.
        if (heightInDp != 0) {
            sameSize = false;
            sliderHeight = ToolsCore.dpToPx(heightInDp);
        } else {
            // With no configured height, the slider keeps the aspect ratio of the tallest slide.
            // This branch reads slides.get(0), so the group needs at least one slide.
            int slideWidth = _slideGroup.slides.get(0).image.width;
            int slideHeight = _slideGroup.slides.get(0).image.height;
            sameSize = true;
            for (int i = 1; i < _slideGroup.slides.size(); i++) {
                LayoutCore.ImageBase slide = _slideGroup.slides.get(i);
                if (slide.image.width != slideWidth || slide.image.height != slideHeight)
                    sameSize = false;
                if (slide.image.height > slideHeight) {
                    slideHeight = slide.image.height;
                    slideWidth = slide.image.width;
                }
            }

            // The gap is counted twice because getView pads both sides with it.
            int padding = ToolsCore.dpToPx(_slideGroup.padding_start + _slideGroup.padding_end + _slideGroup.gap * 2 + _slideGroup.preview_start + _slideGroup.preview_end);
            // Multiplying before dividing keeps integer precision: a 800x400 tallest slide with
            // maxWidth 1080 and 40 px padding gives 400*1040/800 = 520 px. A width below 1 yields
            // 0, which avoids dividing by zero.
            sliderHeight = slideWidth < 1 ? 0 : (slideHeight * (maxWidth - padding) / slideWidth);
        }
    }

    @Override
    public int getSliderHeight() {
        return sliderHeight;
    }

    @Override
    public ViewGroup getView() {

        // Created once and reused, so getView and createIndicator share the same pager.
        if (viewPager == null) {
            viewPager = new ImageSliderViewPager(activity);
            viewPager.setScrollDurationFactor(slideGroup.animation_time);
            viewPager.setLayoutDirection(G.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    sliderHeight
            );

            viewPager.setLayoutParams(params);
            viewPager.setAdapter(this);
            viewPager.setPageMargin(ToolsCore.dpToPx(slideGroup.gap));
            viewPager.setPaddingRelative(
                    ToolsCore.dpToPx(slideGroup.padding_start + slideGroup.gap + slideGroup.preview_start),
                    0,
                    ToolsCore.dpToPx(slideGroup.padding_end + slideGroup.gap + slideGroup.preview_end),
                    0
            );
            // Clipping is turned off when a preview is set, so neighbouring slides stay visible
            // inside the padding.
            viewPager.setClipToPadding(!(slideGroup.preview_start != 0 || slideGroup.preview_end != 0));

            if (slideGroup.delay > 0) {
                // Index 2 is the real first slide in the padded list. In RTL the list is reversed,
                // so that slide is at size-3, e.g. index 4 of 7.
                viewPager.setCurrentItem(G.isRtl() ? (slides.size() - 3) : 2);
                // Posted to the view's queue so autoplay starts after the current setup finishes.
                viewPager.post(() -> viewPager.play(slideGroup.delay));
            } else
                viewPager.setCurrentItem(G.isRtl() ? (slides.size() - 1) : 0);
        }
        return viewPager;
    }

    @Override
    public CircleIndicator createIndicator() {
        // No indicator when it is disabled or there are fewer than two real slides.
        if (slideGroup.show_indicator == 0 || slideGroup.slides.size() < 2)
            return null;

        CircleIndicator indicator = new CircleIndicator(activity, slideGroup.delay > 0,
                ToolsCore.fromAHtml(slideGroup.indicator_fg1, slideGroup.indicator_fg1_opacity),
                ToolsCore.fromAHtml(slideGroup.indicator_fg2, slideGroup.indicator_fg2_opacity)
        );
        indicator.setViewPager(((ViewPager) getView()));
        return indicator;
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Each page object is its ImageView, so identity comparison is enough.
        return view == o;
    }

    @Override
    public @NonNull
    Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        LayoutCore.ImageBase slide = slides.get(position);
        // Mixed sizes defer scaling to the slide, passing CENTER_INSIDE; uniform sizes stretch
        // with FIT_XY, since the height already matches their ratio.
        if (!sameSize)
            slide.setScaleType(imageView, ImageView.ScaleType.CENTER_INSIDE);
        else
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageClass.loadImage(activity, slide.image.url, imageView);
        // The slide's background colour fills the letterbox area only when sizes differ.
        imageView.setBackgroundColor(sameSize ? Color.TRANSPARENT : ToolsCore.fromHtml(slide.color_bg));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                sliderHeight
        );
        imageView.setLayoutParams(params);
        slide.setOnClick(activity, imageView);
        container.addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((ImageView) object);
    }
}
