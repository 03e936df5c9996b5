/*
 * Applies the configured colors, corner radii and padding to cards, separators, star ratings,
 * stickers and buttons. Most entry points branch on G.isCustomApp(). Custom apps get 1dp borders,
 * rounded corners and gradient backgrounds; the other path mostly sets flat colors from
 * G.getConfiguration().colors, and some card and separator helpers do nothing there. The static
 * helpers need no instance, while stickers, add-to-cart buttons and big buttons need a
 * LayoutHelper built with an Activity, whose resources supply the sticker padding. The public
 * button methods set the enabled state and then hand off to a private Custom or Normal variant.
 */
package ir.torravel.prestashop.Classes;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.card.MaterialCardView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Productcomments;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

public class LayoutHelper {
    /**
     * Static fields are computed once, when the class is first loaded. The configuration in G must
     * therefore already be available by then, and later changes to cards_border are not picked up.
     */
    private static final int cardBorderColor = ToolsCore.fromHtml(G.getConfiguration().custom_colors.cards_border);
    private static final int oneDp = ToolsCore.dpToPx(1);
    private static final int cardCornerRadius = ToolsCore.dpToPx(10);
    /**
     * Unlike the static fields, instance fields read the configuration again for each new
     * LayoutHelper.
     */
    private final int stickerCornerRadius = ToolsCore.dpToPx(G.getConfiguration().sticker_corner_radius);
    private final int bigButtonPaddingNormal = ToolsCore.dpToPx(12);
    private final int bigButtonPaddingSmall = ToolsCore.dpToPx(6);
    private Activity activity;

    public LayoutHelper(Activity activity) {
        this.activity = activity;
    }

    public static void layoutSeparatorStatic(Activity activity, int resource_id) {
        View view = activity.findViewById(resource_id);
        if (view == null) return;
        layoutSeparatorStatic(view);
    }

    public static void layoutSeparatorStatic(View view) {
        // Outside custom apps the separator keeps its color and height from the layout; in custom
        // apps it becomes a 1dp line in the card border color.
        if (!G.isCustomApp()) return;
        view.setBackgroundColor(cardBorderColor);
        view.getLayoutParams().height = oneDp;
    }

    public static void layoutCardViewStatic(Activity activity, int resource_id) {
        View view = activity.findViewById(resource_id);
        // A missing view also fails instanceof, so unknown ids and plain CardViews are ignored
        // without any effect.
        if (!(view instanceof MaterialCardView)) return;
        layoutCardViewStatic((MaterialCardView) view);
    }

    public static void layoutCardViewStatic(CardView cardView) {
        if (!G.isCustomApp()) return;
        layoutCardViewStatic(cardView, G.getConfiguration().custom_colors.cards_border, "#ffffff");
    }

    public static void layoutCardViewStatic(CardView cardView, String strokeColor, String bgColor) {
        if (!G.isCustomApp()) return;
        // An empty background color keeps the card's current color and removes the shadow. Any
        // other value sets that color with a 5dp shadow.
        if (ToolsCore.isNullOrEmpty(bgColor)) {
            cardView.setCardElevation(0);
        } else {
            cardView.setCardBackgroundColor(ToolsCore.fromHtml(bgColor));
            cardView.setCardElevation(ToolsCore.dpToPx(5));
        }
        // Callers must pass a MaterialCardView: the stroke exists only on that subclass, and the
        // cast fails for any other card.
        MaterialCardView materialCardView = (MaterialCardView) cardView;
        materialCardView.setStrokeColor(ToolsCore.fromHtml(strokeColor));
        // The width is set only when it differs, which avoids an update on cards that are already
        // styled.
        if (materialCardView.getStrokeWidth() != oneDp) materialCardView.setStrokeWidth(oneDp);
        cardView.setRadius(cardCornerRadius);
    }

