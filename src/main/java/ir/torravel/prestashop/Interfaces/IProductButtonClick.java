package ir.torravel.prestashop.Interfaces;

/**
 * Interface for handling product button click callbacks
 *
 */

public interface IProductButtonClick {
    // Called when a product button is clicked
    // @param buttonId - the ID of the clicked button
    // @param productId - the ID of the product
    // @param productName - the name of the product
    void onClick(int buttonId, int productId, String productName);
}
