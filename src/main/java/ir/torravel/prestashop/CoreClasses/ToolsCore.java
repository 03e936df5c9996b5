/*
 * Static helpers for an Android shop client: JSON decoding that reports failures to the server and
 * Crashlytics, colour and unit conversions, screen and theme queries, intents that open the app's
 * screens or external apps, and toasts and dialogs styled with the app font. There are no
 * instances; all state is the three static caches below, which live for the whole process and are
 * never cleared. Many helpers read shared globals from G (cookie, configuration, localization,
 * context). The language and currency pickers change the saved cookie and then restart the app
 * through the splash screen.
 */
package ir.torravel.prestashop.CoreClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import ir.torravel.prestashop.Activities.BestSalesProductsActivity;
import ir.torravel.prestashop.Activities.CategoriesActivity;
import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.ManufacturerActivity;
import ir.torravel.prestashop.Activities.NewProductsActivity;
import ir.torravel.prestashop.Activities.ProductsByTagActivity;
import ir.torravel.prestashop.Activities.SpecialProductsActivity;
import ir.torravel.prestashop.Activities.SplashActivity;
import ir.torravel.prestashop.Activities.TabbedCategoriesActivity;
import ir.torravel.prestashop.Activities.WebViewActivity;
import ir.torravel.prestashop.Classes.BundleHelper;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.EnumClasses.ScreenSizes;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ToolsCore {
    // Holds colour parse results keyed by the exact input string, including failures stored as 0,
    // so a bad string is parsed only once.
    private static final HashMap<String, Integer> cachedColors = new HashMap<>();
    // Holds dp-to-pixel results keyed by the dp value, so each value is computed from the system
    // density only once.
    private static final SparseIntArray cachedDPs = new SparseIntArray();
    // Holds pixel-to-dp results keyed by the pixel value, filled the same way as cachedDPs.
    private static final SparseIntArray cachedPXs = new SparseIntArray();
    // ACTION_DIAL opens the dialer with the number filled in but does not place the call; any
    // exception, such as no dialer app, ends in the generic "Operation failed." toast.
    public static void makePhoneCall(Activity activity, String phone) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts( "tel", phone, null));
            activity.startActivity(callIntent);
        } catch (Exception e) {
                operationFailed();
        }
    }

    // Decodes into a concrete class. Any Gson error is reported through logJsonDecodeError and
    // turned into null, so callers must check for null instead of catching exceptions.
    public static <T> T jsonDecode(String json, Class<T> cls){
        try {
            return new Gson().fromJson(json, cls);
        } catch (Exception ex) {
            logJsonDecodeError(cls.toString(), json, ex);
            return null;
        }
    }
    // Same as the Class overload, but takes a reflective Type so generic targets such as typed
    // lists can be decoded; failures also return null after being reported.
    public static <T> T jsonDecode(String json, Type cls){
        try {
            return new Gson().fromJson(json, cls);
        } catch (Exception ex) {
            logJsonDecodeError(cls.toString(), json, ex);
            return null;
        }
    }
    // Sends the target type, error message, messaging id and raw JSON to the server's
    // "log_json_decode_error" action without a dialog. A null JSON is replaced by the literal text
    // "json: null". In non-debug builds the failure is also recorded in Crashlytics as a new
    // exception whose message joins the fixed prefix, the error message and the JSON with CRLF
    // line breaks.
    private static void logJsonDecodeError(String className, String json, Exception ex){
        HashMap<String, String> params = new HashMap<>();
        params.put("class", className);
        params.put("message", ex.getMessage());
        params.put("token", G.readFirebaseId());
        params.put("json", json==null? "json: null": json);
        NetworkClass.sendRequestSimpleNoDialog(null, "log_json_decode_error", params);
        if(!G.DEBUG_MODE) {
            String text = "a-23-01-01"+"\r\n"+ex.getMessage()+"\r\n"+(json==null? "json: null": json);
            FirebaseCrashlytics.getInstance().recordException(new Exception(text));
        }
    }
    public static String jsonEncode(Object obj) {
        return new Gson().toJson(obj);
    }
    // Returns the default display size in pixels as {width, height}, with width first.
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        return new int[]{width, height};
    }
    // Reads the installed package's versionName through the app context; returns an empty string
    // when the package lookup fails.
    public static String getVersionName() {
        Context context = G.getContext();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
    // Removes every substring that starts with "<", optionally "/", and ends at ">". For example
    // "<b>Size</b>" becomes "Size". A null input throws.
    public static String stripTags(String html) {
        return html.replaceAll("</?([^<])+>","");
    }
    // Masks out only the size bits of screenLayout. LARGE and XLARGE map to Tablet, NORMAL maps to
    // Phablet, and SMALL or UNDEFINED fall to Mobile.
    public static ScreenSizes detectScreenSize(Activity activity) {
        int screenLayout = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenLayout)
        {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return ScreenSizes.Tablet;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return ScreenSizes.Phablet;
            default:
                return ScreenSizes.Mobile;
        }
    }
    // Parses MySQL-style date strings. The all-zero date and datetime forms mean "no date" and
    // return null, as does any text that fails to parse. The input must not be null.
    public static Date fromPhpDate(String datePhp) {
        Date d;
        if (datePhp.equals("0000-00-00")
                || datePhp.equals("0000-00-00 00:00:00"))
            return null;
        try{
            // The pattern is chosen by whether a space is present: "2020-05-01 10:30:00" uses the
            // datetime pattern and "2020-05-01" uses the date-only one.
            String pattern = datePhp.indexOf(' ')>-1?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            d = sdf.parse(datePhp);
        }catch (ParseException ex){
            return null;
        }
        return d;
    }
    private static String byteToHex(byte b) {
        // Returns hex String representation of byte b
        return String.format("%02X", b);
    }
    // Puts the alpha byte in front of a "#RGB" or "#RRGGBB" value and parses the result. For
    // example "#FF0000" with alpha (byte)0x80 gives "#80FF0000", a half-transparent red. Null or
    // blank input gives 0, and other formats are passed to fromHtml unchanged.
    public static Integer fromAHtml(String htmlColor, byte alpha) {
        if (isNullOrWhiteSpace(htmlColor))
            return 0;
        if(htmlColor.matches("^#([0-9a-fA-F]{3}){1,2}$"))
            htmlColor = "#" + byteToHex(alpha) + htmlColor.substring(1);
        return fromHtml(htmlColor);
    }
    // Returns 0, which is fully transparent, for null, blank or unparsable colours. Every outcome
    // is stored in cachedColors before the final lookup, so the lookup always finds an entry.
    public static Integer fromHtml(String htmlColor) {
        if (htmlColor==null) return 0;
        if (!cachedColors.containsKey(htmlColor))
        {
            if (isNullOrWhiteSpace(htmlColor))
            {
                cachedColors.put(htmlColor, 0);
            }
            else {
                try {
                    cachedColors.put(htmlColor, Color.parseColor(htmlColor));
                } catch (Exception ex) {
                    cachedColors.put(htmlColor, 0);
                }
            }
        }
        return cachedColors.get(htmlColor);
    }


    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
    // An empty string counts as whitespace, because isWhitespace returns true when there are no
    // characters to check.
    public static boolean isNullOrWhiteSpace(String s) {
        return s == null || isWhitespace(s);
    }
    private static boolean isWhitespace(String s) {
        int len = s.length();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    // Opens the tabbed categories screen when the configured categories type is Tabbed or
    // TabbedWithParent, and the plain list screen otherwise. The caller's flags are added first; a
    // null list adds none.
    public static void gotoCategories(Activity activity, ArrayList<Integer> flags){
        Intent intent;
        if(G.getConfiguration().categories_type == CategoryCore.CategoriesTypes.Tabbed || G.getConfiguration().categories_type == CategoryCore.CategoriesTypes.TabbedWithParent) {
            intent = new Intent(activity, TabbedCategoriesActivity.class);
        }
        else{
            intent = new Intent(activity, CategoriesActivity.class);
        }
        if(flags!=null){
            for(int i=0; i<flags.size(); i++)
                intent.addFlags(flags.get(i));
        }
        // FLAG_ACTIVITY_NEW_TASK is added on top of the caller's flags.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
    // The id is passed as a String extra, not an int, so the receiving screen must read it with
    // getStringExtra.
    public static void gotoManufacturerPage(Activity activity, int id, String name, String image){
        Intent intent = new Intent(activity, ManufacturerActivity.class);
        intent.putExtra("id_manufacturer", String.valueOf(id));
        intent.putExtra("name", name);
        intent.putExtra("image", image);
        activity.startActivity(intent);
    }
    // As with manufacturers, id_category is sent as a String extra.
    public static void gotoCategoryPage(Activity activity, int id, String name){
        Intent intent  = new Intent(activity, CategoryActivity.class);
        intent.putExtra("id_category", String.valueOf(id));
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }
    public static void gotoNewProducts(Activity activity){
        Intent intent  = new Intent(activity, NewProductsActivity.class);
        activity.startActivity(intent);
    }
    public static void gotoSpecialProducts(Activity activity){
        Intent intent  = new Intent(activity, SpecialProductsActivity.class);
        activity.startActivity(intent);
    }
    public static void gotoBestSellerProducts(Activity activity){
        Intent intent  = new Intent(activity, BestSalesProductsActivity.class);
        activity.startActivity(intent);
    }
    public static void gotoTagPage(Activity activity, String tag){
        Intent intent  = new Intent(activity, ProductsByTagActivity.class);
        intent.putExtra("tag", tag);
        activity.startActivity(intent);
    }
    // An openType of 1 opens the URL in the in-app WebViewActivity with pageTitle as its title.
    // Any other value hands the URL to an external viewer.
    public static void openLink(Activity activity, String url, int openType, String pageTitle){
        if(openType==1) //open page on application
            openLinkInApplication(activity, url, pageTitle);
        else //open page on browser
            openLinkInBrowser(activity, url);
    }
    // When addCustomerId is set, "&id=" and the current customer id are appended to the link. For
    // example "...?page=x" with customer 42 becomes "...?page=x&id=42".
    public static void openLink(Activity activity, String link, int targetType, String pageTitle, boolean addCustomerId){
        String url;
        if(addCustomerId){
            url = link + "&id=" + G.getCookie().id_customer;
        }else{
            url = link;
        }
        openLink(activity, url, targetType, pageTitle);
    }
    private static void openLinkInApplication(Activity activity, String url, String title){
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
    // If no app can handle the URL, or the URL cannot be parsed, the exception message is shown as
    // a short toast instead of crashing.
    private static void openLinkInBrowser(Activity activity, String url){
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }catch (Exception ex){
            displayToast(ex.getMessage(), Toast.LENGTH_SHORT);
        }
    }
    // First tries the store app through its own scheme and package. If that app is missing,
    // startActivity throws and the same app page opens on the store's website in an external
    // browser (openType 0).
    public static void openCafebazaarReview(Activity activity){
        try{
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(Uri.parse("bazaar://details?id=" + activity.getPackageName()));
            intent.setPackage("com.farsitel.bazaar");
            activity.startActivity(intent);
        }catch (Exception e){
            openLink(activity, "https://cafebazaar.ir/app/" + activity.getPackageName(), 0, null);
        }
    }
    // Applies the app font at 13sp to the toast's first child view when the toast has a default
    // layout. When getView returns null, the toast is shown unstyled.
    private static void displayToast(String message, int duration) {
        Toast t = Toast.makeText(G.getContext(), message, duration);
        LinearLayout layout = (LinearLayout) t.getView();
        if (layout != null) {
            TextView tv = (TextView) layout.getChildAt(0);
            if (tv != null) {
                tv.setTypeface(LayoutBuilder.getFont(G.getContext()));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            }
        }
        t.show();
    }
    public static void operationFailed(){
        displayToast(Tr.trans("Operation failed."), Toast.LENGTH_SHORT);
    }
    public static void displayWarning(String message){
        displayToast(message, Toast.LENGTH_LONG);
    }
    public static void displayInfo(String message) {
        displayToast(message, Toast.LENGTH_LONG);
    }
    // One error gives a header, a line break and the error. Several errors give numbered lines,
    // for example "\r\n1- a\r\n2- b". A null or empty list shows nothing.
    public static void displayErrors(Activity activity, ArrayList<String> errors) {
        if (errors == null || errors.size() == 0)
            return;
        StringBuilder sb = new StringBuilder();
        if (errors.size() == 1){
            sb.append(Tr.trans("Following error occurred:"));
            sb.append("\r\n");
            sb.append(errors.get(0));
        }
        else {
            sb.append(Tr.trans("Following errors occurred:"));
            for (int i = 0; i < errors.size(); i++) {
                sb.append(String.format(Locale.getDefault(), "\r\n%d- %s", i + 1, errors.get(i)));
            }
        }
        showDialogOk(activity, sb.toString());

    }
    public static void displayErrors(Activity activity, ArrayList<String> errors, DialogInterface.OnClickListener listener) {
        displayErrors(activity, errors, listener, null);
    }
    // Builds the same text as the two-argument overload, but passes the OK click listener and the
    // dismiss listener on to the dialog.
    public static void displayErrors(Activity activity, ArrayList<String> errors, DialogInterface.OnClickListener ok, DialogInterface.OnDismissListener dismissListener) {
        if (errors == null || errors.size() == 0)
            return;
        StringBuilder sb = new StringBuilder();
        if (errors.size() == 1){
            sb.append(Tr.trans("Following error occurred:"));
            sb.append("\r\n");
            sb.append(errors.get(0));
        }
        else {
            sb.append(Tr.trans("Following errors occurred:"));
            for (int i = 0; i < errors.size(); i++) {
                sb.append(String.format(Locale.getDefault(), "\r\n%d- %s", i + 1, errors.get(i)));
            }
        }
        showDialogOk(activity, sb.toString(), ok, dismissListener);
    }
    // Each line is preceded by CRLF, so the result starts with a line break; an empty list gives
    // "".
    public static String joinLines(ArrayList<String> lines){
        StringBuilder sb = new StringBuilder();
        for(String line: lines) {
            sb.append("\r\n");
            sb.append(line);
        }
        return sb.toString();
    }
    // Replaces each digit character with the localized digit string at the index of its numeric
    // value, so "12" becomes digits[1] + digits[2]. The localization must therefore supply at
    // least ten digit entries.
    public static String displayDigits(String text) {
        ArrayList<String> d = G.getLocalization().digits;
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if(Character.isDigit(ch))
                builder.append(d.get(Character.getNumericValue(ch)));
            else
                builder.append(ch);
        }
        return builder.toString();
    }

    // Not cached, unlike dpToPx, and it uses the given context's metrics, so the user's font scale
    // is applied.
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
    // Uses the system density and truncates the result. For example, at density 2.625, 8dp gives
    // 21px. The value is stored on first use and served from the cache afterwards.
    public static int dpToPx(int dp) {
        if (cachedDPs.indexOfKey(dp) < 0) {
            cachedDPs.put(dp,(int) (dp * Resources.getSystem().getDisplayMetrics().density));
        }
        return cachedDPs.get(dp);
    }
    // The inverse of dpToPx, also truncated and cached. For example, 21px at density 2.625 gives
    // 8dp.
    public static int pxToDp(int px) {
        if (cachedPXs.indexOfKey(px) < 0) {
            cachedPXs.put(px, (int) (px / Resources.getSystem().getDisplayMetrics().density));
        }
        return cachedPXs.get(px);
    }

    // Strips tags from the field name, then adds the configured suffix and the value. For example
    // "<b>Size</b>", ": " and "XL" give "Size: XL".
    public static String buildCustomizationFieldLabel(String name, String value){
        return stripTags(name) + G.getConfiguration().customization_field_name_suffix + value;
    }
    // Maps the spinner's selected position to its model value; a position missing from the map
    // gives 0.
    public static int getValueFromComboBox(Spinner cmb, SparseIntArray modelValues){
        return modelValues.get(cmb.getSelectedItemPosition(), 0);
    }

    public static void showDialogYesNo(Activity activity, CharSequence msg, DialogInterface.OnClickListener yesListener){
        showDialogYesNo(activity, msg, yesListener, Tr.trans("Yes"), Tr.trans("No"), 0, 0);
    }
    // The second button uses the neutral slot with no listener, so it only closes the dialog. The
    // button colours are set after show() because getButton returns the button views only once the
    // dialog has been shown; a colour of 0 keeps the theme's default.
    public static void showDialogYesNo(Activity activity, CharSequence msg, DialogInterface.OnClickListener yesListener, String yesCaption, String noCaption, int yesTextColor, int noTextColor){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setPositiveButton(yesCaption, yesListener);
        builder.setNeutralButton(noCaption, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        if(yesTextColor!=0) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(yesTextColor);
        if(noTextColor!=0) dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(noTextColor);
        if(dialog.getWindow()!=null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
        TextView txt = dialog.findViewById(android.R.id.message);
        if(txt!=null){
            txt.setTypeface(LayoutBuilder.getFont(activity));
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        }
    }
    public static void showDialogOk(Activity activity, CharSequence msg){
        showDialogOk(activity, msg, null, null);
    }
    // The dialog is built here, and prepareDialogWindow is left to handle the window. A touch
    // outside the dialog closes it, and the message text, when found, gets the app font at 13sp.
    public static void showDialogOk(Activity activity, CharSequence msg, DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setPositiveButton(Tr.trans("OK"), listener);
        builder.setOnDismissListener(dismissListener);
        AlertDialog dialog = builder.create();
        LayoutBuilder.prepareDialogWindow(dialog, false);
        dialog.setCanceledOnTouchOutside(true);
        TextView txt = dialog.findViewById(android.R.id.message);
        if(txt!=null){
            txt.setTypeface(LayoutBuilder.getFont(activity));
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        }
    }

    // Sets the cart product count to 0 and saves the cookie before going back. CLEAR_TOP closes
    // the screens above an existing MainActivity, and BundleHelper marks the intent with the
    // history extra.
    public static void afterPayment(Activity activity){
        CookieCore.Cookie cookie = G.getCookie();
        cookie.nb_products = 0;
        cookie.write();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        new BundleHelper(intent).setHistoryExtraData();
        activity.startActivity(intent);
    }
    // Product, category and manufacturer pages are all reached the same way: MainActivity is
    // brought to the top with CLEAR_TOP, and BundleHelper extras tell it what to show.
    public static void launchProductPage(Activity activity, int idProduct, int idAttribute, String productName){
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        new BundleHelper(intent).setProductExtraData(idProduct, idAttribute, productName);
        activity.startActivity(intent);
    }
    public static void launchCategoryPage(Activity activity, int idCategory){
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        new BundleHelper(intent).setCategoryExtraData(idCategory);
        activity.startActivity(intent);
    }
    public static void launchManufacturerPage(Activity activity, int idManufacturer){
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        new BundleHelper(intent).setManufacturerExtraData(idManufacturer);
        activity.startActivity(intent);
    }
    // Accepts only "#" followed by exactly six hex digits, so "#fff" and eight-digit alpha forms
    // are rejected. A null input throws.
    public static boolean isHtmlColor(String s){
        return s.matches("#[a-fA-F0-9]{6}");
    }
    // The "Copied!" notice appears only when the clipboard service was obtained and the clip was
    // set.
    public static void copyToClipboard(Activity activity, String value) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", value);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            ToolsCore.displayInfo(Tr.trans("Copied!"));
        }
    }
    // Lists the localized language names and preselects the one matching the cookie; if none
    // matches, the index stays -1 and nothing is preselected. Without a language list, no dialog
    // is shown.
    public static void changeLanguage(Activity activity) {
        ArrayList<LocalizationCore.Language> languages = G.getLocalization().languages;
        if(languages==null) return;
        CookieCore.Cookie cookie = G.getCookie();
        ArrayAdapter<String> arrayAdapter = LayoutBuilder.getStringArrayAdapter(activity, R.layout.select_dialog_single_choice, null);
        int index = -1;
        for (int i=0; i< languages.size(); i++) {
            LocalizationCore.Language language = languages.get(i);
            arrayAdapter.add(language.name);
            if(language.id_lang==cookie.id_lang){
                index = i;
            }
        }
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
        builderSingle.setSingleChoiceItems(arrayAdapter, index, (dialog, which) -> {
            dialog.dismiss();
            LocalizationCore.Language clicked = languages.get(which);
            // Picking the current language only closes the dialog. A different choice saves the id
            // and ISO code to the cookie, updates the notification topics, then restarts the app
            // so every screen reloads with it.
            if (cookie.id_lang != clicked.id_lang) {
                cookie.id_lang = clicked.id_lang;
                cookie.lang_iso_code = clicked.iso_code;
                cookie.write();
                NotificationTopicCore.setLanguageTopics();
                restartApplication();
            }
        });
        AlertDialog alertDialog = builderSingle.create();
        alertDialog.setCustomTitle(createAlertDialogTitle(alertDialog.getContext(), Tr.trans("Choose a language")));
        LayoutBuilder.prepareDialogWindow(alertDialog, false);
    }
    // Works the same way as changeLanguage, but compares and stores only id_currency and does not
    // touch notification topics.
    public static void changeCurrency(Activity activity) {
        ArrayList<LocalizationCore.Currency> currencies = G.getLocalization().currencies;
        if(currencies==null) return;
        CookieCore.Cookie cookie = G.getCookie();
        ArrayAdapter<String> arrayAdapter = LayoutBuilder.getStringArrayAdapter(activity, R.layout.select_dialog_single_choice, null);
        int index = -1;
        for (int i=0; i<currencies.size(); i++) {
            LocalizationCore.Currency currency = currencies.get(i);
            arrayAdapter.add(currency.name);
            if(currency.id_currency == cookie.id_currency){
                index = i;
            }
        }
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
        builderSingle.setSingleChoiceItems(arrayAdapter, index, (dialog, which) -> {
            dialog.dismiss();
            LocalizationCore.Currency clicked = currencies.get(which);
            if (cookie.id_currency!=clicked.id_currency) {
                cookie.id_currency = clicked.id_currency;
                cookie.write();
                restartApplication();
            }
        });
        AlertDialog alertDialog = builderSingle.create();
        alertDialog.setCustomTitle(createAlertDialogTitle(alertDialog.getContext(), Tr.trans("Choose a currency")));
        LayoutBuilder.prepareDialogWindow(alertDialog, false);
    }
    // Builds the picker title as a full-width text view with the app font, 14sp text, the
    // configured default text colour and 8dp padding on all sides.
    private static TextView createAlertDialogTitle(Context context, String title){
        TextView txt = new TextView(context);
        txt.setText(title);
        txt.setTypeface(LayoutBuilder.getFont(context));
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        txt.setTextColor(fromHtml(G.getConfiguration().colors.default_text_fg));
        int p = dpToPx(8);
        txt.setPadding(p, p, p, p);
        txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return txt;
    }
    // Clears MainActivity's alive flag and starts the splash screen as the root of a fresh task.
    // NEW_TASK is needed because the application context is not an Activity, and CLEAR_TASK takes
    // effect only together with NEW_TASK.
    public static void restartApplication() {
        MainActivity.alive = false;
        Intent intent = new Intent(G.getContext(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        G.getContext().startActivity(intent);
    }
    // Returns defaultVal for null or non-numeric text. For example "42" gives 42, while "12a" or
    // "" gives the default.
    public static int safeInt(String val, int defaultVal){
        if(val==null) return defaultVal;
        try{
            return Integer.parseInt(val);
        }
        catch (NumberFormatException ignored){}
        return defaultVal;
    }
    // Registers this device with the server without a dialog, sending the shop and guest ids from
    // the cookie, the messaging token, a fixed os value of "0", and the build's manufacturer and
    // model.
    public static void addDevice(){
        String messagingToken = G.readFirebaseId();
        HashMap<String, String> params = new HashMap<>();
        params.put("id_shop", String.valueOf(G.getCookie().id_shop));
        params.put("id_guest", String.valueOf(G.getCookie().id_guest));
        params.put("token", messagingToken);
        params.put("os", "0");
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("model", Build.MODEL);

        NetworkClass.sendRequestSimpleNoDialog(null, "add_device", params);
    }
    // Resolves the theme's listPreferredItemHeight and converts it to pixels with the display
    // metrics. Any failure is recorded in Crashlytics and falls back to 50dp.
    public static int getListItemHeight(Activity activity) {
        int height;
        try {
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
            TypedValue.coerceToString(typedValue.type, typedValue.data);
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            height = (int)typedValue.getDimension(metrics);
        }
        catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            height = dpToPx(50);
        }
        return height;
    }
    // A size of 0 means unset and becomes 14. Other sizes are clamped to the range 8 to 25, so 5
    // gives 8, 30 gives 25 and 12 stays 12.
    public static float normalizeFontSize(float textSize){
        if(textSize==0.0f)
            return 14f;
        if(textSize<8f)
            return 8f;
        if(textSize>25f)
            return 25f;
        return textSize;
    }
}
