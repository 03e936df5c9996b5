package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.widget.CheckBox;

import com.google.android.libraries.places.compat.ui.PlacePicker;

import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderHistoryActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.OrderStep3Activity;
import ir.torravel.prestashop.Activities.OrderStep45Activity;
import ir.torravel.prestashop.Activities.OrderStep4Activity;
import ir.torravel.prestashop.Activities.OrderStep5Activity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import webservice.Store;

/** Checkout jobs: the cart (47), addresses (48), shipping (49), summary (50) and payment (51). */
public class CheckoutTest extends AppTestBase {

    /** Starts the app and logs the demo customer in through the cookie (the server re-authenticates). */
    MainActivity startLoggedIn() {
        MainActivity main = startToHome();
        CookieCore.Cookie cookie = G.getCookie();
        cookie.email = "demo@shop.example";
        cookie.password = "demo1234";
        cookie.context_customer_display = "Demo";
        cookie.write();
        return main;
    }

    /** An open cart of the given customer (0: the app's guest) with pairs of product id and quantity. */
    Store.Cart seedCart(int idCustomer, int... productQuantity) {
        Store store = server.store();
        Store.Cart cart = new Store.Cart();
        cart.id_cart = store.nextId("carts");
        cart.id_customer = idCustomer;
        cart.id_guest = G.getCookie().id_guest;
        for (int k = 0; k < productQuantity.length; k += 2) {
            Store.Line l = new Store.Line();
            l.id_product = productQuantity[k];
            l.quantity = productQuantity[k + 1];
            cart.lines.add(l);
        }
        store.carts.put(cart.id_cart, cart);
        if (idCustomer == 0) {
            G.getCookie().id_cart = cart.id_cart;
            G.getCookie().write();
        }
        return cart;
    }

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

    void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    String lastDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    void applyVoucher(Activity cart, String code) {
        ((EditText) cart.findViewById(R.id.orderStep1TextBoxDiscountName)).setText(code);
        cart.findViewById(R.id.orderStep1ButtonSubmitAddDiscount).performClick();
    }

    /** Job 47: the cart's products and totals; a voucher applied and removed; a product removed. */
    @Test
    public void cartShowsTotalsAppliesVoucherAndRemovesProduct() {
        MainActivity main = startLoggedIn();
        Store.Cart seeded = seedCart(1, 4, 2, 9, 1);
        OrderStep1Activity cart = openCart(main, "Silk scarf");
        // 2 x 250,000 and 1,200,000, each with 9% tax; the free pick-up is the cheapest carrier
        assertTrue(text(cart), text(cart).contains("1,853,000 Toman"));

        applyVoucher(cart, "WELCOME10");
        assertTrue(text(cart), waitFor(cart, "1,667,700 Toman"));
        assertTrue(text(cart), text(cart).contains("-185,300 Toman"));
        assertEquals(1, seeded.cart_rules.size());

        cart.findViewById(R.id.cartDiscountButtonDelete).performClick();
        confirm();
        assertTrue(host.runUntil(() -> !text(cart).contains("10% welcome") || seeded.cart_rules.isEmpty() && text(cart).contains("1,853,000"), 10000));
        assertTrue(seeded.cart_rules.isEmpty());

        cart.findViewById(R.id.cartProductButtonDelete).performClick();
        confirm();
        assertTrue(host.runUntil(() -> !text(cart).contains("Silk scarf"), 10000));
        assertEquals(1, seeded.lines.size());
        assertTrue(text(cart), text(cart).contains("1,308,000 Toman"));
    }

