/*
 * Shows the customer's addresses from a response stored in the static field before launch, and
 * keeps that list in step as addresses are added, edited or deleted. onCreate picks a layout by
 * app type, then processResponse closes the screen when there is no data, or wires the views and
 * adapter and shows the empty panel for an empty list. Add and edit pass the shared response, and
 * for edit the chosen address, to AddressEditActivity through its static fields, and read the
 * saved address back in onActivityResult. Delete asks for confirmation and sends a
 * "delete_address" request, and the list changes only when requestCompleted brings a valid reply.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.AddressesAdapter;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressesActivity extends RequestSupportActivity
{
    /**
     * Request codes given to startActivityForResult; onActivityResult uses them to tell a new
     * address from an edited one and ignores any other code.
     */
    private static final int ADD_ADDRESS = 1;
    private static final int EDIT_ADDRESS = 2;

    private RecyclerView recyclerView;
    private LinearLayout emptyContainer;
    private AddressesAdapter adapter;

    /**
     * Static, so the caller fills it before starting this screen; if it or its data is null,
     * processResponse finishes the activity at once.
     */
    static AddressCore.GetAddressesResponse response;
    static String title;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);
        if (G.isCustomApp())
        {
            setContentView(R.layout.common_recycler_view_custom);
            initViewsCustom(CustomActivityType.List, title);
            setBreadCrumbImageForAccountOption("addresses");
        }
        else
        {
            setContentView(R.layout.common_recycler_view);
            LayoutBuilder.setToolbarTitle(this, title);
        }
        processResponse();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed edits return early, so the list stays as it was.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode != ADD_ADDRESS && requestCode != EDIT_ADDRESS)
            return;
        // The edit screen returns the saved address as JSON under this extra; an empty or
        // undecodable value is dropped without a message.
        String json = data.getStringExtra("jsonRegisterAddressResponse");
        if(ToolsCore.isNullOrEmpty(json))
            return;
        AddressCore.RegisterAddressResponse addAddressResponse = ToolsCore.jsonDecode(json,AddressCore.RegisterAddressResponse.class);
        if(addAddressResponse == null)
            return;
        if(requestCode == ADD_ADDRESS)
            afterAddAddress(addAddressResponse.data);
        else
            afterEditAddress(addAddressResponse.data);
    }

    private void processResponse()
    {
        if (response == null || response.data == null)
        {
            finish();
            return;
        }
        initViews();
        // initAdapter must run before the size check below, because it replaces a null address
        // list with an empty one.
        initAdapter();
        if(response.data.addresses.size()==0)
            switchToEmptyView();
    }

    private void initViews()
    {
        emptyContainer = findViewById(R.id.emptyViewContainer);
        recyclerView = findViewById(R.id.commonRecyclerView);

        CustomButton addButton = findViewById(R.id.toolbarButton1);
        // The add button shows only a glyph, but custom apps replace it with a translated label
        // and a different glyph.
        addButton.setText(null, "\ue800");
        addButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        addButton.setOnClickListener(v -> addAddress());
        addButton.setVisibility(View.VISIBLE);
        if(G.isCustomApp())
            addButton.setText(Tr.trans("Add address"), "\ue831");

        TextView label = findViewById(R.id.emptyViewLabel);
        LayoutBuilder.initDefaultLabel(label,response.data.empty_message);
        CustomButton button = findViewById(R.id.emptyViewButton);
        button.setText(Tr.trans("Add first address"), "\ue800");
        LayoutBuilder.setDefaultButtonShape(button, true);
        button.setOnClickListener(v -> addAddress());
    }

    private void initAdapter()
    {
        // After this, response.data.addresses is never null, so findIndex and the add, edit and
        // delete handlers can use it directly.
        if (response.data.addresses == null)
            response.data.addresses = new ArrayList<>();
        adapter = new AddressesAdapter(this, response.data.addresses);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void switchToEmptyView()
    {
        recyclerView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Linear search by id that returns the list position, or -1 when absent; every caller returns
     * early on -1, so a stale id does nothing.
     */
    private int findIndex(int id_address)
    {
        for (int i=0; i<response.data.addresses.size(); i++)
        {
            if(response.data.addresses.get(i).id_address == id_address)
                return i;
        }
        return -1;
    }

    private void addAddress()
    {
        // Clearing the static address sets this launch apart from editAddress, which sets it to
        // the chosen entry.
        AddressEditActivity.address = null;
        AddressEditActivity.response = response;
        startActivityForResult(new Intent(AddressesActivity.this,AddressEditActivity.class),ADD_ADDRESS);
    }

    private void afterAddAddress(AddressCore.RegisterAddressData data)
    {
        response.data.addresses.add(data.address);
        // Redraws the whole list and restores its visibility, which undoes switchToEmptyView when
        // the first address is added to an empty list.
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        ToolsCore.displayInfo(data.message);
    }

    public void editAddress(int id_address)
    {
        int index = findIndex(id_address);
        if (index == -1)
            return;
        AddressEditActivity.address = response.data.addresses.get(index);
        AddressEditActivity.response = response;
        startActivityForResult(new Intent(AddressesActivity.this,AddressEditActivity.class),EDIT_ADDRESS);
    }

    private void afterEditAddress(AddressCore.RegisterAddressData data)
    {
        // The row is found by the id of the returned address; the returned object replaces the old
        // one at that index and only that row is redrawn.
        int index = findIndex(data.address.id_address);
        if (index == -1)
            return;
        response.data.addresses.set(index,data.address);
        adapter.notifyItemChanged(index);
        ToolsCore.displayInfo(data.message);
    }

    public void deleteAddress(int id_address)
    {
        int index = findIndex(id_address);
        if (index == -1)
            return;
        AddressCore.Address address = response.data.addresses.get(index);

        // The request is sent only if the user confirms, and its token is kept in activeToken.
        ToolsCore.showDialogYesNo(this, String.format(Tr.trans("Delete \"%s\"?"), address.alias),
            (dialog, which) ->
            {
                HashMap<String, String> params = new HashMap<>();
                params.put("id_address", String.valueOf(id_address));
                activeToken = NetworkClass.sendRequestSimple(this, "delete_address", params);
            });
    }

    private void afterDeleteAddress(AddressCore.DeleteAddressData data)
    {
        // The reply carries the deleted id, so the row is looked up again instead of reusing the
        // index found before the request.
        int index = findIndex(data.id_address);
        if (index == -1)
            return;
        response.data.addresses.remove(index);
        adapter.notifyItemRemoved(index);
        // Deleting the last address hides the list and shows the empty panel with its add button.
        if(response.data.addresses.size()==0)
            switchToEmptyView();
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response)
    {
        // When the base class rejects the completion, false is returned and nothing is handled
        // here; the response parameter hides the static field of the same name.
        if(!super.requestCompleted(success,token,action,response))
            return false;
        if ("delete_address".equals(action))
            requestCompletedDeleteAddress(response);
        return true;
    }

    private void requestCompletedDeleteAddress(String response)
    {
        // Checks run in order: undecodable reply, top-level errors, missing data, then data-level
        // errors; only a reply that passes all four removes the row.
        AddressCore.DeleteAddressResponse deleteAddressResponse =
            ToolsCore.jsonDecode(response, AddressCore.DeleteAddressResponse.class);
        if(deleteAddressResponse == null)
            ToolsCore.operationFailed();
        else if(deleteAddressResponse.hasError)
            ToolsCore.displayErrors(this,deleteAddressResponse.errors);
        else if(deleteAddressResponse.data ==null)
            ToolsCore.operationFailed();
        else if(deleteAddressResponse.data.hasError)
            ToolsCore.displayErrors(this,deleteAddressResponse.data.errors);
        else
            afterDeleteAddress(deleteAddressResponse.data);
    }
}
