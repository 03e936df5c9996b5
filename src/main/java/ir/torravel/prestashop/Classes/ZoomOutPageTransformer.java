package ir.torravel.prestashop.Classes;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Shrinks and fades pages as they move away from the centre. position is 0 for the centred page,
 * -1 and 1 for pages one full width to either side.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(@NonNull View page, float position) {
        // Pages further than one width away are off screen: hidden.
        if (position < -1 || position > 1) {
            page.setAlpha(0f);
            return;
        }
        // Halfway out (position 0.5) gives a scale of 1 - 0.15 * 0.5 = 0.925.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position) * (1 - MIN_SCALE));
        int width = page.getWidth();
        int height = page.getHeight();
        float marginV = height * (1 - scale) / 2;
        float marginH = width * (1 - scale) / 2;
        // Pulls the shrunken page back toward the centre so the gap between pages stays small.
        if (position < 0)
            page.setTranslationX(marginH - marginV / 2);
        else
            page.setTranslationX(-marginH + marginV / 2);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
