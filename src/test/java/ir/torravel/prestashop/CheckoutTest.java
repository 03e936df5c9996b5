/*
 * Walks the checkout of the shop app under Robolectric from the cart through addresses, shipping
 * and summary to payment, plus saved carts, against a test server whose store the tests edit and
 * read. Each test seeds a cart with seedCart and keeps the returned Store.Cart, which the
 * assertions poll for lines, rules, carrier and order id alongside the screen text, so it reflects
 * the server's updates. The helpers chain: toAddresses opens the cart and advances, toShipping
 * builds on it and toPayment on that, so a test starts at the step it needs with every earlier
 * step run first. Product amounts include 9% tax, so a 250,000 Silk scarf shows as 272,500.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.widget.CheckBox;

import com.google.android.libraries.places.compat.ui.PlacePicker;

import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.KeyuppsavedcartsActivity;
import ir.torravel.prestashop.Activities.KeyuppsavedcartsDetailActivity;
import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderHistoryActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.OrderStep3Activity;
import ir.torravel.prestashop.Activities.OrderStep45Activity;
import ir.torravel.prestashop.Activities.OrderStep4Activity;
import ir.torravel.prestashop.Activities.OrderStep5Activity;
import webservice.Action;
import webservice.Fail;
import webservice.Store;

/** Checkout: the cart, addresses, shipping, summary and payment. */
public class CheckoutTest extends AppTestBase {

    /**
     * Opens the cart from home and waits up to 10 seconds for the expected text, which marks the
     * cart as loaded; the screen's text is the failure message.
     */
    OrderStep1Activity openCart(MainActivity main, String expected) {
        main.gotoCart();
        OrderStep1Activity cart = host.followTo(OrderStep1Activity.class, 5000);
        assertNotNull(cart);
        assertTrue(text(cart), host.runUntil(() -> text(cart).contains(expected), 10000));
        return cart;
    }

    boolean waitFor(Activity a, String expected) {
        return host.runUntil(() -> text(a).contains(expected), 10000);
    }

    /**
     * Message of the latest AlertDialog, or an empty string when none has been shown, so contains
     * checks on it fail instead of throwing.
     */
    String lastDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    /**
     * Types a code and submits it as the voucher field does; callers wait for the new total
     * themselves.
     */
    void applyVoucher(Activity cart, String code) {
        ((EditText) cart.findViewById(R.id.orderStep1TextBoxDiscountName)).setText(code);
        cart.findViewById(R.id.orderStep1ButtonSubmitAddDiscount).performClick();
    }

