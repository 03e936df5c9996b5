/*
 * Shows text tags as chips, and tapping one opens the page for that tag through
 * ToolsCore.gotoTagPage. Foreground and background colours come from the configuration's tag_fg
 * and tag_bg strings, converted by ToolsCore.fromHtml. Whether the leading icon shows is fixed at
 * construction. All styling happens once per created holder, so binding only sets the label and
 * the listener.
 */
package ir.torravel.prestashop.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagListViewHolder> {

    private Activity activity;
    private ArrayList<String> tags;
    private boolean displayTagIcon;

    public TagListAdapter(Activity activity, ArrayList<String> tags, boolean displayTagIcon) {
        this.activity = activity;
        this.tags = tags;
        this.displayTagIcon = displayTagIcon;
    }

    @NonNull
    @Override
    public TagListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_item, parent, false);
        TagListViewHolder holder = new TagListViewHolder(v);
        // The configuration colours are read each time a holder is created, so a change only
        // reaches holders created afterwards.
        holder.label.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.tag_fg));
        // When displayTagIcon is true, the icon view gets a fixed glyph tinted like the label;
        // when it is false, GONE removes the icon from the layout.
        if (displayTagIcon) {
            holder.icon.setText("\ue814");
            holder.icon.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.tag_fg));
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        holder.background.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.tag_bg));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TagListViewHolder holder, int position) {
        // The tag is captured as final so the listener opens the tag bound to this row even after
        // the holder is reused.
        final String tag = tags.get(position);
        holder.label.setText(tag);
        holder.container.setOnClickListener(v -> {
            ToolsCore.gotoTagPage(activity, tag);
        });
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }


    class TagListViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView label;
        TextView icon;
        LinearLayout background;

        TagListViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            label = itemView.findViewById(R.id.tagItemContent);
            icon = itemView.findViewById(R.id.tagItemArrow);
            background = itemView.findViewById(R.id.tagItemBackground);
        }
    }
}
