/*
 * A Scroller whose scroll animations run for a scaled time: startScroll with an explicit duration
 * multiplies it by a factor, which defaults to 1 and is set with setScrollDurationFactor.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration
    extends Scroller
{

    private double mScrollFactor = 1;

    public ScrollerCustomDuration(Context context)
    {
        super(context);
    }

    @SuppressWarnings("unused")
    public ScrollerCustomDuration(
        Context context,
        Interpolator interpolator
    )
    {
        super(context, interpolator);
    }

    @SuppressWarnings("unused")
    public ScrollerCustomDuration(
        Context context,
        Interpolator interpolator,
        boolean flywheel
    )
    {
        super(context, interpolator, flywheel);
    }

    @SuppressWarnings("unused")
    public void setScrollDurationFactor(double scrollFactor)
    {
        mScrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(
        int startX,
        int startY,
        int dx,
        int dy,
        int duration
    )
    {
        // The product is cast to int, which truncates toward zero: 250 ms with factor 2.5 gives
        // 625, and 250 ms with 0.5 gives 125.
        super.startScroll(
            startX,
            startY,
            dx,
            dy,
            (int) (duration * mScrollFactor)
        );
    }
}
