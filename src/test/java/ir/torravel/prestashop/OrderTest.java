/*
 * Exercises the signed-in customer's order screens against a fake shop server, whose store the
 * tests seed and then inspect. seedOrder writes orders straight into that store. openAccountOption
 * walks from the main screen through the account options to an order list. Each test then acts on
 * that list and checks both the screen text and the store. The pending-payment test also leaves
 * the app for plain HTTP: get fetches gateway pages from the local server, link pulls hrefs out of
 * their HTML, and the page's return link is then handed back to the app's WebView.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderDetailActivity;
import ir.torravel.prestashop.Activities.OrderHistoryActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.WebViewActivity;
import webservice.Store;

/** The customer's orders: history and reorder, detail and messages, pending payments. */
public class OrderTest extends AppTestBase {

    /** An order of the demo customer as the checkout leaves it: one line, a state, Express post to the seeded address. */
    Store.Order seedOrder(int idProduct, int quantity, double unitPrice, int state) {
        // Writes into the live store of the fake server, so the app sees the order on its next
        // request. The id comes from the store's own counter and the reference is built from it,
        // so order 3 gets REF3ABCDE.
        Store store = server.store();
        Store.Order o = new Store.Order();
        o.id_order = store.nextId("orders");
        o.reference = "REF" + o.id_order + "ABCDE";
        o.id_customer = 1;
        o.id_carrier = 1;
        o.id_address_delivery = o.id_address_invoice = 1;
        o.current_state = state;
        o.payment = "Online payment gateway";
        o.module = "onlinegateway";
        o.date_add = Store.now();
        Store.OrderLine l = new Store.OrderLine();
        l.id_product = idProduct;
        l.quantity = quantity;
        l.unit_price = unitPrice;
        l.name = "Product " + idProduct;
        o.lines.add(l);
        // Totals follow the single line. For product 9 at 1,308,000 times 2, the products come to
        // 2,616,000; adding the fixed 45,000 shipping gives a paid total of 2,661,000.
        o.total_products = unitPrice * quantity;
        o.total_shipping = 45000;
        o.total_paid = o.total_products + o.total_shipping;
        // One history entry with the same state and date, so the order's state history agrees with
        // current_state.
        com.google.gson.JsonObject h = new com.google.gson.JsonObject();
        h.addProperty("id_order_state", state);
        h.addProperty("date_add", o.date_add);
        o.history.add(h);
        store.orders.put(o.id_order, o);
        return o;
    }

    /** Opens an account option from the account screen, as the user does. */
    OrderHistoryActivity openAccountOption(MainActivity main, String option) {
        main.gotoUserAccount();
        AccountOptionsActivity account = host.followTo(AccountOptionsActivity.class, 5000);
        assertNotNull(account);
        host.run(300);
        androidx.recyclerview.widget.RecyclerView options = account.findViewById(R.id.accountOptionsRecyclerView);
        // Scrolls position by position until a card with the option's text is on screen, stopping
        // after the last position. A RecyclerView only lays out the rows in view, so an option
        // further down would not be found otherwise.
        for (int k = 0; k < options.getAdapter().getItemCount() && CheckoutTest.withText(options, option) == null; k++) {
            options.scrollToPosition(k);
            host.run(50);
        }
        CheckoutTest.clickCard(account, option);
        OrderHistoryActivity history = host.followTo(OrderHistoryActivity.class, 10000);
        assertNotNull(history);
        host.run(300);
        return history;
    }

