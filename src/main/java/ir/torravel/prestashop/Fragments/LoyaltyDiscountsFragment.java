/*
 * Shows the loyalty discounts from the response held by LoyaltyFragmentBase, either as a vertical
 * list or, when the response carries no_discounts_text, as a single warning label with the list
 * hidden. onAttach registers the fragment on the LoyaltyActivity as discounts, so the activity can
 * later call reset with a fresh response.
 */
package ir.torravel.prestashop.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.LoyaltyDiscountsAdapter;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.LoyaltyCore;
import ir.torravel.prestashop.R;

public class LoyaltyDiscountsFragment extends LoyaltyFragmentBase
{

    private RecyclerView recyclerView;
    private LoyaltyDiscountsAdapter adapter;
    private TextView labelWarning;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Runs after the base onAttach has cast the context, so activity is already set here.
        activity.discounts = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without data no view is created; the tab then stays empty and reset only stores the
        // response.
        if (response == null || response.data == null)
            return null;

        View view = inflater.inflate(R.layout.fragment_referralbyphone_friends, container, false);

        initViews(view);
        processResponse();

        return view;
    }

    private void initViews(View view)
    {
        recyclerView = view.findViewById(R.id.commonRecyclerView);
        labelWarning = view.findViewById(R.id.friendsLabelWarning);

        // The label is hidden unless there is warning text; processResponse makes the same test to
        // choose between list and warning.
        if (ToolsCore.isNullOrEmpty(response.data.no_discounts_text))
            labelWarning.setVisibility(View.GONE);
    }

    private void processResponse()
    {
        if (ToolsCore.isNullOrEmpty(response.data.no_discounts_text))
            initAdapter();
        else
            switchToWarningView();
    }

    private void initAdapter()
    {
        adapter = new LoyaltyDiscountsAdapter(activity, response.data);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    }

    private void switchToWarningView()
    {
        labelWarning.setText(response.data.no_discounts_text);
        labelWarning.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.warning_text_bg));
        labelWarning.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));

        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Stores the new response, also into the arguments when they exist, and pushes its data into
     * the adapter. When the warning was shown or no view exists, adapter is null and only the
     * response changes, so the screen never switches between list and warning here.
     */
    public void reset(LoyaltyCore.GetLoyaltyResponse response)
    {
        setResponse(response);

        if (adapter != null)
            adapter.reset(this.response.data);
    }

}
