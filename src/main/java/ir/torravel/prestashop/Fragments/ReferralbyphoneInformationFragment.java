/*
 * Builds the information tab of a referral-by-phone screen from the inherited response. Each text
 * block goes through processLabel, which shows it when its value is non-empty and hides its
 * container otherwise. Whether the discount labels appear decides a separator. Sharing buttons are
 * laid out in rows whose width depends on the screen size class. Each button shares the sharing
 * text by SMS, by clipboard, or through a named app package, and is disabled when that package is
 * not installed. onAttach registers the fragment on the host activity, and onCreateView builds
 * nothing until the response and its data exist.
 */
package ir.torravel.prestashop.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class ReferralbyphoneInformationFragment extends ReferralbyphoneFragmentBase {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers this fragment as the host activity's information page, so the activity can
        // reach it later.
        activity.information = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves the fragment without a view when no response data has arrived yet.
        if (response == null || response.data == null)
            return null;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_referralbyphone_information, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        processLabel(view, response.data.general_info, R.id.referralbyphoneInformationGeneralInfoContainer, R.id.referralbyphoneInformationLabelGeneralInfo, R.id.referralbyphoneInformationGeneralInfoIcon);
        // The sponsor block appears only when can_send_invitations is exactly 1; any other value
        // hides its container.
        if (response.data.can_send_invitations == 1) {
            processLabel(view, response.data.sponsor_info, R.id.referralbyphoneInformationSponsorInfoContainer, R.id.referralbyphoneInformationLabelSponsorInfo, R.id.referralbyphoneInformationSponsorInfoIcon);
        } else {
            view.findViewById(R.id.referralbyphoneInformationSponsorInfoContainer).setVisibility(View.GONE);
        }

        // Each result is true only when that discount label was shown. For example, if only
        // discount_ord is non-empty the results are false, true, false, so separator 2 is visible.
        // If all three are empty, it is hidden.
        boolean discount_acc = processLabel(view, response.data.discount_acc, R.id.referralbyphoneInformationDiscountAccountContainer, R.id.referralbyphoneInformationLabelDiscountAccount, R.id.referralbyphoneInformationDiscountAccountIcon);
        boolean discount_ord = processLabel(view, response.data.discount_ord, R.id.referralbyphoneInformationDiscountOrderContainer, R.id.referralbyphoneInformationLabelDiscountOrder, R.id.referralbyphoneInformationDiscountOrderIcon);
        boolean discount_f_ord = processLabel(view, response.data.discount_f_ord, R.id.referralbyphoneInformationDiscountFriendOrderContainer, R.id.referralbyphoneInformationLabelDiscountFriendOrder, R.id.referralbyphoneInformationDiscountFriendOrderIcon);
        if (discount_acc || discount_ord || discount_f_ord) {
            view.findViewById(R.id.referralbyphoneInformationSeparator2).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.referralbyphoneInformationSeparator2).setVisibility(View.GONE);
        }

        processLabel(view, response.data.sponsored_customers, R.id.referralbyphoneInformationSponsoredCustomersContainer, R.id.referralbyphoneInformationLabelSponsoredCustomers, R.id.referralbyphoneInformationSponsoredCustomersIcon);
        processLabel(view, response.data.friends_orders, R.id.referralbyphoneInformationFriendsOrdersContainer, R.id.referralbyphoneInformationLabelFriendsOrders, R.id.referralbyphoneInformationFriendsOrdersIcon);

        // Sharing is optional; a null sharing object skips the whole sharing section.
        if (response.data.sharing != null) {
            processSharing(view);
        }
    }

    private void processSharing(View view) {
        // Returning here before processLabel means an empty button list also leaves the sharing
        // heading untouched.
        if (response.data.sharing.buttons == null || response.data.sharing.buttons.size() == 0) {
            return;
        }
        processLabel(view, response.data.sharing.heading, R.id.referralbyphoneInformationSharingSectionContainer, R.id.referralbyphoneInformationSharingSectionLabel, R.id.referralbyphoneInformationSharingSectionIcon);
        // Picks the number of buttons per row by screen size class: Mobile and Phablet have their
        // own values, and every other class uses the tablet value.
        int items_in_line = 0;
        switch (ToolsCore.detectScreenSize(activity)) {
            case Mobile:
                items_in_line = response.data.sharing.items_in_mobile;
                break;
            case Phablet:
                items_in_line = response.data.sharing.items_in_phablet;
                break;
            default:
                items_in_line = response.data.sharing.items_in_tablet;
                break;
        }
        // A 4dp margin is applied on every side of each button.
        int spacingPixel = ToolsCore.dpToPx(4);
        LinearLayout container = view.findViewById(R.id.referralbyphoneInformationContainer);
        LinearLayout row = null;
        // Starting with newLine true makes the first iteration create the first row before any
        // button is added.
        boolean newLine = true;
        for (int i = 0; i < response.data.sharing.buttons.size(); i++) {
            if (newLine) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                container.addView(row);
                newLine = false;
            }
            // Each entry is either one of the special keys "sms" and "copy" or an Android package
            // name; its visible caption is looked up in buttons_text by that same key.
            String package_name = response.data.sharing.buttons.get(i);
            String text = response.data.sharing.text;
            Button button = new Button(activity);
            button.setText(response.data.sharing.buttons_text.get(package_name));
            switch (package_name) {
                case "sms": {
                    button.setOnClickListener(v -> ShareViaSms(text));
                    LayoutBuilder.setDefaultButtonShape(button, true);
                    break;
                }
                case "copy": {
                    button.setOnClickListener(v -> ToolsCore.copyToClipboard(activity, text));
                    LayoutBuilder.setDefaultButtonShape(button, true);
                    break;
                }
                default: {
                    if (isAppInstalled(package_name)) {
                        button.setOnClickListener(v -> ShareViaApp(package_name, text));
                        LayoutBuilder.setDefaultButtonShape(button, true);
                    } else {
                        LayoutBuilder.setDefaultButtonShape(button, false);
                        button.setEnabled(false);
                    }
                    break;
                }
            }
            // Zero width with weight 1 makes the buttons in a row share its width equally.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            layoutParams.setMargins(spacingPixel, spacingPixel, spacingPixel, spacingPixel);
            button.setLayoutParams(layoutParams);
            row.addView(button);
            // Starts a new row after every items_in_line buttons. With 3 per row, i = 2 and i = 5
            // set newLine, so buttons 3 and 6 each open a new row; a shorter last row stretches
            // its buttons through the weights.
            if ((i + 1) % items_in_line == 0) {
                newLine = true;
            }
            // Runs on every iteration, so the separator and sharing section become visible as soon
            // as one button has been added.
            view.findViewById(R.id.referralbyphoneInformationSeparator3).setVisibility(View.VISIBLE);
            view.findViewById(R.id.referralbyphoneInformationSharingSectionContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends plain text with ACTION_SEND restricted to the given package; if no activity in that
     * package handles it, a toast names the package instead.
     */
    private void ShareViaApp(String name, String text) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.setPackage(name);
        share.putExtra(android.content.Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(share);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, name + " have not been installed!", Toast.LENGTH_LONG).show();
        }
    }

    private void ShareViaSms(String text) {
        // The bare sms: URI opens a messaging app, with the text prefilled through the sms_body
        // extra. This call starts the activity from the fragment, while ShareViaApp starts it from
        // the activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        intent.putExtra("sms_body", text);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "No SMS app has been installed!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Treats a package as installed when PackageManager returns its info; NameNotFoundException
     * means it is absent.
     */
    private boolean isAppInstalled(String uri) {
        PackageManager pm = activity.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Returns whether the label was shown. A null or empty value hides the whole container.
     * Otherwise it sets the label text and colours the icon with the configured default text
     * colour. Only the discount calls use the result.
     */
    private boolean processLabel(View view, String value, int container, int label, int icon) {
        if (ToolsCore.isNullOrEmpty(value)) {
            view.findViewById(container).setVisibility(View.GONE);
            return false;
        }
        LayoutBuilder.initDefaultLabel((TextView) view.findViewById(label), value);
        ((TextView) view.findViewById(icon)).setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        return true;
    }
}
