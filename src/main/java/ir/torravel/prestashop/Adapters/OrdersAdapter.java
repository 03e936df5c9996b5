/*
 * Renders the customer's order history as cards showing the reference, date, total paid, a colored
 * order-state badge, and optional payment and download rows. One action button either reorders the
 * order or, when reordering is off and the order has a payment URL, opens that URL to complete
 * checkout. A second button always opens the order detail screen. The order list, reorder
 * permission and payment type are taken once from a single GetOrdersData in the constructor, and
 * every click calls back into OrderHistoryActivity.
 */
package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.OrderHistoryActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.OrderHistoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.OrderHistoryViewHolder> {

    private final OrderHistoryActivity activity;
    private final ArrayList<OrderHistoryCore.Order> orders;
    private final boolean reorderingAllowed;
    /**
     * Passed to ToolsCore.openLink as its open-in argument when the checkout button is tapped.
     */
    private final byte paymentType;

    public OrdersAdapter(@NonNull OrderHistoryActivity activity, @NonNull OrderHistoryCore.GetOrdersData data) {
        this.activity = activity;
        this.orders = data.orders;
        // Only the value 1 enables reordering, and it applies to every row.
        this.reorderingAllowed = data.reordering_allowed == 1;
        this.paymentType = data.payment_type;
    }

    @NonNull
    @Override
    public OrderHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CardView cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.order_item, parent, false);
        LayoutHelper.layoutCardViewStatic(cardView);
        return new OrderHistoryViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderHistoryViewHolder holder, int position) {
        OrderHistoryCore.Order order = orders.get(position);
        LayoutBuilder.initDefaultLabel(holder.labelReference, order.reference);
        LayoutBuilder.initDefaultLabel(holder.labelDateAdd, order.date_add_display);
        LayoutBuilder.initDefaultLabel(holder.labelTotalPaidLabel, Tr.trans("Total paid"));
        LayoutBuilder.initDefaultLabel(holder.labelTotalPaid, order.total_paid_display);
        LayoutBuilder.initDefaultLabel(holder.labelOrderStateLabel, Tr.trans("Order state"));
        holder.labelOrderState.setText(order.order_state);
        // The badge background is a shape built from the order's background color, with its text
        // in the order's foreground color.
        holder.labelOrderState.setBackground(LayoutBuilder.createShape(order.order_state_color_bg));
        holder.labelOrderState.setTextColor(ToolsCore.fromHtml(order.order_state_color_fg));

        // Rows without a payment name hide the whole payment block, label included.
        if (ToolsCore.isNullOrEmpty(order.payment)) {
            holder.paymentContainer.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(holder.labelPaymentLabel, Tr.trans("Payment method"));
            LayoutBuilder.initDefaultLabel(holder.labelPayment, order.payment);
            holder.paymentContainer.setVisibility(View.VISIBLE);
        }

        // The download row needs both has_download equal to 1 and a non-empty display text; its
        // glyph opens the order detail screen rather than starting a download.
        if ((order.has_download == 1) && (!ToolsCore.isNullOrEmpty(order.download_display))) {
            LayoutBuilder.initDefaultLabel(holder.labelDownload, order.download_display);
            LayoutBuilder.initDefaultLabel(holder.labelDownloadSymbol, "\ue805");
            holder.labelDownloadSymbol.setOnClickListener(view -> activity.gotoOrderDetail(order.id_order));
            holder.downloadContainer.setVisibility(View.VISIBLE);
        } else {
            holder.downloadContainer.setVisibility(View.GONE);
        }

        // Reordering takes priority over checkout, so with reordering allowed an order that also
        // has a payment_url still shows Reorder. The icon glyph is mirrored for right-to-left
        // layouts.
        if (reorderingAllowed) {
            holder.buttonReorder.setText(Tr.trans("Reorder"),  (G.getLocalization().is_rtl == 1) ? "\ue817" : "\ue819");
            LayoutBuilder.setDefaultButtonShape(holder.buttonReorder, true);
            holder.buttonReorder.setOnClickListener(view -> activity.reorder(order.id_order));
            holder.buttonReorder.setVisibility(View.VISIBLE);
            holder.space.setVisibility(View.VISIBLE);
        } else if (!ToolsCore.isNullOrEmpty(order.payment_url)) {
            holder.buttonReorder.setText(Tr.trans("Checkout"), "\ue81b");
            LayoutBuilder.setDefaultButtonShape(holder.buttonReorder, true);
            holder.buttonReorder.setOnClickListener(view -> ToolsCore.openLink(activity, order.payment_url, paymentType, Tr.trans("Checkout")));
            holder.buttonReorder.setVisibility(View.VISIBLE);
            holder.space.setVisibility(View.VISIBLE);
        } else {
            // With neither action available, the button and the spacer beside it are hidden
            // together.
            holder.buttonReorder.setVisibility(View.GONE);
            holder.space.setVisibility(View.GONE);
        }

        // The detail button is set up on every bind whatever the order state, and its arrow glyph
        // depends on the right-to-left flag.
        holder.buttonDetail.setText(Tr.trans("Order detail"), (G.getLocalization().is_rtl == 1) ? "\ue80e" : "\ue80f");
        LayoutBuilder.setDefaultButtonShape(holder.buttonDetail, true);
        holder.buttonDetail.swapIconPosition();
        holder.buttonDetail.setOnClickListener(view -> activity.gotoOrderDetail(order.id_order));
    }

    @Override
    public int getItemCount() {
        // A null order list counts as empty instead of failing.
        return orders == null ? 0 : orders.size();
    }

    /**
     * Ids equal positions, so they are not tied to a specific order.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the child views of R.layout.order_item, including the payment and download containers
     * that are toggled per order.
     */
    static class OrderHistoryViewHolder extends RecyclerView.ViewHolder {

        TextView labelReference;
        TextView labelDateAdd;
        TextView labelTotalPaidLabel;
        TextView labelTotalPaid;
        TextView labelPaymentLabel;
        TextView labelPayment;
        TextView labelOrderStateLabel;
        TextView labelOrderState;
        TextView labelDownload;
        TextView labelDownloadSymbol;
        CustomButton buttonReorder;
        CustomButton buttonDetail;
        View space;
        View paymentContainer;
        View downloadContainer;

        OrderHistoryViewHolder(@NonNull View itemView) {
            super(itemView);

            labelReference = itemView.findViewById(R.id.orderItemLabelReference);
            labelDateAdd = itemView.findViewById(R.id.orderItemLabelDateAdd);
            labelTotalPaidLabel = itemView.findViewById(R.id.orderItemLabelTotalPaidLabel);
            labelTotalPaid = itemView.findViewById(R.id.orderItemLabelTotalPaid);
            labelPaymentLabel = itemView.findViewById(R.id.orderItemLabelPaymentLabel);
            labelPayment = itemView.findViewById(R.id.orderItemLabelPayment);
            labelOrderStateLabel = itemView.findViewById(R.id.orderItemLabelOrderStateLabel);
            labelOrderState = itemView.findViewById(R.id.orderItemLabelOrderState);
            labelDownload = itemView.findViewById(R.id.orderItemLabelDownload);
            labelDownloadSymbol = itemView.findViewById(R.id.orderItemLabelDownloadSymbol);
            buttonReorder = itemView.findViewById(R.id.orderItemButtonReorder);
            buttonDetail = itemView.findViewById(R.id.orderItemButtonDetails);
            space = itemView.findViewById(R.id.orderItemSpace);
            paymentContainer = itemView.findViewById(R.id.orderItemPaymentContainer);
            downloadContainer = itemView.findViewById(R.id.orderItemDownloadContainer);
        }

    }
}
