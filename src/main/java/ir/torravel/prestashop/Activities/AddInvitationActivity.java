/*
 * Collects a friend's first name, last name and email-or-mobile and sends them as an
 * add_referralbyphone request. Titles and some labels come from the static data, which the
 * launching code must set before starting this activity. A successful reply is returned to the
 * caller as JSON in the "data" extra with RESULT_OK, and the screen finishes; errors are shown and
 * the screen stays open.
 */
package ir.torravel.prestashop.Activities;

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
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.ReferralbyphoneCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class AddInvitationActivity extends RequestSupportActivity {
    /**
     * Set by the launching code before starting this activity; it supplies translations and the
     * identity label and is read for the activity's whole life.
     */
    static ReferralbyphoneCore.GetReferralbyphoneData data;

    private TextView labelFirstName;
    private TextView labelLastName;
    private TextView labelIdentity;
    private EditText textBoxFirstName;
    private EditText textBoxLastName;
    private EditText textBoxIdentity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without data there is nothing to translate or label, so the activity closes before
        // inflating any layout.
        if (data == null) {
            finish();
            return;
        }
        LayoutBuilder.setLayoutDirection(this);
        // The title is translated through the server data rather than Tr, unlike the name labels
        // below.
        String title = data.translate("Invite a friend");
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_add_invitation_custom);
            this.initViewsCustom(BaseActivity.CustomActivityType.Other, title);
        } else {
            setContentView(R.layout.activity_add_invitation);
            LayoutBuilder.setToolbarTitle(this, title);

        }
        // initViews runs after either layout is inflated, so both layouts must contain the same
        // view ids.
        this.initViews();
        this.processData();
    }

    private void initViews(){
        labelFirstName = findViewById(R.id.addInvitationLabelFirstName);
        labelLastName = findViewById(R.id.addInvitationLabelLastName);
        labelIdentity = findViewById(R.id.addInvitationLabelIdentity);
        textBoxFirstName = findViewById(R.id.addInvitationTextBoxFirstName);
        textBoxLastName = findViewById(R.id.addInvitationTextBoxLastName);
        textBoxIdentity = findViewById(R.id.addInvitationTextBoxIdentity);
        Button buttonAdd = findViewById(R.id.addInvitationButtonAdvance);
        buttonAdd.setText(data.translate("Send invitation"));
        // Each click sends a new request; nothing here disables the button while one is pending.
        buttonAdd.setOnClickListener(v -> add());

        LayoutHelper.layoutAdvanceButton(buttonAdd, true);
    }

    private void processData(){
        LayoutBuilder.initDefaultLabel(labelFirstName, Tr.trans("First name"));
        LayoutBuilder.initDefaultLabel(labelLastName, Tr.trans("Last name"));
        // The identity label text comes from the server data, so its wording can change without
        // changes to the app.
        LayoutBuilder.initDefaultLabel(labelIdentity, data.email_or_mobile_label);
    }

    private void add(){
        HashMap<String, String> params = new HashMap<>();
        // Field values are sent exactly as typed, with no trimming or validation here; empty
        // fields are sent as empty strings.
        params.put("firstname", textBoxFirstName.getText().toString());
        params.put("lastname", textBoxLastName.getText().toString());
        params.put("email_or_mobile", textBoxIdentity.getText().toString());

        // The token is kept so the base requestCompleted can match the reply to this request.
        activeToken = NetworkClass.sendRequestSimple(this, "add_referralbyphone", params);

    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        if (!super.requestCompleted(success, token, action, response)) {
            return false;
        }
        // Only the add_referralbyphone action is handled; any other action that passes the base
        // check returns true with no effect.
        if ("add_referralbyphone".equals(action)) {
            requestCompletedAddReferralbyphone(response);
        }
        return true;
    }

    private void requestCompletedAddReferralbyphone(String jAnswer) {
        ReferralbyphoneCore.AddReferralbyphoneResponse response = ToolsCore.jsonDecode(jAnswer, ReferralbyphoneCore.AddReferralbyphoneResponse.class);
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
        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        Intent intent = new Intent();
        // response.data is encoded back to a JSON string, so the caller must decode the "data"
        // extra to read it.
        intent.putExtra("data", ToolsCore.jsonEncode(response.data));
        setResult(RESULT_OK, intent);
        finish();
    }
}
