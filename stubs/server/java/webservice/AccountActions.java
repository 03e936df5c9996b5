/*
 * Part of the stand-in for the shop's web service (stubs/server): the customer's account. Log in,
 * verification codes (sent through Store.message, the SMS and e-mail stand-in), registration,
 * personal details and password, the address book, vouchers, the wishlist and stock alerts as
 * lists, and the contact form.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static webservice.Catalog.d;
import static webservice.Catalog.i;
import static webservice.Catalog.s;

/**
 * Static handlers for the account actions. register binds each action name to one of them, and
 * each takes the parsed Request and returns its data object. A bad form gives r.error, while a
 * missing login throws Fail. The store's verifications map, keyed by the identity, links three
 * calls that must come in order: sendVerificationCode puts a pending entry, verifyCode marks it
 * verified, and registerCustomer consumes it. Password recovery ends at verifyCode.
 */
public class AccountActions {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * EMAIL needs exactly one @ with no whitespace and a dot somewhere after it. MOBILE takes an
     * optional + and then 10 to 14 digits, so "+989121234567" (12 digits) passes and "12345"
     * fails.
     */
    private static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$", MOBILE = "^\\+?[0-9]{10,14}$";
    /**
     * The error texts at the two password checks spell out "5", so changing this value means
     * changing those texts too.
     */
    private static final int MIN_PASSWORD = 5;

    /**
     * The wishlist and the stock alerts share myProducts and differ only in the store list they
     * read and the message shown when it is empty.
     */
    public static void register(ShopServer server) {
        server.register("authentication", AccountActions::authentication);
        server.register("send_verification_code", AccountActions::sendVerificationCode);
        server.register("verify_code", AccountActions::verifyCode);
        server.register("register_customer", AccountActions::registerCustomer);
        server.register("update_customer", AccountActions::updateCustomer);
        server.register("update_password", AccountActions::updatePassword);
        server.register("get_customer_addresses", AccountActions::getCustomerAddresses);
        server.register("register_address", AccountActions::registerAddress);
        server.register("delete_address", AccountActions::deleteAddress);
        server.register("get_customer_cart_rules", AccountActions::getCustomerCartRules);
        server.register("get_wish_products", r -> myProducts(r, r.store.wishes, "Your wishlist is empty."));
        server.register("get_alerts", r -> myProducts(r, r.store.alerts, "You have not subscribed to any stock alert."));
        server.register("get_contact", AccountActions::getContact);
        server.register("add_contact", AccountActions::addContact);
    }

    // --- log in and registration ----------------------------------------------------------------

    /** The request re-authenticated from email and passwd already; a wrong pair is an error. */
    static JsonObject authentication(Request r) {
        // The inactive check fires only when the typed password matches, and it runs before the
        // login check. So a right password on an inactive account gets the specific message, and a
        // wrong one gets the generic failure.
        Store.Customer found = r.store.findCustomer(r.str("email"));
        if (found != null && found.active != 1 && r.str("passwd", "").equals(found.passwd))
            throw new Fail(r.t("Your account isn't available at this time."));
        if (r.customer == null) throw new Fail(r.t("Authentication failed."));
        return accountMenu(r);
    }

