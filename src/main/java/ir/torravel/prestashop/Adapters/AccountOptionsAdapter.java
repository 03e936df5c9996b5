/*
 * Binds a list of account options to RecyclerView rows, each row showing an icon label and a title
 * label and passing taps to AccountOptionCore.gotoOption with the option's action and title.
 * onCreateViewHolder inflates the row layout and caches its three views in the holder, and
 * onBindViewHolder reads the option at the position and fills those views. The list is stored by
 * reference, so the item count always follows its current size.
 */
package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.AccountOptionCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class AccountOptionsAdapter extends RecyclerView.Adapter<AccountOptionsAdapter.AccountOptionViewHolder> {

    private final RequestSupportActivity activity;
    private final ArrayList<AccountOptionCore.AccountOption> accountOptions;

    public AccountOptionsAdapter(RequestSupportActivity activity, ArrayList<AccountOptionCore.AccountOption> accountOptions) {
        this.activity = activity;
        this.accountOptions = accountOptions;
    }

    /**
     * Caches the row's views once, so binding avoids a findViewById lookup on every scroll.
     */
    static class AccountOptionViewHolder extends RecyclerView.ViewHolder {
        final TextView icon, title;
        final View container;

        AccountOptionViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.accountOptionLabelIcon);
            title = v.findViewById(R.id.accountOptionLabelTitle);
            container = v.findViewById(R.id.accountOptionItemContainer);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so if the list is reordered an id follows the slot
        // rather than the option.
        return position;
    }

    @Override
    public AccountOptionsAdapter.AccountOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_option_item, parent, false);
        return new AccountOptionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AccountOptionsAdapter.AccountOptionViewHolder holder, int position) {
        final AccountOptionCore.AccountOption accountOption = accountOptions.get(position);
        // The listener captures this option's action and title at bind time, and it is replaced on
        // every bind, so a recycled row never opens the option it showed before.
        holder.container.setOnClickListener(view -> AccountOptionCore.gotoOption(activity, accountOption.action, accountOption.title));
        LayoutBuilder.initDefaultLabel(holder.icon, accountOption.icon);
        LayoutBuilder.initDefaultLabel(holder.title, accountOption.title);
    }

    @Override
    public int getItemCount() {
        return accountOptions.size();
    }

}
