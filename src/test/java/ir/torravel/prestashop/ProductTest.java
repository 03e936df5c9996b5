/*
 * Opens product pages from the home screen against a fake shop server. It checks what each page
 * shows and what its buttons leave in the server's store: cart lines, customizations, uploads,
 * wishes and stock alerts. page starts the home screen once per test, keeps it in main, and opens
 * each product from there, waiting until the page shows the product's name; cart reads back the
 * store's cart. Dialogs and toasts are read through the test base and Robolectric, and activities
 * the page starts are followed through the host.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import ir.torravel.prestashop.Activities.AttachmentsActivity;
import ir.torravel.prestashop.Activities.FeaturesActivity;
import ir.torravel.prestashop.Activities.FullScreenImageActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.VideoViewActivity;
import webservice.Store;

/** The product page, add to cart with its checks, wishlist, alerts, share, extras. */
public class ProductTest extends AppTestBase {

    /**
     * Starts null in each test because JUnit makes a new instance per test method. The first page
     * call launches the home screen, and later calls in the same test reuse it.
     */
    private MainActivity main;

    private ProductPageActivity page(int id, String name) {
        if (main == null) main = startToHome();
        main.gotoProductPage(id, name);
        ProductPageActivity page = host.followTo(ProductPageActivity.class, 10000);
        assertNotNull(page);
        // Waits until the container is visible and the product's name is in the screen text.
        assertTrue(text(page), host.runUntil(() -> page.findViewById(R.id.productPageContainer).getVisibility() == View.VISIBLE
                && text(page).contains(name), 15000));
        host.run(300);
        return page;
    }

    private Store.Cart cart() {
        // The first cart the store iterates over, or null while the store holds no cart yet.
        return server.store().carts.isEmpty() ? null : server.store().carts.values().iterator().next();
    }

    @Test
    public void productPageShowsPricesCombinationsAndDiscounts() {
        ProductPageActivity page = page(1, "Cotton T-shirt");
        String screen = text(page);
        // The sale price is the list price less 20%: 381,500 times 0.8 is 305,200.
        assertTrue(screen, screen.contains("305,200 Toman") && screen.contains("381,500 Toman") && screen.contains("-20%"));
        assertTrue(screen, screen.contains("Size") && screen.contains("Color") && screen.contains("summer") && screen.contains("Men"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.productPageCountDown).getVisibility());
        // accessories and the shop's own button
        assertTrue(screen, screen.contains("Accessories") && screen.contains("Denim jeans") && screen.contains("Buying guide"));
        // quantity discounts of the frying pan
        ProductPageActivity pan = page(9, "Steel frying pan");
        assertTrue(text(pan), text(pan).contains("Volume discounts") && text(pan).contains("-10%"));
    }

    @Test
    public void customAppProductPageShowsTheProduct() {
        // Changes the configuration the app reads before the page is opened; the price must still
        // show with its 15% reduction.
        server.store().data.getAsJsonObject("configuration").addProperty("custom_app", 1);
        ProductPageActivity page = page(2, "Denim jeans");
        assertTrue(text(page), text(page).contains("824,585 Toman") && text(page).contains("-15%"));
    }

    @Test
    public void addsACustomizedProductFromThePage() {
        ProductPageActivity page = page(4, "Silk scarf");
        // find with an always-true test takes the first EditText on the page, here the scarf's
        // text field.
        EditText embroidery = CatalogTest.find(page, EditText.class, e -> true);
        embroidery.setText("Sara");
        page.findViewById(R.id.productPageButtonAddToCart).performClick();
        // Adding opens the layer-cart dialog, which names the product and a count of 1.
        Dialog layer = latestDialog();
        assertTrue(dialogText(layer), dialogText(layer).contains("Silk scarf") && dialogText(layer).contains("1 items"));
        Store.Line line = cart().lines.get(0);
        assertEquals(4, line.id_product);
        // The typed text is stored under the cart line's customization id.
        assertEquals("Sara", server.store().customizations.get(line.id_customization).get(0).get("value").getAsString());
        // the cart shows the product with what was typed for it
        layer.findViewById(R.id.layerCartButtonCheckout).performClick();
        OrderStep1Activity cartScreen = host.followTo(OrderStep1Activity.class, 10000);
        assertNotNull(cartScreen);
        assertTrue(text(cartScreen), host.runUntil(() -> text(cartScreen).contains("Sara"), 10000));
    }

