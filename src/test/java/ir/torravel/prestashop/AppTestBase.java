package ir.torravel.prestashop;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

import apphost.Host;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import webservice.ShopServer;
import webservice.Store;

/**
 * Starts the web-service replacement in-process on the manifest's port before each test, and
 * drives the app through the host (stubs/host) as the start does. Each test begins as a new
 * process would: the app's static state is cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public abstract class AppTestBase {

    protected Host host;
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        clearStaticState();
        host = new Host();
        server = host.startServer();
    }

    @After
    public void stopServer() {
        host.stop();
    }

    /** Starts the app from its launcher and follows it to the home page. */
    protected MainActivity startToHome() {
        host.launch();
        MainActivity main = host.followTo(MainActivity.class, 20000);
        if (main == null)
            throw new AssertionError("the home page did not open");
        host.run(300);
        return main;
    }

    /** Starts the app and logs the demo customer in through the cookie (the server re-authenticates). */
    protected MainActivity startLoggedIn() {
        MainActivity main = startToHome();
        CookieCore.Cookie cookie = G.getCookie();
        cookie.email = "demo@shop.example";
        cookie.password = "demo1234";
        cookie.context_customer_display = "Demo";
        cookie.write();
        return main;
    }

    /** An open cart of the given customer (0: the app's guest) with pairs of product id and quantity. */
    protected Store.Cart seedCart(int idCustomer, int... productQuantity) {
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

    /** Answers the latest alert dialog with its positive button. */
    protected static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The dialog shown last, once the request's wait dialog has gone. */
    protected Dialog latestDialog() {
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !dialogText(ShadowDialog.getLatestDialog()).contains(Tr.trans("Please wait...")), 10000);
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText(Dialog d) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : CatalogTest.all(d.getWindow().getDecorView(), TextView.class, t -> true)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    protected static String text(Activity activity) {
        return Host.screenText(activity);
    }

    /**
     * Zeroes the app's static fields (what a new process would start with), which Robolectric
     * keeps from one test to the next; constants and the Application stay. FileProvider's cached
     * paths, which name the previous test's folders, are forgotten too.
     */
    private static void clearStaticState() throws Exception {
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Path root = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(root.resolve("ir/torravel/prestashop"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = root.relativize(p).toString();
                if (!name.endsWith(".class") || name.contains("/R.class") || name.contains("/R$"))
                    continue;
                Class<?> cls = Class.forName(name.replace(File.separatorChar, '.').replaceAll("\\.class$", ""),
                        false, AppTestBase.class.getClassLoader());
                for (Field f : cls.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic())
                        continue;
                    if (f.getType() == String.class && f.getName().equals(f.getName().toUpperCase()))
                        continue;
                    f.setAccessible(true);
                    // The Application of this test, made before @Before, stays.
                    if (f.get(null) == RuntimeEnvironment.getApplication())
                        continue;
                    Class<?> t = f.getType();
                    if (t == boolean.class) f.setBoolean(null, false);
                    else if (t == int.class) f.setInt(null, 0);
                    else if (t == long.class) f.setLong(null, 0);
                    else if (t == byte.class) f.setByte(null, (byte) 0);
                    else if (t == float.class) f.setFloat(null, 0);
                    else if (t == double.class) f.setDouble(null, 0);
                    else if (t == short.class) f.setShort(null, (short) 0);
                    else if (t == char.class) f.setChar(null, (char) 0);
                    else if (t == Boolean.class) f.set(null, Boolean.FALSE);
                    else f.set(null, null);
                }
            }
        }
    }
}
