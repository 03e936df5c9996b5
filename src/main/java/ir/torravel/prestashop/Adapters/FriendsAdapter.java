/*
 * Lists either pending invitations or registered friends from one referral response, choosing once
 * in the constructor by friendType: 0 selects invitations, any other value selects friends. The
 * same value picks the card layout when holders are created and which view ids each holder looks
 * up, so a holder only has the views of its own layout and binding touches only those. Captions
 * come from each friend row and from data.translate, and the resend button forwards the invitation
 * id to the activity.
 */
package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.ReferralbyphoneActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.ReferralbyphoneCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendsViewHolder> {
    private ReferralbyphoneActivity activity;
    /**
     * Kept after construction for translated captions and the can_send_invitations flag read while
     * binding.
     */
    private ReferralbyphoneCore.GetReferralbyphoneData data;
    /**
     * Only 0 is special; every other value means registered friends, in the constructor, holder
     * creation and binding alike.
     */
    private int friendType;
    private ArrayList<ReferralbyphoneCore.Friend> friends;

    public FriendsAdapter(ReferralbyphoneActivity activity, ReferralbyphoneCore.GetReferralbyphoneData data, int friendType) {
        this.activity = activity;
        this.data = data;
        this.friendType = friendType;
        // The list is chosen once; the adapter shows that same list for its whole life.
        friends = friendType == 0 ?
                data.invitations : data.friends;
    }

    @Override
    public FriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every card in one adapter uses the layout chosen by friendType.
        CardView cardView = (CardView)LayoutInflater.from(parent.getContext()).inflate(friendType == 0 ?
                R.layout.pending_friend : R.layout.registered_friend, parent, false);
        LayoutHelper.layoutCardViewStatic(cardView);
        // friendType is passed on so the holder looks up ids that exist in the layout just
        // inflated.
        return new FriendsViewHolder(cardView, friendType);
    }

    @Override
    public void onBindViewHolder(FriendsViewHolder holder, int position) {
        final ReferralbyphoneCore.Friend friend = friends.get(position);
        LayoutBuilder.initDefaultLabel(holder.labelName, friend.name);
        // Direction is set on every bind from the localization: is_rtl equal to 1 gives RTL, any
        // other value LTR.
        holder.labelName.setTextDirection(G.getLocalization().is_rtl == 1 ?
                View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        LayoutBuilder.initDefaultLabel(holder.labelIdentityLabel, friend.identity_label);
        LayoutBuilder.initDefaultLabel(holder.labelIdentity, friend.identity);
        LayoutBuilder.initDefaultLabel(holder.labelDateLabel, friend.date_label);
        LayoutBuilder.initDefaultLabel(holder.labelDate, friend.date_display);
        if (friendType == 0) {
            holder.buttonResend.setText(data.translate("Resend invitation"), "\uE823");
            // The flag passed is true only when can_send_invitations equals 1; the click listener
            // below is attached either way.
            LayoutBuilder.setDefaultButtonShape(holder.buttonResend, data.can_send_invitations == 1);
            // Sends this invitation's id_referralbyphone to the activity for resending.
            holder.buttonResend.setOnClickListener(view -> activity.resend(friend.id_referralbyphone));
        } else {
            // Counts are turned into text with String.valueOf, so an orders_count of 3 is shown as
            // "3".
            LayoutBuilder.initDefaultLabel(holder.labelOrdersCountLabel, data.translate("Placed orders"));
            LayoutBuilder.initDefaultLabel(holder.labelOrdersCount, String.valueOf(friend.orders_count));
            LayoutBuilder.initDefaultLabel(holder.labelFriendsCountLabel, data.translate("Sponsored customers"));
            LayoutBuilder.initDefaultLabel(holder.labelFriendsCount, String.valueOf(friend.sponsored_friend_count));
        }
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Fields belonging to the other layout stay null; this only works because binding tests
     * friendType the same way.
     */
    class FriendsViewHolder extends RecyclerView.ViewHolder {
        //region view
        TextView labelName;
        TextView labelIdentityLabel;
        TextView labelIdentity;
        TextView labelDateLabel;
        TextView labelDate;
        CustomButton buttonResend;
        TextView labelOrdersCountLabel;
        TextView labelOrdersCount;
        TextView labelFriendsCountLabel;
        TextView labelFriendsCount;
        //endregion

        FriendsViewHolder(View itemView, int friendType) {
            super(itemView);
            // Must stay in step with the friendType test in onBindViewHolder, or binding would
            // reach views that were never looked up.
            if (friendType == 0) {
                labelName = itemView.findViewById(R.id.pendingFriendLabelName);
                labelIdentityLabel = itemView.findViewById(R.id.pendingFriendLabelIdentityLabel);
                labelIdentity = itemView.findViewById(R.id.pendingFriendLabelIdentity);
                labelDateLabel = itemView.findViewById(R.id.pendingFriendLabelDateLabel);
                labelDate = itemView.findViewById(R.id.pendingFriendLabelDate);
                buttonResend = itemView.findViewById(R.id.pendingFriendButtonResend);
            } else {
                labelName = itemView.findViewById(R.id.registeredFriendLabelName);
                labelIdentityLabel = itemView.findViewById(R.id.registeredFriendLabelIdentityLabel);
                labelIdentity = itemView.findViewById(R.id.registeredFriendLabelIdentity);
                labelDateLabel = itemView.findViewById(R.id.registeredFriendLabelDateLabel);
                labelDate = itemView.findViewById(R.id.registeredFriendLabelDate);
                labelOrdersCountLabel = itemView.findViewById(R.id.registeredFriendLabelOrdersCountLabel);
                labelOrdersCount = itemView.findViewById(R.id.registeredFriendLabelOrdersCount);
                labelFriendsCountLabel = itemView.findViewById(R.id.registeredFriendLabelFriendsCountLabel);
                labelFriendsCount = itemView.findViewById(R.id.registeredFriendLabelFriendsCount);
            }
        }
    }
}
