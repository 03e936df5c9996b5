/*
 * Reads launch settings from the app's manifest meta-data, styles the splash screen with them,
 * then asks the web service for shop info, first resolving the web service address from a domain
 * source when one is configured. Requests go out through NetworkClass and their results come back
 * through requestCompleted, which sends "get_domain" replies on to connect and shop-info replies
 * to processResponse, or moves on to the next address through G.urlIndex. A valid reply is held
 * until splash_min_time seconds have passed since the latest connect. It is then stored in globals
 * and in StarterActivity.response, and the next screen is chosen. Failures replace the progress
 * bar with retry and close buttons.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.StarterActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

public class SplashActivity extends StarterActivity {
    private View container;
    private GifImageView imageView;
    private ProgressBar progressBar;
    private Button buttonRetry, buttonClose;
    /**
     * Set again on each connect, so the minimum display time is measured from the latest attempt,
     * not from activity creation.
     */
    private long splashStarted = 0;
    /**
     * In seconds; processResponse multiplies it by 1000.
     */
    private int splashMinTime = 0;
    /**
     * Set when progress_bar_color is not a valid color, so that connect keeps the bar hidden on
     * every retry as well.
     */
    private boolean noProgressBar = false;
    /**
     * When null or empty, onCreate calls connect directly and no get_domain request is made.
     */
    private String domainSource = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the main screen is already running, the splash only forwards any notification bundle
        // and closes, so shop info is not fetched again.
        if (MainActivity.alive) {
            Log.d("Handle Bundle", "SplashActivity: MainActivity is alive");
            checkNotificationBundle();
            finish();
            return;
        }
        try {
            // Android requires window features to be requested before setContentView, so this
            // block must stay above it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ignored) {
        }
        setContentView(R.layout.activity_splash);
        initViews();
        try {
            Bundle bundle = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            G.app_id = bundle.getString("app_id");
            G.ws_url = bundle.getString("ws_url");
            G.ws_key = bundle.getString("ws_key");
            G.write();
            domainSource = bundle.getString("domain_source");
            splashMinTime = bundle.getInt("splash_min_time", 0);
            int width = bundle.getInt("splash_max_width", 0);
            // A positive value is taken as dp; the image then wraps its content with its width
            // capped at the converted pixel value. A value of 0 or a missing key leaves the layout
            // width unchanged.
            if (width > 0 && imageView != null) {
                ((ViewGroup.MarginLayoutParams) imageView.getLayoutParams()).width = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
                imageView.setMaxWidth(ToolsCore.dpToPx(width));
            }
            int scaleType = bundle.getInt("splash_scale_type", 0);
            if (imageView != null) {
                // 1 crops to fill, 2 stretches to fill, and any other value, including the default
                // 0, fits the whole image inside.
                switch (scaleType) {
                    case 1:
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    case 2:
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        break;
                    default:
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            }
            if (container != null) {
                // Manifest meta-data values may be parsed as numbers rather than strings, so the
                // helper uses toString; a missing key gives only "#".
                String bgColor = "#" + getStringFromBundle(bundle, "splash_color");
                container.setBackgroundColor(ToolsCore.fromHtml(bgColor));
            }
            if (progressBar != null) {
                String foreColor = "#" + getStringFromBundle(bundle, "progress_bar_color");
                // A missing or invalid color hides the bar for good through noProgressBar instead
                // of showing it with the default tint.
                if (ToolsCore.isHtmlColor(foreColor))
                    progressBar.getIndeterminateDrawable().setColorFilter(ToolsCore.fromHtml(foreColor), PorterDuff.Mode.SRC_IN);
                else {
                    noProgressBar = true;
                    progressBar.setVisibility(View.GONE);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (ToolsCore.isNullOrEmpty(domainSource))
            connect();
        else
            getDomain();
    }

    private void initViews() {
        container = findViewById(R.id.splashContainer);
        imageView = findViewById(R.id.splashImageView);
        progressBar = findViewById(R.id.splashProgressBar);
        // The progress bar stays hidden until connect shows it, and both buttons stay hidden until
        // failed shows them.
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        buttonRetry = findViewById(R.id.splashButtonRetry);
        if (buttonRetry != null) {
            buttonRetry.setOnClickListener(view -> connect());
            buttonRetry.setVisibility(View.GONE);
        }
        buttonClose = findViewById(R.id.splashButtonClose);
        if (buttonClose != null) {
            buttonClose.setOnClickListener(view -> finish());
            buttonClose.setVisibility(View.GONE);
        }
    }

    /**
     * Returns "" for a missing key and otherwise the string form of whatever type the bundle
     * holds.
     */
    private String getStringFromBundle(Bundle bundle, String key) {
        Object value = bundle.get(key);
        if (value != null)
            return value.toString();
        return "";
    }

    private void getDomain() {
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", G.app_id);

        // A null token means the request was not sent, so the failure buttons show at once;
        // otherwise the reply arrives in requestCompleted under "get_domain".
        if (NetworkClass.sendRequestSimpleWithUrl(this, "get_domain", domainSource, params, false) == null)
            failed();
    }

    private void connect() {
        // Resetting the start time here makes a retry wait the full minimum time again.
        splashStarted = System.currentTimeMillis();
        if (progressBar != null)
            progressBar.setVisibility(noProgressBar ? View.GONE : View.VISIBLE);
        if (buttonRetry != null)
            buttonRetry.setVisibility(View.GONE);
        if (buttonClose != null)
            buttonClose.setVisibility(View.GONE);

        HashMap<String, String> params = new HashMap<>();
        // The device's language code, for example "en".
        params.put("device_language", Locale.getDefault().getLanguage());
        G.read();
        // The first-use flag is sent only when the locale chooser has not been passed in this run
        // and the stored user preferences do not record first use as passed.
        if (!ChooseLocaleActivity.passed && !G.getCookie().user_preferences.first_use_passed)
            params.put("is_first_use", "1");
        String token = NetworkClass.sendRequestSimpleNoDialog(this, "get_shop_info", params);
        if (token == null)
            failed();
    }

    private void failed() {
        progressBar.setVisibility(View.GONE);
        buttonRetry.setVisibility(View.VISIBLE);
        buttonClose.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the web service URL in a web view titled "503".
     */
    private void showMaintenancePage() {
        Intent starter = new Intent(this, WebViewActivity.class);
        starter.putExtra("title", "503");
        starter.putExtra("url", WebServiceCore.getWebServiceUrl());
        startActivity(starter);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // For get_domain, the reply body becomes the new web service URL. Only after that is
        // stored does connect request shop info from it.
        if (action.equals("get_domain")) {
            if (success) {
                G.ws_url = response;
                G.write();
                connect();
            } else
                failed();
            return success;
        }
        if (success) {
            processResponse(response);
            return true;
        }
        if (G.MAINTENANCE_MODE) {
            showMaintenancePage();
            return false;
        } else if (G.urlIndex < 4) {
            // Try the next web service address
            G.urlIndex++;
            connect();
        } else {
            // Once the index reaches 4, it resets to 0 so a manual retry starts again from the
            // first address; starting from 0, five addresses are tried.
            G.urlIndex = 0;
            failed();
        }
        return false;
    }

    private void processResponse(String result) {
        // Checks run in order: undecodable reply, top-level errors, missing data, then errors
        // inside data. Each case shows the retry buttons and stops.
        final WebServiceCore.GetShopInfoResponse response = ToolsCore.jsonDecode(result, WebServiceCore.GetShopInfoResponse.class);
        if (response == null) {
            failed();
            return;
        }
        if (response.hasError) {
            failed();
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        if (response.data == null) {
            failed();
            return;
        }
        if (response.data.hasError) {
            failed();
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        // Example: splash_min_time 3 and 1200 ms since connect leave 1800 ms, so startApplication
        // runs after that delay on the Timer's own thread; with no time left it runs at once.
        long elapsed = System.currentTimeMillis() - splashStarted;
        long remained = splashMinTime * 1000 - elapsed;
        if (remained > 0) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startApplication(response);
                }
            }, remained);
        } else
            startApplication(response);
    }

    /**
     * The screen is chosen in a fixed priority: locale chooser, then update prompt, welcome,
     * forced login, and finally the main screen. Storing the reply in StarterActivity.response
     * first lets those screens read it.
     */
    private void startApplication(WebServiceCore.GetShopInfoResponse response) {
        G.setLocalization(response.data.localization);
        G.setConfiguration(response.data.configuration);
        CookieCore.update(response);
        StarterActivity.response = response;
        if (response.data.choose_locale != null) gotoChooseLocaleActivity();
        else if (response.data.version_info != null) gotoUpdateActivity();
        else if (response.data.welcome != null) gotoWelcomeActivity();
        else if (response.data.force_login == 1) gotoLoginActivity();
        else gotoMainActivity();
    }

    private void gotoChooseLocaleActivity() {
        // Reads the static response just stored by startApplication.
        ChooseLocaleActivity.chooseLocale = response.data.choose_locale;
        startActivity(new Intent(this, ChooseLocaleActivity.class));
    }
}
