/*
 * Renders posts as fixed-width cards, each with an image, like and comment counts and a tinted
 * bottom bar, styled from a settings object given at construction. Each like or comment pair is
 * hidden when its count is zero; otherwise it is coloured, given the icon text from settings and
 * shown with the post's preformatted display string. Tapping a card passes the post's url, target
 * and name to ToolsCore.openLink.
 */
package ir.torravel.prestashop.Adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.YbcInstagramCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class YbcInstagramAdapter extends RecyclerView.Adapter<YbcInstagramAdapter.PostViewHolder> {

    private Activity activity;
    private ArrayList<YbcInstagramCore.Post> posts;
    private YbcInstagramCore.Settings settings;
    private int tileWidth;
    private Typeface typeface;

    /**
     * tileWidth is in pixels and sets the width of every card.
     */
    public YbcInstagramAdapter(Activity activity, ArrayList<YbcInstagramCore.Post> posts, YbcInstagramCore.Settings settings, int tileWidth) {
        this.activity = activity;
        this.posts = posts;
        this.settings = settings;
        this.tileWidth = tileWidth;
        this.typeface = LayoutBuilder.getFont(activity);
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ybc_instagram_item, parent, false);
        // Overrides the inflated width with tileWidth, so every card has the same width whatever
        // the layout file says; inflating with the parent is what supplies the layout params
        // changed here.
        v.getLayoutParams().width = tileWidth;
        return new PostViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        final YbcInstagramCore.Post post = posts.get(position);
        // A zero like count hides both icon and label; the other branch sets VISIBLE explicitly
        // because a recycled holder may have been hidden by an earlier post with zero likes. For
        // example, likes 0 hides the pair, while likes 12 shows likes_display in the likes_fg
        // colour.
        if (post.likes == 0) {
            holder.likesIcon.setVisibility(View.GONE);
            holder.likesLabel.setVisibility(View.GONE);
        } else {
            holder.likesIcon.setTextColor(ToolsCore.fromHtml(settings.likes_fg));
            holder.likesIcon.setText(settings.likes_icon);
            holder.likesIcon.setVisibility(View.VISIBLE);
            holder.likesLabel.setTextColor(ToolsCore.fromHtml(settings.likes_fg));
            holder.likesLabel.setText(post.likes_display);
            holder.likesLabel.setVisibility(View.VISIBLE);
        }
        // Comments follow the same rule: a count of 0 hides both views, and any other count shows
        // comments_display with the comments icon, both tinted with comments_fg.
        if (post.comments == 0) {
            holder.commentsIcon.setVisibility(View.GONE);
            holder.commentsLabel.setVisibility(View.GONE);
        } else {
            holder.commentsIcon.setTextColor(ToolsCore.fromHtml(settings.comments_fg));
            holder.commentsIcon.setText(settings.comments_icon);
            holder.commentsIcon.setVisibility(View.VISIBLE);
            holder.commentsLabel.setTextColor(ToolsCore.fromHtml(settings.comments_fg));
            holder.commentsLabel.setText(post.comments_display);
            holder.commentsLabel.setVisibility(View.VISIBLE);
        }
        // The bar colour comes from ToolsCore.fromAHtml combining the bg colour string with
        // bg_opacity.
        holder.bottomContainer.setBackgroundColor(ToolsCore.fromAHtml(settings.bg, settings.bg_opacity));
        // The post image is loaded from its external address, with the placeholder drawable shown
        // in the meantime.
        ImageClass.loadExternalImage(post.image, holder.imageView, R.drawable.placeholder);
        // The listener goes on the card view, so a tap anywhere on the card opens the post.
        holder.cardView.setOnClickListener(v -> {
            ToolsCore.openLink(activity, post.url, post.target, post.name);
        });
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }


    /**
     * A static holder keeps no reference to the adapter; all seven views are looked up once here
     * and reused on every bind.
     */
    static class PostViewHolder extends RecyclerView.ViewHolder {
        TextView commentsIcon;
        TextView commentsLabel;
        TextView likesIcon;
        TextView likesLabel;
        ViewGroup bottomContainer;
        ImageView imageView;
        CardView cardView;

        PostViewHolder(View itemView) {
            super(itemView);
            commentsIcon = itemView.findViewById(R.id.ybcInstagramItemCommentsIcon);
            commentsLabel = itemView.findViewById(R.id.ybcInstagramItemCommentsLabel);
            likesIcon = itemView.findViewById(R.id.ybcInstagramItemLikesIcon);
            likesLabel = itemView.findViewById(R.id.ybcInstagramItemLikesLabel);
            bottomContainer = itemView.findViewById(R.id.ybcInstagramItemBottomContainer);
            imageView = itemView.findViewById(R.id.ybcInstagramItemImageView);
            cardView = itemView.findViewById(R.id.ybcInstagramItemCardView);
        }
    }
}
