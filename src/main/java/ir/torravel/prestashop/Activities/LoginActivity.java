/*
 * Login and registration screen that shows a login page and a register page in tabs, whose order
 * is reversed for right-to-left locales. The fragments call the public login, register and forget
 * methods, each of which posts a form through NetworkClass and keeps the request token in
 * activeToken, and requestCompleted sends each reply to a handler by its action name. A
 * verification-code reply opens either CodeVerificationActivity or CreateAccountActivity, handing
 * data over through their static fields, and the child screen's result comes back through
 * onActivityResult and the request-code constants. After registration an optional link is opened
 * on the next onResume, and quit either starts MainActivity or returns RESULT_OK to the caller.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.Classes.SectionsPagerAdapter;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.LoginCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Fragments.LoginFragment;
import ir.torravel.prestashop.Fragments.RegisterFragment;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends RequestSupportActivity {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult to tell which child
     * screen returned.
     */
    private static final int CREATE_ACCOUNT = 3;
    
    private static final int VERIFY_CODE_FOR_REGISTRATION = 1;
    
    private static final int VERIFY_CODE_FOR_RECOVER_PASSWORD = 2;
    
    /**
     * Last send_verification_code reply that passed every check; processAfterRegistration and
     * redirect read its after-registration fields.
     */
    private CustomerCore.SendVerificationCodeResponse sendVerificationCodeResponse;
    
    /**
     * Passed to the account form when code verification for registration returns OK; nothing in
     * this class assigns it.
     */
    static CustomerCore.SendVerificationCodeResponse verifyCodeResponse;
    
    /**
     * Set after registration when a link must be opened; onResume consumes it.
     */
    private boolean shouldRedirectOnResume = false;
    
    /**
     * Set once the link has been opened, so the next resume, when the user comes back from it,
     * quits this screen.
     */
    private boolean redirected = false;
    
    /**
     * Read from the "noGuest" extra; it selects login_tab_no_guest as the starting tab and makes
     * quit open MainActivity instead of returning a result.
     */
    private boolean noGuest = false;
    
    /**
     * Kept from a login attempt that passed validation so a successful authentication can store
     * them in the cookie.
     */
    private String enteredIdentity;
    
    private String enteredPassword;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);
    
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_login_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, Tr.trans("Login and register"));
        } else {
            setContentView(R.layout.activity_login);
            LayoutBuilder.setToolbarTitle(this, Tr.trans("Login and register"));
        }
    
        // initExtras must run before initViews, because initViews reads noGuest to pick the
        // starting tab.
        initExtras();
        initViews();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed child screen leaves this screen as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case VERIFY_CODE_FOR_REGISTRATION:
                displayCreateAccountForm(verifyCodeResponse);
                break;
            case VERIFY_CODE_FOR_RECOVER_PASSWORD:
                ToolsCore.showDialogOk(this, data.getStringExtra("message"));
                break;
            case CREATE_ACCOUNT:
                processAfterRegistration();
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onActivityResult, so a redirect flagged by processAfterRegistration
        // happens here; on the following resume redirected is true and the screen quits.
        if (shouldRedirectOnResume) {
            redirect();
        } else if (redirected) {
            quit();
        }
    }
    
    private void initExtras() {
        noGuest = getIntent().getBooleanExtra("noGuest", false);
    }
    
    private void initViews() {
        TabLayout tabLayout = findViewById(R.id.loginTabs);
        ViewPager viewPager = findViewById(R.id.loginContainer);
        
        RegisterFragment registerFragment = new RegisterFragment();
        LoginFragment loginFragment = new LoginFragment();
        
        ArrayList<Fragment> fragments = new ArrayList<>();
        // For right-to-left locales the pages are stored as register then login, and tabTitles
        // below uses the same order so each title matches its page.
        if (G.getLocalization().is_rtl == 1) {
            fragments.add(registerFragment);
            fragments.add(loginFragment);
        } else {
            fragments.add(loginFragment);
            fragments.add(registerFragment);
        }
        
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(sectionsPagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        
        ArrayList<String> tabTitles = new ArrayList<>();
        int registerTabIndex;
        int loginTabIndex;
        if (G.getLocalization().is_rtl == 1) {
            tabTitles.add(Tr.trans("Register"));
            tabTitles.add(Tr.trans("Login"));
            loginTabIndex = 1;
            registerTabIndex = 0;
        } else {
            tabTitles.add(Tr.trans("Login"));
            tabTitles.add(Tr.trans("Register"));
            loginTabIndex = 0;
            registerTabIndex = 1;
        }
    
        // Value 1 opens the register tab, anything else the login tab; for example noGuest with
        // login_tab_no_guest == 1 selects index 0 in right-to-left order and index 1 otherwise.
        final int tabType = noGuest
                ? G.getConfiguration().login_tab_no_guest
                : G.getConfiguration().login_tab_normal;
        viewPager.setCurrentItem(tabType == 1 ? registerTabIndex : loginTabIndex);
        // Titles are set by position on whatever tabs the TabLayout holds, and a missing tab is
        // skipped.
        for (int i = 0; i < tabTitles.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setText(tabTitles.get(i));
            }
        }
    
        LayoutBuilder.initTabLayout(tabLayout);
    }
    
    private void processAfterRegistration() {
        // Without a stored reply or an after-registration action there is nothing to follow up, so
        // the screen quits at once.
        if (sendVerificationCodeResponse == null || sendVerificationCodeResponse.data == null
                || ToolsCore.isNullOrEmpty(sendVerificationCodeResponse.data.after_registration_action)) {
            quit();
            return;
        }
    
        // Only "url_app" and "url_browser" with a non-empty link defer to onResume; any other
        // action, or an empty link, quits.
        switch (sendVerificationCodeResponse.data.after_registration_action) {
            case "url_app":
            case "url_browser":
                if (!ToolsCore.isNullOrEmpty(sendVerificationCodeResponse.data.after_registration_link)) {
                    shouldRedirectOnResume = true;
                } else {
                    quit();
                }
                break;
            default:
                quit();
                break;
        }
    }
    
    private void redirect() {
        // Both flags change before the link opens, so returning from it quits instead of opening
        // the link again.
        shouldRedirectOnResume = false;
        redirected = true;
        
        // "url_app" passes 1 and "url_browser" passes 0 to openLink, and customer_centric == 1
        // becomes the final boolean.
        final boolean inApp = sendVerificationCodeResponse.data.after_registration_action.equals("url_app");
        ToolsCore.openLink(
                this,
                sendVerificationCodeResponse.data.after_registration_link,
                inApp ? 1 : 0,
                Tr.trans("Welcome"),
                sendVerificationCodeResponse.data.customer_centric == 1
        );
    }
    
    public void forget(EditText et_email_or_mobile) {
        String emailOrMobile = et_email_or_mobile.getText().toString();
        // Blank or whitespace-only input shows the configured recovery error, focuses the field
        // and sends nothing.
        if (ToolsCore.isNullOrWhiteSpace(emailOrMobile)) {
            ToolsCore.displayWarning(G.getConfiguration().registration_settings.recovery_error);
            et_email_or_mobile.requestFocus();
            return;
        }
        
        HashMap<String, String> postValues = new HashMap<>();
        // The recovery request asks for an existing customer; the reply's new_customer value later
        // routes it to the recovery branch.
        postValues.put("auto_login", "0");
        postValues.put("new_customer", "0");
        postValues.put("can_ignore_verification", "1");
        postValues.put("email_or_mobile", emailOrMobile);
        postValues.put("recover_password", "1");
    
        activeToken = NetworkClass.sendRequestSimple(this, "send_verification_code", postValues);
    }
    
    public void register(EditText et_email_or_mobile, EditText et_second_identity) {
        HashMap<String, String> postValues = new HashMap<>();
        
        boolean cancel = false;
        // In dual-field mode the configuration decides which input holds the email, and each value
        // is checked only when it is required; for example with only email required, an empty
        // mobile still passes and is posted as an empty string.
        if (G.getConfiguration().registration_settings.isDualFieldRegistrationEnabled()) {
            String email;
            String mobile;
            if (G.getConfiguration().registration_settings.isEmailFirstFieldForRegistration()) {
                email = et_email_or_mobile.getText().toString();
                mobile = et_second_identity.getText().toString();
            } else {
                email = et_second_identity.getText().toString();
                mobile = et_email_or_mobile.getText().toString();
            }
            boolean emailError = G.getConfiguration().registration_settings.isEmailRequiredForRegistration()
                    && ToolsCore.isNullOrEmpty(email);
            boolean mobileError = G.getConfiguration().registration_settings.isMobileRequiredForRegistration()
                    && ToolsCore.isNullOrEmpty(mobile);
            
            cancel = emailError || mobileError;
            if (!cancel) {
                postValues.put("email", email);
                postValues.put("mobile", mobile);
            }
        } else {
            String emailOrMobile = et_email_or_mobile.getText().toString();
            // Single-field mode also rejects whitespace-only input, while dual-field mode checks
            // only for null or empty.
            cancel = ToolsCore.isNullOrWhiteSpace(emailOrMobile);
            if (!cancel) {
                postValues.put("email_or_mobile", emailOrMobile);
            }
        }
    
        if (cancel) {
            ToolsCore.displayWarning(G.getConfiguration().registration_settings.registration_error);
            return;
        }
        
        // These flags are added only after validation passes, so a cancelled attempt posts
        // nothing.
        postValues.put("auto_login", "0");
        postValues.put("new_customer", "1");
        postValues.put("can_ignore_verification", "1");
        postValues.put("get_registration_settings", "1");
        
        activeToken = NetworkClass.sendRequestSimple(this, "send_verification_code", postValues);
    }
    
    public void login(EditText et_email_or_mobile, EditText et_password) {
        String emailOrMobile = et_email_or_mobile.getText().toString();
        // Empty fields only move focus, without a warning or a request.
        if (ToolsCore.isNullOrWhiteSpace(emailOrMobile)) {
            et_email_or_mobile.requestFocus();
            return;
        }
        
        String password = et_password.getText().toString();
        if (ToolsCore.isNullOrWhiteSpace(password)) {
            et_password.requestFocus();
            return;
        }
        
        enteredIdentity = et_email_or_mobile.getText().toString();
        enteredPassword = et_password.getText().toString();
        
        HashMap<String, String> postValues = new HashMap<>();
        // The identity goes under the "email" key whether the user typed an email or a mobile
        // number.
        postValues.put("email", emailOrMobile);
        postValues.put("passwd", password);
        
        activeToken = NetworkClass.sendRequestSimple(this, "authentication", postValues);
    }
    
    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // When the superclass rejects the completion, false is returned and no handler runs; an
        // unknown action still returns true.
        if (!super.requestCompleted(success, token, action, response)) {
            return false;
        }
        
        switch (action) {
            case "authentication":
                requestCompletedAuthentication(response);
                break;
            case "send_verification_code":
                requestCompletedSendVerificationCode(response);
                break;
        }
        
        return true;
    }
    
    private void requestCompletedAuthentication(String result) {
        LoginCore.LoginResponse response = ToolsCore.jsonDecode(result, LoginCore.LoginResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
    
        // Account options and icon from the reply replace those in the stored configuration, which
        // is saved again through G.setConfiguration.
        if (response.data.account_options != null) {
            ConfigurationCore.Configuration configuration = G.getConfiguration();
            configuration.account_options = response.data.account_options;
            configuration.account_icon = response.data.account_icon;
            G.setConfiguration(configuration);
        }
        
        // The cookie is updated from the reply first, and the entered identity and password are
        // set on it after that and written.
        CookieCore.update(response);
        
        CookieCore.Cookie cookie = G.getCookie();
        cookie.email = enteredIdentity;
        cookie.password = enteredPassword;
        cookie.write();
        
        quit();
    }
    
    private void requestCompletedSendVerificationCode(String result) {
        // Cleared first so that a failed or erroneous reply leaves no earlier response for
        // processAfterRegistration or redirect to use.
        sendVerificationCodeResponse = null;
        
        CustomerCore.SendVerificationCodeResponse response = ToolsCore.jsonDecode(result,
                CustomerCore.SendVerificationCodeResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        
        if (response.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        
        // Errors can come both at the top level and inside data, and each level is checked before
        // the reply is stored.
        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
    
        sendVerificationCodeResponse = response;
        // new_customer == 1 with ignore_verification == 0 opens code verification for
        // registration, and with any other value the account form directly; otherwise
        // ignore_verification == 0 opens verification for recovery, and any other value just shows
        // the message.
        if (response.data.new_customer == 1) {
            // register
            if (response.data.ignore_verification == 0) {
                displayCodeVerificationForm(0);
            } else {
                displayCreateAccountForm(response);
            }
        } else {
            // forget
            if (response.data.ignore_verification == 0) {
                displayCodeVerificationForm(1);
            } else {
                ToolsCore.showDialogOk(this, response.data.message);
            }
        }
    }
    
    private void displayCodeVerificationForm(int afterVerificationAction) {
        // The target screen receives its data through static fields, which must be set before it
        // starts.
        CodeVerificationActivity.sendVerificationCodeResponse = sendVerificationCodeResponse;
        CodeVerificationActivity.afterVerificationAction = afterVerificationAction;
        Intent intent = new Intent(LoginActivity.this, CodeVerificationActivity.class);
        // Action 0 maps to the registration request code and any other value to password recovery,
        // which decides how onActivityResult handles the result.
        if (afterVerificationAction == 0) {
            startActivityForResult(intent, VERIFY_CODE_FOR_REGISTRATION);
        } else {
            startActivityForResult(intent, VERIFY_CODE_FOR_RECOVER_PASSWORD);
        }
    }
    
    private void displayCreateAccountForm(CustomerCore.SendVerificationCodeResponse response) {
        // When called straight after the verification-code reply, both fields get the same object;
        // after code verification the second one is verifyCodeResponse.
        CreateAccountActivity.sendVerificationCodeResponse = sendVerificationCodeResponse;
        CreateAccountActivity.verifyCodeResponse = response;
        Intent intent = new Intent(LoginActivity.this, CreateAccountActivity.class);
        startActivityForResult(intent, CREATE_ACCOUNT);
    }
    
    private void quit() {
        // With noGuest, MainActivity is started; otherwise the caller gets RESULT_OK with an empty
        // intent.
        if (noGuest) {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
        } else {
            final Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
        }
        finish();
    }
}