    public static void layoutStarRating(SimpleRatingBar starRating, Productcomments.GetProductCommentsData productCommentsData, float star) {
        layoutStarRating(starRating, productCommentsData.fill_color, productCommentsData.empty_color, productCommentsData.border_color, star);
    }

    public static void layoutStarRating(SimpleRatingBar starRating, ProductCore.FullyLoadedProduct product) {
        layoutStarRating(starRating, product.rating_fill_color, product.rating_empty_color, product.rating_border_color, product.rating_average);
    }

    private static void layoutStarRating(SimpleRatingBar starRating, String star_fill_color, String star_empty_color, String star_border_color, float star) {
        starRating.setStarBackgroundColor(ToolsCore.fromHtml(star_empty_color));
        starRating.setFillColor(ToolsCore.fromHtml(star_fill_color));
        starRating.setBorderColor(ToolsCore.fromHtml(star_border_color));
        starRating.setStarBorderWidth(oneDp);
        starRating.setDrawBorderEnabled(true);
        starRating.setStarCornerRadius(20);
        starRating.setStarsSeparation(oneDp);

        // The pressed colors repeat the normal ones, so touching the bar causes no visible color
        // change.
        starRating.setPressedStarBackgroundColor(ToolsCore.fromHtml(star_empty_color));
        starRating.setPressedFillColor(ToolsCore.fromHtml(star_fill_color));
        starRating.setPressedBorderColor(ToolsCore.fromHtml(star_border_color));
        // A negative rating leaves the bar's current value untouched, so callers can style the bar
        // without setting stars.
        if (star >= 0) starRating.setRating(star);

        // Only right alignment is forced here; in left-to-right locales the bar keeps whatever
        // gravity it already has.
        if (G.getLocalization().is_rtl == 1) {
            starRating.setGravity(SimpleRatingBar.Gravity.Right);
        }
    }

    public void layoutSticker(TextView view, String sticker_bg, String sticker_fg) {
        // The shape and text color apply in every app. Only custom apps override the padding,
        // using dimension resources.
        view.setBackground(LayoutBuilder.createShape(sticker_bg, stickerCornerRadius));
        view.setTextColor(ToolsCore.fromHtml(sticker_fg));
        if (G.isCustomApp()) {
            int padding_v = (int) activity.getResources().getDimension(R.dimen.sticker_padding_v_custom);
            int padding_h = (int) activity.getResources().getDimension(R.dimen.sticker_padding_h_custom);
            view.setPadding(padding_h, padding_v, padding_h, padding_v);
        }
    }

    public void layoutAddToCartButton(CustomButton button, boolean enabled) {
        // The enabled state is set before styling, so both variants work on a button whose state
        // already matches the colors they apply.
        button.setEnabled(enabled);
        if (G.isCustomApp()) layoutAddToCartButtonCustom(button, enabled);
        else layoutAddToCartButtonNormal(button, enabled);
    }

