/*
 * Shows a contact form built from a contact-settings response that the caller stores in static
 * fields, together with the screen title, before launching it. After checking the response, it
 * fills a recipient spinner, an identity input for guests, and an order reference input. For
 * logged-in users the reference is an order spinner that feeds a dependent product spinner. Sparse
 * maps link each spinner position to a contact object or an id. The send button collects the
 * visible choices into an "add_contact" request. On a successful reply the message box is cleared
 * and the server's message is shown.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import ir.torravel.prestashop.PrestaShopClasses.ContactCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactActivity extends RequestSupportActivity {
    //region Private Properties

    private TextView labelRecipientLabel;
    private Spinner spinnerRecipients;
    private TextView labelDescription;
    private TextView labelIdentityLabel;
    private EditText textBoxIdentity;
    private TextView labelOrderLabel;
    private Spinner spinnerOrders;
    private EditText textBoxOrder;
    private TextView labelProductLabel;
    private Spinner spinnerProducts;
    private TextView labelMessageLabel;
    private EditText textBoxMessage;

    //endregion

    private SparseArray<ContactCore.Contact> mapContacts = new SparseArray<>();
    /**
     * Maps an order-spinner position to its order id; a missing position reads as 0, which means
     * no order.
     */
    private SparseIntArray mapOrders = new SparseIntArray();
    /**
     * Replaced every time the selected order changes, so positions always refer to the current
     * product list.
     */
    private SparseIntArray mapProducts = new SparseIntArray();

    /**
     * Filled by the launching code; inside requestCompleted the string parameter of the same name
     * hides this field.
     */
    public static ContactCore.GetContactResponse response;
    public static String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutBuilder.setLayoutDirection(this);

        if (G.isCustomApp()) {
            setContentView(R.layout.activity_contact_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, title, "contact");
        } else {
            setContentView(R.layout.activity_contact);
            LayoutBuilder.setToolbarTitle(this, title);
        }

        processResponse();
    }

    private void processResponse() {
        // Any missing level means there is no recipient list to show, so the activity closes
        // without looking up its views.
        if (response == null || response.data == null || response.data.contacts == null) {
            finish();
            return;
        }

        // Views are found only after the check, and the processing steps that follow all depend on
        // them.
        initViews();

        processContact();
        processIdentity();
        processOrder();

        LayoutBuilder.initDefaultLabel(labelMessageLabel, Tr.trans("Message"));
    }

    private void initViews() {
        labelRecipientLabel = findViewById(R.id.contactLabelRecipientLabel);
        spinnerRecipients = findViewById(R.id.contactSpinnerRecipients);

        labelDescription = findViewById(R.id.contactLabelDescription);

        labelIdentityLabel = findViewById(R.id.contactLabelIdentityLabel);
        textBoxIdentity = findViewById(R.id.contactTextBoxIdentity);

        labelOrderLabel = findViewById(R.id.contactLabelOrderLabel);
        spinnerOrders = findViewById(R.id.contactSpinnerOrders);
        textBoxOrder = findViewById(R.id.contactTextBoxOrder);
        labelProductLabel = findViewById(R.id.contactLabelProductLabel);
        spinnerProducts = findViewById(R.id.contactSpinnerProducts);

        labelMessageLabel = findViewById(R.id.contactLabelMessageLabel);
        textBoxMessage = findViewById(R.id.contactTextBoxMessage);

        Button buttonAdvance = findViewById(R.id.contactButtonAdvance);
        buttonAdvance.setText(Tr.trans("Send message"));
        LayoutHelper.layoutAdvanceButton(buttonAdvance, true);
        buttonAdvance.setOnClickListener((View v) -> add());
    }

    private void processContact() {
        LayoutBuilder.initDefaultLabel(labelRecipientLabel, Tr.trans("Recipient"));

        ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this);
        // Spinner position i maps to contacts.get(i), so the adapter and the map stay aligned only
        // while both are filled in the same loop.
        for (int i = 0; i < response.data.contacts.size(); i++) {
            adapter.add(response.data.contacts.get(i).name);
            mapContacts.put(i, response.data.contacts.get(i));
        }
        // The description stays hidden until contactChanged finds a selected contact with
        // non-blank text.
        LayoutBuilder.initDefaultLabel(labelDescription, "");
        labelDescription.setVisibility(View.GONE);

        spinnerRecipients.setAdapter(adapter);
        spinnerRecipients.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                contactChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                contactChanged();
            }
        });
    }

    private void processIdentity() {
        // Logged-in users are identified by their session, so the identity label and input are
        // hidden; guests see the label text sent by the server.
        if (response.data.is_logged == 1) {
            labelIdentityLabel.setVisibility(View.GONE);
            textBoxIdentity.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(labelIdentityLabel, response.data.identity_label);
        }
    }

    private void processOrder() {
        LayoutBuilder.initDefaultLabel(labelOrderLabel, Tr.trans("Order reference"));

        // Products start hidden and are shown only by orderChanged once an order that has products
        // is selected.
        switchProduct(false);

        // Three layouts result: logged in shows the order spinner, a guest shows a free-text order
        // box, and with references disabled all order inputs are hidden.
        if (response.data.can_display_reference == 1) {
            if (response.data.is_logged == 1) {
                textBoxOrder.setVisibility(View.GONE);

                // With an empty order list the spinner gets no adapter, and the product label
                // keeps no text since it is set only here.
                if (response.data.order_list != null && response.data.order_list.size() > 0) {
                    LayoutBuilder.initDefaultLabel(labelProductLabel, Tr.trans("Product"));

                    ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this);
                    for (int i = 0; i < response.data.order_list.size(); i++) {
                        ContactCore.Option orderOption = response.data.order_list.get(i);
                        adapter.add(orderOption.label);
                        mapOrders.put(i, orderOption.value);
                    }

                    spinnerOrders.setAdapter(adapter);
                    spinnerOrders.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            orderChanged();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                            orderChanged();
                        }
                    });
                }
            } else {
                spinnerOrders.setVisibility(View.GONE);
            }
        } else {
            labelOrderLabel.setVisibility(View.GONE);
            spinnerOrders.setVisibility(View.GONE);
            textBoxOrder.setVisibility(View.GONE);
        }
    }

    private void switchProduct(boolean show) {
        if (show) {
            labelProductLabel.setVisibility(View.VISIBLE);
            spinnerProducts.setVisibility(View.VISIBLE);
        } else {
            labelProductLabel.setVisibility(View.GONE);
            spinnerProducts.setVisibility(View.GONE);
        }
    }

    private void orderChanged() {
        // An empty adapter is set first so the products from the previous order disappear even
        // when this method returns early.
        ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this);
        spinnerProducts.setAdapter(adapter);

        mapProducts = new SparseIntArray();
        int position = spinnerOrders.getSelectedItemPosition();
        // An unselected spinner gives position -1, which is not in the map, so id_order becomes 0
        // and the product spinner is hidden.
        int id_order = mapOrders.get(position, 0);
        if (id_order == 0) {
            switchProduct(false);
            return;
        }

        if (!response.data.ordered_product_list.containsKey(id_order)) {
            switchProduct(false);
            return;
        }

        ArrayList<ContactCore.Option> products = response.data.ordered_product_list.get(id_order);
        if (products == null) {
            switchProduct(false);
            return;
        }

        // For example, if the selected order maps to id 57 and ordered_product_list holds three
        // options under 57, their values are stored at positions 0, 1 and 2.
        int index = 0;
        for (ContactCore.Option option : products) {
            adapter.add(option.label);
            mapProducts.put(index, option.value);
            index++;
        }
        spinnerProducts.setAdapter(adapter);
        switchProduct(true);
    }

    private void contactChanged() {
        int position = spinnerRecipients.getSelectedItemPosition();
        // Returns null for a position with no stored contact, such as -1 when nothing is selected,
        // and then the description is left as it is.
        ContactCore.Contact contact = mapContacts.get(position, null);
        if (contact == null) return;

        if (ToolsCore.isNullOrWhiteSpace(contact.description)) {
            labelDescription.setVisibility(View.GONE);
        } else {
            labelDescription.setText(contact.description);
            labelDescription.setVisibility(View.VISIBLE);
        }
    }

    private void add() {
        HashMap<String, String> data = new HashMap<>();
        // id_contact is sent only when the selected position maps to a stored contact.
        ContactCore.Contact contact = mapContacts.get(spinnerRecipients.getSelectedItemPosition(), null);
        if (contact != null) {
            data.put("id_contact", String.valueOf(contact.id_contact));
        }

        if (response.data.can_display_reference == 1) {
            if (response.data.is_logged == 1) {
                // A zero id means no selection or an unknown position, so id_order and id_product
                // are left out rather than sent as 0.
                int id_order = mapOrders.get(spinnerOrders.getSelectedItemPosition(), 0);
                if (id_order > 0) {
                    data.put("id_order", String.valueOf(id_order));
                }

                int id_product = mapProducts.get(spinnerProducts.getSelectedItemPosition(), 0);
                if (id_product > 0) {
                    data.put("id_product", String.valueOf(id_product));
                }
            } else {
                // Guests send the typed reference as written, even when it is empty.
                data.put("id_order", textBoxOrder.getText().toString());
            }
        }

        // The identity is sent only for guests; logged-in users' identity inputs are hidden and
        // not read.
        if (response.data.is_logged == 0) {
            data.put("email_or_mobile", textBoxIdentity.getText().toString());
        }

        data.put("message", textBoxMessage.getText().toString());

        activeToken = NetworkClass.sendRequestSimple(this, "add_contact", data);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        if (!super.requestCompleted(success, token, action, response)) return false;

        // Here response is the raw reply string, not the static settings field, and only
        // "add_contact" replies are handled.
        if ("add_contact".equals(action)) requestCompletedAddContact(response);

        return true;
    }

    private void requestCompletedAddContact(String response) {
        // Uses the same four-step order of checks as the verification screen: undecodable reply,
        // top-level errors, missing data, data errors.
        ContactCore.AddContactResponse item = ToolsCore.jsonDecode(response, ContactCore.AddContactResponse.class);

        if (item == null) {
            ToolsCore.operationFailed();
            return;
        }

        if (item.hasError) {
            ToolsCore.displayErrors(ContactActivity.this, item.errors);
            return;
        }

        if (item.data == null) {
            ToolsCore.operationFailed();
            return;
        }

        if (item.data.hasError) {
            ToolsCore.displayErrors(ContactActivity.this, item.data.errors);
            return;
        }

        // Only the message is cleared after a successful send; the recipient, order, product and
        // identity choices stay as they were for another message.
        textBoxMessage.setText("");

        ToolsCore.displayInfo(item.data.message);
    }
}
