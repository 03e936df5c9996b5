/*
 * Shows the prepayment (wallet) screen from the statically held response. It displays the balance,
 * a recharge button that opens a configured category, and the list of prepayment activities
 * through PrepaymentAdapter. pay and cancel are public methods that take a list item's id. pay
 * sends pay_prepayment and, on success, opens order step 1 with the returned cart. cancel asks for
 * confirmation, sends cancel_prepayment and, on success, updates the balance, removes the matching
 * row, and switches to the empty view once no rows remain. There is no saved-state restore, so a
 * missing response simply closes the screen.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.PrepaymentAdapter;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.PrepaymentCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class PrepaymentActivity extends RequestSupportActivity {
    // must be set before the activity is created
    public static PrepaymentCore.PrepaymentResponse response = null;
    /**
     * Toolbar text, read once in onCreate; it may be null.
     */
    public static String title = null;

    private PrepaymentAdapter adapter;
    private RecyclerView recyclerView;
    private TextView labelBalance;
    private CustomButton buttonAdd;
    private LinearLayout emptyContainer;
    private TextView emptyLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);

        setContentView(R.layout.activity_prepayment);

        LayoutBuilder.setToolbarTitle(this, title);

        processResponse();
    }

    private void processResponse() {
        // Views are not looked up on this path, so nothing else may run against them after
        // finish().
        if (response == null || response.data == null) {
            finish();
        } else {
            initViews();

            emptyLabel.setText(response.data.empty_message);
            labelBalance.setText(response.data.balance);
            // The button label is translated through the response's own translate method rather
            // than the app-wide translator.
            buttonAdd.setText(response.data.translate("Recharge my wallet"));
            // Recharging needs a positive category id. A value of 0 or less disables the button
            // and gives it the inactive shape.
            if (response.data.id_category > 0) {
                buttonAdd.setEnabled(true);
                LayoutBuilder.setDefaultButtonShape(buttonAdd, true);
            } else {
                buttonAdd.setEnabled(false);
                LayoutBuilder.setDefaultButtonShape(buttonAdd, false);
            }

            // A null or empty list shows the empty view, and in that case no adapter is ever
            // created.
            if (response.data.activities == null || response.data.activities.size() == 0) {
                switchToEmptyView();
            } else {
                initAdapter();
            }
        }
    }

    private void initViews() {
        CustomButton buttonEmpty = findViewById(R.id.emptyViewButton);
        // The shared empty view's own button is hidden; this screen's recharge button is used
        // instead.
        buttonEmpty.setVisibility(View.GONE);
        emptyContainer = findViewById(R.id.emptyViewContainer);
        emptyLabel = findViewById(R.id.emptyViewLabel);

        recyclerView = findViewById(R.id.commonRecyclerView);
        labelBalance = findViewById(R.id.prepaymentLabelBalance);
        buttonAdd = findViewById(R.id.prepaymentButtonAdd);

        LayoutBuilder.initDefaultLabel(emptyLabel);
        LayoutBuilder.initDefaultLabel(labelBalance);
        buttonAdd.setOnClickListener(view -> gotoCategoryPage());
    }

    private void initAdapter() {
        // create and attach adapter to list view
        adapter = new PrepaymentAdapter(this, response.data);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    }

    private void switchToEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    private void gotoCategoryPage() {
        // Guards against the static response having been cleared since the screen was built.
        if (response != null) {
            ToolsCore.gotoCategoryPage(this, response.data.id_category, response.data.name_category);
        }
    }

    public void pay(int idPartial) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id_partial", String.valueOf(idPartial));
        activeToken = NetworkClass.sendRequestSimple(this, "pay_prepayment", parameters);
    }

    public void cancel(int idPrepaymentLastActivity) {
        // Only the positive dialog choice sends the cancellation; dismissing it sends nothing.
        ToolsCore.showDialogYesNo(this, response.data.translate("Cancel partial payment?"), (dialog, which) -> {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("id_prepayment_last_activities", String.valueOf(idPrepaymentLastActivity));
            activeToken = NetworkClass.sendRequestSimple(this, "cancel_prepayment", parameters);
        });
    }

    //request complete area
    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        if (!super.requestCompleted(success, token, action, response)) return false;
        //process responses
        switch (action) {
            case "pay_prepayment":
                requestCompletedPayPrepayment(response);
                break;
            case "cancel_prepayment":
                requestCompletedCancelPrepayment(response);
                break;
        }
        //response received successfully
        return true;
    }

    private void requestCompletedPayPrepayment(String responseString) {
        //create response object from string
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(responseString, OrderCore.GetCartResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (response.data == null) {
            ToolsCore.operationFailed();
        } else if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
        } else {
            //goto order 1 page
            gotoOrderStep1Activity(response);
        }
    }

    /**
     * The same two-level error checks apply; a clean reply carries the removed activity's id and
     * the new balance text.
     */
    private void requestCompletedCancelPrepayment(String responseString) {
        //create response object from string
        PrepaymentCore.PrepaymentCancelResponse response = ToolsCore.jsonDecode(responseString, PrepaymentCore.PrepaymentCancelResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (response.data == null) {
            ToolsCore.operationFailed();
        } else if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
        } else {
            ToolsCore.displayInfo(response.data.message);
            afterRemove(response.data.id_prepayment_last_activities, response.data.balance);
        }
    }

    /**
     * The balance is updated before the search, so it changes even if no row matches. For example,
     * with row ids [7, 9, 12] and a returned id of 9, the search stops at position 1, that row is
     * removed, and the adapter is told about position 1. An unknown id returns after the balance
     * update.
     */
    private void afterRemove(int idPrepaymentLastActivity, String balance) {
        labelBalance.setText(balance);

        int position = -1;
        for (int i = 0; i < response.data.activities.size(); i++) {
            if (response.data.activities.get(i).id_prepayment_last_activities == idPrepaymentLastActivity) {
                position = i;
                break;
            }
        }

        if (position == -1) return;

        response.data.activities.remove(position);
        // The list entry is removed before notifyItemRemoved, matching RecyclerView's rule that
        // the data changes before the notification.
        adapter.notifyItemRemoved(position);

        // Removing the last row swaps the list for the empty view, so the empty message appears
        // without reloading.
        if (response.data.activities.size() == 0) switchToEmptyView();
    }
}
