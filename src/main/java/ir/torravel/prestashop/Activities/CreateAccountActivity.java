/*
 * Builds and submits a customer registration form whose fields are driven by two responses that
 * sit in static fields before the screen opens. The send-code response fixes the identity type and
 * the email and mobile already given. The verify-code response carries the shop's genders,
 * countries and the flags for which fields to show. onCreate picks a layout, initViews binds every
 * view, and processResponse shows or hides the address, tax, newsletter, opt-in, referral and
 * password-confirmation parts, while the country and state spinners cascade through countryChanged
 * and stateChanged. register gathers the visible values into a map and sends a register_customer
 * request, and requestCompletedRegisterCustomer stores the new session in the cookie and closes
 * the screen with RESULT_OK.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

/**
 * Results of network requests arrive through the inherited requestCompleted callback, which this
 * class overrides to pick out the register_customer reply.
 */
public class CreateAccountActivity extends RequestSupportActivity
{
    /**
     * Response of the send-code step, read in onCreate through processResponse, so it must be
     * assigned before this activity is created; its identity type decides which contact values are
     * sent and whether the mobile box is shown.
     */
    static CustomerCore.SendVerificationCodeResponse sendVerificationCodeResponse = null;
    /**
     * Response of the verify-code step; the genders, countries, field flags and referral defaults
     * read by this screen all come from its data, and processResponse closes the screen when it is
     * null.
     */
    static CustomerCore.SendVerificationCodeResponse verifyCodeResponse = null;
    //--------------------------------------------------------------------------------------------------------------

