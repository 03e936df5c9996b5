/*
 * Robolectric tests that drive the account screens the way a user would. They type into views,
 * click buttons, and run the looper through host until a dialog, a toast, a finishing activity or
 * a newly started activity appears. They then check both the screen text and the records the test
 * server keeps in its Store. The helpers at the top are shared by the tests: openLogin and
 * openAccount follow the toolbar user button, clickForDialog and clickForToast wait for feedback,
 * and returnResult hands an activity result back by hand. lastMessageTo and lastNumber read a code
 * or password out of the server's outbox. Tests that need special data change the Store or its
 * configuration before the first screen starts.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.AddressEditActivity;
import ir.torravel.prestashop.Activities.AddressesActivity;
import ir.torravel.prestashop.Activities.AlertsActivity;
import ir.torravel.prestashop.Activities.CodeVerificationActivity;
import ir.torravel.prestashop.Activities.ContactActivity;
import ir.torravel.prestashop.Activities.CreateAccountActivity;
import ir.torravel.prestashop.Activities.DiscountsActivity;
import ir.torravel.prestashop.Activities.IdentityActivity;
import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.PasswordActivity;
import ir.torravel.prestashop.Activities.WishProductsActivity;
import webservice.Store;

/**
 * The account jobs from the app's start: forced login, language and currency, push topics, log in,
 * registration, password recovery, account menu, personal details, password, addresses, vouchers,
 * wishlist, stock alerts, contact; and the custom-app layouts of these screens.
 */
public class AccountTest extends AppTestBase {

    // --- helpers: the screens as a user drives them --------------------------------------------

    private LoginActivity openLogin(MainActivity main) {
        // The same toolbar button leads to the login screen for a guest and to the account menu
        // once logged in, which is why openAccount clicks it too.
        main.findViewById(R.id.appBarMainUser).performClick();
        // followTo's second argument is the wait bound, as with runUntil. A null result is
        // reported as the screen not opening.
        LoginActivity login = host.followTo(LoginActivity.class, 5000);
        assertNotNull("the login screen did not open", login);
        return login;
    }

