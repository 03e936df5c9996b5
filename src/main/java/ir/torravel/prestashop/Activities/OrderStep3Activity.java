/*
 * Runs the address step of checkout. It reads the address payload handed in through the static
 * response field and fills a delivery spinner and an optional invoice spinner. Addresses can be
 * added or edited in AddressEditActivity, and the chosen ids plus an order comment are posted with
 * the "set_addresses" action. The alias list, mapAddresses and response.data.addresses are kept in
 * the same order, so a spinner position leads to an address id and then to the Address object.
 * Each selection change is written to the cookie. The reply's flag decides whether step 4, 4.5 or
 * 5 opens next.
 */
package ir.torravel.prestashop.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.OrderStepActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderStep3Activity extends OrderStepActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult compares against them to decide
     * whether the returned address is appended or replaces an existing one.
     */
    private static final int ADD_ADDRESS = 1;
    private static final int EDIT_ADDRESS = 2;
    /**
     * Pixel padding for the three small buttons, computed once when the class loads.
     */
    private static final int eightDp = ToolsCore.dpToPx(8);

    /**
     * Static so the previous screen can assign the payload before starting this activity;
     * addAddress and editAddress pass the same object on to AddressEditActivity, and additions or
     * edits mutate its address list in place.
     */
    static AddressCore.GetAddressesResponse response = null;

    /**
     * Set by processResponse when the server sent no addresses; afterAddAddress clears it and
     * brings the form back.
     */
    private boolean noAddresses = false;

    private LinearLayout emptyContainer;
    private TextView emptyLabel;
    private CustomButton emptyButton;
    private ScrollView scrollView;

    private TextView labelAddressDelivery;
    private Spinner spinnerAddressDelivery;
    private TextView labelAddressDeliveryTitle;
    private TextView labelAddressDeliveryDisplay;
    private CustomButton buttonAddressDeliveryEdit;
    private TextView labelAddressInvoice;
    private Spinner spinnerAddressInvoice;
    private TextView labelAddressInvoiceTitle;
    private TextView labelAddressInvoiceDisplay;
    private CustomButton buttonAddressInvoiceEdit;
    private CheckBox checkBoxSame;

    private TextView labelStaticTop3;

    private CustomButton buttonAddNewAddress;

    private TextView labelStaticBottom3;

    private TextView labelMessage;
    private EditText textBoxMessage;
    private Button buttonAdvance;
    private CardView addressInvoiceContainer;

    /**
     * Spinner labels (address aliases), in the same order as response.data.addresses.
     */
    private ArrayList<String> addresses = new ArrayList<>();
    /**
     * Maps spinner position to id_address, e.g. aliases [Home, Work] with ids 12 and 40 give 0→12
     * and 1→40; keys stay 0..n-1 because entries are only appended at size-1.
     */
    private SparseIntArray mapAddresses = new SparseIntArray();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutBuilder.setLayoutDirection(this);

        // The custom layout also needs its toolbar set up, and the title is computed from whatever
        // response holds at this moment, falling back to the translated default.
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_order_step_3_custom);


            initViewsCustom(BaseActivity.CustomActivityType.Other, getToolbarTitle(), "order_step_3");
        } else {
            setContentView(R.layout.activity_order_step_3);
        }

        // The static field is empty after the process has been recreated, so the JSON saved in
        // onSaveInstanceState is decoded; if the static value survived it is kept and the saved
        // copy is ignored.
        if (savedInstanceState != null && response == null) {
            response = ToolsCore.jsonDecode(savedInstanceState.getString("response"), AddressCore.GetAddressesResponse.class);
        }

        // Views must be looked up before processResponse fills them.
        initViews();

        processResponse();

        // noAddresses is only known after processResponse, so the swap to the empty view has to
        // come last.
        if (noAddresses) {
            switchToEmptyView();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The whole payload is stored, including addresses added or edited during this visit,
        // since those changes live in response.data.
        outState.putString("response", ToolsCore.jsonEncode(response));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled results are ignored, so backing out of the edit screen changes nothing here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ADD_ADDRESS || requestCode == EDIT_ADDRESS) {
                // The edit screen returns the server reply as a JSON string extra; an empty or
                // undecodable value ends handling without any message.
                String jsonRegisterAddressResponse = data.getStringExtra("jsonRegisterAddressResponse");

                if (ToolsCore.isNullOrEmpty(jsonRegisterAddressResponse)) {
                    return;
                }

                AddressCore.RegisterAddressResponse registerAddressResponse = ToolsCore.jsonDecode(jsonRegisterAddressResponse, AddressCore.RegisterAddressResponse.class);

                if (registerAddressResponse == null) {
                    return;
                }

                // Both request codes return the same reply type; only the request code chooses
                // between appending and replacing.
                if (requestCode == ADD_ADDRESS) {
                    afterAddAddress(registerAddressResponse.data);
                } else {
                    afterEditAddress(registerAddressResponse.data);
                }
            }
        }
    }

    /**
     * Uses the server-supplied title_3 when it is non-empty, otherwise the translated "Address";
     * it checks for null because onCreate can call it before response exists.
     */
    private String getToolbarTitle() {
        if (response != null && response.data != null && !ToolsCore.isNullOrEmpty(response.data.title_3)) {
            return response.data.title_3;
        } else {
            return Tr.trans("Address");
        }
    }

    /**
     * Only looks up views and applies shared styling: each of the three secondary buttons gets the
     * configured foreground colour, the default shape and 8dp padding. Spinner and checkbox
     * listeners are attached later in processResponse and its helpers.
     */
    private void initViews() {
        emptyContainer = findViewById(R.id.emptyViewContainer);
        emptyLabel = findViewById(R.id.emptyViewLabel);
        emptyButton = findViewById(R.id.emptyViewButton);

        scrollView = findViewById(R.id.orderStep3ScrollView);

        labelAddressDelivery = findViewById(R.id.orderStep3LabelAddressDelivery);
        spinnerAddressDelivery = findViewById(R.id.orderStep3SpinnerAddressDelivery);
        labelAddressDeliveryTitle = findViewById(R.id.orderStep3LabelAddressDeliveryTitle);
        labelAddressDeliveryDisplay = findViewById(R.id.orderStep3LabelAddressDeliveryDisplay);

        labelStaticTop3 = findViewById(R.id.orderStep3LabelStaticTop3);

        buttonAddressDeliveryEdit = findViewById(R.id.orderStep3ButtonAddressDeliveryEdit);
        buttonAddressDeliveryEdit.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
        LayoutBuilder.setDefaultButtonShape(buttonAddressDeliveryEdit, true);
        buttonAddressDeliveryEdit.setPadding(eightDp, eightDp, eightDp, eightDp);

        labelAddressInvoice = findViewById(R.id.orderStep3LabelAddressInvoice);
        spinnerAddressInvoice = findViewById(R.id.orderStep3SpinnerAddressInvoice);
        labelAddressInvoiceTitle = findViewById(R.id.orderStep3LabelAddressInvoiceTitle);
        labelAddressInvoiceDisplay = findViewById(R.id.orderStep3LabelAddressInvoiceDisplay);

        buttonAddressInvoiceEdit = findViewById(R.id.orderStep3ButtonAddressInvoiceEdit);
        buttonAddressInvoiceEdit.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
        LayoutBuilder.setDefaultButtonShape(buttonAddressInvoiceEdit, true);
        buttonAddressInvoiceEdit.setPadding(eightDp, eightDp, eightDp, eightDp);

        checkBoxSame = findViewById(R.id.orderStep3CheckBoxSame);

        buttonAddNewAddress = findViewById(R.id.orderStep3ButtonAddNewAddress);
        buttonAddNewAddress.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
        LayoutBuilder.setDefaultButtonShape(buttonAddNewAddress, true);
        buttonAddNewAddress.setPadding(eightDp, eightDp, eightDp, eightDp);

        labelStaticBottom3 = findViewById(R.id.orderStep3LabelStaticBottom3);

        labelMessage = findViewById(R.id.orderStep3LabelMessage);
        textBoxMessage = findViewById(R.id.orderStep3TextBoxMessage);
        buttonAdvance = findViewById(R.id.orderStep3ButtonAdvance);
        // The advance button sends the selected addresses to the server.
        buttonAdvance.setOnClickListener(view -> gotoNextStep());

        addressInvoiceContainer = findViewById(R.id.orderStep3AddressInvoiceContainer);

        LayoutHelper.layoutCardViewStatic(addressInvoiceContainer);
        LayoutHelper.layoutSeparatorStatic(this, R.id.orderStep3InvoiceSeparator);
        LayoutHelper.layoutCardViewStatic(this, R.id.orderStep3AddressDeliveryContainer);
        LayoutHelper.layoutSeparatorStatic(this, R.id.orderStep3DeliverySeparator);
        LayoutHelper.layoutCardViewStatic(this, R.id.orderStep3MessageContainer);
    }

    /**
     * Hides the form and the advance button and shows a container whose button opens the
     * add-address screen; afterAddAddress reverses these three visibility changes. It reads
     * response.data, which is fine because noAddresses is only set after processResponse's null
     * check.
     */
    private void switchToEmptyView() {
        emptyButton.setText(Tr.trans("Add first address"), "\ue800");

        LayoutBuilder.setDefaultButtonShape(emptyButton, true);
        emptyButton.setOnClickListener(view -> addAddress());

        LayoutBuilder.initDefaultLabel(emptyLabel, response.data.empty_message);

        buttonAdvance.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }


    /**
     * Order matters: the alias list and map are built before either spinner gets its adapter, and
     * the invoice spinner exists before sameChanged and checkButtonAdvanceState read it.
     */
    private void processResponse() {
        setToolbarTitle(getToolbarTitle());

        // Without a payload nothing can be shown, so failure is reported and the activity
        // finishes; the return keeps later steps from dereferencing response.data.
        if (response == null) {
            ToolsCore.operationFailed();
            this.finish();

            return;
        }

        displayStatics();

        // With no addresses both spinners still get adapters, but empty ones, so their selected
        // position is -1 and the advance button stays disabled until an address is added.
        if (response.data.addresses == null || response.data.addresses.size() == 0) {
            noAddresses = true;
        } else {
            int index = 0;

            // Position i in the spinner corresponds to element i of response.data.addresses, e.g.
            // the third address gets key 2.
            for (AddressCore.Address address : response.data.addresses) {
                addresses.add(address.alias);
                mapAddresses.put(index, address.id_address);

                index++;
            }
        }

        createDeliveryAddress();

        // When invoices are off, the invoice card and the "same" checkbox are both hidden, and
        // only the delivery address gates the advance button.
        if (response.data.isInvoiceEnabled()) {
            createInvoiceAddress();

            checkBoxSame.setText(Tr.trans("Use the delivery address as the billing address."));
            checkBoxSame.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            checkBoxSame.setTypeface(LayoutBuilder.getFont(this));

            // The checkbox is restored from the cookie before its listener is attached, so
            // restoring does not write back; sameChanged is then called once by hand to apply the
            // matching visibility.
            checkBoxSame.setChecked(G.getCookie().user_preferences.same);
            checkBoxSame.setOnCheckedChangeListener((buttonView, isChecked) -> sameChanged());
            sameChanged();
        } else {
            hideInvoiceAddress();

            checkBoxSame.setVisibility(View.GONE);
        }

        // Needed for the branch without invoices, where sameChanged never runs.
        checkButtonAdvanceState();

        // Prefills the comment box with the message already saved on the order.
        createMessage(response.data.old_message);

        buttonAddNewAddress.setText(Tr.trans("Add a new address"), "\ue800");
        buttonAddNewAddress.setOnClickListener(view -> addAddress());

        buttonAdvance.setText(response.data.cart_advance_3);
        initPreInvoiceButton(response.data);
    }

    /**
     * Each optional static text is shown only when it has non-whitespace content; otherwise its
     * label is removed from the layout.
     */
    private void displayStatics() {
        if (ToolsCore.isNullOrWhiteSpace(response.data.static_top_3)) {
            labelStaticTop3.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initStaticLabel(this, labelStaticTop3, response.data.static_top_3);
        }

        if (ToolsCore.isNullOrWhiteSpace(response.data.static_bottom_3)) {
            labelStaticBottom3.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initStaticLabel(this, labelStaticBottom3, response.data.static_bottom_3);
        }
    }


    /**
     * Builds the delivery half: the edit button, the heading, the spinner with its preselection
     * and change listener, and the displayed address text.
     */
    private void createDeliveryAddress() {
        AddressCore.GetAddressesData getAddressesData = response.data;

        buttonAddressDeliveryEdit.setText(Tr.trans("Edit"), "\ue808");
        // The current spinner position is turned into an id through mapAddresses and then into an
        // Address; if no address is found, the click does nothing.
        buttonAddressDeliveryEdit.setOnClickListener(view -> {
            AddressCore.Address address = getAddressesData.GetAddress(ToolsCore.getValueFromComboBox(spinnerAddressDelivery, mapAddresses));

            if (address != null) {
                editAddress(address);
            }
        });

        // Element 0 of address_titles heads the delivery card and element 1 the invoice card.
        if (getAddressesData.address_titles != null) {
            LayoutBuilder.initDefaultLabel(labelAddressDeliveryTitle, getAddressesData.address_titles.get(0));
        }

        LayoutBuilder.initDefaultLabel(labelAddressDelivery, getAddressesData.id_address_delivery_label);

        ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this, addresses);

        // Prefer the address flagged by the server, otherwise the one remembered in the cookie
        int selectedIndexDelivery = -1;
        if (getAddressesData.addresses != null) {
            int selectedItemIndex = 0;
            boolean set = false;

            // A flagged address sets the index even after a cookie match, and a later flag
            // overrides an earlier one; the cookie only counts while nothing is set. Example: ids
            // [5, 9, 12], cookie 9, flag on 12 → index 1, then index 2. With no flag and no cookie
            // match it stays -1.
            for (AddressCore.Address address : getAddressesData.addresses) {
                if (address.selected_for_delivery == 1) {
                    selectedIndexDelivery = selectedItemIndex;
                    set = true;
                } else if (!set && address.id_address == G.getCookie().user_preferences.id_address_delivery) {
                    selectedIndexDelivery = selectedItemIndex;
                    set = true;
                }

                selectedItemIndex++;
            }
        }

        spinnerAddressDelivery.setAdapter(adapter);

        // With a single address it is always selected, regardless of flags or cookie.
        if (adapter.getCount() == 1) {
            selectedIndexDelivery = 0;
        }

        if (selectedIndexDelivery > -1) {
            spinnerAddressDelivery.setSelection(selectedIndexDelivery);
        }

        // Every selection change, including a cleared selection, saves the id to the cookie and
        // refreshes the display label and advance button.
        spinnerAddressDelivery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                addressDeliveryChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                addressDeliveryChanged();
            }
        });

        // The display text is filled here directly rather than left to the listener.
        displayAddress(ToolsCore.getValueFromComboBox(spinnerAddressDelivery, mapAddresses), labelAddressDeliveryDisplay);
    }

    /**
     * Mirrors createDeliveryAddress but uses selected_for_invoice, the cookie's id_address_invoice
     * and title index 1. It builds its own adapter over the same alias list, so the two spinners
     * select independently.
     */
    private void createInvoiceAddress() {
        AddressCore.GetAddressesData getAddressesData = response.data;

        buttonAddressInvoiceEdit.setText(Tr.trans("Edit"), "\ue808");
        buttonAddressInvoiceEdit.setOnClickListener(view -> {
            AddressCore.Address address = getAddressesData.GetAddress(ToolsCore.getValueFromComboBox(spinnerAddressInvoice, mapAddresses));

            if (address != null) {
                editAddress(address);
            }
        });

        if (getAddressesData.address_titles != null) {
            LayoutBuilder.initDefaultLabel(labelAddressInvoiceTitle, getAddressesData.address_titles.get(1));
        }

        LayoutBuilder.initDefaultLabel(labelAddressInvoice, response.data.id_address_invoice_label);

        ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this, addresses);

        // Prefer the address flagged by the server, otherwise the one remembered in the cookie
        int selectedIndexInvoice = -1;
        if (getAddressesData.addresses != null) {
            int selectedItemIndex = 0;
            boolean setInvoice = false;

            for (AddressCore.Address address : getAddressesData.addresses) {
                if (address.selected_for_invoice == 1) {
                    selectedIndexInvoice = selectedItemIndex;
                    setInvoice = true;
                } else if (!setInvoice && address.id_address == G.getCookie().user_preferences.id_address_invoice) {
                    selectedIndexInvoice = selectedItemIndex;
                    setInvoice = true;
                }

                selectedItemIndex++;
            }
        }

        spinnerAddressInvoice.setAdapter(adapter);

        if (adapter.getCount() == 1) {
            selectedIndexInvoice = 0;
        }

        if (selectedIndexInvoice > -1) {
            spinnerAddressInvoice.setSelection(selectedIndexInvoice);
        }

        spinnerAddressInvoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                addressInvoiceChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                addressInvoiceChanged();
            }
        });

        displayAddress(ToolsCore.getValueFromComboBox(spinnerAddressInvoice, mapAddresses), labelAddressInvoiceDisplay);
    }

    /**
     * Passes data through AddressEditActivity's static fields; a null address marks a new one, and
     * the result comes back through onActivityResult with ADD_ADDRESS.
     */
    private void addAddress() {
        AddressEditActivity.response = response;
        AddressEditActivity.address = null;

        Intent intent = new Intent(this, AddressEditActivity.class);
        startActivityForResult(intent, ADD_ADDRESS);
    }

    /**
     * Appends the address to all three collections, then rebuilds the spinners with fresh adapters
     * and selects the last item, which is the new address. The invoice spinner is rebuilt only
     * when invoices are enabled.
     */
    private void afterAddAddress(AddressCore.RegisterAddressData registerAddressData) {
        addAddressToCollection(registerAddressData.address);
        addAddressDelivery();

        if (response.data.isInvoiceEnabled()) {
            addAddressInvoice();
        }

        ToolsCore.displayInfo(registerAddressData.message);

        // Only the first address needs the empty view undone; otherwise handling ends after the
        // message.
        if (!noAddresses) {
            return;
        }

        noAddresses = false;
        buttonAdvance.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
    }

    /**
     * Same static hand-off as addAddress, this time with the address to edit and the EDIT_ADDRESS
     * code.
     */
    private void editAddress(AddressCore.Address address) {
        AddressEditActivity.response = response;
        AddressEditActivity.address = address;

        Intent intent = new Intent(this, AddressEditActivity.class);
        startActivityForResult(intent, EDIT_ADDRESS);
    }

    /**
     * Used from the error dialog after set_addresses rejects an address; it opens the address
     * currently chosen in the delivery spinner.
     */
    private void editCurrentAddress() {
        AddressCore.Address address = response.data.GetAddress(ToolsCore.getValueFromComboBox(spinnerAddressDelivery, mapAddresses));

        if (address != null) {
            editAddress(address);
        }
    }

    /**
     * Replaces the address in place, rebuilds the spinners at their current positions, and
     * refreshes a display label only where that spinner shows the edited address.
     */
    private void afterEditAddress(AddressCore.RegisterAddressData registerAddressData) {
        updateAddressInCollection(registerAddressData.address);
        updateAddressDelivery(registerAddressData.address);

        if (response.data.isInvoiceEnabled()) {
            updateAddressInvoice(registerAddressData.address);
        }

        ToolsCore.displayInfo(registerAddressData.message);
    }

    private void addAddressToCollection(AddressCore.Address address) {
        // The server may send no list at all, so one is created on the first addition.
        if (response.data.addresses == null) {
            response.data.addresses = new ArrayList<>();
        }

        response.data.addresses.add(address);

        addresses.add(address.alias);
        // The new key is size-1 after the add, e.g. with two existing addresses the new one gets
        // position 2, matching its index in the address list and in the adapter.
        mapAddresses.put(addresses.size() - 1, address.id_address);
    }

    private void addAddressDelivery() {
        ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this, addresses);

        spinnerAddressDelivery.setAdapter(adapter);
        spinnerAddressDelivery.setSelection(adapter.getCount() - 1);
    }

    private void addAddressInvoice() {
        ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this, addresses);

        spinnerAddressInvoice.setAdapter(adapter);
        spinnerAddressInvoice.setSelection(adapter.getCount() - 1);
    }


    /**
     * Because keys run 0..n-1, valueAt(i) is the id at spinner position i; the alias and the full
     * Address at that position are overwritten. If the id is not found, nothing changes.
     */
    private void updateAddressInCollection(AddressCore.Address address) {
        for (int i = 0; i < mapAddresses.size(); i++) {
            if (mapAddresses.valueAt(i) == address.id_address) {
                addresses.set(i, address.alias);
                response.data.addresses.set(i, address);
                break;
            }
        }
    }

    private void updateAddressDelivery(AddressCore.Address address) {
        // The position is read before the adapter is replaced, so the same item can be reselected
        // afterwards.
        int index = spinnerAddressDelivery.getSelectedItemPosition();
        ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this, addresses);

        spinnerAddressDelivery.setAdapter(adapter);
        spinnerAddressDelivery.setSelection(index);

        // The default 0 covers an unmapped position such as -1; if the selected position maps to a
        // different id, this label keeps its text.
        if (mapAddresses.get(index, 0) == address.id_address) {
            labelAddressDeliveryDisplay.setText(address.address_display);
        }
    }

    private void updateAddressInvoice(AddressCore.Address address) {
        int index = spinnerAddressInvoice.getSelectedItemPosition();
        ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this, addresses);

        spinnerAddressInvoice.setAdapter(adapter);
        spinnerAddressInvoice.setSelection(index);

        if (mapAddresses.get(index, 0) == address.id_address) {
            labelAddressInvoiceDisplay.setText(address.address_display);
        }
    }

    private void createMessage(String message) {
        LayoutBuilder.initDefaultLabel(labelMessage, Tr.trans("Comment about your order:"));
        textBoxMessage.setText(message);
    }

    /**
     * Saving the id lets the next visit preselect it through the cookie fallback in
     * createDeliveryAddress; the label and advance state follow the new choice.
     */
    private void addressDeliveryChanged() {
        int id_address = ToolsCore.getValueFromComboBox(spinnerAddressDelivery, mapAddresses);

        CookieCore.Cookie cookie = G.getCookie();
        cookie.user_preferences.id_address_delivery = id_address;
        cookie.write();

        displayAddress(id_address, labelAddressDeliveryDisplay);
        checkButtonAdvanceState();
    }

    /**
     * Invoice counterpart of addressDeliveryChanged, stored in the cookie's id_address_invoice.
     */
    private void addressInvoiceChanged() {
        int id_address = ToolsCore.getValueFromComboBox(spinnerAddressInvoice, mapAddresses);

        CookieCore.Cookie cookie = G.getCookie();
        cookie.user_preferences.id_address_invoice = id_address;
        cookie.write();

        displayAddress(id_address, labelAddressInvoiceDisplay);
        checkButtonAdvanceState();
    }

    private void showInvoiceAddress() {
        addressInvoiceContainer.setVisibility(View.VISIBLE);
    }

    private void hideInvoiceAddress() {
        addressInvoiceContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the address_display text of the address with this id, or "-" when there is no data or
     * no address has that id, e.g. an empty spinner.
     */
    private void displayAddress(int id_address, TextView labelAddressDisplay) {
        if (response.data != null) {
            AddressCore.Address address = response.data.GetAddress(id_address);

            if (address != null) {
                LayoutBuilder.initDefaultLabel(labelAddressDisplay, address.address_display);
                return;
            }
        }

        LayoutBuilder.initDefaultLabel(labelAddressDisplay, "-");
    }

    private int getIdAddressDelivery() {
        return ToolsCore.getValueFromComboBox(spinnerAddressDelivery, mapAddresses);
    }

    private int getIdAddressInvoice() {
        return ToolsCore.getValueFromComboBox(spinnerAddressInvoice, mapAddresses);
    }

    /**
     * A server value of 1 for remove_invoice_address forces same=1 whatever the checkbox shows.
     */
    private int getSame() {
        if (response.data.remove_invoice_address == 1) {
            return 1;
        }

        return checkBoxSame.isChecked() ? 1 : 0;
    }

    /**
     * Stores the preference in the cookie, shows the invoice card only while the box is unchecked,
     * then rechecks whether the user may advance.
     */
    private void sameChanged() {
        G.getCookie().user_preferences.same = checkBoxSame.isChecked();
        G.getCookie().write();

        if (checkBoxSame.isChecked()) {
            hideInvoiceAddress();
        } else {
            showInvoiceAddress();
        }

        checkButtonAdvanceState();
    }

    /**
     * A delivery selection is always required. An invoice selection is also required only when the
     * cart is not virtual, "same" is unchecked and the invoice address is not removed. Example:
     * virtual_cart 0, unchecked, remove 0, invoice position -1 → button disabled.
     */
    private void checkButtonAdvanceState() {
        boolean isEnabled = spinnerAddressDelivery.getSelectedItemPosition() > -1;

        if (response.data.virtual_cart == 0 && !checkBoxSame.isChecked() && response.data.remove_invoice_address == 0) {
            isEnabled &= spinnerAddressInvoice.getSelectedItemPosition() > -1;
        }

        LayoutHelper.layoutAdvanceButton(buttonAdvance, isEnabled);
    }


    /**
     * Builds the form for set_addresses. The invoice id is sent even when same is 1, taken from
     * whatever the invoice spinner holds; the request token is kept in the inherited activeToken.
     */
    private void gotoNextStep() {
        HashMap<String, String> params = new HashMap<>();

        params.put("back_to_app_action", G.app_id);

        params.put("same", String.valueOf(getSame()));
        params.put("id_address_delivery", String.valueOf(getIdAddressDelivery()));
        params.put("id_address_invoice", String.valueOf(getIdAddressInvoice()));

        params.put("message", textBoxMessage.getText().toString());

        // Constant flag sent with every request from this screen.
        params.put("delivery_time_grouping_supported", "1");

        activeToken = NetworkClass.sendRequestSimple(this, "set_addresses", params);
    }

    /**
     * The base class handles the reply first, and a false result stops processing; here response
     * is the JSON string parameter, not the static field.
     */
    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        if (!super.requestCompleted(success, token, action, response)) {
            return false;
        }

        if ("set_addresses".equals(action)) {
            requestCompletedSetAddresses(response);
        }

        return true;
    }

    /**
     * Decodes once as ResponseCore to read the error state and flag, then the chosen step decodes
     * the same JSON again as its own type: flag 2 opens payment (step 5), flag 1 opens step 4.5,
     * and any other value opens step 4.
     */
    private void requestCompletedSetAddresses(String jsonRequest) {
        ResponseCore response = ToolsCore.jsonDecode(jsonRequest, ResponseCore.class);

        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (response.flag == 2) {
            processOrderStep5(jsonRequest);
        } else if (response.flag == 1) {
            processOrderStep45(jsonRequest);
        } else {
            processOrderStep4(jsonRequest);
        }
    }

    /**
     * Errors are checked both on the envelope and inside data. When edit_address is non-zero,
     * dismissing the error dialog opens the delivery address for editing. A non-virtual cart needs
     * at least one carrier; otherwise a warning shows and the user stays on this screen.
     */
    private void processOrderStep4(String jsonRequest) {
        AddressCore.SetAddressesResponse setAddressesResponse = ToolsCore.jsonDecode(jsonRequest, AddressCore.SetAddressesResponse.class);

        if (setAddressesResponse == null) {
            ToolsCore.operationFailed();
        } else if (setAddressesResponse.hasError) {
            ToolsCore.displayErrors(this, setAddressesResponse.errors);
        } else if (setAddressesResponse.data == null) {
            ToolsCore.operationFailed();
        } else if (setAddressesResponse.data.hasError) {
            if (setAddressesResponse.data.edit_address == 0) {
                ToolsCore.displayErrors(this, setAddressesResponse.data.errors);
            } else {
                ToolsCore.displayErrors(this, setAddressesResponse.data.errors, null, dialogInterface -> editCurrentAddress());
            }
        } else if (setAddressesResponse.data.virtual_cart == 0 && (setAddressesResponse.data.carriers == null || setAddressesResponse.data.carriers.size() == 0)) {
            ToolsCore.displayWarning(Tr.trans("No carriers available."));
        } else {
            // The next screen receives its payload through a static field before it is started.
            OrderStep4Activity.response = setAddressesResponse;

            Intent intent = new Intent(this, OrderStep4Activity.class);
            startActivity(intent);
        }
    }

    /**
     * Same checks as processOrderStep4 without the carrier test; carrierKey is reset to null
     * before step 4.5 starts.
     */
    private void processOrderStep45(String jsonRequest) {
        OrderCore.GetCartResponse getCartResponse = ToolsCore.jsonDecode(jsonRequest, OrderCore.GetCartResponse.class);

        if (getCartResponse == null) {
            ToolsCore.operationFailed();
        } else if (getCartResponse.hasError) {
            ToolsCore.displayErrors(this, getCartResponse.errors);
        } else if (getCartResponse.data == null) {
            ToolsCore.operationFailed();
        } else if (getCartResponse.data.hasError) {
            ToolsCore.displayErrors(this, getCartResponse.data.errors);
        } else {
            OrderStep45Activity.response = getCartResponse;
            OrderStep45Activity.carrierKey = null;

            Intent intent = new Intent(this, OrderStep45Activity.class);
            startActivity(intent);
        }
    }

    /**
     * Same layered error checks; on success the payment-method payload is handed to step 5 through
     * its static field.
     */
    private void processOrderStep5(String jsonRequest) {
        PaymentCore.GetPaymentMethodsResponse getPaymentMethodsResponse = ToolsCore.jsonDecode(jsonRequest, PaymentCore.GetPaymentMethodsResponse.class);

        if (getPaymentMethodsResponse == null) {
            ToolsCore.operationFailed();
        } else if (getPaymentMethodsResponse.hasError) {
            ToolsCore.displayErrors(this, getPaymentMethodsResponse.errors);
        } else if (getPaymentMethodsResponse.data == null) {
            ToolsCore.operationFailed();
        } else if (getPaymentMethodsResponse.data.hasError) {
            ToolsCore.displayErrors(this, getPaymentMethodsResponse.data.errors);
        } else {
            OrderStep5Activity.response = getPaymentMethodsResponse;

            Intent intent = new Intent(this, OrderStep5Activity.class);
            startActivity(intent);
        }
    }
}
