/*
 * Lists saved addresses as cards, each with an alias heading, the address display text and two
 * icon buttons for edit and delete. Card and separator styling is applied once per holder in
 * onCreateViewHolder. Binding fills the texts and routes button taps back to the owning
 * AddressesActivity with the address id, and the adapter itself never changes the list.
 */
package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.AddressesActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class AddressesAdapter extends RecyclerView.Adapter<AddressesAdapter.AddressViewHolder> {
    private AddressesActivity activity;
    private final ArrayList<AddressCore.Address> addresses;

    public AddressesAdapter(AddressesActivity activity, ArrayList<AddressCore.Address> addresses) {
        this.activity = activity;
        this.addresses = addresses;
    }

    static class AddressViewHolder extends RecyclerView.ViewHolder {
        TextView labelAlias, labelAddressDisplay;
        CustomButton buttonEdit, buttonDelete;
        View separator;

        AddressViewHolder(View v) {
            super(v);
            labelAlias = v.findViewById(R.id.addressesItemLabelAlias);
            labelAddressDisplay = v.findViewById(R.id.addressesItemLabelAddressDisplay);
            buttonEdit = v.findViewById(R.id.addressesItemButtonEdit);
            buttonDelete = v.findViewById(R.id.addressesItemButtonDelete);
            separator = v.findViewById(R.id.addressesItemSeparator);
        }
    }

    @Override
    public AddressesAdapter.AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires the root of addresses_item to be a CardView. Inflating with the parent
        // and false gives the card the parent's layout params without attaching it.
        CardView v = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.addresses_item, parent, false);
        LayoutHelper.layoutCardViewStatic(v);
        AddressViewHolder holder = new AddressViewHolder(v);
        LayoutHelper.layoutSeparatorStatic(holder.separator);
        return holder;
    }

    @Override
    public void onBindViewHolder(AddressesAdapter.AddressViewHolder holder, int position) {
        final AddressCore.Address address = addresses.get(position);
        LayoutBuilder.initHeadingLabel(holder.labelAlias, address.alias);
        LayoutBuilder.initDefaultLabel(holder.labelAddressDisplay, address.address_display);

        // Each button shows a single private-use Unicode character, set through CustomButton's
        // two-argument setText with null as the first argument.
        holder.buttonEdit.setText(null, "\ue808");
        LayoutBuilder.setIconButtonShape(holder.buttonEdit, true);
        // Only id_address, captured from the address bound here, is handed to the activity.
        holder.buttonEdit.setOnClickListener(view -> activity.editAddress(address.id_address));

        holder.buttonDelete.setText(null, "\ue807");
        LayoutBuilder.setIconButtonShape(holder.buttonDelete, true);
        // Delete uses the same id capture as edit. Any removal from the list and the refresh that
        // follows happen outside this adapter.
        holder.buttonDelete.setOnClickListener(view -> activity.deleteAddress(address.id_address));
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift along with the list when an address is
        // removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }
}
