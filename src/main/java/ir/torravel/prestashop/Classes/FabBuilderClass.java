/*
 * Builds the screen's floating action buttons from a list of fab settings. The list is kept in a
 * static field and saved as JSON in shared preferences. BuildFabs shows the first fab in the main
 * container. A single fab runs its own action; with several, the first fades a second container in
 * and out and the rest go there. Each built button gets a round background and, when allowed, a
 * click handler that dispatches on the fab's action string.
 */
package ir.torravel.prestashop.Classes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.preference.PreferenceManager;

import com.google.gson.reflect.TypeToken;

import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FabBuilderClass {

    /**
     * Shared by all instances; filled by setFabs, or from preferences on first read.
     */
    private static ArrayList<LayoutCore.Fab> fabs;
    private RequestSupportActivity activity;
    private int margin = ToolsCore.dpToPx(8);
    private int padding = ToolsCore.dpToPx(6);

    public static void setFabs(ArrayList<LayoutCore.Fab> fabs) {
        FabBuilderClass.fabs = fabs;
        HashMap<String, String> values = new HashMap<>();
        // Saved under the key that getFabs reads back.
        values.put("fabs", ToolsCore.jsonEncode(fabs));
        G.writeToSharedPreferences(values);
    }

    private static ArrayList<LayoutCore.Fab> getFabs() {
        // Preferences are consulted only while the cached field is null; once a list is cached it
        // is returned as is.
        if (fabs == null)
            fabs = (ArrayList<LayoutCore.Fab>) ToolsCore.jsonDecode(PreferenceManager.getDefaultSharedPreferences(G.getContext()).getString("fabs", null), new TypeToken<ArrayList<LayoutCore.Fab>>() {
            }.getType());
        return fabs;
    }

    public FabBuilderClass(RequestSupportActivity activity) {
        this.activity = activity;
    }

    public void BuildFabs() {
        LinearLayout mainSocialContainer = activity.findViewById(R.id.mainSocialContainer);
        LinearLayout mainSocialInnerContainer = activity.findViewById(R.id.mainSocialInnerContainer);
        ArrayList<LayoutCore.Fab> fabs = getFabs();
        if (fabs == null || fabs.size() == 0) {
            mainSocialContainer.setVisibility(View.GONE);
            return;
        }
        mainSocialInnerContainer.removeAllViews();
        // Removes every child of the main container except the first before the first fab is added
        // again, so rebuilding does not stack duplicates.
        mainSocialContainer.removeViews(1, mainSocialContainer.getChildCount() - 1);
        // The first fab gets its own action only when it is the only one; otherwise the toggle
        // below becomes its listener.
        View firstFab = buildFab(fabs.get(0), fabs.size() == 1, mainSocialContainer);
        mainSocialContainer.addView(firstFab);
        if (fabs.size() == 1) {
            mainSocialContainer.setVisibility(View.VISIBLE);
            return;
        }
        firstFab.setOnClickListener(v -> {
            if (mainSocialInnerContainer.getVisibility() == View.VISIBLE)
                hideView(mainSocialInnerContainer);
            else showView(mainSocialInnerContainer);
        });
        for (int i = 1; i < fabs.size(); i++) {
            View fabView = buildFab(fabs.get(i), true, mainSocialInnerContainer);
            // Inserting at index 0 reverses the order: for fabs A, B, C the inner container holds
            // C, then B.
            mainSocialInnerContainer.addView(fabView, 0);
        }
        mainSocialContainer.setVisibility(View.VISIBLE);
    }

    private View buildFab(LayoutCore.Fab fab, boolean setOnClick, ViewGroup parentView) {
        // A size below 1 falls back to 56dp; a size of 40 becomes dpToPx(40) pixels.
        int size = fab.size < 1 ? 56 : fab.size;
        size = ToolsCore.dpToPx(size);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        View view;
        // Without an image URL the fab is a text button showing its icon string in color_fg; with
        // one it is an ImageButton loading that image.
        if (fab.image == null || ToolsCore.isNullOrEmpty(fab.image.url)) {
            AppCompatButton button = (AppCompatButton) activity.getLayoutInflater().inflate(R.layout.no_foreground_button, parentView, false);
            button.setText(fab.icon);
            button.setTextColor(ToolsCore.fromHtml(fab.color_fg));
            view = button;
        } else {
            ImageButton button = new ImageButton(activity);
            ImageClass.loadImage(activity, fab.image.url, button);
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view = button;
        }
        // 8dp margins at the sides and 4dp above and below.
        layoutParams.setMargins(margin, margin / 2, margin, margin / 2);
        view.setLayoutParams(layoutParams);
        // The 6dp padding is applied only when a background color is set.
        if (ToolsCore.isNullOrEmpty(fab.color_bg)) {
            view.setPadding(0, 0, 0, 0);
        } else {
            view.setPadding(padding, padding, padding, padding);
        }
        if (setOnClick)
            setOnClick(view, fab);
        setBackground(view, fab);
        return view;
    }

    private void setBackground(View view, LayoutCore.Fab fab) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(ToolsCore.fromHtml(fab.color_bg));
        view.setBackground(drawable);
    }

    private void setOnClick(View view, LayoutCore.Fab fab) {
        view.setOnClickListener(btn -> {
            // Action strings that match no case do nothing on click.
            switch (fab.action) {
                case "contact": {
                    activity.gotoContact(fab.name);
                    break;
                }
                case "call": {
                    ToolsCore.makePhoneCall(activity, fab.content);
                    break;
                }
                case "url_app": {
                    // url_app passes 1 and url_browser passes 0 as the open type to
                    // ToolsCore.openLink.
                    OpenLink(fab, 1);
                    break;
                }
                case "url_browser": {
                    OpenLink(fab, 0);
                    break;
                }
                case "url_share": {
                    // The shared text is the body and the link on separate lines.
                    String lnk = fab.share_body + "\r\n" + fab.link;
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, fab.share_subject);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, lnk);
                    activity.startActivity(Intent.createChooser(sharingIntent, Tr.trans("Share using...")));
                    break;
                }
            }
        });
    }

    private void OpenLink(LayoutCore.Fab fab, int openType) {
        String link = fab.link;
        // The customer id is joined with '&', so the link is expected to carry a query string
        // already.
        if (fab.customer_centric == 1) {
            link += "&id=" + G.getCookie().id_customer;
        }
        ToolsCore.openLink(activity, link, openType, fab.name);
    }

    private void hideView(View view) {
        view.animate()
                .alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // INVISIBLE keeps the container's space after the fade, and the toggle
                        // then treats it as hidden.
                        view.setVisibility(View.INVISIBLE);
                    }
                });
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
        // Reset to transparent so the first show, when alpha is still 1, also fades in.
        view.setAlpha(0.0f);
        view.animate()
                .alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.VISIBLE);
                    }
                });
    }
}
