/*
 * Lets a logged-in customer change their password. It first checks the three fields locally, then
 * sends the current and new passwords as an update_password request. On success it refreshes the
 * stored cookie, saves the new password into it, and returns RESULT_OK to the caller. The static
 * title sets the toolbar text. When there is no cookie the activity closes before any layout is
 * built.
 */
package ir.torravel.prestashop.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.SimpleResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class PasswordActivity extends RequestSupportActivity {

    /**
     * Static, so it must be set before the activity starts; it is read only in onCreate for the
     * toolbar.
     */
    static String title;

    private EditText textBoxCurrent;
    private EditText textBoxPassword;
    private EditText textBoxConfirm;
    /**
     * Captures the password as sent, so the success handler stores that value even if the text box
     * is edited while the request is in flight.
     */
    private String newPassword;

    //activity general area
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning right after finish() skips layout setup, which would otherwise run for a user
        // with no cookie.
        if (G.isCookieNull()) {
            finish();
            return;
        }

        LayoutBuilder.setLayoutDirection(this);

        if (G.isCustomApp()) {
            setContentView(R.layout.activity_update_password_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, title);
            setBreadCrumbImageForAccountOption("password");
        } else {
            setContentView(R.layout.activity_update_password);
            LayoutBuilder.setToolbarTitle(this, title);
        }

        initViews();
    }

    private void initViews() {
        // get views by id
        TextView labelCurrent = findViewById(R.id.updatePasswordLabelCurrent);
        textBoxCurrent = findViewById(R.id.updatePasswordTextBoxCurrent);
        TextView labelPassword = findViewById(R.id.updatePasswordLabelPassword);
        textBoxPassword = findViewById(R.id.updatePasswordTextBoxPassword);
        TextView labelConfirm = findViewById(R.id.updatePasswordLabelConfirm);
        textBoxConfirm = findViewById(R.id.updatePasswordTextBoxConfirm);
        Button buttonApply = findViewById(R.id.updatePasswordButtonAdvance);

        //translate and initialize views
        LayoutBuilder.initDefaultLabel(labelCurrent, Tr.trans("Current password"));
        LayoutBuilder.initDefaultLabel(labelPassword, Tr.trans("New password"));
        LayoutBuilder.initDefaultLabel(labelConfirm, Tr.trans("Confirmation"));

        buttonApply.setText(Tr.trans("Update"));
        buttonApply.setOnClickListener(v -> update());
        LayoutHelper.layoutAdvanceButton(buttonApply, true);
    }

    private void update() {
        // The checks run in order: empty current password, empty new password, then a mismatch.
        // For example, new "abc" with an empty confirmation passes the first two checks and fails
        // the third. Only the first two checks move focus.
        if (textBoxCurrent.getText().toString().equals("")) {
            ToolsCore.displayWarning(Tr.trans("Please enter your current password."));
            textBoxCurrent.requestFocus();
            return;
        }
        if (textBoxPassword.getText().toString().equals("")) {
            ToolsCore.displayWarning(Tr.trans("Please enter new password."));
            textBoxPassword.requestFocus();
            return;
        }
        if (!textBoxPassword.getText().toString().equals(textBoxConfirm.getText().toString())) {
            ToolsCore.displayWarning(Tr.trans("Password and confirmation are not equal."));
            return;
        }
        //do the send
        newPassword = textBoxPassword.getText().toString();
        HashMap<String, String> parameters = new HashMap<>();
        // The current password travels as passwd and the new one as new_passwd.
        parameters.put("passwd", textBoxCurrent.getText().toString());
        parameters.put("new_passwd", newPassword);

        activeToken = NetworkClass.sendRequestSimple(this, "update_password", parameters);
    }

    //request complete area
    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        if (!super.requestCompleted(success, token, action, response)) return false;
        //process responses
        if ("update_password".equals(action)) {
            requestCompletedUpdatePassword(response);
        }
        //response received successfully
        return true;
    }

    private void requestCompletedUpdatePassword(String responseString) {
        //create response object from string
        SimpleResponseCore.SimpleResponse response = ToolsCore.jsonDecode(responseString, SimpleResponseCore.SimpleResponse.class);
        // A reply counts as successful only if neither the envelope nor its data is null or
        // flagged with errors; any other case shows a failure or the errors and keeps the screen
        // open.
        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (response.data == null) {
            ToolsCore.operationFailed();
        } else if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
        } else {
            // The cookie is first refreshed from the response, then its password is overwritten
            // with the sent value and written. The order matters: writing before setting the
            // password would store the old one.
            CookieCore.update(response);
            CookieCore.Cookie cookie = G.getCookie();
            cookie.password = newPassword;
            cookie.write();

            ToolsCore.displayInfo(response.data.message);
            Intent result = new Intent();
            // The result intent carries no extras; callers only learn that the update succeeded.
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }
}
