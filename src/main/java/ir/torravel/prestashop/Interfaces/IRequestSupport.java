package ir.torravel.prestashop.Interfaces;

/**
 * Interface for request supports.
 *
 */

public interface IRequestSupport {
    // Called when a request is completed
    // @param success - whether request was successful
    // @param token - token returned when the request was sent
    // @param action - action name the request was sent with
    // @param response - response body on success, error message if failed
    boolean requestCompleted(boolean success, String token, String action, String response);

    // Go to the identity page
    void gotoIdentity(String action);

    // Go to the password page
    void gotoPassword(String action);

    // Go to the discount page
    void gotoDiscount(String action);

    // Do logout
    void logout();
}
