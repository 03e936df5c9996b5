/*
 * Lists the products the customer has alerts for, from a static response filled in before launch,
 * and lets each one be removed after confirmation. processResponse finishes the screen when the
 * response or its product list is missing. It builds the adapter only for a non-empty list and
 * otherwise shows an empty panel with a Back button. removeMyProduct remembers the row position
 * and sends a "remove_alert" request. The reply comes back through requestCompletedProductAlert,
 * which checks it and then drops the remembered row.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.MyProductsAdapter;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.ProductSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.ProductAlert;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class AlertsActivity extends ProductSupportActivity
{
    private RecyclerView recyclerView;
    private LinearLayout emptyContainer;
    /**
     * Position of the row waiting to be removed, set on confirmation and read when the reply
     * arrives; it holds one position at a time, so a later confirmation overwrites it.
     */
    private int removedPosition;
    private MyProductsAdapter adapter;

    public static ProductAlert.GetAlertsResponse response;
    public static String title;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);
        if (G.isCustomApp())
        {
            setContentView(R.layout.common_recycler_view_custom);
            initViewsCustom(CustomActivityType.List, title);
            setBreadCrumbImageForAccountOption("alerts");
        }
        else
        {
            setContentView(R.layout.common_recycler_view);
            LayoutBuilder.setToolbarTitle(this, title);
        }

        processResponse();
    }

    private void processResponse()
    {
        // A null product list counts as missing data here and closes the screen, unlike an empty
        // list, which shows the empty panel.
        if (response == null || response.data == null || response.data.products == null)
        {
            finish();
            return;
        }
        initViews();
        // The adapter is created only when there are products; with an empty list it stays null,
        // and no removal can happen then.
        if(response.data.products.size()==0)
            switchToEmptyView();
        else
            initAdapter();
    }

    private void initViews()
    {
        emptyContainer = findViewById(R.id.emptyViewContainer);
        recyclerView = findViewById(R.id.commonRecyclerView);

        TextView label = findViewById(R.id.emptyViewLabel);
        LayoutBuilder.initDefaultLabel(label,response.data.empty_message);
        CustomButton button = findViewById(R.id.emptyViewButton);
        // On the empty panel the button only closes the screen.
        button.setText(Tr.trans("Back"));
        LayoutBuilder.setDefaultButtonShape(button, true);
        button.setOnClickListener(v -> finish());
    }

    private void initAdapter()
    {
        adapter=new MyProductsAdapter(this, response.data.products);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void switchToEmptyView()
    {
        recyclerView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Override from ProductSupportActivity; the position given by the caller is stored only after
     * the user confirms, not when the dialog opens.
     */
    @Override
    public void removeMyProduct(int id_product, int id_product_attribute, String product_name, int position)
    {
        ToolsCore.showDialogYesNo(AlertsActivity.this, String.format(Tr.trans("Delete \"%s\"?"), product_name),
                (dialog, which) ->
                {
                    removedPosition = position;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("id_product", String.valueOf(id_product));
                    params.put("id_product_attribute", String.valueOf(id_product_attribute));
                    activeToken = NetworkClass.sendRequestSimple(AlertsActivity.this, "remove_alert", params);
                });
    }

    private void afterRemove()
    {
        // Example: with three products and removedPosition 1, the second one is removed and row 1
        // is animated out; with one product the list becomes empty and the panel replaces it
        // instead of notifying the adapter.
        response.data.products.remove(removedPosition);
        if(response.data.products.size()==0)
            switchToEmptyView();
        else
            adapter.notifyItemRemoved(removedPosition);
    }

    @Override
    protected void requestCompletedProductAlert(String response, String action)
    {
        // The action argument is not checked, so any alert reply that reaches this method is
        // treated as the remove reply.
        ProductAlert.SwitchAlertResponse switchAlertResponse =
                ToolsCore.jsonDecode(response, ProductAlert.SwitchAlertResponse.class);
        // Same four checks in order: undecodable reply, top-level errors, missing data, data-level
        // errors; only success removes the row and shows the server's message.
        if(switchAlertResponse == null)
            ToolsCore.operationFailed();
        else if(switchAlertResponse.hasError)
            ToolsCore.displayErrors(this,switchAlertResponse.errors);
        else if(switchAlertResponse.data ==null)
            ToolsCore.operationFailed();
        else if(switchAlertResponse.data.hasError)
            ToolsCore.displayErrors(this,switchAlertResponse.data.errors);
        else
        {
            afterRemove();
            ToolsCore.displayInfo(switchAlertResponse.data.message);
        }
    }
}
