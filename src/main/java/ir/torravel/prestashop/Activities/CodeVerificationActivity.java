/*
 * Collects a verification code from the user and sends it to the server, with an optional resend
 * that is held back by a countdown. Before launch the caller fills two static fields: the response
 * from the earlier code request and a number saying what should follow verification. onCreate
 * builds the views first and then renders that stored response. A successful resend replaces the
 * stored response and renders it again, which restarts the countdown. A successful verify either
 * hands the decoded response to LoginActivity through a static field (action 0) or returns its
 * message as a result extra, and then closes.
 */
package ir.torravel.prestashop.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.CodeVerificationCountdownHandler;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class CodeVerificationActivity extends RequestSupportActivity {
    //region Private Properties

    private TextView labelMessage;
    private TextView labelPrompt;
    private EditText textBoxCode;
    private CustomButton buttonResend;

    /**
     * Built in initViews around the resend button; it is started, stopped and restarted from
     * processResponse and stopped again in onDestroy.
     */
    private CodeVerificationCountdownHandler resendCountdown;

    //endregion

    static int afterVerificationAction;

    /**
     * Shared static state that the launching code sets before starting the activity. verifyCode
     * and resend both read its data.identity and flags, so it must stay non-null while the screen
     * is open.
     */
    static CustomerCore.SendVerificationCodeResponse sendVerificationCodeResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutBuilder.setLayoutDirection(this);

        // The custom layout gets its title through the base class's custom-view setup, and the
        // standard layout through the toolbar helper.
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_code_verification_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, Tr.trans("Verification code"));
        } else {
            setContentView(R.layout.activity_code_verification);
            LayoutBuilder.setToolbarTitle(this, Tr.trans("Verification code"));
        }

        // initViews must come first because processResponse writes to the labels and drives the
        // countdown and button that it creates.
        initViews();
        processResponse();
    }

    private void initViews() {
        labelMessage = findViewById(R.id.codeVerificationLabelMessage);
        labelPrompt = findViewById(R.id.codeVerificationLabelPrompt);

        textBoxCode = findViewById(R.id.codeVerificationTextBoxCode);

        buttonResend = findViewById(R.id.codeVerificationButtonResend);
        buttonResend.setOnClickListener((View v) -> resend());

        resendCountdown = new CodeVerificationCountdownHandler(buttonResend);

        Button buttonAdvance = findViewById(R.id.codeVerificationButtonAdvance);
        buttonAdvance.setText(Tr.trans("OK"));
        buttonAdvance.setOnClickListener((View v) -> verifyCode());
        LayoutHelper.layoutAdvanceButton(buttonAdvance, true);
    }

    private void processResponse() {
        // With no stored response there is nothing to show or to verify against, so the screen
        // reports a failure and closes at once.
        if (sendVerificationCodeResponse == null) {
            ToolsCore.operationFailed();
            finish();
            return;
        }

        LayoutBuilder.initDefaultLabel(labelMessage, sendVerificationCodeResponse.data.message);
        LayoutBuilder.initDefaultLabel(labelPrompt, Tr.trans("Please enter verification code:"));

        // When resending is allowed, the button is shown but disabled and the countdown is started
        // with the server's seconds value; otherwise the countdown is cancelled and the button is
        // hidden entirely.
        if (sendVerificationCodeResponse.data.can_resend == 1) {
            resendCountdown.startCountdown(sendVerificationCodeResponse.data.seconds);

            LayoutBuilder.setDefaultButtonShape(buttonResend, false);

            buttonResend.setEnabled(false);
            buttonResend.setVisibility(View.VISIBLE);
        } else {
            // Stopping here matters when this runs again after a resend whose response no longer
            // allows resending, so an earlier countdown does not keep running.
            resendCountdown.stopCountdown();
            buttonResend.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Guards against the handler never having been created; stopping it keeps the countdown
        // from touching the button after the activity is gone.
        if (resendCountdown != null) {
            resendCountdown.stopCountdown();
        }
        super.onDestroy();
    }

    private void verifyCode() {
        String code = textBoxCode.getText().toString();

        // An empty code sends nothing and only moves focus back to the input.
        if (ToolsCore.isNullOrEmpty(code)) {
            textBoxCode.requestFocus();
            return;
        }

        HashMap<String, String> data = new HashMap<>();
        data.put("auto_login", "0");
        data.put("email_or_mobile", sendVerificationCodeResponse.data.identity);
        data.put("verification_code", code);

        // Action 0 asks the server for registration settings and action 1 for password recovery;
        // any other value sends neither flag.
        if (afterVerificationAction == 0) {
            data.put("get_registration_settings", "1");
        } else if (afterVerificationAction == 1) {
            data.put("recover_password", "1");
        }

        activeToken = NetworkClass.sendRequestSimple(this, "verify_code", data);
    }

    private void resend() {
        HashMap<String, String> data = new HashMap<>();
        // Only the contact fields present in the stored response are sent, while the three flags
        // are echoed back as strings, e.g. new_customer 1 becomes "1".
        if (sendVerificationCodeResponse.data.email != null) {
            data.put("email", sendVerificationCodeResponse.data.email);
        }
        if (sendVerificationCodeResponse.data.mobile != null) {
            data.put("mobile", sendVerificationCodeResponse.data.mobile);
        }
        if (sendVerificationCodeResponse.data.identity != null) {
            data.put("email_or_mobile", sendVerificationCodeResponse.data.identity);
        }
        data.put("auto_login", "0");
        data.put("can_ignore_verification", "0");
        data.put("new_customer", String.valueOf(sendVerificationCodeResponse.data.new_customer));
        data.put("recover_password", String.valueOf(sendVerificationCodeResponse.data.recover_password));
        data.put("get_registration_settings", String.valueOf(sendVerificationCodeResponse.data.get_registration_settings));

        activeToken = NetworkClass.sendRequestSimple(this, "send_verification_code", data);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // A response is handled only when the base class accepts it; the result is then routed by
        // the action name that was used when sending.
        if (!super.requestCompleted(success, token, action, response)) return false;

        switch (action) {
            case "send_verification_code":
                requestCompletedSendVerificationCode(response);
                break;
            case "verify_code":
                requestCompletedVerifyCode(response);
                break;
        }

        return true;
    }

    private void requestCompletedVerifyCode(String response) {
        CustomerCore.SendVerificationCodeResponse item = ToolsCore.jsonDecode(response, CustomerCore.SendVerificationCodeResponse.class);

        // Checks run in a fixed order: undecodable JSON, top-level errors, missing data, then
        // errors inside data. Only a response that passes all four is treated as success.
        if (item == null) {
            ToolsCore.operationFailed();
        } else if (item.hasError) {
            ToolsCore.displayErrors(CodeVerificationActivity.this, item.errors);
        } else if (item.data == null) {
            ToolsCore.operationFailed();
        } else if (item.data.hasError) {
            ToolsCore.displayErrors(CodeVerificationActivity.this, item.data.errors);
        } else {
            Intent intent = new Intent();

            // For action 0 the whole decoded response goes to LoginActivity through its static
            // field and the result intent stays empty; any other action puts only the message into
            // the intent.
            if (afterVerificationAction == 0) {
                LoginActivity.verifyCodeResponse = item;
            } else {
                intent.putExtra("message", item.data.message);
            }

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void requestCompletedSendVerificationCode(String response) {
        CustomerCore.SendVerificationCodeResponse item = ToolsCore.jsonDecode(response, CustomerCore.SendVerificationCodeResponse.class);

        if (item == null) {
            ToolsCore.operationFailed();
        } else if (item.hasError) {
            ToolsCore.displayErrors(CodeVerificationActivity.this, item.errors);
        } else if (item.data == null) {
            ToolsCore.operationFailed();
        } else if (item.data.hasError) {
            ToolsCore.displayErrors(CodeVerificationActivity.this, item.data.errors);
        } else {
            // The new response becomes the shared state, so later verify and resend calls use its
            // identity and flags.
            sendVerificationCodeResponse = item;
            processResponse();
        }
    }
}
