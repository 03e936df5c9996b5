/*
 * Builds the configurable bottom ribbon of buttons and wires each button to a navigation target.
 * setSettings caches the settings in a static field and saves them as JSON under the "ribbon"
 * preference key. getSettings reloads them from preferences whenever the static cache is null, for
 * example in a fresh process. initBottomRibbon reads those settings for the current page, sizes
 * the ribbon and the page spacer, fills up to five CustomButton children, and attaches click
 * handlers for home, categories, search, profile and cart. When a cart button is present it also
 * styles the cart badge and sets the static displayCartIconInFooter flag.
 */
package ir.torravel.prestashop.CoreClasses;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.preference.PreferenceManager;

import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.SearchActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BottomRibbonCore {
    /**
     * Extra 5 dp added to the ribbon's pixel height. It is computed once, when the class loads.
     */
    private static final int fiveDp = ToolsCore.dpToPx(5);
    /**
     * Set to true once initBottomRibbon configures a cart option. Nothing in this class sets it
     * back to false.
     */
    public static boolean displayCartIconInFooter = false;

    /**
     * height is in dp. options are the buttons in display order. pages lists the page identifiers
     * on which the ribbon is shown.
     */
    public static class BottomRibbonSettings {
        int height;
        ArrayList<BottomRibbonOption> options;
        ArrayList<String> pages;

        BottomRibbonSettings() {}
    }

    /**
     * action holds a BottomRibbonActions code. color_bg and color_fg are color strings that are
     * turned into colors by ToolsCore.fromHtml.
     */
    static class BottomRibbonOption {
        byte action;
        String text;
        String icon;
        String color_bg;
        String color_fg;
    }

    /**
     * In-memory copy of the settings. It stays null until setSettings runs or getSettings loads a
     * stored value.
     */
    private static BottomRibbonSettings settings = null;

    /**
     * Updates the cache first, then stores the JSON form, so later reads hit the cache and a new
     * process can restore the value from preferences.
     */
    public static void setSettings(BottomRibbonSettings _settings) {
        settings = _settings;
        HashMap<String, String> keys = new HashMap<>();
        keys.put("ribbon", ToolsCore.jsonEncode(_settings));
        G.writeToSharedPreferences(keys);
    }

    /**
     * Reads preferences only while the cache is null. If decoding yields null, the cache stays
     * null and every later call reads preferences again.
     */
    private static BottomRibbonSettings getSettings() {
        if (BottomRibbonCore.settings == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(G.getContext());
            String settings = preferences.getString("ribbon", null);
            BottomRibbonCore.settings = ToolsCore.jsonDecode(settings, BottomRibbonCore.BottomRibbonSettings.class);
        }
        return settings;
    }

    /**
     * Compared against the byte BottomRibbonOption.action. A code outside 1 to 5 produces a button
     * that does nothing when clicked.
     */
    static class BottomRibbonActions {
        static final int HOME = 1;
        static final int CATEGORIES = 2;
        static final int SEARCH = 3;
        static final int PROFILE = 4;
        static final int CART = 5;
    }

    /**
     * The ribbon is hidden with GONE when the layout has settings but they are missing, have no
     * options, have no pages, or do not list this page.
     */
    public static void initBottomRibbon(final RequestSupportActivity activity, String page) {
        final ConstraintLayout bottomRibbon = activity.findViewById(R.id.bottomRibbon);
        if (bottomRibbon == null)
            return;
        BottomRibbonSettings settings = BottomRibbonCore.getSettings();
        if (settings == null || settings.options == null || settings.options.size() == 0 || settings.pages == null || !settings.pages.contains(page)) {
            bottomRibbon.setVisibility(View.GONE);
            return;
        }
        // Example: with height 50, ribbonHeight is dpToPx(50) and the ribbon gets that plus
        // fiveDp, while the spacer gets only ribbonHeight. The spacer is therefore always 5 dp
        // shorter than the ribbon.
        int ribbonHeight = ToolsCore.dpToPx(settings.height);
        int ribbonHeightPx = ribbonHeight + fiveDp;
        bottomRibbon.getLayoutParams().height = ribbonHeightPx;
        View pageSpacer = activity.findViewById(R.id.pageSpacer);
        if (pageSpacer != null) {
            pageSpacer.getLayoutParams().height = ribbonHeight;
        }
        // Child i+1 is used for option i, so the layout must hold CustomButton views at child
        // indices 1 to 5; index 0 is skipped. With three options, children 1 to 3 are filled and
        // children 4 and 5 are hidden. A sixth or later option is ignored.
        for (int childPos = 0; childPos < 5; childPos++) {
            CustomButton button = (CustomButton) bottomRibbon.getChildAt(childPos + 1);
            if (childPos >= settings.options.size())
                button.setVisibility(View.GONE);
            else {
                final BottomRibbonOption option = settings.options.get(childPos);
                button.setText(option.text, option.icon);
                button.setBackgroundColor(ToolsCore.fromHtml(option.color_bg));
                button.setTextColor(ToolsCore.fromHtml(option.color_fg));
                button.setVisibility(View.VISIBLE);
                // The lambda captures its own option, so each button dispatches on that option's
                // action.
                button.setOnClickListener(view -> {
                    switch (option.action) {
                        case BottomRibbonActions.HOME:
                            gotoHome(activity);
                            break;
                        case BottomRibbonActions.CATEGORIES:
                            gotoCategories(activity);
                            break;
                        case BottomRibbonActions.SEARCH:
                            gotoSearch(activity);
                            break;
                        case BottomRibbonActions.PROFILE:
                            activity.gotoUserAccount();
                            break;
                        case BottomRibbonActions.CART:
                            activity.gotoCart();
                            break;
                    }
                });
                // For the cart option, the badge swaps the button's colors: it is filled with
                // color_fg, and its text and 2 dp stroke use color_bg. A cloned ConstraintSet then
                // pins the badge to the top and end edges of this button.
                if (option.action == BottomRibbonActions.CART) {
                    displayCartIconInFooter = true;
                    TextView cartIcon = bottomRibbon.findViewById(R.id.cartIconNumberInFooter);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setCornerRadius(ToolsCore.dpToPx(10));
                    gradientDrawable.setColor(ToolsCore.fromHtml(option.color_fg));
                    gradientDrawable.setStroke(ToolsCore.dpToPx(2), ToolsCore.fromHtml(option.color_bg));
                    cartIcon.setTextColor(ToolsCore.fromHtml(option.color_bg));
                    cartIcon.setBackground(gradientDrawable);
                    ConstraintSet set = new ConstraintSet();
                    set.clone(bottomRibbon);
                    set.connect(cartIcon.getId(), ConstraintSet.TOP, button.getId(), ConstraintSet.TOP);
                    set.connect(cartIcon.getId(), ConstraintSet.END, button.getId(), ConstraintSet.END);
                    set.applyTo(bottomRibbon);
                }
            }
        }
        // The ribbon is shown only after every child has been configured.
        bottomRibbon.setVisibility(View.VISIBLE);
    }

    /**
     * CLEAR_TOP reuses an existing MainActivity in the task and finishes the activities above it,
     * rather than stacking a new instance.
     */
    private static void gotoHome(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Unlike gotoHome, this also adds NEW_TASK alongside CLEAR_TOP.
     */
    private static void gotoSearch(Activity activity) {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Uses the same two flags as gotoSearch, passed as a list for ToolsCore.gotoCategories to
     * apply.
     */
    private static void gotoCategories(Activity activity) {
        ArrayList<Integer> flags = new ArrayList<>();
        flags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        flags.add(Intent.FLAG_ACTIVITY_NEW_TASK);
        ToolsCore.gotoCategories(activity, flags);
    }
}