    static String get(String url) throws Exception {
        // Reads the whole response as UTF-8; try-with-resources closes the stream even when
        // reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The href of the page's link with the given id, made absolute. */
    String link(String html, String id) {
        // The pattern needs id directly before href, with one space between them. The id is
        // inserted as regex text, so it must contain no regex metacharacters.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(html);
        // Fails with the whole page as the message when no such link exists.
        assertTrue(html, m.find());
        // Undoes the HTML escaping of ampersands in query strings. A relative path is then
        // prefixed with the local server's address, while an absolute one, such as an intent:
        // link, is returned as is.
        String href = m.group(1).replace("&amp;", "&");
        return href.startsWith("/") ? "http://127.0.0.1:" + server.port() + href : href;
    }

    /** The history lists the customer's orders; reorder fills a new cart with an order's products. */
    @Test
    public void historyListsOrdersAndReorders() {
        MainActivity main = startLoggedIn();
        Store.Order delivered = seedOrder(9, 2, 1308000, 7);
        // Seeded after the delivered order, so it is the newest and must appear above it in the
        // list.
        seedOrder(11, 1, 850200, 2);
        OrderHistoryActivity history = openAccountOption(main, "Order history");
        String screen = text(history);
        assertTrue(screen, screen.contains(delivered.reference) && screen.contains("2,661,000 Toman") && screen.contains("Delivered"));
        assertTrue(screen, screen.contains("Awaiting bank transfer") && screen.indexOf("Awaiting bank transfer") < screen.indexOf("Delivered"));

        // the rows are newest first: the delivered order is the second
        androidx.recyclerview.widget.RecyclerView list = history.findViewById(R.id.commonRecyclerView);
        // Its reorder must build a cart with one line of quantity 2, matching the delivered
        // order's line.
        list.getChildAt(1).findViewById(R.id.orderItemButtonReorder).performClick();
        OrderStep1Activity cart = host.followTo(OrderStep1Activity.class, 10000);
        assertNotNull(cart);
        assertTrue(text(cart), host.runUntil(() -> text(cart).contains("Steel frying pan"), 5000));
        // The cart is looked up by the id in the app's cookie, so it is the cart the app now uses.
        Store.Cart rebuilt = server.store().carts.get(G.getCookie().id_cart);
        assertEquals(1, rebuilt.lines.size());
        assertEquals(2, rebuilt.lines.get(0).quantity);
    }

    /** The detail shows the order and its messages; a message is added, a blank one is not sent. */
    @Test
    public void detailShowsOrderAndAddsMessage() {
        MainActivity main = startLoggedIn();
        Store.Order order = seedOrder(9, 1, 1308000, 7);
        OrderHistoryActivity history = openAccountOption(main, "Order history");
        // Only one order is seeded, so the first details button found belongs to that order.
        history.findViewById(R.id.orderItemButtonDetails).performClick();
        OrderDetailActivity detail = host.followTo(OrderDetailActivity.class, 10000);
        assertNotNull(detail);
        String screen = text(detail);
        // One pan at 1,308,000 plus 45,000 shipping makes 1,353,000.
        assertTrue(screen, screen.contains(order.reference) && screen.contains("1,353,000 Toman") && screen.contains("Express post"));

        EditText box = detail.findViewById(R.id.orderDetailMessageFormTextBoxMessage);
        // Whitespace only: after the send, the order must still have no messages.
        box.setText("   ");
        detail.findViewById(R.id.orderDetailMessageFormButtonSend).performClick();
        host.run(500);
        assertTrue(order.messages.isEmpty());

        box.setText("Please call before delivery");
        detail.findViewById(R.id.orderDetailMessageFormButtonSend).performClick();
        // A message counts as sent once it appears on screen and the box has been emptied; the
        // store then holds one message from customer 1.
        assertTrue(host.runUntil(() -> text(detail).contains("Please call before delivery") && box.getText().length() == 0, 10000));
        assertEquals(1, order.messages.size());
        assertEquals(1, order.messages.get(0).get("id_customer").getAsInt());
    }

    /** Pending payments list the order awaiting online payment; paying it on the gateway page returns to the app. */
    @Test
    public void pendingPaymentIsPaidThroughGatewayPage() throws Exception {
        MainActivity main = startLoggedIn();
        // A delivered order is seeded too, and it must not appear among the pending payments.
        seedOrder(9, 1, 1308000, 7);
        Store.Order pending = seedOrder(11, 1, 850200, 1);
        OrderHistoryActivity list = openAccountOption(main, "Pending payments");
        String screen = text(list);
        assertTrue(screen, screen.contains(pending.reference) && !screen.contains("Delivered") && screen.contains("Checkout"));

        CheckoutTest.clickCard(list, "Checkout");
        WebViewActivity page = host.followTo(WebViewActivity.class, 5000);
        assertNotNull(page);
        String url = page.getIntent().getStringExtra("url");
        // Fetches the gateway page the WebView would load and follows its pay link over HTTP. This
        // must move the order's state on the server to 4.
        String done = get(link(get(url), "pay"));
        assertEquals(4, pending.current_state);
        // The result page's back link is an intent URI with the app's browser-return action and a
        // success flag.
        String intent = link(done, "back");
        assertEquals("intent:#Intent;action=ir.torravel.prestashop.launchfrombrowser;B.success=true;end", intent);

        WebView web = page.findViewById(R.id.webView);
        // Hands the link to the WebView's client as a tapped link would be. This must lead back to
        // a refreshed order history that shows the payment.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, intent);
        OrderHistoryActivity history = host.followTo(OrderHistoryActivity.class, 15000);
        assertNotNull(history);
        host.run(300);
        assertTrue(text(history), text(history).contains("Payment accepted"));
    }
}
