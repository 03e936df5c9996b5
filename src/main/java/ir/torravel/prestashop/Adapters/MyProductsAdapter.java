/*
 * Shows the user's saved products as cards with a name, optional attributes and reference, a cover
 * image and a delete icon. Tapping a card opens the product page. The delete icon asks the hosting
 * activity to remove the product and passes the row's current adapter position so the activity can
 * update the list. Text direction follows the current localization's right-to-left flag.
 */
package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.ProductSupportActivity;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class MyProductsAdapter extends RecyclerView.Adapter<MyProductsAdapter.MyProductsViewHolder> {

    /**
     * Receives the removeMyProduct and gotoProductPage calls from the row handlers.
     */
    private ProductSupportActivity activity;
    private final ArrayList<ProductCore.CartProduct> products;

    public MyProductsAdapter(ProductSupportActivity activity, ArrayList<ProductCore.CartProduct> products) {
        this.activity = activity;
        this.products = products;
    }

    @NonNull
    @Override
    public MyProductsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Card styling is applied once per inflated view, not on every bind.
        CardView cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.my_product_item, parent, false);
        LayoutHelper.layoutCardViewStatic(cardView);
        return new MyProductsViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyProductsViewHolder holder, int position) {

        ProductCore.CartProduct product = products.get(position);

        LayoutBuilder.initDefaultLabel(holder.labelName, product.name);
        holder.labelName.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        // Empty attributes or reference hide their label; non-empty ones set it visible again,
        // which a recycled card needs.
        if (ToolsCore.isNullOrEmpty(product.attributes)) {
            holder.labelAttributes.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(holder.labelAttributes, product.attributes);
            holder.labelAttributes.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            holder.labelAttributes.setVisibility(View.VISIBLE);
        }

        if (ToolsCore.isNullOrEmpty(product.reference)) {
            holder.labelReference.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(holder.labelReference, product.reference);
            holder.labelReference.setTextDirection( G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            holder.labelReference.setVisibility(View.VISIBLE);
        }

        // The second argument is an icon-font glyph, shown with no text.
        holder.buttonDelete.setText(null, "\ue807");
        LayoutBuilder.setIconButtonShape(holder.buttonDelete, true);
        // getAdapterPosition is read when the click happens, not at bind time, so the position
        // stays correct after earlier rows have been removed.
        holder.buttonDelete.setOnClickListener(v -> activity.removeMyProduct(product.id_product, product.id_product_attribute, product.name, holder.getAdapterPosition()));



        // The configured image type under the home key selects which cover entry to load; a
        // missing cover clears the image so a recycled card does not show another product's
        // picture.
        String imageType = G.getConfiguration().image_types.get("home");
        ImageCore.Image image = product.cover.get(imageType);
        if (image != null) {
            ImageClass.loadImage(activity, image.url, holder.imageView);
        } else {
            holder.imageView.setImageDrawable(null);
        }

        holder.container.setOnClickListener(v -> {
            activity.gotoProductPage(product.id_product, product.id_product_attribute, product.name);
        });

    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Ids equal positions, so they shift when products are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the card and its child views from R.layout.my_product_item, whose ids carry a
     * wishProductItem prefix.
     */
    class MyProductsViewHolder extends RecyclerView.ViewHolder {

        CardView container;
        TextView labelName;
        TextView labelReference;
        TextView labelAttributes;
        CustomButton buttonDelete;
        ImageView imageView;

        MyProductsViewHolder(@NonNull View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.wishProductItemContainer);
            labelName = itemView.findViewById(R.id.wishProductItemLabelName);
            labelAttributes = itemView.findViewById(R.id.wishProductItemLabelAttributes);
            labelReference = itemView.findViewById(R.id.wishProductItemLabelReference);
            buttonDelete = itemView.findViewById(R.id.wishProductItemButtonDelete);
            imageView = itemView.findViewById(R.id.wishProductItemImageView);
        }

    }
}
