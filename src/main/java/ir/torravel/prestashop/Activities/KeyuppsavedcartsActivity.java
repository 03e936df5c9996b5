/*
 * Lists saved carts from the static response, which the caller fills, along with title, before
 * starting this screen. The public getInvoice, load and delete actions confirm where needed and
 * send requests through NetworkClass. Replies come back to requestCompleted, which dispatches by
 * action name. A fetched invoice is handed to the detail screen through its static fields.
 * Deletions, whether made here or reported back from the detail screen through onActivityResult,
 * both end in afterRemove, which edits the shared cart list and shows the empty view once the last
 * cart is gone.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.KeyuppsavedcartsAdapter;
import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.KeyuppsavedcartsCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class KeyuppsavedcartsActivity extends RequestSupportActivity {

    /**
     * Static handoff from the caller; afterRemove edits its cart list in place, so the adapter
     * built from response.data sees the same removals.
     */
    public static KeyuppsavedcartsCore.KeyuppsavedcartsResponse response;
    public static String title;
    /**
     * Request code for the detail screen; a RESULT_OK reply under it carries the id of a cart
     * deleted there.
     */
    private final static int AFTER_REMOVE = 1;
    private RecyclerView recyclerView;
    private KeyuppsavedcartsAdapter adapter;
    private LinearLayout emptyContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);
        // Custom builds use a different layout plus a breadcrumb image; both branches set content
        // before the views are looked up in initViews.
        if (G.isCustomApp()) {
            setContentView(R.layout.common_recycler_view_custom);
            initViewsCustom(BaseActivity.CustomActivityType.List, title);
            setBreadCrumbImageForAccountOption("module-keyuppsavedcarts");
        } else {
            setContentView(R.layout.common_recycler_view);
            LayoutBuilder.setToolbarTitle(this, title);
        }
        // Without data there is nothing to show, so the screen closes instead of drawing an empty
        // list.
        if (response == null || response.data == null || response.data.carts == null) {
            finish();
            return;
        }
        initViews();
        // An empty list shows the empty view and no adapter is ever created.
        if (response.data.carts.size() == 0)
            switchToEmptyView();
        else
            initAdapter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case AFTER_REMOVE: {
                    // A missing extra yields 0, which is treated as no deletion to apply.
                    int idKeyuppsavedcarts = data.getIntExtra("id_keyuppsavedcarts", 0);
                    if (idKeyuppsavedcarts == 0)
                        break;
                    afterRemove(idKeyuppsavedcarts);
                    break;
                }
            }
        }
    }

    private void initViews() {
        emptyContainer = findViewById(R.id.emptyViewContainer);
        recyclerView = findViewById(R.id.commonRecyclerView);
        // The empty-view text comes from the server response, and its button simply closes the
        // screen.
        LayoutBuilder.initDefaultLabel((TextView) findViewById(R.id.emptyViewLabel), response.data.empty_message);
        CustomButton button = findViewById(R.id.emptyViewButton);
        button.setText(Tr.trans("Back"));
        LayoutBuilder.setDefaultButtonShape(button, true);
        button.setOnClickListener(v -> finish());
    }

    private void initAdapter() {
        adapter = new KeyuppsavedcartsAdapter(this, response.data);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    }

    private void switchToEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    // region Actions

    public void getInvoice(int idKeyuppsavedcarts) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id_keyuppsavedcarts", String.valueOf(idKeyuppsavedcarts));
        activeToken = NetworkClass.sendRequestSimple(this, "get_invoice_keyuppsavedcarts", parameters);
    }

    /**
     * Loading only happens from the dialog's listener, after the user sees the server-supplied
     * load_warning.
     */
    public void load(int idKeyuppsavedcarts) {
        ToolsCore.showDialogYesNo(this, response.data.load_warning, (dialog, which) -> {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("id_keyuppsavedcarts", String.valueOf(idKeyuppsavedcarts));
            activeToken = NetworkClass.sendRequestSimple(KeyuppsavedcartsActivity.this, "load_keyuppsavedcarts", parameters);
        });
    }

    /**
     * The confirmation text is the translated pattern with the cart name filled in, e.g. Delete
     * "Office" for a cart named Office.
     */
    public void delete(int idKeyuppsavedcarts, String name) {
        ToolsCore.showDialogYesNo(this, String.format(Tr.trans("Delete \"%s\"?"), name), (dialog, which) -> {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("id_keyuppsavedcarts", String.valueOf(idKeyuppsavedcarts));
            activeToken = NetworkClass.sendRequestSimple(KeyuppsavedcartsActivity.this, "delete_keyuppsavedcarts", parameters);
        });
    }

    // endregion

    // region Requests Callback

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // The base class is consulted first; if it rejects the reply, nothing is handled and false
        // is passed on. Unknown actions are ignored but still return true.
        if (!super.requestCompleted(success, token, action, response))
            return false;
        switch (action) {
            case "get_invoice_keyuppsavedcarts":
                requestCompletedGetInvoiceKeyuppsavedcarts(response);
                break;
            case "load_keyuppsavedcarts":
                requestCompletedLoadKeyuppsavedcarts(response);
                break;
            case "delete_keyuppsavedcarts":
                requestCompletedDeleteKeyuppsavedcarts(response);
                break;
        }
        return true;
    }

    /**
     * Checks run in order: undecodable JSON, top-level errors, missing data, then errors inside
     * data; only a fully clean reply moves on to order step 1.
     */
    private void requestCompletedLoadKeyuppsavedcarts(@NonNull String content) {
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(content, OrderCore.GetCartResponse.class);
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else if (response.data == null)
            ToolsCore.operationFailed();
        else if (response.data.hasError)
            ToolsCore.displayErrors(this, response.data.errors);
        else
            gotoOrderStep1Activity(response);
    }

    private void requestCompletedDeleteKeyuppsavedcarts(@NonNull String content) {
        KeyuppsavedcartsCore.KeyuppsavedcartsDeleteResponse response = ToolsCore.jsonDecode(content, KeyuppsavedcartsCore.KeyuppsavedcartsDeleteResponse.class);
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else if (response.data == null)
            ToolsCore.operationFailed();
        else if (response.data.hasError)
            ToolsCore.displayErrors(this, response.data.errors);
        else {
            // The row is removed by the id the server returns, not the id that was sent.
            ToolsCore.displayInfo(response.data.message);
            afterRemove(response.data.id_keyuppsavedcarts);
        }
    }

    private void requestCompletedGetInvoiceKeyuppsavedcarts(@NonNull String content) {
        KeyuppsavedcartsCore.KeyuppsavedcartsGetInvoiceResponse response = ToolsCore.jsonDecode(content, KeyuppsavedcartsCore.KeyuppsavedcartsGetInvoiceResponse.class);
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else if (response.data == null)
            ToolsCore.operationFailed();
        else if (response.data.hasError)
            ToolsCore.displayErrors(this, response.data.errors);
        else {
            // Both statics must be set before starting, since the detail screen's onCreate reads
            // them and finishes if the response is missing.
            KeyuppsavedcartsDetailActivity.title = response.data.title;
            KeyuppsavedcartsDetailActivity.response = response;
            startActivityForResult(new Intent(this, KeyuppsavedcartsDetailActivity.class), AFTER_REMOVE);
        }
    }

    // endregion


    private void afterRemove(int idKeyuppsavedcarts) {
        // Linear search by id. For example, with cart ids [7, 9, 12], removing 9 finds pos 1,
        // leaves [7, 12] and notifies the adapter of the removal at position 1.
        int removedItemPos = -1;
        for (int pos = 0; pos < response.data.carts.size(); pos++)
            if (response.data.carts.get(pos).id_keyuppsavedcarts == idKeyuppsavedcarts) {
                removedItemPos = pos;
                break;
            }
        // An id that is not in the list, for example one already removed, changes nothing.
        if (removedItemPos == -1)
            return;
        response.data.carts.remove(removedItemPos);
        adapter.notifyItemRemoved(removedItemPos);
        if (response.data.carts == null || response.data.carts.size() == 0)
            switchToEmptyView();
    }

}