    /**
     * A code for a new customer (the identity must be free) or a password recovery (it must be a
     * customer's); a resend replaces the code. The shop verifies every identity unless its
     * verification settings skip it and the app allows that.
     */
    static JsonObject sendVerificationCode(Request r) {
        // Only the string "1" sets a flag. recover is only echoed back: every request that is not
        // for a new customer takes the recovery path, so the identity must already belong to a
        // customer.
        boolean newCustomer = "1".equals(r.str("new_customer")), recover = "1".equals(r.str("recover_password"));
        String email = r.str("email", "").trim(), mobile = r.str("mobile", "").trim();
        if (email.isEmpty() && mobile.isEmpty()) {
            String typed = r.str("email_or_mobile", "").trim();
            email = typed.contains("@") ? typed : "";
            mobile = typed.contains("@") ? "" : typed;
        }
        // && binds tighter than ||, so this rejects three cases: nothing given, a malformed
        // e-mail, or a malformed mobile.
        if (email.isEmpty() && mobile.isEmpty() || !email.isEmpty() && !email.matches(EMAIL) || !mobile.isEmpty() && !mobile.matches(MOBILE))
            return r.error("Invalid e-mail address or mobile number.");
        // A customer is looked up by the e-mail first, or by the mobile when no e-mail was given.
        // When both were given, a match on either one counts as taken.
        Store.Customer customer = r.store.findCustomer(email.isEmpty() ? mobile : email);
        if (customer == null && !email.isEmpty()) customer = r.store.findCustomer(mobile);
        if (newCustomer && customer != null)
            return r.error("An account using this e-mail address or mobile number has already been registered.");
        if (!newCustomer && customer == null)
            return r.error("There is no account registered for this e-mail address or mobile number.");

        JsonObject settings = r.store.data.getAsJsonObject("verification");
        // The mobile wins as the key when both are present. registerCustomer builds its key by the
        // same rule, and verifyCode expects this identity in email_or_mobile.
        String identity = mobile.isEmpty() ? email : mobile;
        JsonObject data = new JsonObject();
        data.addProperty("new_customer", newCustomer ? 1 : 0);
        data.addProperty("recover_password", recover ? 1 : 0);
        data.addProperty("get_registration_settings", "1".equals(r.str("get_registration_settings")) ? 1 : 0);
        data.addProperty("identity", identity);
        if (!email.isEmpty()) data.addProperty("email", email);
        if (!mobile.isEmpty()) data.addProperty("mobile", mobile);
        // Only registrations get the after-registration action and link. The link is localized for
        // the request's language.
        if (newCustomer) data.add("after_registration_action", settings.get("after_registration_action"));
        if (newCustomer) data.add("after_registration_link", r.localize(settings.get("after_registration_link")));

        JsonObject pending = new JsonObject();
        pending.addProperty("email", email);
        pending.addProperty("mobile", mobile);
        pending.addProperty("new_customer", newCustomer);
        // Skipping needs both the shop setting and the app's consent. The entry is stored as
        // verified with no code, so registerCustomer accepts it directly and verifyCode would
        // reject it.
        if (i(settings, "skip") == 1 && "1".equals(r.str("can_ignore_verification"))) {
            pending.addProperty("verified", true);
            r.store.verifications.put(identity, pending);
            data.addProperty("ignore_verification", 1);
            if (newCustomer) {
                addRegistrationSettings(r, data);
                return data;
            }
            // customer is non-null here, because a non-new request with no customer already
            // returned an error above. The new password is made and sent at once instead of a
            // code.
            String password = newPassword(r, customer);
            data.addProperty("message", String.format(r.t("Your new password has been sent to %s."), identity));
            r.store.log("password of customer %d reset to %s", customer.id_customer, password);
            return data;
        }
        // Draws a number in [0, 10^length) and zero-pads it to length digits. With code_length 4,
        // nextInt(10000) giving 42 yields "0042".
        String code = String.format("%0" + i(settings, "code_length") + "d", RANDOM.nextInt((int) Math.pow(10, i(settings, "code_length"))));
        pending.addProperty("code", code);
        // The minutes value is multiplied as a long (60_000L). With minutes 10, the code expires
        // 600000 ms from now.
        pending.addProperty("expires", System.currentTimeMillis() + i(settings, "minutes") * 60_000L);
        // put replaces any earlier entry for this identity, so a resend makes the previous code
        // useless.
        r.store.verifications.put(identity, pending);
        r.store.message(identity, String.format(r.t("Your verification code is %s"), code));
        data.addProperty("ignore_verification", 0);
        // can_resend with seconds tells the app how long to wait before it may ask again.
        data.addProperty("can_resend", 1);
        data.addProperty("seconds", i(settings, "resend_seconds"));
        data.addProperty("message", String.format(r.t("A verification code has been sent to %s."), identity));
        return data;
    }

    /** Checks the code; a registration gets its settings, a recovery a new password. */
    static JsonObject verifyCode(Request r) {
        String identity = r.str("email_or_mobile", "").trim();
        JsonObject pending = r.store.verifications.get(identity);
        // A missing entry, an entry without a code and a wrong code all give the same message. The
        // code is removed once verified, so the same code cannot be used twice.
        if (pending == null || !pending.has("code") || !pending.get("code").getAsString().equals(r.str("verification_code", "").trim()))
            return r.error("The verification code is wrong.");
        // Expiry is checked only after the code matches. An expired entry is dropped, so the user
        // must request a new code rather than retry.
        if (pending.get("expires").getAsLong() < System.currentTimeMillis()) {
            r.store.verifications.remove(identity);
            return r.error("The verification code has expired. Please ask for a new one.");
        }
        // A registration entry stays, now verified and codeless, for registerCustomer to consume.
        // A recovery entry is removed a few lines below.
        pending.remove("code");
        pending.addProperty("verified", true);
        JsonObject data = new JsonObject();
        data.addProperty("identity", identity);
        if (!pending.get("email").getAsString().isEmpty()) data.add("email", pending.get("email"));
        if (!pending.get("mobile").getAsString().isEmpty()) data.add("mobile", pending.get("mobile"));
        if (pending.get("new_customer").getAsBoolean()) {
            data.addProperty("new_customer", 1);
            addRegistrationSettings(r, data);
            return data;
        }
        // Recovery finishes here: the entry is gone and the new password goes out through
        // newPassword.
        r.store.verifications.remove(identity);
        Store.Customer customer = r.store.findCustomer(identity);
        newPassword(r, customer);
        data.addProperty("recover_password", 1);
        data.addProperty("message", String.format(r.t("Your new password has been sent to %s."), identity));
        return data;
    }

