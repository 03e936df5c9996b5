package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import apphost.Host;
import ir.torravel.prestashop.Activities.ChooseLocaleActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.SplashActivity;
import ir.torravel.prestashop.Activities.UpdateActivity;
import ir.torravel.prestashop.Activities.WebViewActivity;
import ir.torravel.prestashop.Activities.WelcomeActivity;

/** The start, the locale chooser, the update prompt, the welcome and the home page. */
public class StartTest extends AppTestBase {

    private JsonObject data(String name) {
        return server.store().data.getAsJsonObject(name);
    }

    /** The start's error path: with no server the splash tries the URL variants, then offers Retry. */
    @Test
    public void offersRetryWhenServerIsDownAndRecovers() throws Exception {
        host.stop();
        SplashActivity splash = (SplashActivity) host.launch();
        View retry = splash.findViewById(R.id.splashButtonRetry);
        assertTrue(host.runUntil(() -> retry.getVisibility() == View.VISIBLE, 20000));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashButtonClose).getVisibility());

        server = host.startServer();
        retry.performClick();
        assertNotNull(host.followTo(MainActivity.class, 20000));
    }

    /** The start's maintenance path: a first start while the shop is in maintenance opens its page (HTTP 503). */
    @Test
    public void maintenanceOpensServicePage() {
        server.store().maintenance = true;
        host.launch();
        WebViewActivity page = host.followTo(WebViewActivity.class, 20000);
        assertNotNull(page);
        assertEquals("503", page.getIntent().getStringExtra("title"));
    }

    /** The first run asks for language and currency, saves them and restarts in them. */
    @Test
    public void chooseLocaleSavesChoiceAndRestarts() {
        data("choose_locale").addProperty("enabled", 1);
        host.launch();
        ChooseLocaleActivity chooser = host.followTo(ChooseLocaleActivity.class, 20000);
        assertNotNull(chooser);
        assertTrue(text(chooser).contains("Choose your language and currency."));

        ((Spinner) chooser.findViewById(R.id.chooseLocaleSpinnerLanguage)).setSelection(0); // فارسی
        ((Spinner) chooser.findViewById(R.id.chooseLocaleSpinnerCurrency)).setSelection(1);
        chooser.findViewById(R.id.chooseLocaleConfirmButton).performClick();

        MainActivity main = host.followTo(MainActivity.class, 20000);
        assertNotNull(main);
        assertEquals(1, G.getCookie().id_lang);
        assertEquals("fa", G.getCookie().lang_iso_code);
        assertEquals(2, G.getCookie().id_currency);
        assertTrue(G.isRtl());
        assertFalse(text(main).contains("Table lamp"));
    }

    /** A newer version opens the update prompt; "Later" goes on to the home page. */
    @Test
    public void newerVersionShowsUpdatePrompt() {
        data("version_info").addProperty("latest", "2.4.0");
        host.launch();
        UpdateActivity update = host.followTo(UpdateActivity.class, 20000);
        assertNotNull(update);
        assertTrue(text(update).contains("A new version of the app is available"));
        assertEquals(View.VISIBLE, update.findViewById(R.id.updateButtonReject).getVisibility());

        update.findViewById(R.id.updateButtonReject).performClick();
        assertNotNull(host.followTo(MainActivity.class, 20000));
    }

    /** The update rule: below the minimum version the update can't be put off. */
    @Test
    public void versionBelowMinimumForcesUpdate() {
        data("version_info").addProperty("latest", "3.0.0");
        data("version_info").addProperty("minimum", "3.0.0");
        host.launch();
        UpdateActivity update = host.followTo(UpdateActivity.class, 20000);
        assertEquals(View.GONE, update.findViewById(R.id.updateButtonReject).getVisibility());
    }

    /** The update check from the drawer: the "version" item says so when nothing is newer. */
    @Test
    public void versionItemSaysUpToDate() {
        MainActivity main = startToHome();
        clickMenuItem(main, "App version");
        assertTrue(host.runUntil(() -> "You are using latest version of this application.".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** The welcome message, then the home page. */
    @Test
    public void welcomeLeadsToHome() {
        data("welcome").addProperty("enabled", 1);
        host.launch();
        WelcomeActivity welcome = host.followTo(WelcomeActivity.class, 20000);
        assertNotNull(welcome);
        assertTrue(text(welcome).contains("Use code WELCOME10 for 10% off your first order."));
        welcome.findViewById(R.id.welcomeButtonAccept).performClick();
        assertNotNull(host.followTo(MainActivity.class, 20000));
    }

    /** The start opens the home page with its blocks, and registers the device with its token. */
    @Test
    public void homePageShowsItsBlocksAndRegistersDevice() {
        MainActivity main = startToHome();
        String screen = text(main);
        assertTrue(screen.contains("New products"));
        assertTrue(screen.contains("Clothes"));
        assertTrue(screen.contains("Nova Pro laptop"));
        assertTrue(screen.contains("Parsian Wear"));
        // the token that the host handed the app as Firebase does
        String token = G.readFirebaseId();
        assertTrue(token, token.startsWith("device-") && host.runUntil(() -> server.store().devices.containsKey(token), 10000));
    }

    /** Clicks the drawer menu's item with this title, as a user would after opening the drawer. */
    private void clickMenuItem(Activity activity, String title) {
        RecyclerView menu = activity.findViewById(R.id.mainMenu);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            menu.scrollToPosition(i);
            host.run(50);
            RecyclerView.ViewHolder holder = menu.findViewHolderForAdapterPosition(i);
            if (holder != null && Host.screenText(holder.itemView).contains(title)) {
                holder.itemView.findViewById(R.id.menuItemContainer).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