    /** The cart's products and totals; quantities changed; a voucher applied and removed; a product removed. */
    @Test
    public void cartShowsTotalsAppliesVoucherAndRemovesProduct() {
        MainActivity main = startLoggedIn();
        // Customer 1's cart with product 4 (Silk scarf) at quantity 2 and product 9 (Steel frying
        // pan) at 1, as the line assertions below bear out.
        Store.Cart seeded = seedCart(1, 4, 2, 9, 1);
        OrderStep1Activity cart = openCart(main, "Silk scarf");
        // 2 x 250,000 and 1,200,000, each with 9% tax; the free pick-up is the cheapest carrier
        assertTrue(text(cart), text(cart).contains("1,853,000 Toman"));

        // quantity up and down (add_to_cart with mod=update)
        cart.findViewById(R.id.cartProductButtonPlus).performClick();
        // Polls the seeded line the server updated together with the screen; 817,500 is the scarf
        // line at quantity 3, 3 × 272,500.
        assertTrue(text(cart), host.runUntil(() -> seeded.lines.get(0).quantity == 3 && text(cart).contains("817,500 Toman"), 10000));
        cart.findViewById(R.id.cartProductButtonMinus).performClick();
        assertTrue(text(cart), host.runUntil(() -> seeded.lines.get(0).quantity == 2 && text(cart).contains("1,853,000 Toman"), 10000));

        // the highlighted voucher's button fills in its code
        clickCard(cart, "Insert code");
        // The highlighted voucher card copies WELCOME10 into the code box without submitting it.
        assertEquals("WELCOME10", ((EditText) cart.findViewById(R.id.orderStep1TextBoxDiscountName)).getText().toString());
        cart.findViewById(R.id.orderStep1ButtonSubmitAddDiscount).performClick();
        // 10% of 1,853,000 is 185,300, so the total drops to 1,667,700 and the discount line shows
        // the negative amount.
        assertTrue(text(cart), waitFor(cart, "1,667,700 Toman"));
        assertTrue(text(cart), text(cart).contains("-185,300 Toman"));
        assertEquals(1, seeded.cart_rules.size());

        cart.findViewById(R.id.cartDiscountButtonDelete).performClick();
        // The delete asks for confirmation first; confirm accepts it.
        confirm();
        // Java binds && before ||, so this waits until the voucher's name is gone, or until the
        // rules are empty and the old total is back; the next line still requires the empty rules.
        assertTrue(host.runUntil(() -> !text(cart).contains("10% welcome") || seeded.cart_rules.isEmpty() && text(cart).contains("1,853,000"), 10000));
        assertTrue(seeded.cart_rules.isEmpty());

        cart.findViewById(R.id.cartProductButtonDelete).performClick();
        confirm();
        assertTrue(host.runUntil(() -> !text(cart).contains("Silk scarf"), 10000));
        assertEquals(1, seeded.lines.size());
        // 1,308,000 is the frying pan alone, 1,200,000 × 1.09.
        assertTrue(text(cart), text(cart).contains("1,308,000 Toman"));

        cart.findViewById(R.id.orderStep1EmptyCartButton).performClick();
        confirm();
        assertTrue(host.runUntil(() -> text(cart).contains("Your shopping cart is empty."), 10000));
        assertTrue(seeded.lines.isEmpty());
    }

