package ir.torravel.prestashop.Interfaces;

/**
 * Interface for request supports.
 *
 */

public interface IRequestSupport {
    // Called when a request is completed
    // @param success - whether request was successful
    // @param error_code - error code if failed
    // @param error_message - error message if failed
    // @param error_data - additional error data
    boolean requestCompleted(boolean success, String error_code, String error_message, String error_data);

    // Go to the identity page
    void gotoIdentity(String action);

    // Go to the password page
    void gotoPassword(String action);

    // Go to the discount page
    void gotoDiscount(String action);

    // Do logout
    void logout();
}
