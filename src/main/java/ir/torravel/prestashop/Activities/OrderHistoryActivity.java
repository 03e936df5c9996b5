/*
 * Shows the customer's past orders from a static response that the caller must fill before
 * starting this activity. If there are no orders, the activity finishes at once. Each order entry
 * can request its details or a reorder. The matching requestCompleted handler then opens
 * OrderDetailActivity or the first order step.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.OrdersAdapter;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderDetailCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderHistoryCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class OrderHistoryActivity extends RequestSupportActivity
{
    /**
     * Set by the caller before launch; it is read once in processResponse.
     */
    public static OrderHistoryCore.GetOrdersResponse response;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);

        if (G.isCustomApp())
        {
            setContentView(R.layout.common_recycler_view_custom);
            initViewsCustom(CustomActivityType.List, Tr.trans("Order history"));
            setBreadCrumbImageForAccountOption("order-history");
        }
        else
        {
            setContentView(R.layout.common_recycler_view);
            LayoutBuilder.setToolbarTitle(this, Tr.trans("Order history"));
        }

        processResponse();
    }

    private void processResponse()
    {
        // A missing response, missing data, or an empty or null order list closes the screen
        // before any views are set up.
        if (response == null || response.data == null || response.data.orders == null || response.data.orders.size() == 0)
        {
            finish();
            return;
        }

        initViews();
        initAdapter();
    }

    private void initViews()
    {
        this.recyclerView = findViewById(R.id.commonRecyclerView);
    }

    private void initAdapter()
    {
        OrdersAdapter adapter = new OrdersAdapter(this, OrderHistoryActivity.response.data);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    public void gotoOrderDetail(int id_order)
    {
        HashMap<String, String> data = new HashMap<>();
        data.put("id_order", String.valueOf(id_order));
        data.put("back_to_app_action", G.app_id);

        // back_to_app_action carries G.app_id along with the order id.
        this.activeToken = NetworkClass.sendRequestSimple(this, "get_order_detail", data);
    }

    public void reorder(int id_order)
    {
        HashMap<String, String> data = new HashMap<>();
        data.put("id_order", String.valueOf(id_order));

        this.activeToken = NetworkClass.sendRequestSimple(this, "reorder", data);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response)
    {
        if (!super.requestCompleted(success, token, action, response))
        {
            return false;
        }

        // Only the two order actions are handled here; other actions that pass the base check are
        // ignored and still return true.
        switch (action)
        {
            case "get_order_detail":
                requestCompletedGetOrderDetail(response);
                break;

            case "reorder":
                requestCompletedReorder(response);
                break;
        }

        return true;
    }

    private void requestCompletedGetOrderDetail(String errorString)
    {
        // The checks go outside in: an unparsable body or missing data counts as a generic
        // failure, while an error flag at either level shows its own error list. Only a fully
        // valid response is stored for OrderDetailActivity, which reads it from its static field.
        OrderDetailCore.GetOrderDetailResponse response = ToolsCore.jsonDecode(errorString, OrderDetailCore.GetOrderDetailResponse.class);

        if (response == null)
        {
            ToolsCore.operationFailed();
        }
        else if (response.hasError)
        {
            ToolsCore.displayErrors(this, response.errors);
        }
        else if (response.data == null)
        {
            ToolsCore.operationFailed();
        }
        else if (response.data.hasError)
        {
            ToolsCore.displayErrors(this, response.data.errors);
        }
        else
        {
            OrderDetailActivity.response = response;
            Intent intent = new Intent(this, OrderDetailActivity.class);
            startActivity(intent);
        }
    }

    private void requestCompletedReorder(String errorString)
    {
        // The same four-step check as for order details; only a valid cart goes on to the first
        // checkout step.
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(errorString, OrderCore.GetCartResponse.class);
        if (response == null)
        {
            ToolsCore.operationFailed();
        }
        else if (response.hasError)
        {
            ToolsCore.displayErrors(this, response.errors);
        }
        else if (response.data == null)
        {
            ToolsCore.operationFailed();
        }
        else if (response.data.hasError)
        {
            ToolsCore.displayErrors(this, response.data.errors);
        }
        else
        {
            gotoOrderStep1Activity(response);
        }
    }
}
