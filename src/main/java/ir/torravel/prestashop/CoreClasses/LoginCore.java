package ir.torravel.prestashop.CoreClasses;

import java.util.ArrayList;

/**
 * Reply of the authentication request.
 */
public class LoginCore {
    public static class LoginResponse extends ResponseCore {
        public LoginData data = null;
    }

    public static class LoginData extends DataCore {
        // Account menu of the logged-in customer
        public ArrayList<AccountOptionCore.AccountOption> account_options = null;
        public ImageCore.Image account_icon = null;
    }
}
