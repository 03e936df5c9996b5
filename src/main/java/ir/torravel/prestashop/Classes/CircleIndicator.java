package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per page, with the current page's dot in the first colour and full size and
 * the others in the second colour and smaller. In infinite mode the pager holds two mirrored
 * pages at each end (see ImageSlider), so it has four pages more than dots.
 */
public class CircleIndicator extends LinearLayout {
    private static final float UNSELECTED_SCALE = 0.6f;

    private final boolean infinite;
    private final int selectedColor;
    private final int unselectedColor;
    private int dotWidth;
    private int dotHeight;
    private int dotMargin;
    private int count = 0;
    // Index of the selected dot counted from the left, like the pages of a ViewPager.
    private int selected = 0;
    private ViewPager viewPager = null;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(toDotIndex(position));
        }
    };

    public CircleIndicator(Context context, boolean infinite, int selectedColor, int unselectedColor) {
        super(context);
        this.infinite = infinite;
        this.selectedColor = selectedColor;
        this.unselectedColor = unselectedColor;
        float density = getResources().getDisplayMetrics().density;
        dotWidth = (int) (8 * density);
        dotHeight = (int) (8 * density);
        dotMargin = (int) (3 * density);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Sizes in px; margin is the space on each side of a dot.
     */
    public void configureIndicator(int width, int height, int margin) {
        dotWidth = width;
        dotHeight = height;
        dotMargin = margin;
        createDots();
    }

    /**
     * Shows count dots with the first one selected, for a slider that is not a ViewPager.
     */
    public void setCount(int count) {
        this.count = Math.max(count, 0);
        selected = 0;
        createDots();
    }

    /**
     * Takes the dot count from the pager's adapter and follows its page changes from now on. It
     * can be called again after the adapter changed.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager = pager;
        PagerAdapter adapter = pager.getAdapter();
        int pages = adapter == null ? 0 : adapter.getCount();
        // With 3 real slides the pager holds 7 pages.
        count = infinite && pages > 4 ? pages - 4 : pages;
        createDots();
        selected = toDotIndex(pager.getCurrentItem());
        updateDots();
        pager.addOnPageChangeListener(pageChangeListener);
    }

    private int toDotIndex(int position) {
        if (count == 0)
            return 0;
        if (infinite && position >= 0) {
            // Page 2 holds the first real slide, and the mirrored edge pages map onto their
            // twins: with 3 slides, pages 0..6 give dots 1,2,0,1,2,0,1.
            return ((position - 2) % count + count) % count;
        }
        return Math.min(Math.max(position, 0), count - 1);
    }

    private void select(int index) {
        selected = index;
        updateDots();
    }

    private void createDots() {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(dotWidth, dotHeight);
            params.setMargins(dotMargin, 0, dotMargin, 0);
            dot.setLayoutParams(params);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            dot.setBackground(shape);
            addView(dot);
        }
        updateDots();
    }

    private void updateDots() {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        for (int i = 0; i < getChildCount(); i++) {
            // A ViewPager lays its pages out left to right in either direction, while this row
            // starts at the right in RTL, so the dots are counted from the left here too.
            int dotIndex = rtl ? getChildCount() - 1 - i : i;
            View dot = getChildAt(i);
            boolean isSelected = dotIndex == selected;
            ((GradientDrawable) dot.getBackground()).setColor(isSelected ? selectedColor : unselectedColor);
            dot.setScaleX(isSelected ? 1f : UNSELECTED_SCALE);
            dot.setScaleY(isSelected ? 1f : UNSELECTED_SCALE);
        }
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        updateDots();
    }
}
