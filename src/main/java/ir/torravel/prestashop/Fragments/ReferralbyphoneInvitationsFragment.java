/*
 * Shows the invitations tab in one of three states: a warning message when invitation_warning is
 * non-empty, a list of invitations through FriendsAdapter, or an empty state with an add action
 * when the list is empty. initViews must run before processResponse, because processResponse uses
 * the view fields it fills. The host activity adds invitations through add, then calls update or
 * afterAdd so the list redraws.
 */
package ir.torravel.prestashop.Fragments;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.FriendsAdapter;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class ReferralbyphoneInvitationsFragment extends ReferralbyphoneFragmentBase {


    private FriendsAdapter adapter;
    private Button floatingActionButton;
    private TextView labelWarning;
    private View emptyContainer;
    private RecyclerView recyclerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers this fragment on the host activity so the activity can call update and
        // afterAdd after changing invitations.
        activity.invitations = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (response == null || response.data == null)
            return null;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_referralbyphone_invitations, container, false);
        initViews(view);
        processResponse();
        return view;
    }


    private void initViews(View view) {
        emptyContainer = view.findViewById(R.id.emptyViewContainer);
        recyclerView = view.findViewById(R.id.commonRecyclerView);
        floatingActionButton = view.findViewById(R.id.invitationsButtonAdd);
        labelWarning = view.findViewById(R.id.invitationsLabelWarning);
        // The empty-state button and floating add button are wired only when there is no warning;
        // with a warning, processResponse hides them instead.
        if (ToolsCore.isNullOrEmpty(response.data.invitation_warning)) {
            labelWarning.setVisibility(View.GONE);
            LayoutBuilder.initDefaultLabel((TextView) view.findViewById(R.id.emptyViewLabel), response.data.empty_message);
            CustomButton emptyViewButton = view.findViewById(R.id.emptyViewButton);
            emptyViewButton.setText(response.data.empty_action, "\ue800");
            LayoutBuilder.setDefaultButtonShape(emptyViewButton, true);
            emptyViewButton.setOnClickListener(v -> add());
            // Draws the floating button as an oval filled with the configured button background,
            // with its text in the configured button foreground.
            GradientDrawable gradient = new GradientDrawable();
            gradient.setShape(GradientDrawable.OVAL);
            gradient.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_bg));
            floatingActionButton.setBackground(gradient);
            floatingActionButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
            floatingActionButton.setOnClickListener(v -> add());
            floatingActionButton.setVisibility(View.VISIBLE);
        }
    }

    private void processResponse() {
        if (!ToolsCore.isNullOrEmpty(response.data.invitation_warning)) {
            switchToWarningView();
            return;
        }
        // The adapter is created before the size check, so with an empty list it exists while the
        // list itself is hidden behind the empty view.
        initAdapter();
        if (response.data.invitations.size() == 0) {
            switchToEmptyView();
        }
    }


    private void add() {
        activity.add();
    }


    private void initAdapter() {
        // Replacing a null list with an empty one gives both the adapter and the size check in
        // processResponse a list to read.
        if(response.data.invitations == null)
            response.data.invitations = new ArrayList<>();
        adapter = new FriendsAdapter(activity, response.data, 0);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    }

    private void switchToWarningView() {
        labelWarning.setText(response.data.invitation_warning);
        labelWarning.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.warning_text_bg));
        labelWarning.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));
        floatingActionButton.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
    }

    /**
     * Hides the floating button in the empty state, because the empty view's own button offers the
     * same add action.
     */
    private void switchToEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
        floatingActionButton.setVisibility(View.GONE);
    }

    private void hideEmptyView() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        floatingActionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws only the row at index. The adapter exists only when no warning was shown, since
     * initAdapter is skipped in that case.
     */
    public void update(int index) {
        adapter.notifyItemChanged(index);
    }

    /**
     * Brings the list back after an invitation is added. The null check covers the warning state,
     * where no adapter was created.
     */
    public void afterAdd() {
        hideEmptyView();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
