/*
 * Adds or edits a customer address. The static `response` (country lists and default values) must
 * be set before this screen starts, and the static `address` is set when editing and null when
 * adding. `onCreate` sets the title and layout, `initViews` binds the widgets, and
 * `processResponse` fills the country spinner, the labels and the text fields. The selected
 * country decides whether a state spinner, a city spinner or a city text box, a postcode field and
 * a tax section appear. A state selection refills the city spinner. `saveAddress` builds the
 * parameters from the selected country's flags and posts `register_address`, and on success the
 * raw reply is returned to the caller.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class AddressEditActivity extends RequestSupportActivity {
    /**
     * Shared country, state and city data plus default names. A null value makes `onCreate` finish
     * before any layout is set.
     */
    static AddressCore.GetAddressesResponse response;
    /**
     * Null means a new address is being added. Otherwise it preselects the country, state and
     * city, fills the fields, supplies the title (its alias) and gives `saveAddress` the id to
     * update.
     */
    static AddressCore.Address address;

    private TextView labelAddressHeading;
    private TextView labelFirstName;
    private EditText textBoxFirstName;
    private TextView labelLastName;
    private EditText textBoxLastName;
    private TextView labelAddress1;
    private EditText textBoxAddress1;
    private TextView labelPostCode;
    private EditText textBoxPostCode;
    private TextView labelCountry;
    private Spinner spinnerCountry;
    private View spinnerCountryContainer;
    private TextView labelState;
    private Spinner spinnerState;
    private View spinnerStateContainer;
    private TextView labelCity;
    private EditText textBoxCity;
    private Spinner spinnerCity;
    private View spinnerCityContainer;
    private TextView labelPhone;
    private EditText textBoxPhone;
    private TextView labelPhoneMobile;
    private EditText textBoxPhoneMobile;
    private TextView labelOther;
    private EditText textBoxOther;
    private TextView labelAlias;
    private EditText textBoxAlias;
    private LinearLayout taxContainer;
    private TextView labelTaxHeading;
    private TextView labelDni;
    private EditText textBoxDni;
    /**
     * Kept as a field because `fillAddressFields` later sets its caption to "Add address" or
     * "Update".
     */
    private Button buttonAdvance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (response == null) {
            finish();
            return;
        }

        LayoutBuilder.setLayoutDirection(this);

        String title;
        if (address == null) {
            title = Tr.trans("Add a new address");
        } else {
            title = address.alias;
        }

        if (G.isCustomApp()) {
            setContentView(R.layout.activity_address_edit_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, title);
        } else {
            setContentView(R.layout.activity_address_edit);
            LayoutBuilder.setToolbarTitle(this, title);
        }

        initViews();
        processResponse();
    }

    private void initViews() {
        labelAddressHeading = findViewById(R.id.addressLabelHeading);
        labelFirstName = findViewById(R.id.addressLabelFirstName);
        textBoxFirstName = findViewById(R.id.addressTextBoxFirstName);
        labelLastName = findViewById(R.id.addressLabelLastName);
        textBoxLastName = findViewById(R.id.addressTextBoxLastName);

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

        buttonAdvance = findViewById(R.id.addressEditButtonAdvance);
        buttonAdvance.setOnClickListener(view -> saveAddress());

        LayoutHelper.layoutAdvanceButton(buttonAdvance, true);

        textBoxAddress1.setHint(Tr.trans("Street name, number"));
        textBoxPhone.setHint(Tr.trans("02100000000"));
        textBoxPhoneMobile.setHint(Tr.trans("09120000000"));
    }

    private void processResponse() {
        // `processAddress` fills the spinners and their dependent visibility. The labels and text
        // field contents are set afterwards and do not depend on the spinner state.
        processAddress();
        processLabels();
        fillAddressFields();
    }

    private void processAddress() {
        // Any state selection refills the city spinner through `stateChanged`, including the
        // selection that `countryChanged` sets after rebuilding the state list.
        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                stateChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                stateChanged();
            }
        });

        // If there is no country list, the spinner gets no adapter and `getCountry` returns null.
        // `countryChanged` then hides the state, postcode and tax sections and shows the city text
        // box.
        if (response.data.countries != null) {
            ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this);

            // Stays 0 when no id matches, so the first country is selected. Example: with
            // countries of ids 5 and 9 and a default of 9, the position becomes 1.
            int countryPosition = 0;
            for (int i = 0; i < response.data.countries.size(); i++) {
                AddressCore.Country country = response.data.countries.get(i);
                adapter.add(country.name);

                if (address == null) {
                    if (country.id_country == response.data.id_country_default) {
                        countryPosition = i;
                    }
                } else {
                    if (country.id_country == address.id_country) {
                        countryPosition = i;
                    }
                }
            }

            // With a single country the picker is hidden and no listener is attached. The
            // dependent fields are then set only by the explicit `countryChanged` call below.
            if (response.data.countries.size() == 1) {
                labelCountry.setVisibility(View.GONE);
                spinnerCountryContainer.setVisibility(View.GONE);
            } else {
                spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        countryChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        countryChanged();
                    }
                });
            }

            spinnerCountry.setAdapter(adapter);
            spinnerCountry.setSelection(countryPosition);
        }

        // Called directly so the dependent fields are set even when no country listener was
        // attached or there is no country list.
        countryChanged();
    }

    private void processLabels() {
        LayoutBuilder.initHeadingLabel(labelAddressHeading, Tr.trans("Your address"));

        LayoutBuilder.initDefaultLabel(labelFirstName, Tr.trans("First name"));
        LayoutBuilder.initDefaultLabel(labelLastName, Tr.trans("Last name"));
        LayoutBuilder.initDefaultLabel(labelAddress1, Tr.trans("Address"));
        LayoutBuilder.initDefaultLabel(labelCountry, Tr.trans("Country"));
        LayoutBuilder.initDefaultLabel(labelState, Tr.trans("State"));
        LayoutBuilder.initDefaultLabel(labelCity, Tr.trans("City"));
        LayoutBuilder.initDefaultLabel(labelPhone, Tr.trans("Home phone"));
        LayoutBuilder.initDefaultLabel(labelPhoneMobile, Tr.trans("Mobile phone"));
        LayoutBuilder.initDefaultLabel(labelOther, Tr.trans("Other"));
        LayoutBuilder.initDefaultLabel(labelAlias, Tr.trans("Address alias"));
        LayoutBuilder.initDefaultLabel(labelPostCode, Tr.trans("Zip/Postal Code"));

        LayoutBuilder.initHeadingLabel(labelTaxHeading, Tr.trans("Tax identification"));
        LayoutBuilder.initDefaultLabel(labelDni, Tr.trans("Identification number"));
    }

    private void fillAddressFields() {
        if (address == null) {
            buttonAdvance.setText(Tr.trans("Add address"));
            textBoxAlias.setText(Tr.trans("My address"));
            textBoxFirstName.setText(response.data.firstname);
            textBoxLastName.setText(response.data.lastname);
        } else {
            buttonAdvance.setText(Tr.trans("Update"));

            textBoxFirstName.setText(address.firstname);
            textBoxLastName.setText(address.lastname);
            textBoxAddress1.setText(address.address1);
            textBoxPostCode.setText(address.postcode);
            textBoxCity.setText(address.city);
            textBoxPhone.setText(address.phone);
            textBoxPhoneMobile.setText(address.phone_mobile);
            textBoxOther.setText(address.other);
            textBoxAlias.setText(address.alias);
            textBoxDni.setText(address.dni);
        }
    }

    /**
     * Spinner positions match list indexes because the adapter was filled from `countries` in the
     * same order. Returns null when there is no list, when nothing is selected (position -1) or
     * when the position is out of range.
     */
    private AddressCore.Country getCountry() {
        int selectedPosition = spinnerCountry.getSelectedItemPosition();

        if (response.data.countries != null &&
                selectedPosition >= 0 &&
                selectedPosition < response.data.countries.size()) {
            return response.data.countries.get(selectedPosition);
        } else {
            return null;
        }
    }

    /**
     * Indexes the current country's `states` list, which `countryChanged` loaded into the state
     * spinner in order. Null if the country, its list or a valid selection is missing.
     */
    private AddressCore.State getState() {
        AddressCore.Country country = getCountry();
        int selectedPosition = spinnerState.getSelectedItemPosition();

        if (country != null &&
                country.states != null &&
                selectedPosition >= 0 &&
                selectedPosition < country.states.size()) {
            return country.states.get(selectedPosition);
        } else {
            return null;
        }
    }

    /**
     * Indexes the selected state's `cities` list, matching the order `stateChanged` used. Null if
     * there is no state, list or valid selection.
     */
    private AddressCore.City getCity() {
        AddressCore.State state = getState();
        int selectedPosition = spinnerCity.getSelectedItemPosition();

        if (state != null &&
                state.cities != null &&
                selectedPosition >= 0 &&
                selectedPosition < state.cities.size()) {
            return state.cities.get(selectedPosition);
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the state spinner for the selected country and shows or hides the state, city,
     * postcode and tax controls from that country's flags. A null country hides everything
     * optional and falls back to the city text box.
     */
    private void countryChanged() {
        AddressCore.Country country = getCountry();

        if (country != null && country.contains_states == 1) {
            ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this);
            int statePosition = 0;

            if (country.states != null) {
                for (int i = 0; i < country.states.size(); i++) {
                    AddressCore.State state = country.states.get(i);
                    adapter.add(state.name);

                    // When adding, the country's default state is preselected. When editing, the
                    // saved state is matched. In both cases the first state is used if no id
                    // matches.
                    if (address == null) {
                        if (state.id_state == country.id_state_default) {
                            statePosition = i;
                        }
                    } else {
                        // Countries with a city list match the editing address by
                        // `id_state_prestacart`, the same key `saveAddress` sends for them. Other
                        // countries match by `id_state`.
                        if (country.contains_cities == 1) {
                            if (state.id_state == address.id_state_prestacart) {
                                statePosition = i;
                            }
                        } else {
                            if (state.id_state == address.id_state) {
                                statePosition = i;
                            }
                        }
                    }
                }
            }

            spinnerState.setAdapter(adapter);
            spinnerState.setSelection(statePosition);

            labelState.setVisibility(View.VISIBLE);
            spinnerStateContainer.setVisibility(View.VISIBLE);
        } else {
            labelState.setVisibility(View.GONE);
            spinnerStateContainer.setVisibility(View.GONE);
        }

        // Countries with a city list use the city spinner, and all others use a free-text city
        // box. `saveAddress` follows the same split.
        if (country != null && country.contains_cities == 1) {
            textBoxCity.setVisibility(View.GONE);
            spinnerCityContainer.setVisibility(View.VISIBLE);
        } else {
            textBoxCity.setVisibility(View.VISIBLE);
            spinnerCityContainer.setVisibility(View.GONE);
        }

        if (country != null && country.need_zip_code == 1) {
            // The country's postcode format is shown as a hint for the expected input.
            textBoxPostCode.setHint(country.zip_code_format);

            labelPostCode.setVisibility(View.VISIBLE);
            textBoxPostCode.setVisibility(View.VISIBLE);
        } else {
            labelPostCode.setVisibility(View.GONE);
            textBoxPostCode.setVisibility(View.GONE);
        }

        // The identification number section is shown only when the country asks for it.
        // `saveAddress` sends `dni` under the same condition.
        if (country != null && country.need_identification_number == 1) {
            taxContainer.setVisibility(View.VISIBLE);
        } else {
            taxContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the city spinner for the selected state. When adding, it preselects the country's
     * default city. When editing, it preselects the address's `id_city_prestacart`. If no id
     * matches, position 0 is kept. With no state or no cities, the spinner is left empty and
     * `getCity` returns null.
     */
    private void stateChanged() {
        AddressCore.Country country = getCountry();
        AddressCore.State state = getState();
        ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this);
        int cityPosition = 0;

        if (state != null && state.cities != null) {
            for (int i = 0; i < state.cities.size(); i++) {
                AddressCore.City city = state.cities.get(i);
                adapter.add(city.name);

                if (address == null) {
                    if (country != null && city.id_city == country.id_city_default) {
                        cityPosition = i;
                    }
                } else {
                    if (city.id_city == address.id_city_prestacart) {
                        cityPosition = i;
                    }
                }
            }
        }

        spinnerCity.setAdapter(adapter);
        spinnerCity.setSelection(cityPosition);
    }

    private void saveAddress() {
        HashMap<String, String> parameters = new HashMap<>();

        // The id is sent only when editing an address that has a positive id, and it is omitted
        // when adding.
        if (address != null && address.id_address > 0) {
            parameters.put("id_address", String.valueOf(address.id_address));
        }

        parameters.put("firstname", textBoxFirstName.getText().toString());
        parameters.put("lastname", textBoxLastName.getText().toString());
        parameters.put("address1", textBoxAddress1.getText().toString());
        parameters.put("other", textBoxOther.getText().toString());
        parameters.put("alias", textBoxAlias.getText().toString());
        parameters.put("phone", textBoxPhone.getText().toString());
        parameters.put("phone_mobile", textBoxPhoneMobile.getText().toString());

        // With no country selected, no country, postcode, state or dni parameters are sent, and
        // the city comes from the text box.
        AddressCore.Country country = getCountry();

        if (country != null) {
            parameters.put("id_country", String.valueOf(country.id_country));
        }

        if (country != null && country.need_zip_code == 1) {
            parameters.put("postcode", textBoxPostCode.getText().toString());
        }

        // The city text box is hidden for these countries, so the city name comes from the saved
        // address if it is non-empty, or else from `country.city_default`. The state and city ids
        // come from the spinners, and 0 is sent when nothing is selected.
        if (country != null && country.contains_cities == 1) {
            if (address != null && !ToolsCore.isNullOrEmpty(address.city)) {
                parameters.put("city", address.city);
            } else {
                parameters.put("city", country.city_default);
            }

            AddressCore.State state = getState();
            parameters.put("id_state_prestacart", String.valueOf(state == null ? 0 : state.id_state));

            AddressCore.City city = getCity();
            parameters.put("id_city_prestacart", String.valueOf(city == null ? 0 : city.id_city));
        } else {
            // Countries without a city list send `id_state` only if they use states, and they take
            // the city name from the text box.
            if (country != null && country.contains_states == 1) {
                AddressCore.State state = getState();
                parameters.put("id_state", String.valueOf(state == null ? 0 : state.id_state));
            }

            parameters.put("city", textBoxCity.getText().toString());
        }

        if (country != null && country.need_identification_number == 1) {
            parameters.put("dni", textBoxDni.getText().toString());
        }

        // The token is stored in the inherited `activeToken` field, and the reply arrives in
        // `requestCompleted`.
        activeToken = NetworkClass.sendRequestSimple(this, "register_address", parameters);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // When the base class rejects the completion, nothing here runs.
        if (!super.requestCompleted(success, token, action, response)) {
            return false;
        }

        if ("register_address".equals(action)) {
            requestCompletedRegisterAddress(response);
        }

        return true;
    }

    private void requestCompletedRegisterAddress(String response) {
        // Checks errors on the outer reply first and then on its data. A reply that cannot be
        // decoded, or that has no data, is reported as a failed operation.
        AddressCore.RegisterAddressResponse registerAddressResponse = ToolsCore.jsonDecode(response, AddressCore.RegisterAddressResponse.class);

        if (registerAddressResponse == null) {
            ToolsCore.operationFailed();
        } else if (registerAddressResponse.hasError) {
            ToolsCore.displayErrors(this, registerAddressResponse.errors);
        } else if (registerAddressResponse.data == null) {
            ToolsCore.operationFailed();
        } else if (registerAddressResponse.data.hasError) {
            ToolsCore.displayErrors(this, registerAddressResponse.data.errors);
        } else {
            Intent resultIntent = new Intent();
            // The original JSON string is passed back unchanged rather than re-encoded from the
            // decoded object.
            resultIntent.putExtra("jsonRegisterAddressResponse", response);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }
}
