/*
 * Application class that holds process-wide state in static fields and persists it as strings in
 * the default SharedPreferences. The web service settings (app_id, ws_url, ws_key) are loaded in
 * onCreate. The cookie, configuration and localization are decoded from JSON on first get and
 * written back whenever a setter replaces them. Every preference access goes through the static
 * context set in onCreate, so these helpers only work after onCreate has run. Startup also forces
 * the light theme, creates the notification channel used by FBMessagingService and starts AdTrace
 * when the manifest supplies a token.
 */
package ir.torravel.prestashop;

import static ir.torravel.prestashop.CoreClasses.ToolsCore.isNullOrEmpty;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.jsonDecode;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.jsonEncode;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.AdTraceConfig;

import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.LocalizationCore;

import java.util.HashMap;
import java.util.Map;

public class G extends MultiDexApplication {

    public static String app_id;

    /**
     * When true, onCreate shows a long toast at startup.
     */
    public static boolean DEBUG_MODE = false;
    public static boolean MAINTENANCE_MODE = false;

    public static String ws_url;
    public static String ws_key;

    /**
     * Must match the channel ID used when building notifications; createNotificationChannel
     * registers it on API 26 and later.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "channel_id";

    public static int urlIndex;

    /**
     * Set in onCreate; every preference read and write below depends on it.
     */
    private static G context;
    private static CookieCore.Cookie cookie;
    private static LocalizationCore.Localization localization;
    private static ConfigurationCore.Configuration configuration;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static boolean isCookieNull(){
        return cookie == null;
    }
    /**
     * Counts as logged in when the cookie, loaded on demand, has a non-empty
     * context_customer_display.
     */
    public static boolean isLogged(){
        return !isNullOrEmpty(getCookie().context_customer_display);
    }

    public static boolean isCustomApp(){
        return getConfiguration().custom_app == 1;
    }

    public static CookieCore.Cookie getCookie(){

        // Missing or undecodable stored JSON yields a fresh empty Cookie, which stays in memory
        // only until setCookie persists one.
        if (cookie == null) {
            String s = PreferenceManager.getDefaultSharedPreferences(context).getString("cookie", null);
            cookie = jsonDecode(s, CookieCore.Cookie.class);
            if (cookie == null)
                cookie = new CookieCore.Cookie();
        }
        return cookie;
    }

    /**
     * Replaces the cached cookie and stores it under the "cookie" key, so the next process start
     * reads it back through getCookie.
     */
    public static void setCookie(CookieCore.Cookie c){
        cookie = c;
        HashMap<String, String> map = new HashMap<>();
        map.put("cookie", jsonEncode(cookie));
        writeToSharedPreferences(map);
    }

    public static void setConfiguration(ConfigurationCore.Configuration configuration){
        G.configuration = configuration;
        HashMap<String, String> map = new HashMap<>();
        map.put("configuration", jsonEncode(G.configuration));
        writeToSharedPreferences(map);
    }

    public static ConfigurationCore.Configuration getConfiguration(){

        if (configuration == null) {
            String s = PreferenceManager.getDefaultSharedPreferences(context).getString("configuration", null);
            configuration = jsonDecode(s, ConfigurationCore.Configuration.class);
            // Configuration is an inner class, so a ConfigurationCore instance is created just to
            // construct it.
            if (configuration == null)
                configuration = new ConfigurationCore().new Configuration();
        }
        // These default fills run on every call, not just the first load. Sub-objects absent from
        // the stored JSON or cleared later are replaced with empty instances before returning.
        if (configuration.colors == null)
            configuration.colors = new ConfigurationCore.Colors();
        if (configuration.custom_colors == null)
            configuration.custom_colors = new ConfigurationCore.CustomColors();
        if (configuration.loading == null)
            configuration.loading = new ConfigurationCore.Loading();

        return configuration;
    }

    public static void setLocalization(LocalizationCore.Localization l){
        G.localization = l;
        HashMap<String, String> map = new HashMap<>();
        map.put("localization", jsonEncode(G.localization));
        writeToSharedPreferences(map);
    }

