package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.AccountOptionCore;
import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;

import java.util.ArrayList;

/**
 * Core classes for Customer functionality in PrestaShop.
 * Handles the customer's identity, verification codes and registration.
 */
public class CustomerCore {

    // The logged-in customer
    public static class Customer {
        public String firstname;
        public String lastname;
        public int id_gender;
        public byte newsletter;
        public byte optin;
    }

    // A social title
    public static class Gender {
        public int id_gender;
        public String name;
    }

    // Response for registering a customer
    public static class RegisterCustomerResponse extends ResponseCore {
        public RegisterCustomerData data;
    }

    public static class RegisterCustomerData extends DataCore {
        // Account menu of the new customer
        public ArrayList<AccountOptionCore.AccountOption> account_options;
        public ImageCore.Image account_icon;
        public String email;
        // Address registered with the account, 0 when none
        public int id_address;
    }

    // Response for sending or checking a verification code
    public static class SendVerificationCodeResponse extends ResponseCore {
        public SendVerificationCodeData data;
    }

    public static class SendVerificationCodeData extends DataCore {
        // Identity the code was sent to (e-mail or mobile)
        public String identity;
        public String email;
        public String mobile;
        // 1 for a registration, 0 for a password recovery
        public byte new_customer;
        public byte recover_password;
        public byte get_registration_settings;
        public byte ignore_verification;
        // Whether the code can be sent again after seconds
        public byte can_resend;
        public int seconds;
        // Registration settings
        public byte ignore_password_confirmation;
        public byte newsletter;
        public byte optin;
        public ArrayList<Gender> genders;
        public byte module_referralbyphone_enabled;
        public String referralbyphone_field_default;
        public String referralbyphone_field_hint;
        public byte register_address;
        public ArrayList<AddressCore.Country> countries;
        public int id_country_default;
        public byte need_phone;
        public byte need_other;
        public byte need_alias;
        // What to open after the registration
        public String after_registration_action;
        public String after_registration_link;
        public byte customer_centric;

        // 0 when only the e-mail is known, 1 when only the mobile is, 2 for both
        public int getIdentityType() {
            if (ToolsCore.isNullOrEmpty(mobile))
                return 0;
            if (ToolsCore.isNullOrEmpty(email))
                return 1;
            return 2;
        }
    }
}
