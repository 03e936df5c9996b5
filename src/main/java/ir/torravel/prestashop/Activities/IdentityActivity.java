/*
 * Lets a signed-in customer edit their gender, names and newsletter and partner-offer choices,
 * prefilled from the cookie's customer record. The layout also holds password, confirmation and
 * sponsor fields, which are hidden here. Gender, newsletter and opt-in appear only when the
 * configuration enables them. Pressing Update posts the fields as an update_customer request. An
 * error-free reply updates the stored cookie, shows the server message and finishes with
 * RESULT_OK.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

public class IdentityActivity extends RequestSupportActivity {
    /**
     * Title for the toolbar or breadcrumb, read in onCreate; it must be set before launch.
     */
    public static String title;

    /**
     * Parallel to the spinner entries: index i holds the id_gender of spinner item i. It is filled
     * by createGenders and read by getIdGender.
     */
    private ArrayList<Integer> mapGenders = new ArrayList<>();
    private Typeface typeface = null;

    private TextView labelIdentityHeading;
    private TextView labelTitle;
    private View spinnerGenderContainer;
    private Spinner spinnerGender;
    private TextView labelFirstName;
    private EditText textBoxFirstName;
    private TextView labelLastName;
    private EditText textBoxLastName;
    private CheckBox checkBoxNewsletter;
    private CheckBox checkBoxOptin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The form is prefilled from the cookie's customer, so without a cookie the activity
        // closes before any layout is set.
        if (G.isCookieNull()) {
            finish();
            return;
        }

        LayoutBuilder.setLayoutDirection(this);

        if (G.isCustomApp()) {
            setContentView(R.layout.activity_identity_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, title);

            setBreadCrumbImageForAccountOption("identity");
        } else {
            setContentView(R.layout.activity_identity);
            LayoutBuilder.setToolbarTitle(this, title);
        }

        // Loaded before initFields, because processLabels applies it to both checkboxes.
        typeface = LayoutBuilder.getFont(this);
        initViews();
        initFields();
    }

    private void initViews() {
        View labelPassword = findViewById(R.id.identityLabelPassword);
        View textBoxPassword = findViewById(R.id.identityTextBoxPassword);
        View labelConfirm = findViewById(R.id.identityLabelConfirm);
        View textBoxConfirm = findViewById(R.id.identityTextBoxConfirm);
        View labelSponsor = findViewById(R.id.referralLabelSponsorCode);
        View textBoxSponsor = findViewById(R.id.referralTextBoxSponsorCode);

        // Hidden because this screen edits only identity fields, not the password or sponsor code.
        labelPassword.setVisibility(View.GONE);
        textBoxPassword.setVisibility(View.GONE);
        labelConfirm.setVisibility(View.GONE);
        textBoxConfirm.setVisibility(View.GONE);
        labelSponsor.setVisibility(View.GONE);
        textBoxSponsor.setVisibility(View.GONE);

        labelIdentityHeading = findViewById(R.id.identityLabelHeading);
        labelTitle = findViewById(R.id.identityLabelTitle);
        spinnerGenderContainer = findViewById(R.id.identitySpinnerGenderContainer);
        spinnerGender = findViewById(R.id.identitySpinnerGender);
        labelFirstName = findViewById(R.id.identityLabelFirstName);
        textBoxFirstName = findViewById(R.id.identityTextBoxFirstName);
        labelLastName = findViewById(R.id.identityLabelLastName);
        textBoxLastName = findViewById(R.id.identityTextBoxLastName);
        checkBoxNewsletter = findViewById(R.id.identityCheckBoxNewsletter);
        checkBoxOptin = findViewById(R.id.identityCheckBoxOptin);
        Button buttonAdvance = findViewById(R.id.createAccountButtonAdvance);

        buttonAdvance.setText(Tr.trans("Update"));
        buttonAdvance.setOnClickListener(view -> update());

        LayoutHelper.layoutAdvanceButton(buttonAdvance, true);
    }

    private void initFields() {
        // genders
        if (G.getConfiguration().genders != null && G.getConfiguration().genders.size() > 0) {
            createGenders();
        } else {
            labelTitle.setVisibility(View.GONE);
            spinnerGenderContainer.setVisibility(View.GONE);
        }

        textBoxFirstName.setText(G.getCookie().customer.firstname);
        textBoxLastName.setText(G.getCookie().customer.lastname);

        // checkboxes
        if (G.getConfiguration().newsletter == 1) {
            checkBoxNewsletter.setChecked(G.getCookie().customer.newsletter == 1);
        } else {
            checkBoxNewsletter.setVisibility(View.GONE);
        }
        if (G.getConfiguration().optin == 1) {
            checkBoxOptin.setChecked(G.getCookie().customer.optin == 1);
        } else {
            checkBoxOptin.setVisibility(View.GONE);
        }

        processLabels();
    }

    private void createGenders() {
        ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this);

        // Stays -1 when the stored id_gender matches no configured gender; the spinner then keeps
        // its default selection. If several genders match, the last one wins.
        int selectedIndex = -1;
        for (int i = 0; i < G.getConfiguration().genders.size(); i++) {
            CustomerCore.Gender gender = G.getConfiguration().genders.get(i);

            adapter.add(gender.name);
            mapGenders.add(gender.id_gender);

            if (gender.id_gender == G.getCookie().customer.id_gender) {
                selectedIndex = i;
            }
        }

        spinnerGender.setAdapter(adapter);
        if (selectedIndex > -1) {
            spinnerGender.setSelection(selectedIndex);
        }
    }
    private void processLabels() {
        LayoutBuilder.initHeadingLabel(labelIdentityHeading, Tr.trans("Your personal information"));
        LayoutBuilder.initDefaultLabel(labelTitle, Tr.trans("Title"));
        LayoutBuilder.initDefaultLabel(labelFirstName, Tr.trans("First name"));
        LayoutBuilder.initDefaultLabel(labelLastName, Tr.trans("Last name"));

        checkBoxNewsletter.setText(Tr.trans("Sign up for our newsletter!"));
        checkBoxNewsletter.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        checkBoxNewsletter.setTypeface(typeface);

        checkBoxOptin.setText(Tr.trans("Receive special offers from our partners!"));
        checkBoxOptin.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        checkBoxOptin.setTypeface(typeface);
    }

    private int getIdGender() {
        // With no genders configured, the spinner has no adapter and reports -1, so 0 is returned.
        if (spinnerGender.getSelectedItemPosition() > -1) {
            return mapGenders.get(spinnerGender.getSelectedItemPosition());
        } else {
            return 0;
        }
    }

    private void update() {
        HashMap<String, String> postData = new HashMap<>();
        // id_gender is always sent, as 0 when no spinner item is selected.
        postData.put("id_gender", String.valueOf(getIdGender()));
        postData.put("firstname", textBoxFirstName.getText().toString());
        postData.put("lastname", textBoxLastName.getText().toString());

        if (G.getConfiguration().newsletter == 1) {
            postData.put("newsletter", checkBoxNewsletter.isChecked() ? "1" : "0");
        }
        if (G.getConfiguration().optin == 1) {
            postData.put("optin", checkBoxOptin.isChecked() ? "1" : "0");
        }

        // The reply arrives in requestCompleted under the same action name.
        activeToken = NetworkClass.sendRequestSimple(this, "update_customer", postData);
    }

    // completed
    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // The base class checks the reply first; a false result stops handling here.
        if (!super.requestCompleted(success, token, action, response)) return false;

        if ("update_customer".equals(action)) {
            requestCompletedUpdateCustomer(response);
        }

        return true;
    }
    /**
     * Checks for errors at two levels, outer response then data; a null at either level is
     * reported as a generic failure.
     */
    private void requestCompletedUpdateCustomer(String jsonString) {
        CustomerCore.RegisterCustomerResponse response = ToolsCore.jsonDecode(jsonString, CustomerCore.RegisterCustomerResponse.class);

        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (response.data == null) {
            ToolsCore.operationFailed();
        } else if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
        } else {
            // Stores the updated customer before finishing, so a later visit prefills the new
            // values. RESULT_OK then tells the caller the update succeeded.
            CookieCore.update(response);

            ToolsCore.displayInfo(response.data.message);
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