    public static LocalizationCore.Localization getLocalization(){

        if (localization == null) {
            String s = PreferenceManager.getDefaultSharedPreferences(context).getString("localization", null);
            localization = jsonDecode(s, LocalizationCore.Localization.class);

            if (localization == null)
                localization = new LocalizationCore().new Localization();
        }
        return localization;
    }

    /**
     * True only when the localization's is_rtl flag equals 1.
     */
    public static boolean isRtl(){
        return getLocalization().is_rtl == 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        if (DEBUG_MODE)
            Toast.makeText(this, "DEBUG MODE !!!", Toast.LENGTH_LONG).show();

        // context must be set before read(), which opens the preferences through it. read runs if
        // any of the three settings is empty, and then replaces all three with the stored values,
        // overwriting any that were already set.
        context = this;
        if (isNullOrEmpty(app_id) || isNullOrEmpty(ws_url) || isNullOrEmpty(ws_key))
            read();

        createNotificationChannel();
        initAdTrace();
    }

    /**
     * Missing metadata or a failed lookup yields an empty string, and a missing key yields null;
     * callers treat both as no token.
     */
    private static String getAdtraceAppToken(Context context){
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString("adtrace_app_token");
        } catch (Exception e){
            return "";
        }
    }

    public static boolean isAdtraceActive(Context context){
        return !isNullOrEmpty(getAdtraceAppToken(context));
    }

    private void initAdTrace(){
        try {
            String appToken = getAdtraceAppToken(this) ;
            if (!isNullOrEmpty(appToken)) {
                // The SDK is started only when a token is present, using the "production"
                // environment. Any exception during setup is ignored.
                AdTraceConfig config = new AdTraceConfig(this, appToken, "production");
                AdTrace.onCreate(config);
            }
        } catch (Exception ignored){}
    }

    public static Context getContext(){
        return context;
    }

    public static void read(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        app_id = preferences.getString("app_id", null);
        ws_url = preferences.getString("ws_url", null);
        ws_key = preferences.getString("ws_key", null);
    }

    /**
     * A null field is passed to putString, which removes that key from the preferences instead of
     * storing a value.
     */
    public static void write(){
        HashMap<String,String> values = new HashMap<>();
        values.put("app_id", app_id);
        values.put("ws_url", ws_url);
        values.put("ws_key", ws_key);
        writeToSharedPreferences(values);
    }

    public static String readFirebaseId(){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("firebase_id", null);
    }

    public static void writeFirebaseId(String val){
        HashMap<String, String> map = new HashMap<>();
        map.put("firebase_id", val);
        writeToSharedPreferences(map);
    }

    /**
     * Writes all entries through one editor and commits with apply, which saves asynchronously.
     * Any exception, such as one from a null context before onCreate, is swallowed, so nothing is
     * saved.
     */
    public static void writeToSharedPreferences(HashMap<String, String> map){
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            for(Map.Entry<String, String> entry : map.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            editor.apply();
        }catch (Exception ignored){}
    }

    private void createNotificationChannel(){
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "default channel";
            String description = "description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Reads the "font" manifest metadata and falls back to "iran_sans" when it is absent, empty or
     * the lookup fails.
     */
    public static String getApplicationFontName(Context context){
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String val = ai.metaData.getString("font");
            if (!isNullOrEmpty(val))
                return val;
        } catch (Exception ignored){}

        return "iran_sans";
    }

    public static int getApplicationFont(Context context){
        // Names not listed fall through to the default branch: "iran_yekan" maps to
        // R.font.iran_yekan, while any other unlisted name maps to R.font.iran_sans.
        switch (getApplicationFontName(context)){
            case "iran_sans":
            default:
                return R.font.iran_sans;
            case "iran_yekan":
                return R.font.iran_yekan;
            case "iran_yekan_fa_num":
                return R.font.iran_yekan_fa_num;
        }
    }
}
