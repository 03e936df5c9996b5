/*
 * Shows product reviews as cards, indenting replies by nesting level. Each card has an optional
 * title and star header, the author, the date, the text and an optional shop reply. The vote-up,
 * vote-down, report and reply buttons are shown, enabled and colored from the store-wide flags in
 * GetProductCommentsData and the per-comment can_* flags. Button taps go back to
 * ProductCommentsActivity, which performs the vote, report or reply. Every visibility and enabled
 * state is set in both branches on each bind, because holders are recycled between comments.
 */
package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.ProductCommentsActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Productcomments;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class ProductCommentsAdapter extends RecyclerView.Adapter<ProductCommentsAdapter.ProductCommentsViewHolder> {
    private final ArrayList<Productcomments.Comment> comments;
    /**
     * Converted once per adapter and reused as the base left margin and as the padding of every
     * action button.
     */
    private final int eightDp = ToolsCore.dpToPx(8);
    private ProductCommentsActivity activity;
    private Productcomments.GetProductCommentsData data;

    public ProductCommentsAdapter(ProductCommentsActivity activity_,
                                  Productcomments.GetProductCommentsData data_,
                                  ArrayList<Productcomments.Comment> comments_) {
        activity = activity_;
        data = data_;
        comments = comments_;
    }

    @NonNull
    @Override
    public ProductCommentsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_comment_item, parent, false);
        // The cast requires the root of product_comment_item to be a CardView; any other root type
        // throws ClassCastException here.
        LayoutHelper.layoutCardViewStatic((CardView) view);
        ProductCommentsAdapter.ProductCommentsViewHolder viewHolder = new ProductCommentsAdapter.ProductCommentsViewHolder(view);
        // Gives both vote buttons a minimum width of 50dp, so that short counts such as "0" do not
        // produce tiny tap targets.
        viewHolder.buttonVoteUp.setMinimumWidth(ToolsCore.dpToPx(50));
        viewHolder.buttonVoteDown.setMinimumWidth(ToolsCore.dpToPx(50));
        LayoutHelper.layoutSeparatorStatic(viewHolder.separator);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ProductCommentsAdapter.ProductCommentsViewHolder holder, int position) {
        final Productcomments.Comment comment = comments.get(position);
        // Indentation grows with depth: for level 2, the margin is 8dp plus dpToPx(32) (16dp per
        // level). Level 0 or below keeps only the 8dp. The margin is written on every bind,
        // because a recycled view keeps its last margin.
        int marginStart = eightDp;
        if (comment.level > 0) {
            marginStart += ToolsCore.dpToPx(comment.level * 16);
        }
        ((RecyclerView.LayoutParams) holder.view.getLayoutParams()).setMarginStart(marginStart);
        // The header appears when there is a title or a non-zero grade, so a grade-only comment
        // shows its stars with an empty title label.
        if (!ToolsCore.isNullOrEmpty(comment.title) || comment.grade != 0) {
            LayoutBuilder.initHeadingLabel(holder.labelTitle, comment.title);
            holder.labelTitle.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            LayoutHelper.layoutStarRating(holder.ratingBar, data, comment.grade);
            holder.head.setVisibility(View.VISIBLE);
        } else {
            holder.head.setVisibility(View.GONE);
        }
        LayoutBuilder.initDefaultLabel(holder.labelName, comment.name);
        LayoutBuilder.initDefaultLabel(holder.labelDateAdd, comment.date_add_display);
        LayoutBuilder.initDefaultLabel(holder.labelContent, comment.content);
        // A reply made only of whitespace counts as absent, and its label is hidden.
        if (ToolsCore.isNullOrWhiteSpace(comment.reply))
            holder.labelReply.setVisibility(View.GONE);
        else {
            LayoutBuilder.initDefaultLabel(holder.labelReply, comment.reply);
            holder.labelReply.setVisibility(View.VISIBLE);
        }
        holder.labelName.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        // The store flag decides whether the button exists at all, and the comment's can_vote
        // decides whether it is enabled. A disabled button does not fire clicks, so a listener
        // left over from an earlier row does not run.
        if (data.can_display_vote_up == 1) {
            if (comment.can_vote == 1) {
                holder.buttonVoteUp.setOnClickListener(view -> activity.vote(comment.id_product_comment, true));
                holder.buttonVoteUp.setEnabled(true);
            } else {
                holder.buttonVoteUp.setEnabled(false);
            }
            holder.buttonVoteUp.setText(comment.vote_up_display, "\ue81d");
            holder.buttonVoteUp.setPadding(eightDp, eightDp, eightDp, eightDp);
            holder.buttonVoteUp.setBackground(LayoutBuilder.createShape(data.vote_up_bg));
            holder.buttonVoteUp.setTextColor(ToolsCore.fromHtml(data.vote_up_fg));
            holder.buttonVoteUp.setVisibility(View.VISIBLE);
        } else {
            holder.buttonVoteUp.setVisibility(View.GONE);
        }
        // Same rules as the vote-up button, but the call passes false to mark a down vote.
        if (data.can_display_vote_down == 1) {
            if (comment.can_vote == 1) {
                holder.buttonVoteDown.setOnClickListener(view -> activity.vote(comment.id_product_comment, false));
                holder.buttonVoteDown.setEnabled(true);
            } else {
                holder.buttonVoteDown.setEnabled(false);
            }
            holder.buttonVoteDown.setText(comment.vote_down_display, "\ue81e");
            holder.buttonVoteDown.setPadding(eightDp, eightDp, eightDp, eightDp);
            holder.buttonVoteDown.setBackground(LayoutBuilder.createShape(data.vote_down_bg));
            holder.buttonVoteDown.setTextColor(ToolsCore.fromHtml(data.vote_down_fg));
            holder.buttonVoteDown.setVisibility(View.VISIBLE);
        } else {
            holder.buttonVoteDown.setVisibility(View.GONE);
        }
        // Reporting depends only on the per-comment flag; the text and colors are shared store
        // settings from data.
        if (comment.can_report == 1) {
            holder.buttonReport.setText(data.report_text, "\ue81f");
            holder.buttonReport.setPadding(eightDp, eightDp, eightDp, eightDp);
            holder.buttonReport.setBackground(LayoutBuilder.createShape(data.report_bg));
            holder.buttonReport.setTextColor(ToolsCore.fromHtml(data.report_fg));
            holder.buttonReport.setOnClickListener(view -> activity.report(comment.id_product_comment));
            holder.buttonReport.setVisibility(View.VISIBLE);
        } else {
            holder.buttonReport.setVisibility(View.GONE);
        }
        if (comment.can_reply == 1) {
            holder.buttonReply.setText(data.reply_text, "\uf112");
            holder.buttonReply.setPadding(eightDp, eightDp, eightDp, eightDp);
            holder.buttonReply.setBackground(LayoutBuilder.createShape(data.reply_bg));
            holder.buttonReply.setTextColor(ToolsCore.fromHtml(data.reply_fg));
            // The author's name is passed along with the id, so that the activity can address the
            // reply.
            holder.buttonReply.setOnClickListener(view -> activity.reply(comment.id_product_comment, comment.name));
            holder.buttonReply.setVisibility(View.VISIBLE);
        } else {
            holder.buttonReply.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ProductCommentsViewHolder extends RecyclerView.ViewHolder {
        SimpleRatingBar ratingBar;
        View head, separator, view;
        TextView labelTitle, labelName, labelDateAdd, labelContent, labelReply;
        CustomButton buttonVoteDown, buttonVoteUp, buttonReply, buttonReport;

        ProductCommentsViewHolder(@NonNull View view_) {
            super(view_);
            // Kept so that onBindViewHolder can change the root's RecyclerView layout params for
            // indentation.
            view = view_;
            head = view_.findViewById(R.id.productCommentItemHead);
            separator = view_.findViewById(R.id.productCommentItemSeparator);
            labelTitle = view_.findViewById(R.id.productCommentItemLabelTitle);
            labelName = view_.findViewById(R.id.productCommentItemLabelName);
            labelDateAdd = view_.findViewById(R.id.productCommentItemLabelDateAdd);
            labelContent = view_.findViewById(R.id.productCommentItemLabelContent);
            labelReply = view_.findViewById(R.id.productCommentItemLabelReply);
            buttonVoteDown = view_.findViewById(R.id.productCommentItemButtonVoteDown);
            buttonVoteUp = view_.findViewById(R.id.productCommentItemButtonVoteUp);
            buttonReply = view_.findViewById(R.id.productCommentItemButtonReply);
            buttonReport = view_.findViewById(R.id.productCommentItemButtonReport);
            ratingBar = view_.findViewById(R.id.productCommentItemRatingBar);
        }
    }

}
