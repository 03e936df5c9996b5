/*
 * Shows instant-search results as rows holding a product name and cover image, with the whole list
 * replaced through update. The adapter owns its list: update clears it and copies the given
 * products in, so the caller's list is not held. Tapping a row sends the product's id, attribute
 * id and name to the activity's product page navigation.
 */
package ir.torravel.prestashop.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class InstantSearchAdapter extends RecyclerView.Adapter<InstantSearchAdapter.InstantSearchViewHolder> {
    private RequestSupportActivity activity;
    private ArrayList<ProductCore.ProductItem> products;

    public InstantSearchAdapter(RequestSupportActivity activity) {
        this.activity = activity;
        // Starts empty, so the count is 0 until the first update.
        products = new ArrayList<>();
    }

    @Override
    public InstantSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.instant_search_item, parent, false);
        return new InstantSearchViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(InstantSearchViewHolder holder, int position) {
        final ProductCore.ProductItem product = products.get(position);
        // The container is the row's root view, so a tap anywhere in the row opens the product.
        holder.container.setOnClickListener(view -> activity.gotoProductPage(product.id_product, product.id_product_attribute, product.name));

        // name
        LayoutBuilder.initDefaultLabel(holder.textView, product.name);
        holder.textView.setTextDirection(G.getLocalization().is_rtl == 1 ?
                View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        // image
        String imageSize = G.getConfiguration().image_types.get("home");
        // The cover is looked up by the configured "home" image type. If there is no entry, the
        // recycled holder's picture is cleared instead of throwing.
        ImageCore.Image image = product.cover.get(imageSize);
        // The cover is keyed by the size name that the configuration maps to the "home" image
        // type.
        if (image == null)
            holder.imageView.setImageDrawable(null);
        else
            ImageClass.loadImage(activity, image.url, holder.imageView);
    }

    @Override
    public int getItemCount() {
        return products == null ? 0 : products.size();
    }

    public void update(ArrayList<ProductCore.ProductItem> products) {
        // Clearing first means update(null) leaves zero rows rather than keeping stale results.
        this.products.clear();
        if (products != null) this.products.addAll(products);
        // A full refresh with no per-item change events.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift whenever update replaces the results.
        return position;
    }

    class InstantSearchViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView textView;
        ImageView imageView;

        InstantSearchViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            textView = itemView.findViewById(R.id.instantSearchItemTextView);
            imageView = itemView.findViewById(R.id.instantSearchItemSymbolView);
        }
    }
}