    /** The first view (depth first) whose text contains the given text, or null. */
    static View withText(View root, String text) {
        // Unlike CatalogTest.withText this matches a substring and ignores visibility, so "Silk"
        // finds "Silk scarf" and hidden views can match.
        if (root instanceof android.widget.TextView && String.valueOf(((android.widget.TextView) root).getText()).contains(text))
            return root;
        if (root instanceof android.view.ViewGroup)
            for (int k = 0; k < ((android.view.ViewGroup) root).getChildCount(); k++) {
                View found = withText(((android.view.ViewGroup) root).getChildAt(k), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the card (the nearest clickable parent) that shows the text. */
    static void clickCard(Activity a, String text) {
        View v = withText(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    OrderStep3Activity toAddresses(MainActivity main) {
        OrderStep1Activity cart = openCart(main, "Silk scarf");
        // Advancing from the cart leads to the addresses only for a logged-in customer;
        // guestIsSentToLogin covers a guest.
        cart.findViewById(R.id.orderStep1ButtonAdvance).performClick();
        OrderStep3Activity step3 = host.followTo(OrderStep3Activity.class, 10000);
        assertNotNull(step3);
        return step3;
    }

    OrderStep4Activity toShipping(MainActivity main) {
        OrderStep3Activity step3 = toAddresses(main);
        step3.findViewById(R.id.orderStep3ButtonAdvance).performClick();
        OrderStep4Activity step4 = host.followTo(OrderStep4Activity.class, 10000);
        assertNotNull(step4);
        return step4;
    }

    /** The customer's address is offered, chosen with a comment, and the carriers follow. */
    @Test
    public void addressesAreChosenWithComment() {
        MainActivity main = startLoggedIn();
        Store.Cart seeded = seedCart(1, 4, 2);
        OrderStep3Activity step3 = toAddresses(main);
        String screen = text(step3);
        // Customer 1's address text, in Persian, is offered on the step.
        assertTrue(screen, screen.contains("خیابان آزادی، پلاک ۱۰"));
        // the same-address box hides and shows the invoice address
        CheckBox same = step3.findViewById(R.id.orderStep3CheckBoxSame);
        // Unchecking the same-address box shows the invoice container and checking it again sets
        // it GONE.
        same.setChecked(false);
        assertEquals(View.VISIBLE, step3.findViewById(R.id.orderStep3AddressInvoiceContainer).getVisibility());
        same.setChecked(true);
        assertEquals(View.GONE, step3.findViewById(R.id.orderStep3AddressInvoiceContainer).getVisibility());
        ((EditText) step3.findViewById(R.id.orderStep3TextBoxMessage)).setText("Ring twice");
        step3.findViewById(R.id.orderStep3ButtonAdvance).performClick();
        OrderStep4Activity step4 = host.followTo(OrderStep4Activity.class, 10000);
        assertNotNull(step4);
        // Advancing stores address 1 for both delivery and invoice, since the box ends checked,
        // and the comment on the seeded cart.
        assertEquals(1, seeded.id_address_delivery);
        assertEquals(1, seeded.id_address_invoice);
        assertEquals("Ring twice", seeded.message);
        assertTrue(text(step4), text(step4).contains("Express post"));
    }

    /** Terms, a carrier that needs a map spot, a delivery time, gift wrap; then the summary. */
    @Test
    public void shippingWithLocationDeliveryTimeAndGift() {
        MainActivity main = startLoggedIn();
        Store.Cart seeded = seedCart(1, 4, 2);
        OrderStep4Activity step4 = toShipping(main);
        String screen = text(step4);
        // by weight (1 kg) in zone 1, by price under 5,000,000, and free
        assertTrue(screen, screen.contains("45,000 Toman") && screen.contains("60,000 Toman") && screen.contains("Pick up in store"));

        clickCard(step4, "Tehran courier");
        // Each advance with an input missing shows a toast; they come in order: terms first, then
        // the delivery time, then the map spot.
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        assertEquals("You must agree to the terms of service before continuing.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(true);
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        assertEquals("Please choose a delivery time.", ShadowToast.getTextOfLatestToast());

        androidx.recyclerview.widget.RecyclerView groups = step4.findViewById(R.id.orderStep4DeliveryTimeGroupsRecyclerView);
        // The short runs let the RecyclerView lay out rows before getChildAt reads them, and let
        // the options appear after the click.
        host.run(200);
        // Clicking the first group row fills child 1 of the groups container with its options;
        // option 1 of those is then picked.
        groups.getChildAt(0).performClick();
        host.run(200);
        View options = ((android.view.ViewGroup) step4.findViewById(R.id.orderStep4DeliveryTimeGroupsContainer)).getChildAt(1);
        ((android.view.ViewGroup) options).getChildAt(1).performClick();
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        assertEquals("Pick the delivery spot on the map first.", ShadowToast.getTextOfLatestToast());

        clickCard(step4, "Pick the delivery spot on the map");
        // The map picker is started for a result that Robolectric only records, so a result with
        // latitude 35.7 and longitude 51.4 is fed back under the PlacePicker extra keys.
        android.content.Intent picker = Shadows.shadowOf(step4).getNextStartedActivityForResult().intent;
        android.content.Intent place = new android.content.Intent()
                .putExtra(PlacePicker.EXTRA_LATITUDE, 35.7).putExtra(PlacePicker.EXTRA_LONGITUDE, 51.4);
        Shadows.shadowOf(step4).receiveResult(picker, Activity.RESULT_OK, place);
        // The spot is sent to the server, which stores the latitude on the seeded cart.
        assertTrue(host.runUntil(() -> seeded.lat == 35.7, 10000));

        step4.findViewById(R.id.orderStep4LabelReadTos).performClick();
        // The terms link opens a dialog whose message holds the shop's terms.
        assertTrue(lastDialog(), lastDialog().contains("Goods may be returned within seven days of delivery."));
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxRecyclable)).setChecked(true);
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxGift)).setChecked(true);
        ((EditText) step4.findViewById(R.id.orderStep4TextBoxGiftMessage)).setText("Happy birthday");
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        OrderStep45Activity summary = host.followTo(OrderStep45Activity.class, 10000);
        assertNotNull(summary);
        // 545,000 products + 60,000 courier + 50,000 wrapping
        assertTrue(text(summary), text(summary).contains("655,000 Toman") && text(summary).contains("16:00 - 20:00"));
        // Carrier id 2 is the Tehran courier chosen above; the gift message and recyclable flag
        // reach the cart as set.
        assertEquals(2, seeded.id_carrier);
        assertEquals("Happy birthday", seeded.gift_message);
        assertEquals(1, seeded.recyclable);
    }

    OrderStep5Activity toPayment(MainActivity main) {
        OrderStep4Activity step4 = toShipping(main);
        // Express post with terms accepted needs no delivery time or map spot, so one advance
        // reaches the summary.
        clickCard(step4, "Express post");
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(true);
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        OrderStep45Activity summary = host.followTo(OrderStep45Activity.class, 10000);
        assertNotNull(summary);
        summary.findViewById(R.id.orderStep45ButtonAdvance).performClick();
        OrderStep5Activity step5 = host.followTo(OrderStep5Activity.class, 10000);
        assertNotNull(step5);
        return step5;
    }

    /** The summary leads to the payment methods; an internal payment places the order, which the history shows. */
    @Test
    public void internalPaymentPlacesOrderShownInHistory() {
        MainActivity main = startLoggedIn();
        seedCart(1, 4, 2);
        OrderStep5Activity step5 = toPayment(main);
        String screen = text(step5);
        assertTrue(screen, screen.contains("Bank transfer") && screen.contains("Cash on delivery") && screen.contains("Online payment gateway"));
        clickCard(step5, "Cash on delivery");
        // Cash on delivery asks for confirmation; once accepted, the order is placed and the app
        // moves to the order history.
        confirm();
        OrderHistoryActivity history = host.followTo(OrderHistoryActivity.class, 15000);
        assertNotNull(history);
        Store.Order order = server.store().orders.values().iterator().next();
        // 590,000 = 545,000 for the two scarves + 45,000 Express post.
        assertEquals(590000, order.total_paid, 0.001);
        assertEquals(3, order.current_state);
        assertTrue(host.runUntil(() -> text(history).contains(order.reference), 5000));
        assertTrue(text(history), text(history).contains("590,000 Toman") && text(history).contains("Cash on delivery"));
    }

    /** Payment in a browser: the gateway page places the order and step 5 finds it on its return (check_order_exists). */
    @Test
    public void browserPaymentIsFoundWhenStep5Resumes() throws Exception {
        MainActivity main = startLoggedIn();
        Store.Cart seeded = seedCart(1, 4, 2);
        // payment_type 0 makes the gateway open in the external browser.
        server.store().data.getAsJsonObject("checkout").addProperty("payment_type", 0);
        OrderStep5Activity step5 = toPayment(main);
        clickCard(step5, "Online payment gateway");
        // The app only fires an ACTION_VIEW intent; its page is fetched here over HTTP, playing
        // the browser.
        android.content.Intent browser = host.nextStartedIntent();
        assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
        String page = OrderTest.get(browser.getDataString());
        assertTrue(page, page.contains("590,000 Toman"));
        // Pulls the href of the element with id "pay" out of the page ((?s) lets . cross newlines)
        // and turns its &amp; entities back into &.
        String pay = page.replaceAll("(?s).*id=\"pay\" href=\"([^\"]+)\".*", "$1").replace("&amp;", "&");
        String done = OrderTest.get("http://127.0.0.1:" + server.port() + pay);
        // The gateway's reply hands control back to the app through an intent: URI with the
        // launchfrombrowser action and success set to true.
        assertTrue(done, done.contains("intent:#Intent;action=ir.torravel.prestashop.launchfrombrowser;B.success=true;end"));
        assertTrue(seeded.id_order > 0);
        assertEquals(4, server.store().orders.get(seeded.id_order).current_state);

        // Resuming step 5 stands for the return from the browser; step 5 then finds the placed
        // order and moves to the history.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(step5);
        OrderHistoryActivity history = host.followTo(OrderHistoryActivity.class, 15000);
        assertNotNull(history);
        assertTrue(host.runUntil(() -> text(history).contains("Payment accepted"), 5000));
    }

    /** A voucher that covers everything makes the order free: the summary is skipped (flag 2) and the free order is placed. */
    @Test
    public void freeOrderSkipsSummaryAndIsPlaced() {
        MainActivity main = startLoggedIn();
        Store.Cart seeded = seedCart(1, 4, 2);
        // a voucher as the loyalty module adds one at run time, for this customer only
        com.google.gson.JsonObject rule = new com.google.gson.JsonObject();
        rule.addProperty("id_cart_rule", 90);
        rule.addProperty("code", "POINTS90");
        rule.addProperty("name", "Loyalty voucher");
        rule.addProperty("reduction_amount", 600000);
        rule.addProperty("free_shipping", 1);
        rule.addProperty("id_customer", 1);
        // The rule goes into the store's cart_rules and its id onto the seeded cart before
        // checkout; 600,000 off plus free shipping exceeds the 590,000 order.
        server.store().data.getAsJsonArray("cart_rules").add(rule);
        seeded.cart_rules.add(90);
        OrderStep4Activity step4 = toShipping(main);
        clickCard(step4, "Express post");
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(true);
        // With the total at zero, advancing from shipping skips the summary and lands on payment.
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        OrderStep5Activity step5 = host.followTo(OrderStep5Activity.class, 10000);
        assertNotNull(step5);
        assertTrue(text(step5), text(step5).contains("Free order") && !text(step5).contains("Bank transfer"));
        clickCard(step5, "Free order");
        assertTrue(host.runUntil(() -> seeded.id_order > 0, 10000));
        Store.Order order = server.store().orders.get(seeded.id_order);
        // The discount is capped at what the order costs: 545,000 of products plus the 45,000
        // shipping that free shipping waives, 590,000, not the full 600,000.
        assertEquals(0, order.total_paid, 0.001);
        assertEquals(590000, order.total_discounts, 0.001);
        assertEquals("free_order", order.module);
    }

    /** A guest who asks for the addresses is sent to log in. */
    @Test
    public void guestIsSentToLogin() {
        MainActivity main = startToHome();
        // Customer id 0 with startToHome gives a guest's cart.
        seedCart(0, 4, 1);
        OrderStep1Activity cart = openCart(main, "Silk scarf");
        cart.findViewById(R.id.orderStep1ButtonAdvance).performClick();
        assertNotNull(host.followTo(LoginActivity.class, 10000));
    }

    /** A cart of virtual products ships nothing: set_addresses routes to the summary (flag 1). */
    @Test
    public void virtualCartGoesFromAddressesToSummary() {
        MainActivity main = startLoggedIn();
        // Making product 4 virtual leaves nothing to ship, so no carrier is chosen.
        server.store().product(4).addProperty("is_virtual", 1);
        Store.Cart seeded = seedCart(1, 4, 2);
        OrderStep3Activity step3 = toAddresses(main);
        step3.findViewById(R.id.orderStep3ButtonAdvance).performClick();
        OrderStep45Activity summary = host.followTo(OrderStep45Activity.class, 10000);
        assertNotNull(summary);
        assertTrue(text(summary), text(summary).contains("545,000 Toman"));
        assertEquals(0, seeded.id_carrier);
    }

    /** Without an address the step shows the shop's message and the way to add one; short stock warns and holds the cart. */
    @Test
    public void noAddressAndShortStock() {
        MainActivity main = startLoggedIn();
        // Deleting address 1 leaves the customer without an address.
        server.store().find("addresses", "id_address", 1).addProperty("deleted", 1);
        // Product 12, the Table lamp, is asked five times, more than the store can supply.
        seedCart(1, 4, 1, 12, 5);
        OrderStep1Activity cart = openCart(main, "Silk scarf");
        assertTrue(text(cart), text(cart).contains("There are not enough products in stock for Table lamp."));
        // Raising the lamp's quantity to 10 lets the cart advance to the addresses step, where the
        // missing address is reported.
        server.store().product(12).addProperty("quantity", 10);
        OrderStep3Activity step3 = toAddresses(main);
        assertTrue(text(step3), text(step3).contains("You have no address yet. Add one to continue.") && text(step3).contains("Add first address"));
    }

    /** The cart is saved from the checkout, listed, opened; one product removed, the rest loaded into the cart; then deleted. */
    @Test
    public void savedCartIsSavedListedLoadedAndDeleted() {
        MainActivity main = startLoggedIn();
        seedCart(1, 4, 2, 9, 1);
        OrderStep1Activity cart = openCart(main, "Silk scarf");
        // toolbarButton1 opens a dialog asking for the saved cart's name.
        cart.findViewById(R.id.toolbarButton1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.getIdentityEditText)).setText("Office");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save is asynchronous, so the toast text is polled.
        assertTrue(host.runUntil(() -> "The cart was saved as \"Office\".".equals(ShadowToast.getTextOfLatestToast()), 10000));

        main.gotoUserAccount();
        AccountOptionsActivity account = host.followTo(AccountOptionsActivity.class, 5000);
        androidx.recyclerview.widget.RecyclerView options = account.findViewById(R.id.accountOptionsRecyclerView);
        // Scrolls the account options until the Saved carts row is bound.
        for (int k = 0; k < options.getAdapter().getItemCount() && withText(options, "Saved carts") == null; k++) {
            options.scrollToPosition(k);
            host.run(50);
        }
        clickCard(account, "Saved carts");
        KeyuppsavedcartsActivity list = host.followTo(KeyuppsavedcartsActivity.class, 10000);
        assertNotNull(list);
        host.run(300);
        // The saved cart is listed with the total of the cart it copied, 1,853,000.
        assertTrue(text(list), text(list).contains("Office") && text(list).contains("1,853,000 Toman"));

        clickCard(list, "Office");
        KeyuppsavedcartsDetailActivity detail = host.followTo(KeyuppsavedcartsDetailActivity.class, 10000);
        assertNotNull(detail);
        host.run(300);
        assertTrue(text(detail), text(detail).contains("Steel frying pan"));
        clickCard(detail, "Remove");
        confirm();
        // With the scarf removed, only the frying pan's 1,308,000 remains, and the store's saved
        // cart keeps one line, product 9.
        assertTrue(host.runUntil(() -> text(detail).contains("1,308,000 Toman"), 10000));
        JsonArray lines = server.store().savedCarts.get(0).getAsJsonArray("lines");
        assertEquals(1, lines.size());
        assertEquals(9, lines.get(0).getAsJsonObject().get("id_product").getAsInt());

        detail.findViewById(R.id.keyuppsavedcartsDetailButtonLoad).performClick();
        confirm();
        OrderStep1Activity loaded = host.followTo(OrderStep1Activity.class, 10000);
        assertNotNull(loaded);
        // Loading replaces the live cart's content with the saved one: the frying pan shows and
        // the scarf, still in the live cart before, is gone.
        assertTrue(host.runUntil(() -> text(loaded).contains("Steel frying pan") && !text(loaded).contains("Silk scarf"), 5000));

        // The list screen is still alive behind the others, so its first delete button is clicked
        // directly.
        list.findViewById(R.id.keyuppsavedcartsItemButtonDelete).performClick();
        confirm();
        assertTrue(host.runUntil(() -> server.store().savedCarts.isEmpty(), 10000));
    }

    /** The custom-app layouts of the cart and the summary (OrderStep1HelperCustom, OrderStep45HelperCustom). */
    @Test
    public void customAppCartAndSummary() {
        server.store().data.getAsJsonObject("configuration").addProperty("custom_app", 1);
        MainActivity main = startLoggedIn();
        seedCart(1, 4, 2);
        OrderStep1Activity cart = openCart(main, "Silk scarf");
        assertTrue(text(cart), text(cart).contains("545,000 Toman"));
        applyVoucher(cart, "WELCOME10");
        // 10% of 545,000 is 54,500.
        assertTrue(text(cart), waitFor(cart, "-54,500 Toman"));
        cart.findViewById(R.id.orderStep1ButtonAdvance).performClick();
        OrderStep3Activity step3 = host.followTo(OrderStep3Activity.class, 10000);
        step3.findViewById(R.id.orderStep3ButtonAdvance).performClick();
        OrderStep4Activity step4 = host.followTo(OrderStep4Activity.class, 10000);
        clickCard(step4, "Pick up in store");
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(true);
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        OrderStep45Activity summary = host.followTo(OrderStep45Activity.class, 10000);
        assertNotNull(summary);
        // 490,500 = 545,000 − 54,500, with the free pick-up adding nothing.
        assertTrue(text(summary), text(summary).contains("Silk scarf") && text(summary).contains("490,500 Toman"));
    }

    /** Without grouping, a carrier that offers several delivery times asks for one. */
    @Test
    public void ungroupedDeliveryTimesAreNotChosenForTheCustomer() {
        // grouping 0 in the delivery_time settings lists times without groups, and none is
        // preselected, so the advance is refused.
        server.store().data.getAsJsonObject("checkout").getAsJsonObject("delivery_time").addProperty("grouping", 0);
        MainActivity main = startLoggedIn();
        seedCart(1, 4, 1);
        OrderStep4Activity step4 = toShipping(main);
        clickCard(step4, "Tehran courier");
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(true);
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        assertEquals("Please choose a delivery time.", ShadowToast.getTextOfLatestToast());
    }

    /** A cart that fails to load offers a retry, which loads it. */
    @Test
    public void cartThatFailsToLoadOffersRetry() {
        MainActivity main = startLoggedIn();
        seedCart(1, 4, 2);
        Action getCart = server.action("get_cart");
        // The real get_cart handler is kept, then replaced by one that always throws Fail, so the
        // first load fails and the screen offers Retry.
        server.register("get_cart", r -> { throw new Fail("Cart unavailable"); });
        main.gotoCart();
        OrderStep1Activity cart = host.followTo(OrderStep1Activity.class, 5000);
        assertTrue(text(cart), waitFor(cart, "Retry"));
        // Restored before Retry, so the second request succeeds.
        server.register("get_cart", getCart);
        CatalogTest.tap(cart, "Retry");
        assertTrue(text(cart), waitFor(cart, "Silk scarf"));
    }

    /** A delivery slot that has reached its capacity of orders is offered disabled. */
    @Test
    public void fullDeliverySlotIsDisabled() {
        MainActivity main = startLoggedIn();
        seedCart(1, 4, 1);
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        for (int k = 0; k < 2; k++) {
            Store.Order taken = new Store.Order();
            // The 2| prefix names carrier id 2, the courier's id in the shipping test, and %tF
            // formats tomorrow as yyyy-MM-dd; the two orders share the 10:00 slot.
            taken.delivery_time = String.format("2|%tF 10:00", tomorrow);
            server.store().orders.put(100 + k, taken);
        }
        OrderStep4Activity step4 = toShipping(main);
        clickCard(step4, "Tehran courier");
        androidx.recyclerview.widget.RecyclerView groups = step4.findViewById(R.id.orderStep4DeliveryTimeGroupsRecyclerView);
        host.run(200);
        groups.getChildAt(0).performClick();
        host.run(200);
        android.view.ViewGroup options = (android.view.ViewGroup) ((android.view.ViewGroup) step4.findViewById(R.id.orderStep4DeliveryTimeGroupsContainer)).getChildAt(1);
        assertTrue(text(step4), text(step4).contains("10:00 - 14:00"));
        // The 10:00 - 14:00 slot is shown but disabled while the next one stays enabled.
        assertTrue(!options.getChildAt(0).isEnabled() && options.getChildAt(1).isEnabled());
        // the server refuses the full slot even when it is sent
        options.getChildAt(0).performClick();
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(true);
        // performClick calls the listener even on a disabled view, so the full slot is still
        // selected; with the terms and map spot also set, only the server's check is left to
        // refuse it.
        clickCard(step4, "Pick the delivery spot on the map");
        Shadows.shadowOf(step4).receiveResult(Shadows.shadowOf(step4).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new android.content.Intent().putExtra(PlacePicker.EXTRA_LATITUDE, 35.7).putExtra(PlacePicker.EXTRA_LONGITUDE, 51.4));
        // The run lets the picked spot reach the server before the advance.
        host.run(1000);
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        // The refusal comes back as a dialog rather than a toast, carrying the delivery-time
        // message.
        assertTrue(host.runUntil(() -> lastDialog().contains("Please choose a delivery time."), 10000));
    }
}
