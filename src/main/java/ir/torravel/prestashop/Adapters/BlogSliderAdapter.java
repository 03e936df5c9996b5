/*
 * Shows the blog posts of one layout block as fixed-width cards with an image and a title, and
 * opens a post on tap in the way selected by layout.click_action. The tile width comes from the
 * caller and is forced onto every inflated card, while the title line count and text color come
 * from the layout and are set once per holder. Posts are read directly from layout.posts, so the
 * adapter holds no list of its own.
 */
package ir.torravel.prestashop.Adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.WebViewActivity;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.BlogPostCore;
import ir.torravel.prestashop.R;

public class BlogSliderAdapter extends RecyclerView.Adapter<BlogSliderAdapter.BlogPostViewHolder> {
    private int tileWidth;
    private RequestSupportActivity activity;
    private LayoutCore.Layout layout;

    public BlogSliderAdapter(RequestSupportActivity activity, LayoutCore.Layout layout, int tileWidth) {
        this.activity = activity;
        this.tileWidth = tileWidth;
        this.layout = layout;
    }

    class BlogPostViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView imageView;
        CardView cardView;

        BlogPostViewHolder(View v) {
            super(v);
            label = v.findViewById(R.id.blogSliderItemLabel);
            imageView = v.findViewById(R.id.blogSliderItemImageView);
            cardView = v.findViewById(R.id.blogSliderItemCardView);
        }
    }

    @Override
    public BlogSliderAdapter.BlogPostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_slider_item, parent, false);
        // Overwrites the width from the inflated params, so every card is exactly tileWidth pixels
        // wide whatever the XML layout says.
        v.getLayoutParams().width = tileWidth;

        BlogPostViewHolder viewHolder = new BlogPostViewHolder(v);
        LayoutHelper.layoutCardViewStatic(viewHolder.cardView);
        // When name_lines is zero or negative, the label keeps the line count from the XML layout.
        if (layout.name_lines > 0) {
            viewHolder.label.setLines(layout.name_lines);
        }
        viewHolder.label.setTextColor(ToolsCore.fromHtml(layout.color_fg));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BlogSliderAdapter.BlogPostViewHolder holder, int position) {
        final BlogPostCore.BlogPost post = layout.posts.get(position);
        holder.label.setText(post.name);

        // The placeholder drawable is passed along with the post image to ImageClass.loadImage.
        ImageClass.loadImage(activity, post.image, holder.imageView, R.drawable.placeholder);

        // click_action selects the handler: 0 opens WebViewActivity with the post's HTML content,
        // 1 opens WebViewActivity on the post URL, and 2 passes the URL to ToolsCore.openLink. Any
        // other value sets no listener here.
        switch (layout.click_action) {
            case 0:
                holder.cardView.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    // WebViewActivity receives the title in both cases, and either an "html" or a
                    // "url" extra depending on the branch.
                    intent.putExtra("title", post.name);
                    intent.putExtra("html", post.content);
                    activity.startActivity(intent);
                });
                break;
            case 1:
                holder.cardView.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("title", post.name);
                    intent.putExtra("url", post.url);
                    activity.startActivity(intent);
                });
                break;
            case 2:
                holder.cardView.setOnClickListener(view -> ToolsCore.openLink(activity, post.url, 0, post.name));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return layout.posts.size();
    }
}
