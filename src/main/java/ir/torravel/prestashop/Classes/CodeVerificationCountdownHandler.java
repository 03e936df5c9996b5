/*
 * Counts down on the resend button once per second. startCountdown stores the seconds, cancels any
 * running countdown, creates a Handler and runs the first tick at once. Each tick updates the
 * label and reposts itself 1000 ms later. At zero the button gets back its plain label and default
 * shape and is enabled, and stopCountdown clears the handler so no further tick is posted. `new
 * Handler()` binds to the calling thread's Looper, so startCountdown must run on a thread that has
 * one.
 */
package ir.torravel.prestashop.Classes;

import android.os.Handler;

import ir.torravel.prestashop.CoreClasses.Tr;

public class CodeVerificationCountdownHandler {
    private static final int COUNTDOWN_UPDATE_INTERVAL = 1000;
    private final Runnable updateCountdown = new Runnable() {
        @Override
        public void run() {
            try {
                processCountdown();
            } finally {
                // The finally block keeps the loop going even if a tick throws; the null check
                // ends it once stopCountdown has run inside processCountdown.
                if (countdownHandler != null)
                    countdownHandler.postDelayed(updateCountdown, COUNTDOWN_UPDATE_INTERVAL);
            }
        }
    };
    private final CustomButton buttonResend;
    private int seconds;
    private Handler countdownHandler;

    public CodeVerificationCountdownHandler(CustomButton buttonResend) {
        this.buttonResend = buttonResend;
    }

    public void stopCountdown() {
        if (countdownHandler != null) {
            countdownHandler.removeCallbacks(updateCountdown);
            countdownHandler = null;
        }
    }

    public void startCountdown(int seconds) {
        this.seconds = seconds;
        // Removing the earlier callbacks first prevents two loops from ticking the same button.
        stopCountdown();
        countdownHandler = new Handler();
        updateCountdown.run();
    }

    private void processCountdown() {
        // With startCountdown(3) the label shows 3, 2 and 1 on successive ticks, and the fourth
        // tick, at 0, restores the button. A start value of 0 or less restores it on the first
        // tick.
        if (seconds > 0) {
            String text = String.format(Tr.trans("Resend verification code (%s)"), seconds);
            buttonResend.setText(text);
        } else {
            buttonResend.setText(Tr.trans("Resend verification code"));
            LayoutBuilder.setDefaultButtonShape(buttonResend, true);
            buttonResend.setEnabled(true);
            stopCountdown();
        }
        // After the final tick this leaves -1, but no further tick runs because the handler is
        // already null.
        seconds--;
    }

}
