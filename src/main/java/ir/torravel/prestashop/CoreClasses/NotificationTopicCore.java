/*
 * Manages push-notification topic subscriptions through Firebase Cloud Messaging. It reads the
 * topic list from the shared configuration in G and the user's saved choices from the cookie.
 * askUserTopics shows a multi-choice dialog seeded from the cookie and, on OK, subscribes or
 * unsubscribes every listed topic and writes the cookie. setLanguageTopics subscribes to the
 * current language's topic and unsubscribes from every other listed language.
 */
package ir.torravel.prestashop.CoreClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.G;

import java.util.ArrayList;

public class NotificationTopicCore {


    /**
     * Returns without showing anything on first use when subscribe_on_first_use is 0, or when
     * there are no topics. On first use the title also gets a hint.
     */
    public static void askUserTopics(Activity activity, boolean firstTime) {
        if (firstTime && G.getConfiguration().subscribe_on_first_use==0) {
            return;
        }

        if(G.getConfiguration().notification_topics==null || G.getConfiguration().notification_topics.size()==0) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        String text = Tr.trans("Please select your favorite topics.");
        if(firstTime){
            text += " " + Tr.trans("You can change them at any time in your account.");
        }
        alert.setTitle(text);

        int size = G.getConfiguration().notification_topics.size();
        final CookieCore.Cookie cookie = G.getCookie();
        // A null or empty saved list leaves every box unchecked.
        boolean cookie_is_set = cookie.user_preferences.subscribed_notification_topics != null && cookie.user_preferences.subscribed_notification_topics.size() > 0;

        String[] items = new String[size];
        final boolean[] choices = new boolean[size];
        for (int i = 0; i < size; i++) {
            String id_notification_string = G.getConfiguration().notification_topics.get(i).id;
            items[i] = G.getConfiguration().notification_topics.get(i).name;
            choices[i] = false;
            if (cookie_is_set) {
                if (cookie.user_preferences.subscribed_notification_topics.contains(id_notification_string)) {
                    choices[i] = true;
                }
            }
        }
        // The listener writes into the same choices array that seeded the dialog, so OK sees every
        // toggle.
        alert.setMultiChoiceItems(items, choices, (dialogInterface, i, b) -> {
            choices[i] = b;
        });

        // Rebuilds the saved list from scratch and walks topics by index, so the topic list must
        // still match choices in order and length. Unchecked topics are unsubscribed, so clearing
        // a box removes an earlier subscription.
        alert.setPositiveButton(Tr.trans("OK"), (dialogInterface, i) -> {
            cookie.user_preferences.subscribed_notification_topics = new ArrayList<String>();

            for (int j = 0; j < choices.length; j++) {
                String id_notification_string = G.getConfiguration().notification_topics.get(j).id;
                if (choices[j]) {
                    cookie.user_preferences.subscribed_notification_topics.add(id_notification_string);
                    FirebaseMessaging.getInstance().subscribeToTopic(id_notification_string);
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(id_notification_string);
                }
            }
            cookie.write();
        });

        // Cancel discards toggles: neither the cookie nor any subscription changes.
        alert.setNegativeButton(Tr.trans("Cancel"), (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });

        AlertDialog dialog = alert.create();
        dialog.show();
        if( dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
        }

        // Styles the platform's dialog title after show(), once its views exist. If the identifier
        // or the view is not found, the title keeps its default look.
        int titleId = activity.getResources().getIdentifier("alertTitle", "id", "android");
        if (titleId > 0) {
            TextView dialogTitle = dialog.findViewById(titleId);
            if (dialogTitle != null) {
                dialogTitle.setTypeface(LayoutBuilder.getFont(activity));
                dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                dialogTitle.setSingleLine(false);
            }
        }
    }

    class NotificationTopic{
        String id;
        String name;
    }

    public static void setLanguageTopics() {
        CookieCore.Cookie cookie = G.getCookie();
        // With no language set, nothing is subscribed or removed.
        if (cookie.lang_iso_code == null) return;
        FirebaseMessaging.getInstance().subscribeToTopic("lang_"+cookie.lang_iso_code);
        ArrayList<LocalizationCore.Language> languages = G.getLocalization().languages;
        // With no language list, the current topic is already subscribed but no others are
        // removed. Example: code en with languages en and fr subscribes lang_en and unsubscribes
        // lang_fr.
        if(languages==null) return;
        for(LocalizationCore.Language language:languages){
            if(!language.iso_code.equals(cookie.lang_iso_code)){
                FirebaseMessaging.getInstance().unsubscribeFromTopic("lang_"+language.iso_code);
            }
        }
    }
}
