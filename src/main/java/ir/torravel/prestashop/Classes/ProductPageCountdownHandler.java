/*
 * Runs a days/hours/minutes/seconds countdown inside a product page view until a target date. The
 * constructor binds the digit views, colors them from the global configuration and starts a
 * once-per-second tick. It also ties the tick to the view's attach state, so the tick runs only
 * while the view is in a window. Each tick splits the remaining time into units and writes
 * two-digit text. Once the target is reached, the whole view is hidden and the tick stops; ticks
 * reschedule themselves only while countdownHandler is non-null.
 */
package ir.torravel.prestashop.Classes;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ProductPageCountdownHandler {
    /**
     * Delay in milliseconds between ticks, so the seconds digits change once per second.
     */
    private static final int COUNTDOWN_UPDATE_INTERVAL = 1000;
    private final Date futureDate;
    /**
     * Null while stopped; clearing it is what ends the self-rescheduling loop in updateCountdown.
     */
    private Handler countdownHandler;
    private final View productCountdown;
    private TextView days;
    private TextView daysShadow;
    private TextView hours;
    private TextView hoursShadow;
    private TextView minutes;
    private TextView minutesShadow;
    private TextView seconds;
    private TextView label;
    public ProductPageCountdownHandler(View productCountdown, Date futureDate) {
        this.futureDate = futureDate;
        this.productCountdown = productCountdown;
        initViews();
        setColors();
        startCountdown();
        // Detaching stops the ticks and re-attaching restarts them, so a removed view stops
        // posting callbacks. Because startCountdown stops any running loop first, a re-attach
        // never doubles the tick rate.
        productCountdown.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                startCountdown();
            }
            @Override
            public void onViewDetachedFromWindow(View v) {
                stopCountdown();
            }
        });
    }
    private void initViews() {
        days = productCountdown.findViewById(R.id.productPageCountdownD);
        daysShadow = productCountdown.findViewById(R.id.productPageCountdownDS);
        hours = productCountdown.findViewById(R.id.productPageCountdownH);
        hoursShadow = productCountdown.findViewById(R.id.productPageCountdownHS);
        minutes = productCountdown.findViewById(R.id.productPageCountdownM);
        minutesShadow = productCountdown.findViewById(R.id.productPageCountdownMS);
        seconds = productCountdown.findViewById(R.id.productPageCountdownS);
        label = productCountdown.findViewById(R.id.productPageCountdownLabel);
        label.setText(Tr.trans("Special offer"));
    }
    private void setColors() {
        //Background
        productCountdown.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_bg));
        //digits
        if (ToolsCore.isNullOrEmpty(G.getConfiguration().colors.countdown_digits_bg)) {
            // With no digit background configured, the shadow views take the digit foreground
            // color and no rounded backgrounds are set.
            daysShadow.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));
            hoursShadow.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));
            minutesShadow.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));
        } else {
            // With a digit background configured, the shadow views take that background color
            // instead.
            daysShadow.setTextColor(
                    ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg));
            hoursShadow.setTextColor(
                    ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg));
            minutesShadow.setTextColor(
                    ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg));
            // Hours, minutes and seconds share this one drawable, while days gets its own; both
            // are 4dp-rounded rectangles in the digit background color.
            GradientDrawable gdOthers = new GradientDrawable();
            gdOthers.setShape(GradientDrawable.RECTANGLE);
            gdOthers.setCornerRadius(ToolsCore.dpToPx(4));
            gdOthers.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg));
            GradientDrawable gdDays = new GradientDrawable();
            gdDays.setShape(GradientDrawable.RECTANGLE);
            gdDays.setCornerRadius(ToolsCore.dpToPx(4));
            gdDays.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg));
            days.setBackground(gdDays);
            hours.setBackground(gdOthers);
            minutes.setBackground(gdOthers);
            seconds.setBackground(gdOthers);
        }
        // Digit text color is applied in both branches.
        days.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));
        hours.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));
        minutes.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));
        seconds.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));
        //label
        label.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_fg));
    }
    private void stopCountdown() {
        if (null != countdownHandler) {
            // Removing the pending callback and nulling the handler together mean a tick already
            // in progress will not post another.
            countdownHandler.removeCallbacks(updateCountdown);
            countdownHandler = null;
        }
    }
    private void startCountdown() {
        // Stopping first guarantees a single loop even when called again on attach.
        stopCountdown();
        countdownHandler = new Handler();
        // The first tick runs at once on the calling thread, so digits appear immediately; later
        // ticks come through postDelayed.
        updateCountdown.run();
    }
    private final Runnable updateCountdown = new Runnable() {
        @Override
        public void run() {
            try {
                processCountdown();
            } catch (Exception ignored) {
                // An Exception from processCountdown is swallowed and the next tick is still
                // scheduled, so one failed update does not end the countdown.
                if (null != countdownHandler)
                    countdownHandler.postDelayed(updateCountdown, COUNTDOWN_UPDATE_INTERVAL);
                return;
            } catch (Throwable e) {
                // Other Throwables also schedule the next tick but are then rethrown to the
                // caller.
                if (null != countdownHandler)
                    countdownHandler.postDelayed(updateCountdown, COUNTDOWN_UPDATE_INTERVAL);
                throw e;
            }
            // processCountdown calls stopCountdown once the date has passed, which nulls the
            // handler; this check ends the loop there.
            if ((null == countdownHandler))
                return;
            countdownHandler.postDelayed(this, COUNTDOWN_UPDATE_INTERVAL);
        }
    };
    private void processCountdown() {
        // Remaining milliseconds; zero or negative means the target has been reached.
        long differenceMS = futureDate.getTime() - new Date().getTime();
        if (differenceMS > 0) {
            // Each unit is truncated and then subtracted, leaving the remainder for the next unit.
            // For example, 90,061,000 ms gives 1 day, then 3,661,000 ms gives 1 hour, then 61,000
            // ms gives 1 minute, then 1,000 ms gives 1 second, shown as 01 01 01 01.
            int rDays = (int) TimeUnit.MILLISECONDS.toDays(differenceMS);
            // Under one day the days digits and their shadow are hidden, and nothing here makes
            // them visible again.
            if (rDays < 1) {
                days.setVisibility(View.GONE);
                daysShadow.setVisibility(View.GONE);
            } else {
                // %02d pads to two digits; 100 or more days prints three.
                days.setText(String.format(Locale.getDefault(), "%02d", rDays));
            }
            differenceMS = differenceMS - TimeUnit.DAYS.toMillis(rDays);
            int rHours = (int) TimeUnit.MILLISECONDS.toHours(differenceMS);
            hours.setText(String.format(Locale.getDefault(), "%02d", rHours));
            differenceMS = differenceMS - TimeUnit.HOURS.toMillis(rHours);
            int rMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(differenceMS);
            minutes.setText(String.format(Locale.getDefault(), "%02d", rMinutes));
            differenceMS = differenceMS - TimeUnit.MINUTES.toMillis(rMinutes);
            int rSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(differenceMS);
            seconds.setText(String.format(Locale.getDefault(), "%02d", rSeconds));
        } else {
            // Hides the whole countdown block, not just the digits.
            productCountdown.setVisibility(View.GONE);
            stopCountdown();
        }
    }
}
