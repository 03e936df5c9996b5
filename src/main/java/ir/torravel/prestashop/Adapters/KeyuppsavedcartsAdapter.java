package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.KeyuppsavedcartsActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.KeyuppsavedcartsCore;
import ir.torravel.prestashop.R;

/**
 * An adapter class for the recycler view used in KeyuppsavedcartsActivity to display a list of saved carts
 */
public class KeyuppsavedcartsAdapter extends RecyclerView.Adapter<KeyuppsavedcartsAdapter.DiscountsViewHolder>
{
    /**
     * Not final-ly reset: these never change, so to show different carts a new adapter must be
     * created.
     */
    private final KeyuppsavedcartsCore.KeyuppsavedcartsData data;
    private final KeyuppsavedcartsActivity activity;

    /**
     * The constructor
     * @param activity the activity containing the recycler view
     * @param data the saved carts data to be displayed in the recycler view
     */
    public KeyuppsavedcartsAdapter(KeyuppsavedcartsActivity activity, KeyuppsavedcartsCore.KeyuppsavedcartsData data)
    {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public DiscountsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    { // Called by the RecyclerView.LayoutManager when it needs a new ViewHolder of the given type to represent an item
        // The inflated root must be a CardView; the cast throws otherwise, and
        // layoutCardViewStatic expects that type.
        CardView view = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.keyuppsavedcarts_saved_cart_item, parent, false);
        LayoutHelper.layoutCardViewStatic(view); // stylize the layout according to the app styles and configuration
        return new DiscountsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DiscountsViewHolder holder, int position)
    { // Called by the RecyclerView.LayoutManager to display the data at the specified position
        // data.carts is read without a null check here and in getItemCount, so it must be non-null
        // for the adapter's whole life.
        KeyuppsavedcartsCore.Cart cart = data.carts.get(position);
        LayoutBuilder.initDefaultLabel(holder.labelName, cart.name);
        LayoutBuilder.initDefaultLabel(holder.labelNumberLabel, data.translate("Number"));
        LayoutBuilder.initDefaultLabel(holder.labelNumber, String.valueOf(cart.id_cart));
        LayoutBuilder.initDefaultLabel(holder.labelTotalLabel, data.translate("Total"));
        LayoutBuilder.initDefaultLabel(holder.labelTotal, cart.total_display);
        LayoutBuilder.initDefaultLabel(holder.labelDateLabel, data.translate("Date"));
        LayoutBuilder.initDefaultLabel(holder.labelDate, cart.date_add_display);
        holder.buttonLoad.setText(data.translate("Load"), "\ue802");
        holder.buttonDownload.setText(data.translate("Download"), "\ue805");
        holder.buttonDelete.setText(data.translate("Delete"), "\ue807");
        LayoutBuilder.setDefaultButtonShape(holder.buttonLoad, true);
        LayoutBuilder.setDefaultButtonShape(holder.buttonDownload, true);
        LayoutBuilder.setDefaultButtonShape(holder.buttonDelete, true);
        // Listeners are set on every bind because holders are recycled; each lambda captures this
        // position's cart and replaces the one from the previous binding.
        holder.buttonLoad.setOnClickListener(view -> activity.load(cart.id_keyuppsavedcarts));
        holder.buttonDownload.setOnClickListener(view -> ToolsCore.openLink(activity, cart.url, 0, cart.name));
        holder.buttonDelete.setOnClickListener(view -> activity.delete(cart.id_keyuppsavedcarts, cart.name));
        // Clicks on the card outside the three buttons open the invoice; the buttons handle their
        // own clicks.
        holder.view.setOnClickListener(view -> activity.getInvoice(cart.id_keyuppsavedcarts));
    }

    @Override
    public int getItemCount() {return data.carts.size();}

    @Override
    public long getItemId(int position) {return position;}

    /**
     * Keeping references to all of the individual views in each item of the RecyclerView
     * so that We won't have to call findViewById on each one, every time the ViewHolder is bound to data
     */
    static class DiscountsViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Kept so onBindViewHolder can attach the whole-card click listener.
         */
        View view;
        TextView labelName, labelNumberLabel, labelNumber, labelTotalLabel, labelTotal, labelDateLabel, labelDate;
        CustomButton buttonLoad, buttonDownload, buttonDelete;

        DiscountsViewHolder(View view)
        {
            super(view);
            this.view = view;
            labelName = view.findViewById(R.id.keyuppsavedcartsItemLabelName);
            labelNumberLabel = view.findViewById(R.id.keyuppsavedcartsItemLabelNumberLabel);
            labelNumber = view.findViewById(R.id.keyuppsavedcartsItemLabelNumber);
            labelTotalLabel = view.findViewById(R.id.keyuppsavedcartsItemLabelTotalLabel);
            labelTotal = view.findViewById(R.id.keyuppsavedcartsItemLabelTotal);
            labelDateLabel = view.findViewById(R.id.keyuppsavedcartsItemLabelDateLabel);
            labelDate = view.findViewById(R.id.keyuppsavedcartsItemLabelDate);
            buttonLoad = view.findViewById(R.id.keyuppsavedcartsItemButtonLoad);
            buttonDownload = view.findViewById(R.id.keyuppsavedcartsItemButtonDownload);
            buttonDelete = view.findViewById(R.id.keyuppsavedcartsItemButtonDelete);
        }
    }
}