    private TextView labelIdentityHeading;
    private TextView labelTitle, labelFirstName, labelLastName, labelPassword, labelConfirm, labelPhoneMobile;
    private View spinnerGenderContainer;
    private Spinner spinnerGender;
    private EditText textBoxFirstName, textBoxLastName, textBoxPassword, textBoxConfirm, textBoxPhoneMobile;
    private CheckBox checkBoxNewsletter, checkBoxOptin;
    private LinearLayout addressContainer;
    private TextView labelAddressHeading, labelAddress1, labelPostCode, labelCountry, labelState, labelCity, labelPhone, labelOther, labelAlias;
    private View spinnerCountryContainer, spinnerStateContainer, spinnerCityContainer;
    private Spinner spinnerCountry, spinnerState, spinnerCity;
    private EditText textBoxAddress1, textBoxPostCode, textBoxCity, textBoxPhone, textBoxOther, textBoxAlias;
    private LinearLayout taxContainer;
    private TextView labelTaxHeading, labelDni;
    private EditText textBoxDni;
    private TextView labelReferralSponsorCode;
    private EditText textBoxSponsorCode;
    /**
     * Font loaded in onCreate before initViews and applied to the newsletter and opt-in checkboxes
     * in processLabels; it stays null until then.
     */
    private Typeface typeface = null;
    //--------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);
        LayoutBuilder.setThemeColors(this);
        // Both layouts must carry every id looked up in initViews, because those lookups are used
        // without null checks.
        if (G.isCustomApp())
        {
            setContentView(R.layout.activity_create_account_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, Tr.trans("Register"));
        }
        else
            setContentView(R.layout.activity_create_account);
        typeface = LayoutBuilder.getFont(this);
        initViews();
        // processResponse runs last because it needs every view bound and the typeface loaded.
        processResponse();
    }
    //--------------------------------------------------------------------------------------------------------------

    private void initViews()
    {
        // register reads only the identity name boxes, so the address form's own name label and
        // box pairs are hidden rather than bound.
        View addressLabelFirstName = findViewById(R.id.addressLabelFirstName);
        View addressTextBoxFirstName = findViewById(R.id.addressTextBoxFirstName);
        View addressLabelLastName = findViewById(R.id.addressLabelLastName);
        View addressTextBoxLastName = findViewById(R.id.addressTextBoxLastName);
        addressLabelFirstName.setVisibility(View.GONE); // first and last names are in identity section
        addressTextBoxFirstName.setVisibility(View.GONE);
        addressLabelLastName.setVisibility(View.GONE);
        addressTextBoxLastName.setVisibility(View.GONE);

        labelIdentityHeading = findViewById(R.id.identityLabelHeading);
        labelTitle = findViewById(R.id.identityLabelTitle);
        spinnerGenderContainer = findViewById(R.id.identitySpinnerGenderContainer);
        spinnerGender = findViewById(R.id.identitySpinnerGender);
        labelFirstName = findViewById(R.id.identityLabelFirstName);
        textBoxFirstName = findViewById(R.id.identityTextBoxFirstName);
        labelLastName = findViewById(R.id.identityLabelLastName);
        textBoxLastName = findViewById(R.id.identityTextBoxLastName);
        labelPassword = findViewById(R.id.identityLabelPassword);
        textBoxPassword = findViewById(R.id.identityTextBoxPassword);
        labelConfirm = findViewById(R.id.identityLabelConfirm);
        textBoxConfirm = findViewById(R.id.identityTextBoxConfirm);
        checkBoxNewsletter = findViewById(R.id.identityCheckBoxNewsletter);
        checkBoxOptin = findViewById(R.id.identityCheckBoxOptin);

        addressContainer = findViewById(R.id.createAccountAddressContainer);
        labelAddressHeading = findViewById(R.id.addressLabelHeading);
        labelAddress1 = findViewById(R.id.addressLabelAddress1);
        textBoxAddress1 = findViewById(R.id.addressTextBoxAddress1);
        labelPostCode = findViewById(R.id.addressLabelPostCode);
        textBoxPostCode = findViewById(R.id.addressTextBoxPostCode);
        labelCountry = findViewById(R.id.addressLabelCountry);
        spinnerCountry = findViewById(R.id.addressSpinnerCountry);
        spinnerCountryContainer = findViewById(R.id.addressSpinnerCountryContainer);
        labelState = findViewById(R.id.addressLabelState);
        spinnerState = findViewById(R.id.addressSpinnerState);
        spinnerStateContainer = findViewById(R.id.addressSpinnerStateContainer);
        labelCity = findViewById(R.id.addressLabelCity);
        textBoxCity = findViewById(R.id.addressTextBoxCity);
        spinnerCity = findViewById(R.id.addressSpinnerCity);
        spinnerCityContainer = findViewById(R.id.addressSpinnerCityContainer);
        labelPhone = findViewById(R.id.addressLabelPhone);
        textBoxPhone = findViewById(R.id.addressTextBoxPhone);
        labelPhoneMobile = findViewById(R.id.addressLabelPhoneMobile);
        textBoxPhoneMobile = findViewById(R.id.addressTextBoxPhoneMobile);
        labelOther = findViewById(R.id.addressLabelOther);
        textBoxOther = findViewById(R.id.addressTextBoxOther);
        labelAlias = findViewById(R.id.addressLabelAlias);
        textBoxAlias = findViewById(R.id.addressTextBoxAlias);

        taxContainer = findViewById(R.id.taxContainer);
        labelTaxHeading = findViewById(R.id.taxLabelHeading);
        labelDni = findViewById(R.id.taxLabelDni);
        textBoxDni = findViewById(R.id.taxTextBoxDni);

        labelReferralSponsorCode = findViewById(R.id.referralLabelSponsorCode);
        textBoxSponsorCode = findViewById(R.id.referralTextBoxSponsorCode);

        Button buttonAdvance = findViewById(R.id.createAccountButtonAdvance);
        buttonAdvance.setText(Tr.trans("Register"));
        // A click goes straight to register, which checks only the password confirmation before
        // sending.
        buttonAdvance.setOnClickListener(v -> register());
        LayoutHelper.layoutAdvanceButton(buttonAdvance, true);

        // These hints are set for every run, even when processResponse later hides the address
        // section.
        textBoxAddress1.setHint(Tr.trans("Street name, number"));
        textBoxPhone.setHint(Tr.trans("02100000000"));
        textBoxPhoneMobile.setHint(Tr.trans("09120000000"));
    }
    //--------------------------------------------------------------------------------------------------------------

    private void processResponse()
    {
        // Without both responses the form cannot be built, so the screen reports failure and
        // closes before any field flag is read.
        if (sendVerificationCodeResponse == null || verifyCodeResponse == null)
        {
            ToolsCore.operationFailed();
            finish();
            return;
        }
        // A register_address of 1 collects an address with the account; any other value hides the
        // address and tax sections, and register then sends no address keys.
        if (verifyCodeResponse.data.register_address == 1)
        {
            processAddress();
            processLabels(true);
        }
        else
        {
            addressContainer.setVisibility(View.GONE);
            taxContainer.setVisibility(View.GONE);
            processLabels(false);
        }
        // The alias is prefilled even when the address section is hidden; register sends it only
        // when register_address and need_alias are both 1.
        textBoxAlias.setText(Tr.trans("My address"));
    }
    //--------------------------------------------------------------------------------------------------------------

    private void createGenders()
    {
        // The adapter keeps the order of the genders list, which lets getGender map a spinner
        // position straight back to a list index.
        ArrayAdapter<String> gendersAdapter = LayoutBuilder.getStringArrayAdapter(this);
        for (int i=0; i<verifyCodeResponse.data.genders.size(); ++i)
        {
            CustomerCore.Gender gender = verifyCodeResponse.data.genders.get(i);
            gendersAdapter.add(gender.name);
        }
        spinnerGender.setAdapter(gendersAdapter);
    }
    //--------------------------------------------------------------------------------------------------------------

    private void processAddress()
    {
        // When countries is null or empty nothing is bound to the country spinner, so getCountry
        // returns null and register sends no id_country, postcode, state or dni.
        if (verifyCodeResponse.data.countries != null && verifyCodeResponse.data.countries.size() > 0)
        {
            ArrayAdapter<String> countriesAdapter = LayoutBuilder.getStringArrayAdapter(this);
            // Example: countries with ids 5, 9 and 12 and default 9 select index 1; with no match
            // the index stays 0, and if several match the last one wins.
            int selectedCountryIndex = 0;
            for (int i=0; i<verifyCodeResponse.data.countries.size(); ++i)
            {
                AddressCore.Country country = verifyCodeResponse.data.countries.get(i);
                countriesAdapter.add(country.name);

                if (country.id_country == verifyCodeResponse.data.id_country_default)
                    selectedCountryIndex = i;
            }
            spinnerCountry.setAdapter(countriesAdapter);
            spinnerCountry.setSelection(selectedCountryIndex);
            // Called directly because the selection above is made before any listener is attached,
            // and with a single country no listener is attached at all, so this call is the only
            // setup of the state, city, zip and tax views for it.
            countryChanged();

            // A lone country cannot be changed, so its label and spinner are hidden while its
            // values still drive the rest of the form.
            if (verifyCodeResponse.data.countries.size() == 1)
            {
                labelCountry.setVisibility(View.GONE);
                spinnerCountryContainer.setVisibility(View.GONE);
            }
            else
                spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { countryChanged(); }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { countryChanged(); }
                });
        }

        // This listener is the only caller of stateChanged, so the city spinner is filled only
        // through changes of the state selection.
        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { stateChanged(); }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { stateChanged(); }
        });
    }
    //--------------------------------------------------------------------------------------------------------------

    private void processLabels(boolean _withAddress)
    {
        // _withAddress false skips the address and tax labels, because processResponse has already
        // hidden those containers in that case.
        LayoutBuilder.initHeadingLabel(labelIdentityHeading, Tr.trans("Your personal information"));
        // With no genders the title row is hidden and getGender returns null, so register sends no
        // id_gender.
        if (verifyCodeResponse.data.genders != null && verifyCodeResponse.data.genders.size() > 0)
        {
            LayoutBuilder.initDefaultLabel(labelTitle, Tr.trans("Title"));
            createGenders();
        }
        else
        {
            labelTitle.setVisibility(View.GONE);
            spinnerGenderContainer.setVisibility(View.GONE);
        }
        LayoutBuilder.initDefaultLabel(labelFirstName, Tr.trans("First name"));
        LayoutBuilder.initDefaultLabel(labelLastName, Tr.trans("Last name"));
        LayoutBuilder.initDefaultLabel(labelPassword, Tr.trans("Password"));
        // With confirmation ignored the second box is hidden and the password box's transformation
        // method is cleared, which removes masking so the typed password stays visible; register
        // then skips the equality check.
        if (verifyCodeResponse.data.ignore_password_confirmation == 1)
        {
            labelConfirm.setVisibility(View.GONE);
            textBoxConfirm.setVisibility(View.GONE);
            textBoxPassword.setTransformationMethod(null);
        }
        else
            LayoutBuilder.initDefaultLabel(labelConfirm, Tr.trans("Confirmation"));

        // Types 1 and 2 hide the mobile box; register then takes phone_mobile from the send-code
        // response, because its switch reads the typed box only for type 0.
        int identityType = sendVerificationCodeResponse.data.getIdentityType();
        if (identityType == 1 || identityType == 2)
        {
            labelPhoneMobile.setVisibility(View.GONE);
            textBoxPhoneMobile.setVisibility(View.GONE);
        }
        else
            LayoutBuilder.initDefaultLabel(labelPhoneMobile, Tr.trans("Mobile phone"));

        // The newsletter and optin flags decide both visibility here and whether register sends
        // the checkbox state, so the two places must stay in step.
        if (verifyCodeResponse.data.newsletter == 0)
            checkBoxNewsletter.setVisibility(View.GONE);
        else
        {
            checkBoxNewsletter.setText(Tr.trans("Sign up for our newsletter!"));
            checkBoxNewsletter.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            checkBoxNewsletter.setTypeface(typeface);
        }
        if (verifyCodeResponse.data.optin == 0)
            checkBoxOptin.setVisibility(View.GONE);
        else
        {
            checkBoxOptin.setText(Tr.trans("Receive special offers from our partners!"));
            checkBoxOptin.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            checkBoxOptin.setTypeface(typeface);
        }

        if (_withAddress)
        {
            LayoutBuilder.initHeadingLabel(labelAddressHeading, Tr.trans("Your address"));
            LayoutBuilder.initDefaultLabel(labelAddress1, Tr.trans("Address"));
            LayoutBuilder.initDefaultLabel(labelPostCode, Tr.trans("Zip/Postal Code"));
            LayoutBuilder.initDefaultLabel(labelCountry, Tr.trans("Country"));
            LayoutBuilder.initDefaultLabel(labelState, Tr.trans("State"));
            LayoutBuilder.initDefaultLabel(labelCity, Tr.trans("City"));
            // need_phone, need_other and need_alias follow one rule: 1 shows the label and box and
            // makes register send the value; any other value hides both and the key is omitted.
            if (verifyCodeResponse.data.need_phone == 1)
                LayoutBuilder.initDefaultLabel(labelPhone, Tr.trans("Home phone"));
            else
            {
                labelPhone.setVisibility(View.GONE);
                textBoxPhone.setVisibility(View.GONE);
            }
            if (verifyCodeResponse.data.need_other == 1)
                LayoutBuilder.initDefaultLabel(labelOther, Tr.trans("Other"));
            else
            {
                labelOther.setVisibility(View.GONE);
                textBoxOther.setVisibility(View.GONE);
            }
            if (verifyCodeResponse.data.need_alias == 1)
                LayoutBuilder.initDefaultLabel(labelAlias, Tr.trans("Address alias"));
            else
            {
                labelAlias.setVisibility(View.GONE);
                textBoxAlias.setVisibility(View.GONE);
            }

            // Only the tax texts are set here; countryChanged decides whether the tax container
            // shows, from the selected country's need_identification_number.
            LayoutBuilder.initHeadingLabel(labelTaxHeading, Tr.trans("Tax identification"));
            LayoutBuilder.initDefaultLabel(labelDni, Tr.trans("Identification number"));
        }

        // A referral flag of 1 shows the sponsor box, prefilled with the server's hint and default
        // text when they are not empty; register sends sponsor_code under the same flag, even when
        // the box is empty.
        if (verifyCodeResponse.data.module_referralbyphone_enabled == 1)
        {
            LayoutBuilder.initDefaultLabel(labelReferralSponsorCode, Tr.trans("Sponsor code"));
            if (!ToolsCore.isNullOrEmpty(verifyCodeResponse.data.referralbyphone_field_hint))
                textBoxSponsorCode.setHint(verifyCodeResponse.data.referralbyphone_field_hint);
            if (!ToolsCore.isNullOrEmpty(verifyCodeResponse.data.referralbyphone_field_default))
                textBoxSponsorCode.setText(verifyCodeResponse.data.referralbyphone_field_default);
        }
        else
        {
            labelReferralSponsorCode.setVisibility(View.GONE);
            textBoxSponsorCode.setVisibility(View.GONE);
        }
    }
    //--------------------------------------------------------------------------------------------------------------

    private AddressCore.Country getCountry()
    {
        // The position is negative when nothing is selected; that, a null list or a position past
        // its end all give null, which callers treat as no country.
        int index = spinnerCountry.getSelectedItemPosition();
        if (verifyCodeResponse.data.countries == null || index < 0 || index >= verifyCodeResponse.data.countries.size())
            return null;
        return verifyCodeResponse.data.countries.get(index);
    }
    //--------------------------------------------------------------------------------------------------------------

    private AddressCore.State getState()
    {
        // Resolves through getCountry, so a missing country, a country without states or a stale
        // position all give null; countryChanged fills the adapter in the order of country.states,
        // which keeps positions aligned.
        AddressCore.Country country = getCountry();
        int index = spinnerState.getSelectedItemPosition();
        if (country == null || country.states == null || index < 0 || index >= country.states.size())
            return null;
        return country.states.get(index);
    }
    //--------------------------------------------------------------------------------------------------------------

    private AddressCore.City getCity()
    {
        // Chains through getState and getCountry, so it is null whenever either level is missing;
        // positions match because stateChanged fills the adapter in the order of state.cities.
        AddressCore.State state = getState();
        int index = spinnerCity.getSelectedItemPosition();
        if (state == null || state.cities == null || index < 0 || index >= state.cities.size())
            return null;
        return state.cities.get(index);
    }
    //--------------------------------------------------------------------------------------------------------------

    private CustomerCore.Gender getGender()
    {
        // Same bounds check as getCountry, against the genders list that createGenders copied into
        // the spinner in order.
        int index = spinnerGender.getSelectedItemPosition();
        if (verifyCodeResponse.data.genders == null || index < 0 || index >= verifyCodeResponse.data.genders.size())
            return null;
        return verifyCodeResponse.data.genders.get(index);
    }
    //--------------------------------------------------------------------------------------------------------------

    private void countryChanged()
    {
        // Each of the four blocks below resets its views for the current country, so switching
        // countries hides fields a previous country showed; with no country every optional part is
        // hidden and the free-text city box is shown.
        AddressCore.Country country = getCountry();
        if (country != null && country.contains_states == 1)
        {
            ArrayAdapter<String> statesAdapter = LayoutBuilder.getStringArrayAdapter(this);
            // Selects the country's default state: states 3, 7 and 8 with id_state_default 7 land
            // on index 1, and with no match the index stays 0; a null states list leaves an empty
            // adapter.
            int index = 0;
            if (country.states != null)
                for (int i=0; i<country.states.size(); ++i)
                {
                    AddressCore.State state = country.states.get(i);
                    statesAdapter.add(state.name);
                    if (state.id_state == country.id_state_default)
                        index = i;
                }
            spinnerState.setAdapter(statesAdapter);
            spinnerState.setSelection(index);
            labelState.setVisibility(View.VISIBLE);
            spinnerStateContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            labelState.setVisibility(View.GONE);
            spinnerStateContainer.setVisibility(View.GONE);
        }

        // A contains_cities of 1 swaps the free-text city for the city spinner that stateChanged
        // fills, and register then sends state and city as ids under their own keys.
        if (country != null && country.contains_cities == 1)
        {
            textBoxCity.setVisibility(View.GONE);
            spinnerCityContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            textBoxCity.setVisibility(View.VISIBLE);
            spinnerCityContainer.setVisibility(View.GONE);
        }

        // The country's zip format doubles as the hint, and the postcode row shows only when the
        // country needs one, the same check register uses before sending postcode.
        if (country != null && country.need_zip_code == 1)
        {
            textBoxPostCode.setHint(country.zip_code_format);
            labelPostCode.setVisibility(View.VISIBLE);
            textBoxPostCode.setVisibility(View.VISIBLE);
        }
        else
        {
            labelPostCode.setVisibility(View.GONE);
            textBoxPostCode.setVisibility(View.GONE);
        }

        if (country != null && country.need_identification_number == 1)
            taxContainer.setVisibility(View.VISIBLE);
        else
            taxContainer.setVisibility(View.GONE);
    }
    //--------------------------------------------------------------------------------------------------------------

    private void stateChanged()
    {
        // The default city comes from the country, not the state, so a state whose cities lack the
        // country's id_city_default starts at index 0; with no state an empty adapter is still
        // set, clearing any earlier city list.
        AddressCore.Country country = getCountry();
        AddressCore.State state = getState();
        ArrayAdapter<String> citiesAdapter = LayoutBuilder.getStringArrayAdapter(this);
        int index = 0;
        if (state != null && state.cities != null)
            for (int i=0; i<state.cities.size(); ++i)
            {
                AddressCore.City city = state.cities.get(i);
                citiesAdapter.add(city.name);
                if (country != null && city.id_city == country.id_city_default)
                    index = i;
            }
        spinnerCity.setAdapter(citiesAdapter);
        spinnerCity.setSelection(index);
    }
    //--------------------------------------------------------------------------------------------------------------

    private void register()
    {
        // Only client-side check: with confirmation required, differing texts stop registration
        // with a warning; nothing else is checked here, so empty boxes are sent as empty strings.
        if (verifyCodeResponse.data.ignore_password_confirmation == 0 && !textBoxPassword.getText().toString().equals(textBoxConfirm.getText().toString()))
        {
            ToolsCore.displayWarning(Tr.trans("Password and confirmation are not equal."));
            return;
        }

        // Every value in the map is a string, so ids go through String.valueOf and flags are
        // written as 1 or 0.
        HashMap<String, String> params = new HashMap<>();
        params.put("firstname", textBoxFirstName.getText().toString());
        params.put("lastname", textBoxLastName.getText().toString());
        params.put("passwd", textBoxPassword.getText().toString());

        CustomerCore.Gender gender = getGender();
        if (gender != null)
            params.put("id_gender", String.valueOf(gender.id_gender));
        if (verifyCodeResponse.data.module_referralbyphone_enabled == 1)
            params.put("sponsor_code", textBoxSponsorCode.getText().toString());

        if (verifyCodeResponse.data.newsletter == 1)
            params.put("newsletter", checkBoxNewsletter.isChecked() ? "1" : "0");
        if (verifyCodeResponse.data.optin == 1)
            params.put("optin", checkBoxOptin.isChecked() ? "1" : "0");

        // The contact values come from the send-code step, not from boxes on this screen: type 0
        // sends only email, type 1 only mobile, and any other type adds dual_field_registration.
        int identityType = sendVerificationCodeResponse.data.getIdentityType();
        switch (identityType)
        {
            case 0:
                params.put("email", sendVerificationCodeResponse.data.email);
                break;

            case 1:
                params.put("mobile", sendVerificationCodeResponse.data.mobile);
                break;

            default: // both e-mail and mobile
                params.put("email", sendVerificationCodeResponse.data.email);
                params.put("mobile", sendVerificationCodeResponse.data.mobile);
                params.put("dual_field_registration", "1");
                break;
        }

        if (verifyCodeResponse.data.register_address == 1)
        {
            params.put("register_address", "1");
            params.put("address1", textBoxAddress1.getText().toString());
            if (verifyCodeResponse.data.need_phone == 1)
                params.put("phone", textBoxPhone.getText().toString());

            // The country-dependent keys below use the same flags countryChanged used to show the
            // fields, so only values the user could see are sent.
            AddressCore.Country country = getCountry();
            if (country != null)
                params.put("id_country", String.valueOf(country.id_country));
            if (country != null && country.need_zip_code == 1)
                params.put("postcode", textBoxPostCode.getText().toString());
            // With city lists, the city name is the country's city_default and the chosen state
            // and city go as ids; a missing selection is sent as 0, so no state gives
            // id_state_prestacart 0.
            if (country != null && country.contains_cities == 1)
            {
                params.put("city", country.city_default);
                AddressCore.State state = getState();
                params.put("id_state_prestacart", String.valueOf(state == null ? 0 : state.id_state));
                AddressCore.City city = getCity();
                params.put("id_city_prestacart", String.valueOf(city == null ? 0 : city.id_city));
            }
            else
            {
                // Without city lists the typed city is sent, plus id_state only when the country
                // has states.
                if (country != null && country.contains_states == 1)
                {
                    AddressCore.State state = getState();
                    params.put("id_state", String.valueOf(state == null ? 0 : state.id_state));
                }
                params.put("city", textBoxCity.getText().toString());
            }

            // Type 0 takes the mobile typed on this screen; every other type reuses the mobile
            // from the send-code response, whose box processLabels hid for types 1 and 2.
            switch (sendVerificationCodeResponse.data.getIdentityType())
            {
                case 0:
                    params.put("phone_mobile", textBoxPhoneMobile.getText().toString());
                    break;

                default:
                    params.put("phone_mobile", sendVerificationCodeResponse.data.mobile);
                    break;
            }

            if (verifyCodeResponse.data.need_other == 1)
                params.put("other", textBoxOther.getText().toString());
            if (verifyCodeResponse.data.need_alias == 1)
                params.put("alias", textBoxAlias.getText().toString());

            // dni is sent under the same condition that made countryChanged show the tax
            // container.
            if (country != null && country.need_identification_number == 1)
                params.put("dni", textBoxDni.getText().toString());
        }

        // Stored credentials are cleared and saved before the request goes out, so after a failed
        // registration the cookie holds no email or password; the success handler writes the new
        // ones.
        CookieCore.Cookie cookie =  G.getCookie();
        cookie.email = null;
        cookie.password = null;
        cookie.write();
        // The token is kept in activeToken, a field of the base class, and the reply comes back
        // through requestCompleted with action register_customer.
        activeToken = NetworkClass.sendRequestSimple(this, "register_customer", params);
    }
    //--------------------------------------------------------------------------------------------------------------

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response)
    {
        // When the base class returns false the reply is not handled here and false is passed on;
        // replies for other actions are accepted but ignored.
        if (!super.requestCompleted(success, token, action, response))
            return false;
        if ("register_customer".equals(action))
            requestCompletedRegisterCustomer(response);
        return true;
    }
    //--------------------------------------------------------------------------------------------------------------

    private void requestCompletedRegisterCustomer(String response)
    {
        // Errors are checked at two levels, the outer response and then its data; a failed decode
        // or null data shows a generic failure, while an error flag shows the server's error list
        // and keeps the screen open.
        CustomerCore.RegisterCustomerResponse registerResponse = ToolsCore.jsonDecode(response, CustomerCore.RegisterCustomerResponse.class);
        if (registerResponse == null)
            ToolsCore.operationFailed();
        else if (registerResponse.hasError)
            ToolsCore.displayErrors(this, registerResponse.errors);
        else if (registerResponse.data == null)
            ToolsCore.operationFailed();
        else if (registerResponse.data.hasError)
            ToolsCore.displayErrors(this, registerResponse.data.errors);
        else
        {
            // The account options and icon in the shared configuration are replaced before the
            // cookie update, so the configuration reflects the new account.
            G.getConfiguration().account_options = registerResponse.data.account_options;
            G.getConfiguration().account_icon = registerResponse.data.account_icon;
            CookieCore.update(registerResponse);

            CookieCore.Cookie cookie = G.getCookie();
            // The single id_address in the reply is used as both the delivery and the invoice
            // address.
            cookie.user_preferences.id_address_delivery = registerResponse.data.id_address;
            cookie.user_preferences.id_address_invoice = registerResponse.data.id_address;
            cookie.email = registerResponse.data.email;
            // The password comes from the box, since the reply carries only the email, and the
            // cookie is then saved with both.
            cookie.password = textBoxPassword.getText().toString();
            cookie.write();

            ToolsCore.displayInfo(registerResponse.data.message);
            // RESULT_OK with an empty intent tells the calling screen that registration succeeded.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
    //--------------------------------------------------------------------------------------------------------------
}
