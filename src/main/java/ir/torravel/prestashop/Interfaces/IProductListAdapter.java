package ir.torravel.prestashop.Interfaces;

import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;

/**
 * Interface for ProductListAdapter with view type constants
 *
 */

public interface IProductListAdapter {
    // Unspecified view type
    int VIEW_TYPE_UNSPECIFIED = 0;

    // List view type
    int VIEW_TYPE_LIST = 1;

    // Grid view type
    int VIEW_TYPE_GRID = 2;

    // More button/loading view type
    int VIEW_TYPE_MORE = 3;

    // Clear all items from adapter
    void clear();

    // Append products to the adapter
    // @param products - the ArrayList of products to append
    void append(ArrayList<ProductCore.ProductItem> products);

    // Toggle between list and grid view types
    // @return the new view type value
    int toggleItemViewType();
}
