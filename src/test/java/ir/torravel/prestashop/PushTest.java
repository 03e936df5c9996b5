/*
 * Drives the app's messaging service directly with messages built from key/value pairs. It reads
 * the resulting notifications from Robolectric's shadow notification manager and replays their
 * content intents through the host to see which screen starts next. Other tests start the app from
 * a deep link or from the payment page's return action, and check how a new token reaches the shop
 * server's store.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Activities.LauncherActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.SplashActivity;

/** Push messages and the device's token; links into the app. */
public class PushTest extends AppTestBase {

    @Test
    public void pushMessageNotifiesAndItsTapOpensTheProduct() {
        startToHome();
        FBMessagingService service = Robolectric.setupService(FBMessagingService.class);
        // A message with a product id and name must give one notification carrying the message's
        // title and text.
        service.onMessageReceived(message("title", "Sale", "text", "Nova X on sale", "id_product", "5", "name", "Nova X phone"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nova X on sale", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Replaying the saved content intent must lead to the product page, with id 5 as an int
        // extra.
        host.start(shadowOf(n.contentIntent).getSavedIntent());
        Intent next = host.nextStartedIntent();
        assertEquals(ProductPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("id_product", 0));
    }

    @Test
    public void pushMessageRules() {
        startToHome();
        FBMessagingService service = Robolectric.setupService(FBMessagingService.class);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A message of the other push service ("pushe") is not shown.
        service.onMessageReceived(message("title", "x", "provider", "pushe"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // A message that names a category opens that category, also once a later message came.
        service.onMessageReceived(message("title", "New", "id_category", "8"));
        host.run(10);
        // After a second notification is posted, the first must keep its own intent and still open
        // category 8. The category id is passed as a string extra, unlike the product's int id.
        service.onMessageReceived(message("title", "Sale", "id_product", "5"));
        Notification first = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "New".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())).findFirst().get();
        host.start(shadowOf(first.contentIntent).getSavedIntent());
        Intent next = host.nextStartedIntent();
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("8", next.getStringExtra("id_category"));
    }

    @Test
    public void newTokenIsStoredAndSentToTheShop() {
        startToHome();
        Robolectric.setupService(FBMessagingService.class).onNewToken("token-42");
        // The token is saved on the device and then registered in the shop's devices under the
        // current guest id.
        assertEquals("token-42", G.readFirebaseId());
        assertTrue(host.runUntil(() -> server.store().devices.containsKey("token-42"), 10000));
        assertEquals(G.getCookie().id_guest, server.store().devices.get("token-42").get("id_guest").getAsInt());
    }

    @Test
    public void linkOpensTheAppWhenItIsNotRunning() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ir.torravel.prestashop://product/5"));
        // A view link started while nothing runs lands in LauncherActivity, which goes on through
        // the splash screen to the main screen.
        assertTrue(host.start(link) instanceof LauncherActivity);
        assertNotNull(host.followTo(SplashActivity.class, 5000));
        assertNotNull(host.followTo(MainActivity.class, 20000));
    }

    @Test
    public void returnFromThePaymentPageOpensTheOrderHistory() {
        startToHome();
        // A nonzero count shows that a successful return clears the cart count to 0 and asks the
        // main screen to open the order history.
        G.getCookie().nb_products = 3;
        Intent back = new Intent("ir.torravel.prestashop.launchfrombrowser");
        back.putExtra("success", true);
        host.start(back);
        Intent next = host.nextStartedIntent();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("yes", next.getStringExtra("gotoOrderHistory"));
        assertEquals(0, G.getCookie().nb_products);
    }

    private static RemoteMessage message(String... pairs) {
        Bundle b = new Bundle();
        // Arguments alternate key then value; an odd count throws at pairs[i + 1] for the last
        // key.
        for (int i = 0; i < pairs.length; i += 2) b.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(b);
    }
}