    @Test
    public void uploadsACustomizationPictureInAMultipartForm() throws Exception {
        ProductPageActivity page = page(10, "Tea set");
        // the required text is missing: the page's own check
        page.findViewById(R.id.productPageButtonAddToCart).performClick();
        // With the required text empty, the add is refused and the field's message is shown in a
        // dialog.
        assertTrue(dialogText(latestDialog()).contains("Field \"Name on the cups\" is required."));
        latestDialog().dismiss();
        File picture = File.createTempFile("tray", ".png");
        // A four-byte temporary file; the last assertion checks that exactly four bytes arrived as
        // the upload.
        Files.write(picture.toPath(), new byte[]{1, 2, 3, 4});
        Button choose = (Button) CatalogTest.withText(page.getWindow().getDecorView(), "Choose picture...");
        // The chosen file's path goes into the button's tag, which is how the test hands the
        // picture to the page without a file picker.
        choose.setTag(picture.getAbsolutePath());
        CatalogTest.find(page, EditText.class, e -> true).setText("Family");
        page.findViewById(R.id.productPageButtonAddToCart).performClick();
        assertTrue(host.runUntil(() -> cart() != null && cart().nbProducts() == 1, 10000));
        List<com.google.gson.JsonObject> values = server.store().customizations.get(cart().lines.get(0).id_customization);
        // Two values: the typed name and the picture.
        assertEquals(2, values.size());
        assertEquals(4, server.store().uploads.values().iterator().next().length);
    }

    @Test
    public void addToCartChecksCombinationAndStock() {
        ProductPageActivity shirt = page(1, "Cotton T-shirt");
        // size L only comes in blue: red L does not exist
        android.widget.Spinner size = CatalogTest.find(shirt, android.widget.Spinner.class, s -> s.getCount() == 3);
        size.setSelection(2);
        host.run(300);
        assertTrue(text(shirt), text(shirt).contains("Product does not exist with the selected options."));
        shirt.findViewById(R.id.productPageButtonAddToCart).performClick();
        // With no matching combination, the add button only shows a toast.
        assertEquals("Attributes not selected!", ShadowToast.getTextOfLatestToast());
        // three lamps are in stock: the fourth is refused by the server
        ProductPageActivity lamp = page(12, "Table lamp");
        for (int k = 1; k <= 3; k++) {
            // Copied to an effectively final local so the lambda can use it.
            int expected = k;
            lamp.findViewById(R.id.productPageButtonAddToCart).performClick();
            assertTrue(host.runUntil(() -> cart() != null && cart().nbProducts() == expected, 10000));
            // Each successful add opens a dialog, which is dismissed before the next click.
            latestDialog().dismiss();
        }
        lamp.findViewById(R.id.productPageButtonAddToCart).performClick();
        assertTrue(host.runUntil(() -> dialogText(latestDialog()).contains("There are not enough products in stock."), 10000));
        // The refused fourth add leaves the cart at three.
        assertEquals(3, cart().nbProducts());
    }

