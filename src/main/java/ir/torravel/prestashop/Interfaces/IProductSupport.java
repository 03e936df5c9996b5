package ir.torravel.prestashop.Interfaces;

import java.util.HashMap;

/**
 * Interface for product support operations
 * Handles cart operations like adding and removing products
 *
 */

public interface IProductSupport {
    // Add a product to cart with quantity
    // @param productCount - the quantity of products to add
    void addToCart(int productCount);

    // Add a product to cart with attribute, additional info, and files
    // @param productQty - the quantity of products
    // @param attributes - the product attribute ID
    // @param addData - additional information required for customization
    // @param addFiles - paths of files
    void addToCart(int productQty, int attributes, HashMap<String, String> addData, HashMap<String, String> addFiles);

    // Callback after adding product to cart
    void afterAddToCart();

    // Remove a product
    // @param id_product - the product ID
    // @param id_product_attribute - the product attribute ID
    // @param name - the product name
    // @param validate - validation flag
    void removeMyProduct(int id_product, int id_product_attribute, String name, int validate);
}