    /** Gives the customer a new random password and sends it to them. */
    private static String newPassword(Request r, Store.Customer customer) {
        StringBuilder password = new StringBuilder();
        // Eight characters from a 30-symbol alphabet that leaves out i, j, l, o, 0 and 1, which
        // gives 30^8 possible passwords. nextInt(30) matches the alphabet's length.
        for (int k = 0; k < 8; k++) password.append("abcdefghkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(30)));
        customer.passwd = password.toString();
        // The new password replaces the old one immediately and is sent through Store.message to
        // the customer's identity.
        r.store.message(customer.identity(), String.format(r.t("Your new password is %s"), customer.passwd));
        return customer.passwd;
    }

    /**
     * Copies every key of the verification.registration settings into data. The newsletter, optin,
     * genders, countries and default country keys are added afterwards, so on a name clash they
     * replace the copied value.
     */
    private static void addRegistrationSettings(Request r, JsonObject data) {
        JsonObject settings = r.store.data.getAsJsonObject("verification").getAsJsonObject("registration");
        for (String key : settings.keySet()) data.add(key, settings.get(key));
        JsonObject configuration = r.store.data.getAsJsonObject("configuration");
        data.add("newsletter", configuration.get("newsletter"));
        data.add("optin", configuration.get("optin"));
        data.add("genders", r.localize(r.store.data.get("genders")));
        data.add("countries", countries(r));
        data.addProperty("id_country_default", r.store.setting("id_country_default"));
    }

    /** A new customer for a verified identity, with an address when the form had one; logged in. */
    static JsonObject registerCustomer(Request r) {
        String email = r.str("email", "").trim(), mobile = r.str("mobile", "").trim();
        // The key is built by the same mobile-first rule as in sendVerificationCode. The form must
        // carry the exact mobile and the same e-mail (case aside) that were verified, and the
        // entry must be a verified registration.
        JsonObject pending = r.store.verifications.get(mobile.isEmpty() ? email : mobile);
        if (pending == null || !pending.has("verified") || !pending.get("new_customer").getAsBoolean()
                || !pending.get("email").getAsString().equalsIgnoreCase(email) || !pending.get("mobile").getAsString().equals(mobile))
            return r.error("Please verify your e-mail address or mobile number first.");
        // The identity is checked again at registration time, apart from the check made when the
        // code was sent.
        if (r.store.findCustomer(email) != null || r.store.findCustomer(mobile) != null)
            return r.error("An account using this e-mail address or mobile number has already been registered.");
        // Errors are collected rather than returned at the first one, so the form shows every
        // problem at once.
        List<String> errors = new ArrayList<>();
        checkName(r, errors);
        if (r.str("passwd", "").length() < MIN_PASSWORD) errors.add(r.t("The password must be at least 5 characters long."));
        JsonObject address = null;
        // The address is read before the customer exists. readAddress therefore stores id_customer
        // 0, which saveAddress corrects after the login below.
        if ("1".equals(r.str("register_address"))) {
            address = new JsonObject();
            errors.addAll(readAddress(r, address));
        }
        if (!errors.isEmpty()) return r.error(errors.toArray(new String[0]));

        Store.Customer c = new Store.Customer();
        c.id_customer = r.store.nextId("customers");
        // Empty identity fields are stored as null rather than as empty strings.
        c.email = email.isEmpty() ? null : email;
        c.mobile = mobile.isEmpty() ? null : mobile;
        c.passwd = r.str("passwd");
        c.id_lang = r.idLang();
        c.date_add = Store.now();
        readIdentity(r, c);
        r.store.customers.put(c.id_customer, c);
        // Consuming the entry means the same verification cannot create a second account.
        r.store.verifications.remove(mobile.isEmpty() ? email : mobile);
        // The login must come before saveAddress, which reads r.customer to set the saved row's
        // owner.
        r.login(c);
        // An open cart of the visitor passes to the new customer.
        if (r.cart != null) r.cart.id_customer = c.id_customer;
        if (address != null) saveAddress(r, address);

        JsonObject data = accountMenu(r);
        data.addProperty("message", r.t("Your account has been created."));
        // i(address, "id_address") works because saveAddress writes the new id back into this
        // object.
        data.addProperty("id_address", address == null ? 0 : i(address, "id_address"));
        data.addProperty("email", c.identity());
        return data;
    }

    /**
     * Changes only names, gender, newsletter and optin. All validation happens before
     * readIdentity, so an error changes nothing.
     */
    static JsonObject updateCustomer(Request r) {
        Store.Customer c = customer(r);
        List<String> errors = new ArrayList<>();
        checkName(r, errors);
        if (!errors.isEmpty()) return r.error(errors.toArray(new String[0]));
        readIdentity(r, c);
        JsonObject data = new JsonObject();
        data.addProperty("message", r.t("Your personal information has been successfully updated."));
        return data;
    }

    /** passwd carries the current password, so a wrong one leaves the request logged out. */
    static JsonObject updatePassword(Request r) {
        // Without a login, an e-mail that belongs to no customer means the caller was never logged
        // in, while a known e-mail is taken as a wrong current password.
        if (r.customer == null) {
            if (r.store.findCustomer(r.str("email")) == null) throw new Fail(r.t("You must be logged in."));
            return r.error("The current password is wrong.");
        }
        // Only the length is checked, with the same minimum as at registration.
        if (r.str("new_passwd", "").length() < MIN_PASSWORD) return r.error("The password must be at least 5 characters long.");
        r.customer.passwd = r.str("new_passwd");
        JsonObject data = new JsonObject();
        data.addProperty("message", r.t("Your password has been successfully updated."));
        return data;
    }

    /**
     * Shared guard for actions that need a login: it throws Fail instead of returning error data.
     */
    private static Store.Customer customer(Request r) {
        if (r.customer == null) throw new Fail(r.t("You must be logged in."));
        return r.customer;
    }

    private static JsonObject accountMenu(Request r) {
        JsonObject configuration = r.store.data.getAsJsonObject("configuration"), data = new JsonObject();
        data.add("account_options", r.localize(configuration.get("account_options")));
        data.add("account_icon", r.localize(configuration.get("account_icon")));
        return data;
    }

    /**
     * isBlank rejects names that are empty or only whitespace.
     */
    private static void checkName(Request r, List<String> errors) {
        if (r.str("firstname", "").isBlank()) errors.add(r.t("First name is required."));
        if (r.str("lastname", "").isBlank()) errors.add(r.t("Last name is required."));
    }

    /**
     * Callers run checkName first, so both names are present and non-blank by the time they are
     * trimmed here.
     */
    private static void readIdentity(Request r, Store.Customer c) {
        c.firstname = r.str("firstname").trim();
        c.lastname = r.str("lastname").trim();
        // A gender is taken only when its id exists in the genders list; otherwise the old value
        // stays. newsletter and optin change only when sent, and are narrowed to byte.
        if (r.store.find("genders", "id_gender", r.integer("id_gender")) != null) c.id_gender = r.integer("id_gender");
        if (r.has("newsletter")) c.newsletter = (byte) r.integer("newsletter");
        if (r.has("optin")) c.optin = (byte) r.integer("optin");
    }

    // --- addresses -------------------------------------------------------------------------------

    static JsonObject getCustomerAddresses(Request r) {
        Store.Customer c = customer(r);
        JsonObject data = new JsonObject();
        JsonArray addresses = new JsonArray();
        // Rows that deleteAddress kept for orders have id_customer 0, so they drop out of the list
        // for any customer with a non-zero id.
        for (JsonElement a : r.store.list("addresses"))
            if (i(a.getAsJsonObject(), "id_customer") == c.id_customer) addresses.add(address(r, a.getAsJsonObject()));
        data.add("addresses", addresses);
        data.add("countries", countries(r));
        data.addProperty("id_country_default", r.store.setting("id_country_default"));
        data.addProperty("firstname", c.firstname);
        data.addProperty("lastname", c.lastname);
        data.addProperty("empty_message", r.t("You have not added any address yet."));
        return data;
    }

    /** Adds an address (no id_address) or changes one of the customer's. */
    static JsonObject registerAddress(Request r) {
        Store.Customer c = customer(r);
        JsonObject address = new JsonObject();
        // When editing, address is the stored row itself, so readAddress writes into it in place.
        // Another customer's id is reported as not found.
        if (r.has("id_address")) {
            address = r.store.find("addresses", "id_address", r.integer("id_address"));
            if (address == null || i(address, "id_customer") != c.id_customer) return r.error("The address was not found.");
        }
        // readAddress writes nothing when it finds errors, so a failed edit leaves the stored row
        // as it was.
        List<String> errors = readAddress(r, address);
        if (!errors.isEmpty()) return r.error(errors.toArray(new String[0]));
        // This must be read before saveAddress, which adds id_address to new rows.
        boolean added = !address.has("id_address");
        saveAddress(r, address);
        JsonObject data = new JsonObject();
        data.add("address", address(r, address));
        data.addProperty("message", r.t(added ? "The address has been added." : "The address has been updated."));
        return data;
    }

    static JsonObject deleteAddress(Request r) {
        Store.Customer c = customer(r);
        JsonObject address = r.store.find("addresses", "id_address", r.integer("id_address"));
        if (address == null || i(address, "id_customer") != c.id_customer) return r.error("The address was not found.");
        int id = i(address, "id_address");
        // An address that an order names stays for that order, but is no longer the customer's.
        if (r.store.orders.values().stream().anyMatch(o -> o.id_address_delivery == id || o.id_address_invoice == id))
            address.addProperty("id_customer", 0);
        else
            r.store.list("addresses").remove(address);
        // Only carts without an order lose the reference, which is set to 0. Carts tied to orders
        // keep theirs.
        for (Store.Cart cart : r.store.carts.values()) {
            if (cart.id_order != 0) continue;
            if (cart.id_address_delivery == id) cart.id_address_delivery = 0;
            if (cart.id_address_invoice == id) cart.id_address_invoice = 0;
        }
        JsonObject data = new JsonObject();
        // The removed object is still held here, so its id can be returned.
        data.add("id_address", address.get("id_address"));
        data.addProperty("message", r.t("The address has been deleted."));
        return data;
    }

    /**
     * Reads the address form into address (the data's fields) by the country's rules: states,
     * cities from the country's list, zip code format, identification number. Returns the errors.
     */
    static List<String> readAddress(Request r, JsonObject address) {
        List<String> errors = new ArrayList<>();
        // Every later rule depends on the country, so without one no other field is checked.
        JsonObject country = r.store.find("countries", "id_country", r.integer("id_country"));
        if (country == null) {
            errors.add(r.t("Please select a country."));
            return errors;
        }
        // Missing names fall back to the logged-in customer's. For a guest the fallback is "",
        // which fails the required check.
        String firstname = r.str("firstname", r.customer == null ? "" : r.customer.firstname);
        String lastname = r.str("lastname", r.customer == null ? "" : r.customer.lastname);
        if (firstname == null || firstname.isBlank()) errors.add(r.t("First name is required."));
        if (lastname == null || lastname.isBlank()) errors.add(r.t("Last name is required."));
        if (r.str("address1", "").isBlank()) errors.add(r.t("Address is required."));
        JsonObject state = null;
        // Countries with a city list send the state as id_state_prestacart, and others send
        // id_state. Either way the id must be one of the country's states.
        int idState = r.integer(i(country, "contains_cities") == 1 ? "id_state_prestacart" : "id_state");
        if (i(country, "contains_states") == 1 || i(country, "contains_cities") == 1) {
            for (JsonElement st : country.getAsJsonArray("states"))
                if (i(st.getAsJsonObject(), "id_state") == idState) state = st.getAsJsonObject();
            if (state == null) errors.add(r.t("Please select a state."));
        }
        String city = r.str("city", "").trim();
        int idCity = 0;
        // With a city list, any typed city is ignored: the city must be one of the chosen state's
        // cities, and its translated name is stored. A missing state therefore also gives the city
        // error.
        if (i(country, "contains_cities") == 1) {
            city = null;
            if (state != null)
                for (JsonElement ct : state.getAsJsonArray("cities"))
                    if (i(ct.getAsJsonObject(), "id_city") == r.integer("id_city_prestacart")) {
                        idCity = r.integer("id_city_prestacart");
                        city = r.tr(ct.getAsJsonObject().get("name"));
                    }
            if (city == null) errors.add(r.t("Please select a city."));
        } else if (city.isEmpty()) errors.add(r.t("City is required."));
        String postcode = r.str("postcode", "").trim();
        if (i(country, "need_zip_code") == 1) {
            // In the country's format, N becomes a digit class and L a letter class, and
            // String.matches needs the whole postcode to fit. "NNNNN" accepts "12345" but not
            // "1234".
            String format = s(country, "zip_code_format").replace("N", "[0-9]").replace("L", "[A-Za-z]");
            if (!postcode.matches(format)) errors.add(String.format(r.t("Invalid zip code: it must look like %s."), s(country, "zip_code_format")));
        }
        // The identification number must be exactly ten digits, and only where the country asks
        // for one.
        if (i(country, "need_identification_number") == 1 && !r.str("dni", "").trim().matches("[0-9]{10}"))
            errors.add(r.t("Invalid identification number."));
        // The mobile phone is optional, but when given it must fit MOBILE.
        if (!r.str("phone_mobile", "").isEmpty() && !r.str("phone_mobile").matches(MOBILE)) errors.add(r.t("Invalid mobile number."));
        // No field is written unless every check passed.
        if (!errors.isEmpty()) return errors;

        // A guest gets 0 here. saveAddress sets the owner once a customer is logged in.
        address.addProperty("id_customer", r.customer == null ? 0 : r.customer.id_customer);
        // A blank alias becomes the translated "My address".
        address.addProperty("alias", r.str("alias", "").isBlank() ? r.t("My address") : r.str("alias").trim());
        address.addProperty("firstname", firstname.trim());
        address.addProperty("lastname", lastname.trim());
        address.add("id_country", country.get("id_country"));
        address.addProperty("id_state", state == null ? 0 : i(state, "id_state"));
        address.addProperty("id_city", idCity);
        address.addProperty("city", city);
        address.addProperty("address1", r.str("address1").trim());
        // postcode and dni are stored as "" when the country does not need them, even if the form
        // sent values.
        address.addProperty("postcode", i(country, "need_zip_code") == 1 ? postcode : "");
        address.addProperty("phone", r.str("phone", "").trim());
        address.addProperty("phone_mobile", r.str("phone_mobile", "").trim());
        address.addProperty("dni", i(country, "need_identification_number") == 1 ? r.str("dni").trim() : "");
        address.addProperty("other", r.str("other", "").trim());
        return errors;
    }

    /** Gives a new address its id and adds it to the data (an edited one is already there). */
    private static void saveAddress(Request r, JsonObject address) {
        // An edited row already sits in the list, so only new ones are stored.
        if (address.has("id_address")) return;
        // The stored row is a separate copy that starts with its new id. The id is written back so
        // callers can report it, but later changes to the caller's object do not reach the stored
        // row.
        JsonObject saved = new JsonObject();
        saved.addProperty("id_address", r.store.nextId("addresses"));
        for (String key : address.keySet()) saved.add(key, address.get(key));
        r.store.list("addresses").add(saved);
        address.add("id_address", saved.get("id_address"));
        // Only the stored copy gets the customer's id, not the caller's object.
        if (r.customer != null) saved.addProperty("id_customer", r.customer.id_customer);
    }

    /** An address of the data as the app reads it (AddressCore.Address), with its display text. */
    public static JsonObject address(Request r, JsonObject a) {
        // Copies the listed fields. The *_prestacart ids mirror id_state and id_city only for
        // countries with a city list, and are 0 otherwise.
        JsonObject country = r.store.find("countries", "id_country", i(a, "id_country")), o = new JsonObject();
        for (String key : new String[]{"id_address", "alias", "firstname", "lastname", "id_country", "id_state", "city", "address1",
                "postcode", "phone", "phone_mobile", "dni", "other"})
            o.add(key, a.get(key));
        boolean cities = country != null && i(country, "contains_cities") == 1;
        o.addProperty("id_state_prestacart", cities ? i(a, "id_state") : 0);
        o.addProperty("id_city_prestacart", cities ? i(a, "id_city") : 0);
        String stateName = "";
        if (country != null)
            for (JsonElement st : country.getAsJsonArray("states"))
                if (i(st.getAsJsonObject(), "id_state") == i(a, "id_state")) stateName = r.tr(st.getAsJsonObject().get("name"));
        StringBuilder display = new StringBuilder(s(a, "firstname") + " " + s(a, "lastname"));
        display.append("\n").append(s(a, "address1"));
        if (s(a, "other") != null && !s(a, "other").isEmpty()) display.append("\n").append(s(a, "other"));
        // nonEmpty drops blank parts, so city "Rasht" with no state and postcode "41" gives
        // "Rasht, 41" without empty gaps.
        display.append("\n").append(String.join(", ", nonEmpty(s(a, "city"), stateName, s(a, "postcode"))));
        if (country != null) display.append("\n").append(r.tr(country.get("name")));
        // The mobile number comes before the landline, each on its own line, and either is left
        // out when empty.
        for (String phone : nonEmpty(s(a, "phone_mobile"), s(a, "phone"))) display.append("\n").append(phone);
        o.addProperty("address_display", display.toString());
        return o;
    }

    private static List<String> nonEmpty(String... values) {
        List<String> list = new ArrayList<>();
        for (String v : values) if (v != null && !v.isEmpty()) list.add(v);
        return list;
    }

    /** The countries with their states and cities, as the address forms read them. */
    public static JsonArray countries(Request r) {
        JsonArray countries = new JsonArray();
        for (JsonElement e : r.store.list("countries")) {
            JsonObject c = r.localize(e).getAsJsonObject();
            // Drops iso_code, call_prefix and id_zone from each country, and iso_code from its
            // states, before the countries are returned.
            for (String key : new String[]{"iso_code", "call_prefix", "id_zone"}) c.remove(key);
            for (JsonElement st : c.getAsJsonArray("states")) st.getAsJsonObject().remove("iso_code");
            countries.add(c);
        }
        return countries;
    }

    // --- vouchers, wishlist, alerts --------------------------------------------------------------

    /** The customer's usable vouchers: their own and the shop's, active, in date, not used up. */
    static JsonObject getCustomerCartRules(Request r) {
        Store.Customer c = customer(r);
        JsonArray rules = new JsonArray();
        for (JsonElement e : r.store.list("cart_rules")) {
            JsonObject rule = e.getAsJsonObject();
            // Counts each rule's uses over all orders, and separately over this customer's orders.
            int id = i(rule, "id_cart_rule"), used = 0, usedByAll = 0;
            for (Store.Order o : r.store.orders.values())
                if (o.cart_rules.contains(id)) {
                    usedByAll++;
                    if (o.id_customer == c.id_customer) used++;
                }
            // What remains is the tighter of the shop-wide and the per-customer limits. With
            // quantity 10 and 9 uses in all, quantity_per_user 3 and 1 own use, left = min(1, 2) =
            // 1.
            int left = Math.min(i(rule, "quantity") - usedByAll, i(rule, "quantity_per_user") - used);
            // A rule is skipped when it is inactive, belongs to another customer (id_customer 0
            // means any customer), is outside its date window, or has none left.
            if (i(rule, "active") != 1 || i(rule, "id_customer") != 0 && i(rule, "id_customer") != c.id_customer
                    || !Catalog.inWindow(s(rule, "date_from"), s(rule, "date_to")) || left <= 0)
                continue;
            JsonObject o = new JsonObject();
            o.add("code", rule.get("code"));
            o.addProperty("name", r.tr(rule.get("name")));
            o.addProperty("quantity_display", String.valueOf(left));
            List<String> value = new ArrayList<>();
            // Parts are joined with " + ", and a percent is rounded, so 12.5 percent plus free
            // shipping reads "13% + Free shipping". Amounts are converted to the visitor's
            // currency before formatting.
            if (d(rule, "reduction_percent") > 0) value.add(Math.round(d(rule, "reduction_percent")) + "%");
            if (d(rule, "reduction_amount") > 0) value.add(Catalog.money(r, Catalog.convert(r, d(rule, "reduction_amount"))));
            if (i(rule, "free_shipping") == 1) value.add(r.t("Free shipping"));
            o.addProperty("discount_value", String.join(" + ", value));
            o.addProperty("discount_minimum", d(rule, "minimum_amount") > 0 ? Catalog.money(r, Catalog.convert(r, d(rule, "minimum_amount"))) : r.t("None"));
            // Keeps only the first ten characters of date_to.
            o.addProperty("date_to_display", s(rule, "date_to").substring(0, 10));
            o.add("gift_product_id", rule.get("gift_product"));
            o.add("gift_product_id_attribute", rule.get("gift_product_attribute"));
            // The gift's name is added only when the product exists. Its ids are passed on either
            // way.
            JsonObject gift = r.store.product(i(rule, "gift_product"));
            if (gift != null) o.addProperty("gift_product_name", r.tr(gift.get("name")));
            rules.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("cart_rules", rules);
        if (rules.size() == 0) data.addProperty("message", r.t("You do not have any vouchers."));
        return data;
    }

    /**
     * The wishlist or the stock alerts of the visitor: a customer's entries, else the guest's. Each
     * as a cart-product row: name, combination, reference and cover.
     */
    static JsonObject myProducts(Request r, List<JsonObject> entries, String emptyMessage) {
        JsonArray products = new JsonArray();
        for (JsonObject entry : entries) {
            // A customer's entries match by id_customer. A guest's entries need id_customer 0 and
            // the same guest id. With neither a customer nor a guest, nothing matches.
            boolean mine = r.customer != null ? i(entry, "id_customer") == r.customer.id_customer
                    : r.guest != null && i(entry, "id_customer") == 0 && i(entry, "id_guest") == r.guest.id_guest;
            JsonObject product = r.store.product(i(entry, "id_product"));
            if (!mine || product == null) continue;
            int attribute = i(entry, "id_product_attribute");
            JsonObject combination = attribute == 0 ? null : Catalog.combination(product, attribute);
            JsonObject o = new JsonObject();
            o.addProperty("id_product", i(product, "id_product"));
            o.addProperty("id_product_attribute", attribute);
            o.addProperty("name", r.tr(product.get("name")));
            // The combination's reference wins when it is non-empty; otherwise the product's is
            // used.
            o.addProperty("reference", combination != null && !s(combination, "reference").isEmpty() ? s(combination, "reference") : s(product, "reference"));
            if (combination != null) {
                List<String> names = new ArrayList<>();
                // Each attribute id of the combination is looked up in every group, so ids for a
                // red medium item give "Color: Red, Size: M".
                for (JsonElement a : combination.getAsJsonArray("attributes")) {
                    for (JsonElement g : r.store.list("attribute_groups"))
                        for (JsonElement v : g.getAsJsonObject().getAsJsonArray("attributes"))
                            if (i(v.getAsJsonObject(), "id_attribute") == a.getAsInt())
                                names.add(r.tr(g.getAsJsonObject().get("public_name")) + ": " + r.tr(v.getAsJsonObject().get("name")));
                }
                o.addProperty("attributes", String.join(", ", names));
            }
            JsonObject cover = null;
            // The cover is the combination's first image when the product has that image.
            // Otherwise it is the product's cover, and an empty object when there is none.
            if (combination != null && combination.getAsJsonArray("images").size() > 0)
                for (JsonElement img : product.getAsJsonArray("images"))
                    if (i(img.getAsJsonObject(), "id_image") == combination.getAsJsonArray("images").get(0).getAsInt())
                        cover = Catalog.imageMap(r, img.getAsJsonObject());
            if (cover == null) cover = Catalog.cover(r, product);
            o.add("cover", cover == null ? new JsonObject() : cover);
            o.addProperty("deletable", 1);
            products.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("products", products);
        data.addProperty("empty_message", r.t(emptyMessage));
        return data;
    }

    // --- contact ---------------------------------------------------------------------------------

    static JsonObject getContact(Request r) {
        JsonObject data = new JsonObject();
        JsonArray contacts = new JsonArray();
        for (JsonElement e : r.store.list("contacts")) {
            JsonObject c = r.localize(e).getAsJsonObject();
            // The contact's e-mail is not sent to the app. addContact reads it from the store.
            c.remove("email");
            contacts.add(c);
        }
        data.add("contacts", contacts);
        data.addProperty("is_logged", r.customer == null ? 0 : 1);
        data.addProperty("identity_label", r.tr(r.store.data.getAsJsonObject("configuration").getAsJsonObject("registration_settings").get("email_or_mobile_label")));
        data.addProperty("can_display_reference", 1);
        JsonArray orders = new JsonArray();
        JsonObject products = new JsonObject();
        // Only a logged-in customer gets order choices. For each order, its products are listed
        // once each by product id and keyed by the order id as a string.
        if (r.customer != null)
            for (Store.Order order : r.store.orders.values()) {
                if (order.id_customer != r.customer.id_customer) continue;
                orders.add(option(order.reference, order.id_order));
                JsonArray lines = new JsonArray();
                List<Integer> seen = new ArrayList<>();
                for (Store.OrderLine line : order.lines)
                    if (!seen.contains(line.id_product)) {
                        seen.add(line.id_product);
                        lines.add(option(line.name, line.id_product));
                    }
                products.add(String.valueOf(order.id_order), lines);
            }
        data.add("order_list", orders);
        data.add("ordered_product_list", products);
        return data;
    }

    private static JsonObject option(String label, int value) {
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        o.addProperty("value", value);
        return o;
    }

    /** Sends the message to the chosen contact's e-mail, with who wrote it and about what. */
    static JsonObject addContact(Request r) {
        JsonObject contact = r.store.find("contacts", "id_contact", r.integer("id_contact"));
        List<String> errors = new ArrayList<>();
        if (contact == null) errors.add(r.t("Please select a recipient."));
        // A logged-in customer writes as their own identity. A guest's typed value must fit EMAIL
        // or MOBILE.
        String from = r.customer != null ? r.customer.identity() : r.str("email_or_mobile", "").trim();
        if (r.customer == null && !from.matches(EMAIL) && !from.matches(MOBILE)) errors.add(r.t("Invalid e-mail address or mobile number."));
        if (r.str("message", "").isBlank()) errors.add(r.t("The message cannot be blank."));
        Store.Order order = null;
        // An order is checked only for a logged-in customer with a positive id. A guest's id_order
        // text goes into the message unchecked, as the reference.
        if (r.customer != null && r.integer("id_order") > 0) {
            order = r.store.orders.get(r.integer("id_order"));
            if (order == null || order.id_customer != r.customer.id_customer) errors.add(r.t("The order was not found."));
        }
        if (!errors.isEmpty()) return r.error(errors.toArray(new String[0]));
        StringBuilder text = new StringBuilder(String.format(r.t("Message from %s"), from));
        String reference = order != null ? order.reference : r.str("id_order", "").trim();
        if (!reference.isEmpty()) text.append(String.format(Locale.ROOT, " (%s %s)", r.t("Order reference"), reference));
        // The product is added only when an order was found. Its id is looked up in the store, not
        // among that order's lines.
        JsonObject product = order == null ? null : r.store.product(r.integer("id_product"));
        if (product != null) text.append(String.format(Locale.ROOT, " (%s %s)", r.t("Product"), r.tr(product.get("name"))));
        text.append(": ").append(r.str("message").trim());
        // contact is non-null here, because a missing one added an error and returned above.
        r.store.message(s(contact, "email"), text.toString());
        JsonObject data = new JsonObject();
        data.addProperty("message", r.t("Your message has been successfully sent to our team."));
        return data;
    }
}