    /** The add-to-cart quantity dialog: it starts at the minimal quantity, and less is refused. */
    @Test
    public void quantityDialogKeepsTheMinimalQuantity() {
        // Changed in the store before the page opens, so the page reads a minimum of 2.
        server.store().product(11).addProperty("minimal_quantity", 2);
        ProductPageActivity clock = page(11, "Wall clock");
        clock.findViewById(R.id.productPageButtonAddToCart).performClick();
        Dialog dialog = latestDialog();
        assertTrue(dialogText(dialog), dialogText(dialog).contains("Quantity (At least 2 items):"));
        EditText quantity = dialog.findViewById(R.id.quantityWantedTextBoxQuantity);
        // The quantity field starts at the minimum.
        assertEquals("2", quantity.getText().toString());
        quantity.setText("1");
        dialog.findViewById(R.id.quantityWantedButtonAddToCart).performClick();
        assertTrue(host.runUntil(() -> dialogText(latestDialog()).contains("You must add 2 minimum quantity"), 10000));
        latestDialog().dismiss();
        // The refused add leaves either no cart or an empty one.
        assertTrue(cart() == null || cart().nbProducts() == 0);

        clock.findViewById(R.id.productPageButtonAddToCart).performClick();
        Dialog again = latestDialog();
        ((EditText) again.findViewById(R.id.quantityWantedTextBoxQuantity)).setText("3");
        again.findViewById(R.id.quantityWantedButtonAddToCart).performClick();
        // 3 is above the minimum of 2, so three items land in the cart.
        assertTrue(host.runUntil(() -> cart() != null && cart().nbProducts() == 3, 10000));
    }

    @Test
    public void wishlistToggles() {
        ProductPageActivity page = page(4, "Silk scarf");
        page.findViewById(R.id.productPageButtonLiked).performClick();
        // The first click adds one wish for product 4; the second click removes it again.
        assertTrue(host.runUntil(() -> server.store().wishes.size() == 1, 10000));
        assertEquals(4, server.store().wishes.get(0).get("id_product").getAsInt());
        host.run(300);
        page.findViewById(R.id.productPageButtonLiked).performClick();
        assertTrue(host.runUntil(() -> server.store().wishes.isEmpty(), 10000));
    }

    @Test
    public void guestAsksForAStockAlert() {
        // startToHome leaves the user a guest, so the alert button asks for an e-mail address
        // first.
        ProductPageActivity page = page(6, "Nova Lite phone");
        page.findViewById(R.id.productPageButtonAlerted).performClick();
        AlertDialog ask = (AlertDialog) latestDialog();
        ((EditText) ask.findViewById(R.id.getIdentityEditText)).setText("guest@shop.example");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> server.store().alerts.size() == 1, 10000));
        assertEquals("guest@shop.example", server.store().alerts.get(0).get("email").getAsString());
        // The toast confirms the stored alert.
        assertTrue(host.runUntil(() -> "You will be notified when this product is available.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // and off again
        page.findViewById(R.id.productPageButtonAlerted).performClick();
        assertTrue(host.runUntil(() -> server.store().alerts.isEmpty(), 10000));
    }

    @Test
    public void sharesTheLinkAndOpensImagesFullScreen() {
        ProductPageActivity page = page(5, "Nova X phone");
        page.findViewById(R.id.productPageButtonShare).performClick();
        AlertDialog menu = (AlertDialog) latestDialog();
        // Item 0 of the share menu sends the link. The app starts a chooser whose EXTRA_INTENT is
        // the share intent, and that intent's text must hold the product's path.
        shadowOf(menu.getListView()).performItemClick(0);
        Intent chooser = host.nextStartedIntent();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("/product/5"));
        // Called on the activity directly rather than through a view.
        page.gotoFullScreenImageActivity();
        assertNotNull(host.followTo(FullScreenImageActivity.class, 5000));
    }

    @Test
    public void opensFeaturesAttachmentsAndVideos() {
        ProductPageActivity page = page(5, "Nova X phone");
        page.findViewById(R.id.productPageButtonFeatures).performClick();
        FeaturesActivity features = host.followTo(FeaturesActivity.class, 5000);
        // Each button opens its own screen, which is followed through the host.
        assertTrue(text(features), text(features).contains("Warranty") && text(features).contains("18 months"));
        page.findViewById(R.id.productPageButtonAttachments).performClick();
        AttachmentsActivity attachments = host.followTo(AttachmentsActivity.class, 5000);
        assertTrue(text(attachments), text(attachments).contains("User manual"));
        View video = CatalogTest.withText(page.getWindow().getDecorView(), "Nova X review");
        while (!video.hasOnClickListeners()) video = (View) video.getParent();
        video.performClick();
        assertNotNull(host.followTo(VideoViewActivity.class, 5000));
    }
}