    private void layoutAddToCartButtonCustom(CustomButton button, boolean enabled) {
        // In custom apps the ripple is removed and the add-to-cart icon is tinted with the color
        // that matches the enabled state.
        button.removeRipple();
        if (enabled) {
            button.setBackground(G.getConfiguration().custom_colors.advanced_button_bg1, G.getConfiguration().custom_colors.advanced_button_bg2, -1, "#000000", null, true);
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.advanced_button_fg));
            button.setImage("product_page_add_to_cart", G.getConfiguration().custom_colors.advanced_button_cf);
        } else {
            button.setBackground(G.getConfiguration().custom_colors.advanced_button_disabled_bg, null, -1, null, null, false);
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.advanced_button_disabled_fg));
            button.setImage("product_page_add_to_cart", G.getConfiguration().custom_colors.advanced_button_disabled_cf);
        }
    }

    private void layoutAddToCartButtonNormal(CustomButton button, boolean enabled) {
        if (enabled) {
            button.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_bg));
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_fg));
        } else {
            button.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_disabled_bg));
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_disabled_fg));
        }
    }

    public void layoutBigButton(CustomButton button, boolean enabled, int left, String image_name, String buttonDescription) {
        button.setEnabled(enabled);
        // The description is added to the text only when there is no icon, so a button with an
        // image keeps its plain label.
        if (ToolsCore.isNullOrEmpty(image_name) && !ToolsCore.isNullOrEmpty(buttonDescription)) button.setText(button.getText(), buttonDescription);
        if (G.isCustomApp()) layoutBigButtonCustom(button, enabled, left, image_name);
        else layoutBigButtonNormal(button, enabled);
    }

    private void layoutBigButtonCustom(CustomButton button, boolean enabled, int left, String image_name) {
        button.removeRipple();
        // Custom big buttons use 6dp of vertical padding, half the 12dp used by the normal style
        // below.
        button.setPadding(0, bigButtonPaddingSmall, 0, bigButtonPaddingSmall);
        if (enabled) {
            button.setBackground(G.getConfiguration().custom_colors.product_page_button_bg1, G.getConfiguration().custom_colors.product_page_button_bg2,
                    left, null, G.getConfiguration().custom_colors.product_page_button_fg, false);
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.product_page_button_fg));
            button.setImage(image_name, G.getConfiguration().custom_colors.product_page_button_cf);
        } else {
            button.setBackground(G.getConfiguration().custom_colors.product_page_button_disabled_bg, null,
                    left, null, G.getConfiguration().custom_colors.product_page_button_disabled_fg, false);
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.product_page_button_disabled_fg));
            button.setImage(image_name, G.getConfiguration().custom_colors.product_page_button_disabled_cf);
        }
    }

    private void layoutBigButtonNormal(CustomButton button, boolean enabled) {
        button.setPadding(0, bigButtonPaddingNormal, 0, bigButtonPaddingNormal);
        if (enabled) {
            // The normal style draws the button like a card, and a disabled button uses the card
            // background taken from the configuration's disabled color.
            button.setBackgroundLikeCardView();
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        } else {
            button.setBackgroundLikeDisabledCardView(G.getConfiguration().colors.default_button_disabled_bg);
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_disabled_fg));
        }
    }

    public static void layoutAdvanceButton(Button button, boolean enabled) {
        button.setEnabled(enabled);
        if (G.isCustomApp()) layoutAdvanceButtonCustom(button, enabled);
        else layoutAdvanceButtonNormal(button, enabled);
    }

    private static void layoutAdvanceButtonNormal(Button button, boolean enabled) {
        if (enabled) {
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
            button.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        } else {
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_fg));
            button.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_bg));
        }
    }

    private static void layoutAdvanceButtonCustom(Button button, boolean enabled) {
        GradientDrawable gd;
        if (enabled) {
            String bg1 = G.getConfiguration().custom_colors.advanced_button_bg1;
            String bg2 = G.getConfiguration().custom_colors.advanced_button_bg2;
            // If either gradient color is missing, an enabled button falls back to the solid
            // disabled background but still uses the enabled text color.
            if (ToolsCore.isNullOrEmpty(bg1) || ToolsCore.isNullOrEmpty(bg2)) {
                gd = new GradientDrawable();
                gd.setColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.advanced_button_disabled_bg));
            } else {
                GradientDrawable.Orientation orientation;
                // The gradient starts with bg1 on the leading side, so in RTL it begins on the
                // right.
                if (G.isRtl()) orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                else orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                gd = new GradientDrawable(orientation, new int[]{ToolsCore.fromHtml(bg1), ToolsCore.fromHtml(bg2)});
            }
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.advanced_button_fg));
        } else {
            gd = new GradientDrawable();
            gd.setColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.advanced_button_disabled_bg));
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.advanced_button_disabled_fg));
        }
        // Both branches end with a drawable with a 20dp corner radius, which replaces any earlier
        // background.
        gd.setCornerRadius(ToolsCore.dpToPx(20));
        button.setBackground(gd);
    }
}
