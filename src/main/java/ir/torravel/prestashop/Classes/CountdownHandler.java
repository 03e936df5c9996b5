/*
 * Keeps a TextView showing the time left until a target date, refreshed each second, and switches
 * it to a translated end message once that date passes. The loop is a self-reposting Runnable on a
 * Handler. It stops when the Handler is cleared, either by stopCountdown or by reaching zero.
 */
package ir.torravel.prestashop.Classes;

import android.os.Handler;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CountdownHandler {
    private static final int COUNTDOWN_UPDATE_INTERVAL = 1000;

    private TextView textView;
    private Handler countdownHandler;
    private Date futureDate;

    public CountdownHandler(TextView textView, Date futureDate) {
        this.futureDate = futureDate;
        this.textView = textView;
        startCountdown();

    }

    public void stopCountdown() {
        if (countdownHandler != null) {
            countdownHandler.removeCallbacks(updateCountdown);
            countdownHandler = null;
        }
    }

    /**
     * Assigned as a field initializer, so it already exists when the constructor calls
     * startCountdown; the finally block re-posts even if an update throws.
     */
    private Runnable updateCountdown = new Runnable() {
        public void run() {
            try {
                processCountdown();
            } finally {
                if (countdownHandler != null)
                    countdownHandler.postDelayed(updateCountdown, COUNTDOWN_UPDATE_INTERVAL);
            }
        }
    };

    private void startCountdown() {
        stopCountdown();
        // Handler() binds to the calling thread's Looper.
        countdownHandler = new Handler();
        updateCountdown.run();
    }

    private void processCountdown() {
        Date now = new Date();
        long diff = futureDate.getTime() - (now.getTime());
        if (diff > 0) {
            // Each unit is subtracted before the next one is taken: 90,061,500 ms gives
            // 01:01:01:01, and the last 500 ms are dropped.
            int days = (int) TimeUnit.MILLISECONDS.toDays(diff);
            diff -= TimeUnit.DAYS.toMillis(days);
            int hours = (int) TimeUnit.MILLISECONDS.toHours(diff);
            diff -= TimeUnit.HOURS.toMillis(hours);
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
            diff -= TimeUnit.MINUTES.toMillis(minutes);
            int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(diff);
            String target = String.format(Locale.getDefault(), "%02d:%02d:%02d:%02d", days, hours, minutes , seconds);
            textView.setText(ToolsCore.displayDigits(target));
        } else {
            stopCountdown();
            textView.setText(Tr.trans("Offer was ended"));
        }
    }
}