    /**
     * Replaces the whole field text. A second type on the same id overwrites the first, which the
     * tests use to correct a field between attempts.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks a view and runs the looper until a dialog whose text holds expected shows. */
    private String clickForDialog(View button, String expected) {
        // Remembered so that a dialog left over from an earlier step cannot satisfy the wait. Only
        // a dialog other than this one counts.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        // runUntil returns false when 10000 ms pass without the condition. The failure message
        // then includes the latest dialog's text, so a wrong message can be told apart from no
        // dialog at all.
        assertTrue("no dialog with " + expected + " (" + dialogText() + ")", host.runUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && d.isShowing() && dialogText().contains(expected);
        }, 10000));
        // Returned so that callers can check for a second error in the same dialog, as the
        // registration and contact tests do.
        return dialogText();
    }

    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives an empty string when no dialog has shown yet, so a contains check fails instead of
        // throwing. String.valueOf turns a dialog without a message into the text "null".
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /** Clicks a view and runs the looper until a toast with the text shows. */
    private void clickForToast(View button, String expected) {
        // Cleared first so that only a toast raised by this click can pass the check.
        ShadowToast.reset();
        button.performClick();
        assertTrue("no toast " + expected + " (" + ShadowToast.getTextOfLatestToast() + ")",
                host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(expected), 10000));
    }

    /**
     * Fills both fields and presses advance. Callers that expect a failure drive the screen
     * themselves instead, because this helper asserts success.
     */
    private void logIn(LoginActivity login, String identity, String password) {
        type(login, R.id.loginTextBoxEmailOrMobile, identity);
        type(login, R.id.loginTextBoxPassword, password);
        login.findViewById(R.id.loginButtonAdvance).performClick();
        // The login screen finishes only when the login is accepted. A rejected login leaves it
        // open, as the first test checks, so isFinishing is the sign of success here.
        assertTrue("the login did not end", host.runUntil(login::isFinishing, 10000));
    }

    /** The home page with the demo customer logged in. */
    private MainActivity loggedIn() {
        // Logs in through the login screen, so the cookie that G holds afterwards is the one the
        // app built itself.
        MainActivity main = startToHome();
        logIn(openLogin(main), "demo@shop.example", "demo1234");
        return main;
    }

    /**
     * Must be called after a login. For a guest the same button opens the login screen, and
     * followTo would then return null.
     */
    private AccountOptionsActivity openAccount(MainActivity main) {
        main.findViewById(R.id.appBarMainUser).performClick();
        AccountOptionsActivity account = host.followTo(AccountOptionsActivity.class, 5000);
        assertNotNull("the account screen did not open", account);
        // Runs the looper a little longer so the menu rows are laid out before callers read the
        // text or search the list.
        host.run(200);
        return account;
    }

    /** Scrolls the account menu to the option with the title and clicks it. */
    private void clickOption(AccountOptionsActivity account, String title) {
        // The account menu is a RecyclerView, so options below the fold are only found after
        // scrolling; clickInList does that scrolling.
        clickInList(account, account.findViewById(R.id.accountOptionsRecyclerView), title);
    }

    /** Scrolls a list until a row shows the text, and clicks that row. */
    private void clickInList(Activity a, RecyclerView list, String title) {
        // Scrolls one position at a time and stops as soon as a row with the text is attached.
        // Rows not yet laid out are not children of the list, so find cannot see them. If no row
        // ever matches, the loop ends at the last item and viewWithText fails, printing the screen
        // text.
        for (int k = 0; k < list.getAdapter().getItemCount() && find(list, title) == null; k++) {
            list.scrollToPosition(k);
            // Lets the RecyclerView lay out the rows for the new position before the next search.
            host.run(20);
        }
        viewWithText(a, title).performClick();
    }

    /** The clickable view that shows the text (or holds the view that shows it). */
    private static View viewWithText(Activity a, String text) {
        // Searches the whole window, not only the list, so the first matching text anywhere wins.
        // The parent climb that follows is needed because the text usually sits in a child of the
        // clickable row.
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " on the screen:\n" + text(a), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // The climb stops at the first view with a click listener. Failing that it stops at the
        // topmost view, whose parent is not a View.
        return v;
    }

    private static View find(View v, String text) {
        // Matches the trimmed text exactly, so a label with extra words does not count. The search
        // is depth-first and returns the first match in child order.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View found = find(((ViewGroup) v).getChildAt(k), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Hands a finished activity's result back to the one that started it, as the system does. */
    private void returnResult(Activity from, Activity to) {
        // A result is only read once the screen has finished. The assert turns a timeout into a
        // clear failure rather than a wrong result.
        host.runUntil(from::isFinishing, 10000);
        assertTrue(from.isFinishing());
        // Peeking leaves the started-for-result record in place. Its intent lets receiveResult
        // find the request the receiving screen made.
        Intent started = shadowOf(to).peekNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // Gives the receiving screen time to act on the result, for example by opening the next
        // screen or reloading a list, before the caller checks it.
        host.run(200);
    }

    /**
     * Walks the outbox from the newest message backwards, so after a resend it yields the latest
     * code. It returns null when nothing was sent to that recipient.
     */
    private String lastMessageTo(String to) {
        Store store = server.store();
        for (int k = store.outbox.size() - 1; k >= 0; k--)
            if (store.outbox.get(k).get("to").getAsString().equals(to)) return store.outbox.get(k).get("text").getAsString();
        return null;
    }

    /**
     * Takes the last whitespace-separated word. For "your code is 4821" it yields "4821". The
     * tests rely on each sent message ending with its code or password. Trailing spaces are
     * dropped by split and do not produce an empty word.
     */
    private static String lastNumber(String text) {
        String[] words = text.split("\\s+");
        return words[words.length - 1];
    }

    // --- log in --------------------------------------------------------------------------------

    @Test
    public void logInChecksThePasswordAndIdentifiesLaterRequests() {
        // Starts as a guest, so the cookie holds no login until the second attempt.
        MainActivity main = startToHome();
        LoginActivity login = openLogin(main);
        type(login, R.id.loginTextBoxEmailOrMobile, "09120000001");
        type(login, R.id.loginTextBoxPassword, "wrong");
        // A wrong password must bring up the failure dialog, leave the screen open and keep the
        // session logged out.
        clickForDialog(login.findViewById(R.id.loginButtonAdvance), "Authentication failed.");
        assertFalse(login.isFinishing());
        assertFalse(G.isLogged());

        // The same screen is reused for the second try. The mobile number is accepted as the
        // identity and ends up in the cookie's email field, next to the password.
        logIn(login, "09120000001", "demo1234");
        assertTrue(G.isLogged());
        assertEquals("09120000001", G.getCookie().email);
        assertEquals("demo1234", G.getCookie().password);

        // The next request is the customer's again: the account screen shows them.
        AccountOptionsActivity account = openAccount(main);
        // The name and the Addresses option on the menu show that the next request was answered
        // for this customer.
        String screen = text(account);
        assertTrue(screen, screen.contains("علی رضایی"));
        assertTrue(screen, screen.contains("Addresses"));
    }

    // --- forced login --------------------------------------------------------------------------

    @Test
    public void forcedLoginComesBeforeTheShop() {
        // Set before host.launch, so the very first start already has forced login turned on.
        server.store().settings().addProperty("force_login", 1);
        host.launch();
        LoginActivity login = host.followTo(LoginActivity.class, 20000);
        assertNotNull("the login screen did not open", login);
        logIn(login, "demo@shop.example", "demo1234");
        // The home page opens only after the login succeeds, and it is followed from the login
        // screen.
        MainActivity main = host.followTo(MainActivity.class, 10000);
        assertNotNull("the shop did not open after the login", main);
        assertTrue(G.isLogged());
    }

    // --- registration --------------------------------------------------------------------------

    @Test
    public void registrationVerifiesTheCodeThenCreatesAndLogsInTheCustomer() {
        MainActivity main = startToHome();
        LoginActivity login = openLogin(main);
        // An empty identity is refused with a toast and no code screen.
        clickForToast(login.findViewById(R.id.registerButtonAdvance), "Please enter your e-mail or mobile number.");
        type(login, R.id.registerTextBoxIdentity1, "demo@shop.example");
        // An identity that already has an account gets a dialog instead of a code screen.
        clickForDialog(login.findViewById(R.id.registerButtonAdvance), "already been registered");

        type(login, R.id.registerTextBoxIdentity1, "sara@shop.example");
        login.findViewById(R.id.registerButtonAdvance).performClick();
        CodeVerificationActivity verify = host.followTo(CodeVerificationActivity.class, 10000);
        assertNotNull("the code screen did not open", verify);
        assertTrue(text(verify), text(verify).contains("sara@shop.example"));
        // Reads the code the server actually sent to the new address, so the test needs no fixed
        // code.
        String code = lastNumber(lastMessageTo("sara@shop.example"));

        // Picks a value that is sure to differ from the real code: 11111 if the code happens to be
        // 00000, else 00000.
        type(verify, R.id.codeVerificationTextBoxCode, code.equals("00000") ? "11111" : "00000");
        clickForDialog(verify.findViewById(R.id.codeVerificationButtonAdvance), "The verification code is wrong.");
        type(verify, R.id.codeVerificationTextBoxCode, code);
        verify.findViewById(R.id.codeVerificationButtonAdvance).performClick();
        // The code screen was started for a result. Delivering that result to the login screen is
        // what makes it open the account form next.
        returnResult(verify, login);

        CreateAccountActivity create = host.followTo(CreateAccountActivity.class, 5000);
        assertNotNull("the account form did not open", create);
        type(create, R.id.identityTextBoxFirstName, "Sara");
        type(create, R.id.identityTextBoxLastName, "Ahmadi");
        type(create, R.id.identityTextBoxPassword, "sara123");
        type(create, R.id.identityTextBoxConfirm, "sara124");
        // A confirmation that differs from the password is refused with a toast before any other
        // check is shown.
        clickForToast(create.findViewById(R.id.createAccountButtonAdvance), "Password and confirmation are not equal.");

        type(create, R.id.identityTextBoxConfirm, "sara123");
        type(create, R.id.addressTextBoxAddress1, "Chaharbagh 5");
        type(create, R.id.addressTextBoxPostCode, "12345");
        type(create, R.id.addressTextBoxPhoneMobile, "09350000000");
        // The short postcode and the missing identification number come back together in one
        // dialog. The next assert shows the customer was not created.
        String errors = clickForDialog(create.findViewById(R.id.createAccountButtonAdvance), "zip code");
        assertTrue(errors, errors.contains("Invalid identification number."));
        assertNull(server.store().findCustomer("sara@shop.example"));

        type(create, R.id.addressTextBoxPostCode, "8174673111");
        type(create, R.id.taxTextBoxDni, "1270000000");
        create.findViewById(R.id.createAccountButtonAdvance).performClick();
        // Finishing the form returns a result to the login screen, which then finishes too.
        returnResult(create, login);
        assertTrue(login.isFinishing());

        // The Store now has the customer with the typed names, and the cookie carries the
        // customer's id and identity.
        Store.Customer sara = server.store().findCustomer("sara@shop.example");
        assertNotNull(sara);
        assertEquals("Sara Ahmadi", sara.display());
        assertTrue(G.isLogged());
        assertEquals("sara@shop.example", G.getCookie().email);
        assertEquals(sara.id_customer, G.getCookie().id_customer);
        // Exactly one address must belong to the new customer: the one typed into the form.
        int addresses = 0;
        for (var a : server.store().list("addresses"))
            if (a.getAsJsonObject().get("id_customer").getAsInt() == sara.id_customer) addresses++;
        assertEquals(1, addresses);

        // Registered in one step, logged in the next.
        String screen = text(openAccount(main));
        // The menu opened after registering shows the new name, so registering also logged the
        // customer in.
        assertTrue(screen, screen.contains("Sara Ahmadi"));
    }

    // --- password recovery ---------------------------------------------------------------------

    @Test
    public void recoveryMailsANewPasswordThatLogsIn() {
        // One second between resends keeps the countdown short enough for the 3000 ms wait below.
        server.store().data.getAsJsonObject("verification").addProperty("resend_seconds", 1);
        MainActivity main = startToHome();
        LoginActivity login = openLogin(main);
        // Recovery with an empty identity is refused with a toast, just as registration is.
        clickForToast(login.findViewById(R.id.loginButtonForget), "Please enter your e-mail or mobile number.");
        type(login, R.id.loginTextBoxEmailOrMobile, "nobody@shop.example");
        clickForDialog(login.findViewById(R.id.loginButtonForget), "There is no account registered");

        type(login, R.id.loginTextBoxEmailOrMobile, "09120000001");
        login.findViewById(R.id.loginButtonForget).performClick();
        CodeVerificationActivity verify = host.followTo(CodeVerificationActivity.class, 10000);
        assertNotNull(verify);
        // The first code is kept to prove below that a resend replaces it.
        String first = lastNumber(lastMessageTo("09120000001"));
        View resend = verify.findViewById(R.id.codeVerificationButtonResend);
        // Right after the code is sent, the resend button is disabled until its countdown ends.
        assertFalse("resend waits for the countdown", resend.isEnabled());
        host.runUntil(resend::isEnabled, 3000);
        resend.performClick();
        // The newest message to the number must carry a different code.
        assertTrue(host.runUntil(() -> !lastNumber(lastMessageTo("09120000001")).equals(first), 5000));
        type(verify, R.id.codeVerificationTextBoxCode, first);
        // Once a new code has been sent, the old one no longer passes.
        clickForDialog(verify.findViewById(R.id.codeVerificationButtonAdvance), "The verification code is wrong.");
        type(verify, R.id.codeVerificationTextBoxCode, lastNumber(lastMessageTo("09120000001")));
        verify.findViewById(R.id.codeVerificationButtonAdvance).performClick();
        returnResult(verify, login);
        // The dialog on the login screen names the number used for the recovery.
        assertTrue(dialogText(), dialogText().contains("Your new password has been sent to 09120000001."));

        // The new password also reaches the account's e-mail address and differs from the old one.
        // Logging in with it proves the server really changed the password.
        String password = lastNumber(lastMessageTo("demo@shop.example"));
        assertFalse(password.equals("demo1234"));
        logIn(login, "demo@shop.example", password);
        assertTrue(G.isLogged());
    }

    // --- account menu and log out --------------------------------------------------------------

    @Test
    public void accountMenuShowsTheCustomerAndLogsOut() {
        MainActivity main = loggedIn();
        AccountOptionsActivity account = openAccount(main);
        String screen = text(account);
        assertTrue(screen, screen.contains("demo@shop.example"));
        assertTrue(screen, screen.contains("Personal information"));
        // Taken before the click so the log-out prompt can be told apart from any earlier dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        clickOption(account, "Log out");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != before && dialogText().contains("Are you sure you want to log out?"));
        confirm();
        host.run(200);
        // Confirming the log-out closes the menu and clears the stored password along with the
        // session.
        assertTrue(account.isFinishing());
        assertFalse(G.isLogged());
        assertNull(G.getCookie().password);
    }

    // --- personal details ----------------------------------------------------------------------

    @Test
    public void identityChangesTheCustomersDetails() {
        AccountOptionsActivity account = openAccount(loggedIn());
        clickOption(account, "Personal information");
        IdentityActivity identity = host.followTo(IdentityActivity.class, 5000);
        assertNotNull(identity);
        // The form opens filled with the stored first name and the newsletter box ticked.
        assertEquals("علی", ((EditText) identity.findViewById(R.id.identityTextBoxFirstName)).getText().toString());
        assertTrue(((CheckBox) identity.findViewById(R.id.identityCheckBoxNewsletter)).isChecked());

        // A first name of only a space is refused as missing.
        type(identity, R.id.identityTextBoxFirstName, " ");
        clickForDialog(identity.findViewById(R.id.createAccountButtonAdvance), "First name is required.");
        type(identity, R.id.identityTextBoxFirstName, "Reza");
        // The click unticks the box, and the Store then holds newsletter 0.
        identity.findViewById(R.id.identityCheckBoxNewsletter).performClick();
        identity.findViewById(R.id.createAccountButtonAdvance).performClick();
        returnResult(identity, account);

        Store.Customer demo = server.store().customers.get(1);
        // The new name reaches the Store, the cookie's customer, and the menu that receives the
        // result.
        assertEquals("Reza", demo.firstname);
        assertEquals(0, demo.newsletter);
        assertEquals("Reza", G.getCookie().customer.firstname);
        assertTrue(text(account), text(account).contains("Reza رضایی"));
    }

    // --- password ------------------------------------------------------------------------------

    @Test
    public void passwordChangeNeedsTheCurrentOneAndKeepsTheSession() {
        MainActivity main = loggedIn();
        AccountOptionsActivity account = openAccount(main);
        clickOption(account, "Change password");
        PasswordActivity password = host.followTo(PasswordActivity.class, 5000);
        assertNotNull(password);
        View update = password.findViewById(R.id.updatePasswordButtonAdvance);
        type(password, R.id.updatePasswordTextBoxCurrent, "demo1234");
        type(password, R.id.updatePasswordTextBoxPassword, "newpass1");
        type(password, R.id.updatePasswordTextBoxConfirm, "newpass2");
        // Each bad input is tried in turn and gets its own message. A mismatched confirmation gets
        // a toast; a wrong current password and a too-short new one each get a dialog.
        clickForToast(update, "Password and confirmation are not equal.");
        type(password, R.id.updatePasswordTextBoxConfirm, "newpass1");
        type(password, R.id.updatePasswordTextBoxCurrent, "demo");
        clickForDialog(update, "The current password is wrong.");
        type(password, R.id.updatePasswordTextBoxCurrent, "demo1234");
        type(password, R.id.updatePasswordTextBoxPassword, "abc");
        type(password, R.id.updatePasswordTextBoxConfirm, "abc");
        clickForDialog(update, "at least 5 characters");
        // None of the refused attempts changed the stored password.
        assertEquals("demo1234", server.store().customers.get(1).passwd);

        type(password, R.id.updatePasswordTextBoxPassword, "newpass1");
        type(password, R.id.updatePasswordTextBoxConfirm, "newpass1");
        update.performClick();
        assertTrue(host.runUntil(password::isFinishing, 10000));
        assertEquals("newpass1", server.store().customers.get(1).passwd);
        // The cookie keeps the new password, and the menu still opens Addresses with it.
        assertEquals("newpass1", G.getCookie().password);

        // Later requests still carry a working login.
        clickOption(account, "Addresses");
        assertNotNull(host.followTo(AddressesActivity.class, 5000));
    }

    // --- address book --------------------------------------------------------------------------

    @Test
    public void addressBookAddsEditsAndDeletes() {
        AccountOptionsActivity account = openAccount(loggedIn());
        clickOption(account, "Addresses");
        AddressesActivity addresses = host.followTo(AddressesActivity.class, 5000);
        assertNotNull(addresses);
        host.run(200);
        assertTrue(text(addresses), text(addresses).contains("خیابان آزادی، پلاک ۱۰"));

        // The toolbar's first button adds an address. The form opens with the customer's first
        // name already filled in.
        addresses.findViewById(R.id.toolbarButton1).performClick();
        AddressEditActivity edit = host.followTo(AddressEditActivity.class, 5000);
        assertNotNull(edit);
        assertEquals("علی", ((EditText) edit.findViewById(R.id.addressTextBoxFirstName)).getText().toString());
        ((Spinner) edit.findViewById(R.id.addressSpinnerState)).setSelection(1);
        // The looper runs between the state pick and the city pick, so any listener on the state
        // spinner acts before the city is chosen.
        host.run(200);
        ((Spinner) edit.findViewById(R.id.addressSpinnerCity)).setSelection(1);
        type(edit, R.id.addressTextBoxAddress1, "Kashan road 3");
        // A three-digit postcode is refused, and a ten-digit one is accepted next.
        type(edit, R.id.addressTextBoxPostCode, "871");
        type(edit, R.id.taxTextBoxDni, "1270000000");
        clickForDialog(edit.findViewById(R.id.addressEditButtonAdvance), "Invalid zip code");
        type(edit, R.id.addressTextBoxPostCode, "8715988111");
        edit.findViewById(R.id.addressEditButtonAdvance).performClick();
        returnResult(edit, addresses);
        assertTrue(text(addresses), text(addresses).contains("Kashan, Isfahan, 8715988111"));
        // The new address gets id 2 and belongs to customer 1. id_city 4 is what the server stored
        // for the city picked at index 1.
        JsonObject added = server.store().find("addresses", "id_address", 2);
        assertEquals(1, added.get("id_customer").getAsInt());
        assertEquals(4, added.get("id_city").getAsInt());

        RecyclerView list = addresses.findViewById(R.id.commonRecyclerView);
        // Row 1 is the new address, shown below the existing address at row 0.
        list.getChildAt(1).findViewById(R.id.addressesItemButtonEdit).performClick();
        edit = host.followTo(AddressEditActivity.class, 5000);
        assertEquals("Kashan road 3", ((EditText) edit.findViewById(R.id.addressTextBoxAddress1)).getText().toString());
        type(edit, R.id.addressTextBoxAlias, "Work");
        edit.findViewById(R.id.addressEditButtonAdvance).performClick();
        returnResult(edit, addresses);
        // Editing changes the alias while the city stays as it was.
        assertEquals("Work", added.get("alias").getAsString());
        assertEquals(4, added.get("id_city").getAsInt());
        assertTrue(text(addresses), text(addresses).contains("Work"));

        // The delete prompt names the address by its alias.
        clickForDialog(list.getChildAt(1).findViewById(R.id.addressesItemButtonDelete), "Delete \"Work\"?");
        confirm();
        // Deleting an address that no order uses removes it from the Store.
        assertTrue(host.runUntil(() -> server.store().find("addresses", "id_address", 2) == null, 10000));
        host.run(300);
        assertFalse(text(addresses), text(addresses).contains("Work"));

        // An address that an order names stays for the order but leaves the address book.
        Store.Order order = new Store.Order();
        // Put straight into the Store, so address 1 is named by an order before its deletion is
        // tried.
        order.id_order = 1;
        order.id_customer = 1;
        order.id_address_delivery = 1;
        server.store().orders.put(1, order);
        // "?" matches any delete prompt, whatever alias the first address has.
        clickForDialog(list.getChildAt(0).findViewById(R.id.addressesItemButtonDelete), "?");
        confirm();
        assertTrue(host.runUntil(() -> text(addresses).contains("You have not added any address yet."), 10000));
        // The address stays in the Store, but with id_customer 0 it no longer belongs to the
        // customer, and the list shows its empty text.
        assertEquals(0, server.store().find("addresses", "id_address", 1).get("id_customer").getAsInt());
    }

    // --- vouchers ------------------------------------------------------------------------------

    @Test
    public void vouchersListTheCustomersUsableCartRules() {
        // An order that has already used cart rule 1 is stored before the voucher list is fetched.
        Store.Order used = new Store.Order();
        used.id_order = 1;
        used.id_customer = 1;
        used.cart_rules.add(1);
        server.store().orders.put(1, used);
        AccountOptionsActivity account = openAccount(loggedIn());
        clickOption(account, "My vouchers");
        DiscountsActivity discounts = host.followTo(DiscountsActivity.class, 5000);
        assertNotNull(discounts);
        host.run(200);
        String screen = text(discounts);
        assertTrue(screen, screen.contains("FREESHIP") && screen.contains("Free shipping") && screen.contains("DEMO200"));
        assertFalse("expired", screen.contains("OLD5"));
        assertFalse("used as often as allowed", screen.contains("WELCOME10"));
        // a voucher used from the list: the cart (a frying pan, over DEMO200's minimum) opens with it
        Store.Cart cart = seedCart(1, 9, 1);
        // Using a voucher from the list applies it to the customer's cart and opens the cart step.
        rowWithText(discounts, "DEMO200").findViewById(R.id.discountItemButtonUse).performClick();
        OrderStep1Activity cartScreen = host.followTo(OrderStep1Activity.class, 10000);
        assertNotNull(cartScreen);
        // Cart rule 3 is afterwards the only rule on the cart.
        assertEquals(java.util.List.of(3), cart.cart_rules);
        assertTrue(text(cartScreen), text(cartScreen).contains("Steel frying pan") && text(cartScreen).contains("-200,000 Toman"));
    }

    /** The row of a screen's list that shows the text. */
    private static View rowWithText(Activity a, String text) {
        // Only the rows that are currently attached are searched, so the row must be on screen.
        RecyclerView list = a.findViewById(R.id.commonRecyclerView);
        for (int k = 0; k < list.getChildCount(); k++)
            if (find(list.getChildAt(k), text) != null) return list.getChildAt(k);
        throw new AssertionError("no row shows " + text + ":\n" + text(a));
    }

    // --- wishlist and stock alerts -------------------------------------------------------------

    private static JsonObject entry(int idCustomer, int idProduct, int idProductAttribute) {
        // One record in the form used by both the wishes and alerts lists. id_guest is always 0
        // here.
        JsonObject e = new JsonObject();
        e.addProperty("id_customer", idCustomer);
        e.addProperty("id_guest", 0);
        e.addProperty("id_product", idProduct);
        e.addProperty("id_product_attribute", idProductAttribute);
        return e;
    }

    /**
     * Customer 7's entry checks that only the logged-in customer's products are listed: the
     * adapter holds one item.
     */
    @Test
    public void wishlistShowsTheCustomersProducts() {
        server.store().wishes.add(entry(1, 1, 2));
        server.store().wishes.add(entry(7, 3, 0));
        AccountOptionsActivity account = openAccount(loggedIn());
        clickOption(account, "Wishlist");
        WishProductsActivity wishes = host.followTo(WishProductsActivity.class, 5000);
        assertNotNull(wishes);
        host.run(200);
        String screen = text(wishes);
        assertTrue(screen, screen.contains("Cotton T-shirt") && screen.contains("Size: M"));
        assertEquals(1, ((RecyclerView) wishes.findViewById(R.id.commonRecyclerView)).getAdapter().getItemCount());
        // removed on the wishlist screen: the shop forgets it, another customer's stays
        rowWithText(wishes, "Cotton T-shirt").findViewById(R.id.wishProductItemButtonDelete).performClick();
        confirm();
        // Only the logged-in customer's entry is removed, which leaves customer 7's in the Store.
        assertTrue(host.runUntil(() -> server.store().wishes.size() == 1, 10000));
        assertEquals(7, server.store().wishes.get(0).get("id_customer").getAsInt());
        assertTrue(text(wishes), host.runUntil(() -> !text(wishes).contains("Cotton T-shirt"), 5000));
    }

    @Test
    public void alertsShowTheCustomersSubscriptionsOrSayThereAreNone() {
        // With no alerts in the Store, the option shows a toast instead of opening a screen.
        AccountOptionsActivity account = openAccount(loggedIn());
        ShadowToast.reset();
        clickOption(account, "Stock alerts");
        assertTrue(host.runUntil(() -> "You have not subscribed to any stock alert.".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // Added while the menu stays open. The next click then opens the alerts screen.
        server.store().alerts.add(entry(1, 1, 3));
        clickOption(account, "Stock alerts");
        AlertsActivity alerts = host.followTo(AlertsActivity.class, 5000);
        assertNotNull(alerts);
        host.run(200);
        assertTrue(text(alerts), text(alerts).contains("Cotton T-shirt"));
        // removed on the alerts screen
        rowWithText(alerts, "Cotton T-shirt").findViewById(R.id.wishProductItemButtonDelete).performClick();
        confirm();
        // Removing the row empties the Store's alerts and drops the row from the screen.
        assertTrue(host.runUntil(() -> server.store().alerts.isEmpty(), 10000));
        assertTrue(text(alerts), host.runUntil(() -> !text(alerts).contains("Cotton T-shirt"), 5000));
    }

    // --- contact -------------------------------------------------------------------------------

    @Test
    public void guestContactNeedsAnIdentityAndAMessage() {
        MainActivity main = startToHome();
        // Contact us is reached from the main menu, not the account menu, so a guest can use it.
        clickInList(main, main.findViewById(R.id.mainMenu), "Contact us");
        ContactActivity contact = host.followTo(ContactActivity.class, 5000);
        assertNotNull(contact);
        type(contact, R.id.contactTextBoxIdentity, "someone");
        // The missing message and the invalid identity are both reported in the same dialog.
        String errors = clickForDialog(contact.findViewById(R.id.contactButtonAdvance), "The message cannot be blank.");
        assertTrue(errors, errors.contains("Invalid e-mail address or mobile number."));

        type(contact, R.id.contactTextBoxIdentity, "guest@mail.example");
        type(contact, R.id.contactTextBoxMessage, "Do you ship abroad?");
        clickForToast(contact.findViewById(R.id.contactButtonAdvance), "Your message has been successfully sent to our team.");
        // The message reaches the support recipient with the guest's identity in front of the
        // text.
        assertEquals("Message from guest@mail.example: Do you ship abroad?", lastMessageTo("support@shop.example"));
    }

    @Test
    public void customerContactNamesTheOrderAndProductChosen() {
        Store.Order order = new Store.Order();
        order.id_order = 5;
        order.id_customer = 1;
        order.reference = "KXQWERTY";
        // Two order lines named after products 1 and 2, using the English names the Store holds.
        for (int id : new int[]{1, 2}) {
            Store.OrderLine line = new Store.OrderLine();
            line.id_product = id;
            line.name = server.store().product(id).getAsJsonObject("name").get("en").getAsString();
            order.lines.add(line);
        }
        server.store().orders.put(5, order);
        MainActivity main = loggedIn();
        clickInList(main, main.findViewById(R.id.mainMenu), "Contact us");
        ContactActivity contact = host.followTo(ContactActivity.class, 5000);
        assertNotNull(contact);
        // The order reference shows on the form, so a logged-in customer's orders are offered.
        assertTrue(text(contact), text(contact).contains("KXQWERTY"));
        ((Spinner) contact.findViewById(R.id.contactSpinnerRecipients)).setSelection(1);
        host.run(200);
        Spinner products = contact.findViewById(R.id.contactSpinnerProducts);
        // Two entries, matching the two lines of the order.
        assertEquals(2, products.getCount());
        products.setSelection(1);
        host.run(200);
        type(contact, R.id.contactTextBoxMessage, "It arrived broken.");
        clickForToast(contact.findViewById(R.id.contactButtonAdvance), "successfully sent");
        String mail = lastMessageTo("webmaster@shop.example");
        // The mail goes to the recipient chosen at index 1 and names the order reference and the
        // product picked at index 1.
        assertEquals("Message from demo@shop.example (Order reference KXQWERTY) (Product " + order.lines.get(1).name + "): It arrived broken.", mail);
    }

    // --- language and currency from the menu ---------------------------------------------------

    /** Picks an item of the single-choice dialog that the menu opened, and follows the restart. */
    private MainActivity pickAndRestart(MainActivity main, String menuItem, int item) {
        // Compared afterwards so the single-choice dialog is known to be a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        clickInList(main, main.findViewById(R.id.mainMenu), menuItem);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(choice != before && choice.isShowing());
        shadowOf(choice).clickOnItem(item);
        // Picking an item restarts the shop. Callers must use the returned MainActivity and not
        // the one they passed in.
        MainActivity restarted = host.followTo(MainActivity.class, 20000);
        assertNotNull("the shop did not restart", restarted);
        host.run(300);
        return restarted;
    }

    @Test
    public void languageAndCurrencyFromTheMenuRestartTheShopInThem() {
        MainActivity main = startToHome();
        // No dollar sign before the switch, so its later appearance proves the currency changed.
        assertFalse(text(main).contains("$"));
        main = pickAndRestart(main, "Currency", 1);
        // Item 1 of the currency list is currency id 2.
        assertEquals(2, G.getCookie().id_currency);
        assertTrue(text(main), text(main).contains("$"));

        main = pickAndRestart(main, "Language", 0);
        // Item 0 of the language list is language id 1.
        assertEquals(1, G.getCookie().id_lang);
        String screen = text(main);
        // Product names switch language, and the earlier currency choice survives the second
        // restart.
        assertTrue(screen, screen.contains("چراغ رومیزی") && !screen.contains("Table lamp"));
        assertTrue("the currency stays", screen.contains("$"));
    }

    // --- push topics ---------------------------------------------------------------------------

    @Test
    public void pushTopicsChosenOnFirstUseAreKeptAndCanBeChanged() {
        // Makes the topic dialog show on the home page as soon as the shop starts.
        server.store().data.getAsJsonObject("configuration").addProperty("subscribe_on_first_use", 1);
        MainActivity main = startToHome();
        AlertDialog topics = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(topics != null && topics.isShowing());
        // Three topics are offered. Items 0 and 2 are ticked and saved with the positive button.
        assertEquals(3, topics.getListView().getCount());
        shadowOf(topics).clickOnItem(0);
        shadowOf(topics).clickOnItem(2);
        topics.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Logging in afterwards must keep the choice: the account's topic dialog reopens with 0
        // and 2 checked and 1 unchecked.
        logIn(openLogin(main), "demo@shop.example", "demo1234");
        AccountOptionsActivity account = openAccount(main);
        clickOption(account, "Notification topics");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != topics && again.isShowing());
        host.run(200);
        SparseBooleanArray checked = again.getListView().getCheckedItemPositions();
        assertTrue(checked.get(0));
        assertFalse(checked.get(1));
        assertTrue(checked.get(2));
    }

    // --- the custom-app layouts of the account screens -----------------------------------------

    @Test
    public void accountScreensWorkInTheCustomApp() {
        // Turns on the custom-app layouts. The user button moves to a custom footer, and the same
        // account jobs are repeated through it.
        server.store().data.getAsJsonObject("configuration").addProperty("custom_app", 1);
        MainActivity main = startToHome();
        main.findViewById(R.id.customFooterUserButton).performClick();
        LoginActivity login = host.followTo(LoginActivity.class, 5000);
        assertNotNull(login);
        logIn(login, "demo@shop.example", "demo1234");
        main.findViewById(R.id.customFooterUserButton).performClick();
        AccountOptionsActivity account = host.followTo(AccountOptionsActivity.class, 5000);
        assertNotNull(account);
        host.run(200);
        assertTrue(text(account), text(account).contains("علی رضایی"));

        clickOption(account, "Addresses");
        AddressesActivity addresses = host.followTo(AddressesActivity.class, 5000);
        host.run(200);
        assertTrue(text(addresses), text(addresses).contains("خیابان آزادی، پلاک ۱۰"));
        addresses.findViewById(R.id.toolbarButton1).performClick();
        AddressEditActivity edit = host.followTo(AddressEditActivity.class, 5000);
        type(edit, R.id.addressTextBoxAddress1, "Valiasr 1");
        type(edit, R.id.addressTextBoxPostCode, "1234567890");
        type(edit, R.id.taxTextBoxDni, "1270000000");
        edit.findViewById(R.id.addressEditButtonAdvance).performClick();
        returnResult(edit, addresses);
        assertTrue(text(addresses), text(addresses).contains("Valiasr 1"));

        // The same account menu is reused after each screen returns its result.
        clickOption(account, "Personal information");
        IdentityActivity identity = host.followTo(IdentityActivity.class, 5000);
        type(identity, R.id.identityTextBoxLastName, "Karimi");
        identity.findViewById(R.id.createAccountButtonAdvance).performClick();
        returnResult(identity, account);
        assertEquals("Karimi", server.store().customers.get(1).lastname);

        clickOption(account, "Change password");
        PasswordActivity password = host.followTo(PasswordActivity.class, 5000);
        type(password, R.id.updatePasswordTextBoxCurrent, "demo1234");
        type(password, R.id.updatePasswordTextBoxPassword, "custom1");
        type(password, R.id.updatePasswordTextBoxConfirm, "custom1");
        password.findViewById(R.id.updatePasswordButtonAdvance).performClick();
        assertTrue(host.runUntil(password::isFinishing, 10000));
        // The password change reaches the Store in this layout too.
        assertEquals("custom1", server.store().customers.get(1).passwd);

        clickOption(account, "My vouchers");
        DiscountsActivity discounts = host.followTo(DiscountsActivity.class, 5000);
        host.run(200);
        assertTrue(text(discounts), text(discounts).contains("DEMO200"));

        // Added after the login, just before the wishlist is opened.
        server.store().wishes.add(entry(1, 1, 2));
        clickOption(account, "Wishlist");
        WishProductsActivity wishes = host.followTo(WishProductsActivity.class, 5000);
        host.run(200);
        assertTrue(text(wishes), text(wishes).contains("Cotton T-shirt"));
    }

    @Test
    public void registrationByMobileWorksInTheCustomApp() {
        server.store().data.getAsJsonObject("configuration").addProperty("custom_app", 1);
        MainActivity main = startToHome();
        main.findViewById(R.id.customFooterUserButton).performClick();
        LoginActivity login = host.followTo(LoginActivity.class, 5000);
        type(login, R.id.registerTextBoxIdentity1, "09351112233");
        login.findViewById(R.id.registerButtonAdvance).performClick();
        CodeVerificationActivity verify = host.followTo(CodeVerificationActivity.class, 10000);
        type(verify, R.id.codeVerificationTextBoxCode, lastNumber(lastMessageTo("09351112233")));
        verify.findViewById(R.id.codeVerificationButtonAdvance).performClick();
        returnResult(verify, login);
        CreateAccountActivity create = host.followTo(CreateAccountActivity.class, 5000);
        // Registering by mobile hides the form's mobile field, and the new address later carries
        // that number as its phone_mobile.
        assertEquals(View.GONE, create.findViewById(R.id.addressTextBoxPhoneMobile).getVisibility());
        type(create, R.id.identityTextBoxFirstName, "Nima");
        type(create, R.id.identityTextBoxLastName, "Moradi");
        type(create, R.id.identityTextBoxPassword, "nima123");
        type(create, R.id.identityTextBoxConfirm, "nima123");
        type(create, R.id.addressTextBoxAddress1, "Enghelab 7");
        type(create, R.id.addressTextBoxPostCode, "1234567890");
        type(create, R.id.taxTextBoxDni, "1270000000");
        create.findViewById(R.id.createAccountButtonAdvance).performClick();
        returnResult(create, login);
        assertTrue(G.isLogged());
        assertEquals("09351112233", G.getCookie().email);
        // Address 2 is the first address added after the seeded one, so it belongs to the new
        // customer.
        JsonObject address = server.store().find("addresses", "id_address", 2);
        assertEquals("09351112233", address.get("phone_mobile").getAsString());
    }
}
