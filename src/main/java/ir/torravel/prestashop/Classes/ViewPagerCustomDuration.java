package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * ViewPager whose page scrolls run through a ScrollerCustomDuration, so their duration can be
 * scaled with setScrollDurationFactor.
 */
public class ViewPagerCustomDuration extends ViewPager {
    private ScrollerCustomDuration scroller = null;

    public ViewPagerCustomDuration(Context context) {
        super(context);
        postInitViewPager();
    }

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    /**
     * ViewPager keeps its scroller and interpolator in private fields, so they are swapped by
     * reflection. If that fails the pager keeps its own scroller and default timing.
     */
    private void postInitViewPager() {
        try {
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            scroller = null;
        }
    }

    /**
     * A factor of 2 makes each page scroll take twice as long.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        if (scroller != null)
            scroller.setScrollDurationFactor(scrollFactor);
    }
}
