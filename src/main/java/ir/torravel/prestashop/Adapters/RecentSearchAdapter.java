/*
 * Shows recent search words as a list capped at five rows, and tapping a row passes its word back
 * to the owning SearchActivityCustom's search method. The word list is held by reference and can
 * be swapped as a whole through update, which redraws every row. Each row's label is styled by
 * LayoutBuilder, and its text direction follows the localization's is_rtl flag.
 */
package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.SearchActivityCustom;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class RecentSearchAdapter extends RecyclerView.Adapter<RecentSearchAdapter.HistoryViewHolder> {
    private SearchActivityCustom activity;
    private ArrayList<String> items;

    public RecentSearchAdapter(SearchActivityCustom activity, ArrayList<String> products) {
        this.activity = activity;
        items = products;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_search_item, parent, false);
        return new HistoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        // The word is captured as final so the click listener searches the word bound at this
        // moment, not whatever a recycled holder shows later.
        final String word = items.get(position);
        holder.container.setOnClickListener(view -> {
            activity.search(word);
        });
        LayoutBuilder.initDefaultLabel(holder.word, word);
        LayoutBuilder.initDefaultLabel(holder.symbol);
        // An is_rtl value of 1 picks right-to-left; any other value, including 0, gives
        // left-to-right.
        holder.word.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
    }

    @Override
    public int getItemCount() {
        // Caps the visible rows at five: a list of 3 shows 3 rows, a list of 8 shows only its
        // first 5, and an empty list shows none.
        return items.size() <= 5 ? items.size() : 5;
    }

    /**
     * Takes the new list by reference and notifies the view, so every row rebinds against it.
     */
    public void update(ArrayList<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever the list is replaced.
        return position;
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView word;
        TextView symbol;

        HistoryViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            word = itemView.findViewById(R.id.recentSearchItemTextView);
            symbol = itemView.findViewById(R.id.recentSearchItemSymbolView);
        }
    }
}
