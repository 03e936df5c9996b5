/*
 * Shows either a remote page or a supplied HTML snippet in a WebView, taking url, html and title
 * from the launching intent's extras. onCreate picks a custom or default layout. initWebView then
 * configures the view and installs two clients: one routes navigation, closing the screen or
 * finishing a payment on special URLs, and one handles file pickers and location prompts. A file
 * picker stores its WebView callback in a field and starts a chooser; onActivityResult later hands
 * the picked file back and clears that field. Any exception during setup swaps in a fallback
 * layout with a "not installed" message and reports the error to Crashlytics.
 */
package ir.torravel.prestashop.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.Objects;

public class WebViewActivity extends RequestSupportActivity {
    /**
     * Stays null when setup throws before initWebView runs, which onKeyDown checks for.
     */
    private WebView webView;
    private String url, html, title;

    /**
     * Pending callbacks from the page's file picker: the single-Uri one is set by openFileChooser,
     * the array one by onShowFileChooser, and each is reset to null once onActivityResult has
     * delivered a result to it.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessages;
    /**
     * Both chooser paths share this code, so onActivityResult tells them apart by which callback
     * field is non-null.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;

    /*
         * Overrides
         * */

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);

        try {
            // Runs first because both layout branches and the catch block read title; an intent
            // without extras throws here and lands in the catch.
            initExtras();

            if (G.isCustomApp()) {
                setContentView(R.layout.activity_webview_custom);
                initViewsCustom(BaseActivity.CustomActivityType.Other);
            } else {
                setContentView(R.layout.activity_webview);
                LayoutBuilder.setToolbarTitle(this, title);
                initViews();
            }

            // A null or empty url means the html extra is shown instead, so no page load starts
            // and the progress bar is hidden at once.
            if (ToolsCore.isNullOrEmpty(url)) {
                hideProgressBar();

                // The template gets three arguments in this order: an empty first value, the text
                // direction and the body; an is_rtl of 1 yields "rtl" and any other value yields
                // "ltr".
                html = String.format(
                        LayoutBuilder.getWebViewFormat(this),
                        "",
                        (G.getLocalization().is_rtl == 1) ? "rtl" : "ltr",
                        html
                );
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");
            } else {
                // Shown before loading; the WebViewClient's onPageFinished hides it again.
                showProgressBar();
                webView.loadUrl(url);
            }
        } catch (Exception ex) {
            // Every exception from the try block ends here, not only a missing WebView, so this
            // message is also shown when the intent lacks extras.
            setContentView(R.layout.activity_webview_not_installed);
            LayoutBuilder.setLayoutDirection(this);

            LayoutBuilder.setToolbarTitle(this, title);

            LayoutBuilder.initDefaultLabel(
                    (TextView) findViewById(R.id.webViewNotInstalledMessage),
                    Tr.trans("WebView is not installed!")
            );

            // Only the message is kept: a new Exception is built from it, so the recorded stack
            // trace points here rather than to where the failure arose.
            FirebaseCrashlytics.getInstance().recordException(new Exception(ex.getMessage()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The array callback takes precedence if both are set. Whichever one is used gets null
        // when the user cancels or returns no data, and is then cleared so a stale callback is not
        // invoked again.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (uploadMessages == null && uploadMessage == null) {
                return;
            }
            if (uploadMessages != null) {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            // Only one picked file is reported, parsed from the result intent's
                            // data string.
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                uploadMessages.onReceiveValue(results);
                uploadMessages = null;
            } else {
                Uri result = null;
                if (data != null && resultCode == Activity.RESULT_OK) {
                    result = data.getData();
                }

                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only on key-down: it steps back through the page history when there is
        // one, and otherwise closes the activity, including when the WebView was never created.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /*
     * Init
     * */

    private void initExtras() {
        // Throws NullPointerException when the intent carries no extras, which onCreate catches;
        // url, html and title can each still be null.
        Bundle extras = Objects.requireNonNull(getIntent().getExtras());

        url = extras.getString("url");
        html = extras.getString("html");
        title = extras.getString("title");
    }

    private void initViews() {
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initViewsCustom(BaseActivity.CustomActivityType customActivityType) {
        // Passes title to the base class's two-argument overload, which relies on initExtras
        // having already filled it.
        super.initViewsCustom(customActivityType, title);

        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = findViewById(R.id.webView);

        // progressBar is inherited and must be assigned here, before onCreate calls
        // showProgressBar or hideProgressBar.
        progressBar = findViewById(R.id.commonProgressBar);

        final WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // JavaScript and DOM storage are enabled for loaded pages, file access is allowed, and
        // pages open zoomed out to fit their width.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Three cases: the close.activity URL just ends the screen; an intent URL whose
                // action starts with G.app_id also ends it, first calling ToolsCore.afterPayment
                // when the URL ends with "=true;end"; every other URL is loaded into this same
                // WebView.
                if (url.equals("http://close.activity/")) {
                    finish();
                } else if (url.startsWith("intent:#Intent;action=" + G.app_id)) {
                    if (url.endsWith("=true;end")) {
                        ToolsCore.afterPayment(WebViewActivity.this);
                    }
                    finish();
                } else {
                    super.shouldOverrideUrlLoading(webView, url);
                    webView.loadUrl(url);
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires at the end of each page load, including pages reached through later links,
                // and hides the bar shown in onCreate.
                super.onPageFinished(view, url);
                hideProgressBar();
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Single-file chooser callback used by older WebView versions
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // Remembers the callback for onActivityResult and opens a chooser for any openable
                // file type.
                uploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILE_CHOOSER_REQUEST_CODE
                );

            }

            @SuppressLint("NewApi")
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Replaces any earlier pending callback; returning true tells the WebView that
                // this client will answer through filePathCallback.
                uploadMessages = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILE_CHOOSER_REQUEST_CODE
                );

                return true;
            }

            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // The dialog cannot be dismissed without pressing a button, so the callback is
                // always answered. The last argument, false, means the choice is not retained, so
                // the WebView asks again on the next request.
                new AlertDialog.Builder(WebViewActivity.this)
                        .setMessage(origin + "\n" + Tr.trans("Allow access to your location?"))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }
}
