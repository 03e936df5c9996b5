/*
 * Lists loyalty orders from the shared response in a vertical RecyclerView with 4dp top and bottom
 * padding, built in code. onAttach registers the fragment on LoyaltyActivity as orders, so the
 * activity can pass newer data through reset.
 */
package ir.torravel.prestashop.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.LoyaltyOrdersAdapter;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.LoyaltyCore;

public class LoyaltyOrdersFragment extends LoyaltyFragmentBase
{

    private LoyaltyOrdersAdapter adapter;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        activity.orders = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // No data means neither a view nor an adapter is created.
        if (response == null || response.data == null)
            return null;

        adapter = new LoyaltyOrdersAdapter(response.data);

        RecyclerView view = new RecyclerView(activity);
        view.setPadding(0, ToolsCore.dpToPx(4), 0, ToolsCore.dpToPx(4));
        view.setAdapter(adapter);
        view.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        return view;
    }

    /**
     * Updates the adapter in place when the view exists; otherwise it only stores the response.
     */
    public void reset(LoyaltyCore.GetLoyaltyResponse response)
    {
        setResponse(response);

        if (adapter != null)
            adapter.reset(this.response.data);
    }

}
