/*
 * Builds Drawable backgrounds in code: rounded solid fills, footer button fills taken from the
 * configured colours, and layered soft shadows. Every shadow overload ends in the nine-argument
 * createShadows, which stacks rounded rectangles of rising opacity under the given background in
 * one LayerDrawable and sets each layer's insets.
 */
package ir.torravel.prestashop.Classes;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;

public class GraphicHelper {
    /**
     * The radii array holds an x and a y radius for each of the four corners, hence eight equal
     * values.
     */
    public static GradientDrawable createBackground(int color, int radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        // mutate() gives this drawable its own state, so the corner change does not reach other
        // drawables sharing the same constant state.
        gd = (GradientDrawable) gd.mutate();
        gd.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        return gd;
    }

    /**
     * With _useGradient the fill blends the two selected footer colours along _orientation;
     * otherwise it is a flat footer_bg fill.
     */
    static GradientDrawable createFooterButtonBackground(boolean _useGradient, GradientDrawable.Orientation _orientation) {
        GradientDrawable selectedBackground;
        if (_useGradient) {
            int color1 = ToolsCore.fromHtml(G.getConfiguration().custom_colors.footer_bg1_selected);
            int color2 = ToolsCore.fromHtml(G.getConfiguration().custom_colors.footer_bg2_selected);
            selectedBackground = new GradientDrawable(
                    _orientation,
                    new int[]{color1, color2});
        } else {
            selectedBackground = new GradientDrawable();
            selectedBackground.setColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.footer_bg));
        }
        return selectedBackground;
    }

    public static Drawable createShadows(Drawable mainBackground, final int shadowColor, final int layers, int cornerRadius, final int transparencyStep, final int layerStepWidth, final int xOffset, final int yOffset) {
        return createShadows(mainBackground, shadowColor, layers, cornerRadius, transparencyStep, layerStepWidth, xOffset, yOffset, false);
    }

    public static Drawable createShadows(Drawable mainBackground, final int shadowColor, final int layers, int cornerRadius, final int transparencyStep, final int layerStepWidth, final int xOffset, final int yOffset, boolean expand) {
        // A shadow colour of 0 means no shadow, so the background is returned unwrapped.
        if (shadowColor == 0)
            return mainBackground;
        int red = Color.red(shadowColor), green = Color.green(shadowColor), blue = Color.blue(shadowColor);
        Drawable[] layersList = new Drawable[layers + 1];

        GradientDrawable shadowDrawable;
        int alpha, shadowLayerColor;
        // Shadow layer i gets alpha (i+1)*transparencyStep, so index 0 is faintest: 3 layers with
        // step 10 give 10, 20, 30, and the background goes last, at index 3, drawn on top.
        for (int counter = 0; counter < layers; counter++) {
            alpha = (counter + 1) * transparencyStep;
            shadowLayerColor = Color.argb(alpha, red, green, blue);
            shadowDrawable = new GradientDrawable();
            shadowDrawable.setColor(shadowLayerColor);
            shadowDrawable = (GradientDrawable) shadowDrawable.mutate();
            shadowDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
            layersList[counter] = shadowDrawable;
        }
        layersList[layers] = mainBackground;
        // add drawable and offset inside drawable
        LayerDrawable finalDrawable = new LayerDrawable(layersList);
        int inset;
        int last = layersList.length - 1;
        for (int i = 0; i <= last; i++) {
            // Without expand, insets grow inward: step 2 and 3 shadows give 0, 2, 4, 6, leaving
            // the background 6 px inside. With expand they are -6, -4, -2, 0, so the shadows spill
            // outside the bounds.
            inset = expand ? (last - i) * layerStepWidth * -1 : i * layerStepWidth;

            // Adding xOffset to the left inset and subtracting it from the right moves a shadow
            // layer right without resizing it; yOffset does the same vertically.
            if (i == last)
                finalDrawable.setLayerInset(i, inset, inset, inset, inset);
            else
                finalDrawable.setLayerInset(i, inset + xOffset, inset + yOffset, inset - xOffset, inset - yOffset);
        }

        return finalDrawable;
    }

    public static Drawable createShadows(Drawable mainBackground, final int shadowColor, final int layers, int cornerRadius, final int transparencyStep, final int layerStepWidth) {
        return createShadows(mainBackground, shadowColor, layers, cornerRadius, transparencyStep, layerStepWidth, 0, 0);
    }
}