    /** The first view (depth first) whose text contains the given text, or null. */
    static View withText(View root, String text) {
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

    /** Job 48: the customer's address is offered, chosen with a comment, and the carriers follow. */
    @Test
    public void addressesAreChosenWithComment() {
        MainActivity main = startLoggedIn();
        Store.Cart seeded = seedCart(1, 4, 2);
        OrderStep3Activity step3 = toAddresses(main);
        String screen = text(step3);
        assertTrue(screen, screen.contains("خیابان آزادی، پلاک ۱۰"));
        ((EditText) step3.findViewById(R.id.orderStep3TextBoxMessage)).setText("Ring twice");
        step3.findViewById(R.id.orderStep3ButtonAdvance).performClick();
        OrderStep4Activity step4 = host.followTo(OrderStep4Activity.class, 10000);
        assertNotNull(step4);
        assertEquals(1, seeded.id_address_delivery);
        assertEquals(1, seeded.id_address_invoice);
        assertEquals("Ring twice", seeded.message);
        assertTrue(text(step4), text(step4).contains("Express post"));
    }

    /** Job 49: terms, a carrier that needs a map spot, a delivery time, gift wrap; then the summary. */
    @Test
    public void shippingWithLocationDeliveryTimeAndGift() {
        MainActivity main = startLoggedIn();
        Store.Cart seeded = seedCart(1, 4, 2);
        OrderStep4Activity step4 = toShipping(main);
        String screen = text(step4);
        // by weight (1 kg) in zone 1, by price under 5,000,000, and free
        assertTrue(screen, screen.contains("45,000 Toman") && screen.contains("60,000 Toman") && screen.contains("Pick up in store"));

        clickCard(step4, "Tehran courier");
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        assertEquals("You must agree to the terms of service before continuing.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(true);
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        assertEquals("Please choose a delivery time.", ShadowToast.getTextOfLatestToast());

        androidx.recyclerview.widget.RecyclerView groups = step4.findViewById(R.id.orderStep4DeliveryTimeGroupsRecyclerView);
        host.run(200);
        groups.getChildAt(0).performClick();
        host.run(200);
        View options = ((android.view.ViewGroup) step4.findViewById(R.id.orderStep4DeliveryTimeGroupsContainer)).getChildAt(1);
        ((android.view.ViewGroup) options).getChildAt(1).performClick();
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        assertEquals("Pick the delivery spot on the map first.", ShadowToast.getTextOfLatestToast());

        clickCard(step4, "Pick the delivery spot on the map");
        android.content.Intent picker = Shadows.shadowOf(step4).getNextStartedActivityForResult().intent;
        android.content.Intent place = new android.content.Intent()
                .putExtra(PlacePicker.EXTRA_LATITUDE, 35.7).putExtra(PlacePicker.EXTRA_LONGITUDE, 51.4);
        Shadows.shadowOf(step4).receiveResult(picker, Activity.RESULT_OK, place);
        assertTrue(host.runUntil(() -> seeded.lat == 35.7, 10000));

        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxGift)).setChecked(true);
        ((EditText) step4.findViewById(R.id.orderStep4TextBoxGiftMessage)).setText("Happy birthday");
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        OrderStep45Activity summary = host.followTo(OrderStep45Activity.class, 10000);
        assertNotNull(summary);
        // 545,000 products + 60,000 courier + 50,000 wrapping
        assertTrue(text(summary), text(summary).contains("655,000 Toman") && text(summary).contains("16:00 - 20:00"));
        assertEquals(2, seeded.id_carrier);
        assertEquals("Happy birthday", seeded.gift_message);
    }

    OrderStep5Activity toPayment(MainActivity main) {
        OrderStep4Activity step4 = toShipping(main);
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

    /** Jobs 50 and 51: the summary leads to the payment methods; an internal payment places the order, which the history shows. */
    @Test
    public void internalPaymentPlacesOrderShownInHistory() {
        MainActivity main = startLoggedIn();
        seedCart(1, 4, 2);
        OrderStep5Activity step5 = toPayment(main);
        String screen = text(step5);
        assertTrue(screen, screen.contains("Bank transfer") && screen.contains("Cash on delivery") && screen.contains("Online payment gateway"));
        clickCard(step5, "Cash on delivery");
        confirm();
        OrderHistoryActivity history = host.followTo(OrderHistoryActivity.class, 15000);
        assertNotNull(history);
        Store.Order order = server.store().orders.values().iterator().next();
        assertEquals(590000, order.total_paid, 0.001);
        assertEquals(3, order.current_state);
        assertTrue(host.runUntil(() -> text(history).contains(order.reference), 5000));
        assertTrue(text(history), text(history).contains("590,000 Toman") && text(history).contains("Cash on delivery"));
    }
}
