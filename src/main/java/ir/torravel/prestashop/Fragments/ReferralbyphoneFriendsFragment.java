/*
 * Shows the friends the user has referred as a vertical list or, when the response has a
 * friends_warning, only that warning in the configured warning colours with the list hidden. The
 * fragment registers itself on ReferralbyphoneActivity in onAttach. Unlike the loyalty tabs it has
 * no reset, so new data appears only when the view is rebuilt.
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

import ir.torravel.prestashop.Adapters.FriendsAdapter;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class ReferralbyphoneFriendsFragment extends ReferralbyphoneFragmentBase
{

    private RecyclerView recyclerView;
    private TextView labelWarning;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        activity.friends = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without data the tab stays empty.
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

        // Uses the same test as processResponse, so only one of the label and the list stays
        // visible.
        if (ToolsCore.isNullOrEmpty(response.data.friends_warning))
            labelWarning.setVisibility(View.GONE);
    }

    private void processResponse()
    {
        if (ToolsCore.isNullOrEmpty(response.data.friends_warning))
            initAdapter();
        else
            switchToWarningView();
    }

    private void initAdapter()
    {
        // A missing friends list becomes an empty one, so the adapter never gets null; this
        // changes the shared response object itself.
        if (response.data.friends == null)
            response.data.friends = new ArrayList<>();

        FriendsAdapter adapter = new FriendsAdapter(activity, response.data, 1);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    }

    private void switchToWarningView()
    {
        labelWarning.setText(response.data.friends_warning);
        labelWarning.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.warning_text_bg));
        labelWarning.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));

        recyclerView.setVisibility(View.GONE);
    }

}
