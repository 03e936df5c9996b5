/*
 * Turns a pager into an auto-advancing, looping image slider. play() starts a Handler loop that
 * moves one page per delay, backwards when G.isRtl(), and pauses while a finger is down or for a
 * second after any touch. Near the ends the loop jumps to an inner page without animation. Manual
 * swipes onto an edge page work differently: onPageSelected stores a target in newPosition, and
 * onPageScrollStateChanged applies it once scrolling settles. Detaching stops the posted Runnable
 * and reattaching reposts it.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ir.torravel.prestashop.G;

public class ImageSliderViewPager extends ViewPagerCustomDuration {
    private boolean infinite = false;
    private long lastTouch = 0L;
    private boolean touchDown = false;
    private boolean firstRun = true;
    private Handler handler;
    private Runnable runnable;
    private int delay;
    /**
     * -1 means no jump is pending; any other value is the page to switch to once the scroll
     * settles.
     */
    private int newPosition = -1;

    public ImageSliderViewPager(Context context) {
        super(context);

        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d("ccx", "Page Selected " + position);
                // Looping is active only after play(). With ten pages (max 9), page 0 maps to 6,
                // page 1 to 7, page 8 to 2 and page 9 to 3.
                if (!infinite) return;
                int max = getMaxPosition();
                if (position == 0) {
                    newPosition = max - 3;
                } else if (position == 1) {
                    newPosition = max - 2;
                } else if (position == (max - 1)) {
                    newPosition = 2;
                } else if (position == max) {
                    newPosition = 3;
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                Log.d("ccx", "Scroll " + i);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("ccx", "State is " + state);
                // State 0 is idle, so the jump happens only after the swipe animation has finished
                // and does not cut it short.
                if (state == 0 && newPosition > -1) {
                    setCurrentItem(newPosition, false);
                    newPosition = -1;
                }
            }
        });
    }

    private int getMaxPosition() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null) return 0;
        return adapter.getCount() - 1;
    }

    public void play(int delay) {
        if (getAdapter() == null) return;
        if (delay == 0) return;

        this.delay = delay;
        infinite = true;
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // The direct run() call in play() lands here first, so the first advance waits one
                // delay instead of firing at once.
                if (firstRun) {
                    firstRun = false;
                    handler.postDelayed(this, delay);
                    return;
                }
                // Skipped ticks still reschedule, which keeps the loop alive until the user lets
                // go.
                if (isRecentlyTouched() || touchDown) {
                    handler.postDelayed(this, delay);
                    return;
                }
                int max = getMaxPosition();
                int current_position = getCurrentItem();
                if (G.isRtl()) {
                    int newCurrentPosition = current_position - 1;
                    // Mirrors the forward case: a target of page 0 or lower becomes an unanimated
                    // jump to max - 3.
                    if (newCurrentPosition <= 0) {
                        setCurrentItem(max - 3, false);
                    } else {
                        setCurrentItem(newCurrentPosition, true);
                    }
                } else {
                    int newCurrentPosition = current_position + 1;
                    // With ten pages (max 9), moving on from page 8 would reach page 9, so the
                    // pager jumps straight to page 3 instead.
                    if (newCurrentPosition >= max) {
                        setCurrentItem(3, false);
                    } else {
                        setCurrentItem(newCurrentPosition, true);
                    }
                }

                handler.postDelayed(this, delay);
            }
        };
        runnable.run();
    }

    private boolean isRecentlyTouched() {
        return System.currentTimeMillis() - lastTouch < 1000L;
    }

    /**
     * Restarting the countdown puts the next advance a full delay after the latest touch or
     * reattach. It does nothing until play() has created the handler.
     */
    private void resetHandler() {
        if (handler == null) return;
        if (runnable == null) return;
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes auto-advance if play() was called before the view was detached.
        resetHandler();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (handler != null && runnable != null) handler.removeCallbacks(runnable);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Actions 0 and 2 are ACTION_DOWN and ACTION_MOVE, so touchDown stays true during a drag
        // and becomes false on up or cancel.
        touchDown = event.getAction() == 0 || event.getAction() == 2;
        lastTouch = System.currentTimeMillis();
        resetHandler();
        return super.onTouchEvent(event);
    }
}
