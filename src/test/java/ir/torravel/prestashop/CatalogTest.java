/*
 * Drives the catalogue screens of the shop app under Robolectric, against a test server whose
 * store data a test may edit before startToHome starts the app. Small static helpers walk a
 * window's view tree depth first to find shown views by type and text. They tap the way a user
 * does, by climbing to the nearest view with a click listener, and read a list's product names
 * straight from its adapter by reflection. Tests reach a screen by tapping or through the
 * ToolsCore navigation calls wrapped in open. They then poll the host loop until the expected text
 * or item count appears, and assert on names, counts and the intents the app starts.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import ir.torravel.prestashop.Activities.BestSalesProductsActivity;
import ir.torravel.prestashop.Activities.CategoriesActivity;
import ir.torravel.prestashop.Activities.CategoriesLevel2Activity;
import ir.torravel.prestashop.Activities.TabbedCategoriesActivity;
import ir.torravel.prestashop.Activities.WebViewActivity;
import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Activities.CategoryFiltersActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.ManufacturerActivity;
import ir.torravel.prestashop.Activities.NewProductsActivity;
import ir.torravel.prestashop.Activities.ProductsByTagActivity;
import ir.torravel.prestashop.Activities.SearchActivity;
import ir.torravel.prestashop.Activities.SearchActivityCustom;
import ir.torravel.prestashop.Activities.SearchResultActivity;
import ir.torravel.prestashop.Activities.SpecialProductsActivity;
import ir.torravel.prestashop.Classes.RangeSeekBar;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import webservice.Store;

/** Categories, product lists with paging, sorting and filters, search, quick add. */
public class CatalogTest extends AppTestBase {

    /**
     * Collects every shown view of the given type that passes the predicate, in depth-first
     * pre-order: a matching parent comes before its children, and a matching ViewGroup is still
     * searched below. isShown drops views that are hidden themselves or sit under a hidden
     * ancestor, so GONE panels and closed layers never match.
     */
    static <T extends View> List<T> all(View root, Class<T> cls, Predicate<T> ok) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(root) && root.isShown() && ok.test(cls.cast(root))) found.add(cls.cast(root));
        if (root instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) root).getChildCount(); k++) found.addAll(all(((ViewGroup) root).getChildAt(k), cls, ok));
        return found;
    }

    /**
     * Returns the first match in that pre-order, or null when nothing shown matches; callers that
     * need a view assert on the result themselves.
     */
    static <T extends View> T find(Activity a, Class<T> cls, Predicate<T> ok) {
        List<T> found = all(a.getWindow().getDecorView(), cls, ok);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Matches the whole trimmed text exactly: a label " Add to cart " matches "Add to cart" while
     * "Add" does not, unlike the substring match in CheckoutTest.withText.
     */
    static TextView withText(View root, String text) {
        List<TextView> found = all(root, TextView.class, t -> t.getText().toString().trim().equals(text));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the text as a user would: the nearest view around it that listens for clicks. */
    static void tap(Activity a, String text) {
        // The label found is often not clickable itself, so the loop below walks up the parents
        // until one has an OnClickListener (the row or button wrapping the label) and clicks that
        // one.
        View v = withText(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Polls the host up to 15 seconds for the screen text to contain the given text; on a timeout
     * it prints the activity's whole screen text before returning false, so the failing assertTrue
     * leaves a readable trace in the test output.
     */
    boolean shows(Activity a, String text) {
        boolean ok = host.runUntil(() -> text(a).contains(text), 15000);
        if (!ok) System.out.println("SCREEN of " + a.getClass().getSimpleName() + ":\n" + text(a));
        return ok;
    }

    /** The product list's own RecyclerView: the one with the most items. */
    static RecyclerView productList(Activity a) {
        RecyclerView best = null;
        // Only RecyclerViews with an adapter are compared; with a strict greater-than a tie keeps
        // the first one in tree order, and the result is null when the screen has none.
        for (RecyclerView r : all(a.getWindow().getDecorView(), RecyclerView.class, r -> r.getAdapter() != null))
            if (best == null || r.getAdapter().getItemCount() > best.getAdapter().getItemCount()) best = r;
        return best;
    }

    /** The names of the products that a list holds, in its order. */
    static List<String> names(Activity a) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's productList field by reflection rather than the bound rows, so
        // products scrolled out of sight still count; with no list on screen the result is an
        // empty list, which lets polling callers keep waiting instead of failing.
        RecyclerView list = productList(a);
        if (list != null)
            for (ProductCore.ProductItem p : (List<ProductCore.ProductItem>) ReflectionHelpers.getField(list.getAdapter(), "productList"))
                names.add(p.name);
        return names;
    }

    /**
     * Opens a screen as the app does; the server answers only after the screen's first frames,
     * as on a device (a list's sort spinner reports its first choice before the first page).
     */
    <T extends Activity> T open(Activity from, Runnable go, Class<T> cls) {
        T a;
        // The server object's monitor is held while the navigation runs, the new activity is
        // followed and the host runs 200 ms more, so any server work that synchronizes on the same
        // object waits until the screen has drawn its first frames.
        synchronized (server) {
            go.run();
            a = host.followTo(cls, 10000);
            host.run(200);
        }
        // A null from followTo fails here with the expected class's name as the message.
        assertNotNull(cls.getSimpleName() + " did not open", a);
        return a;
    }

    /** Waits until the list holds count products and no more come. */
    void settle(Activity a, int count) {
        // Waits up to 10 seconds for exactly count names, printing the current names on failure,
        // then runs 500 ms more and checks again, so a page arriving after the count was first
        // reached would push the size past count and fail.
        assertTrue(names(a).toString(), host.runUntil(() -> names(a).size() == count, 10000));
        host.run(500);
        assertEquals(count, names(a).size());
    }

    /** Opens the drawer and taps one of its items. */
    void menu(MainActivity main, String item) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Gives the drawer time to lay out its menu before its rows are searched.
        host.run(300);
        RecyclerView items = main.findViewById(R.id.mainMenu);
        // A RecyclerView binds views only for rows near the screen, so the menu is scrolled one
        // position at a time until the item's label exists; the loop stops once it is found or
        // after the last item.
        for (int k = 0; k < items.getAdapter().getItemCount() && withText(items, item) == null; k++) {
            items.scrollToPosition(k);
            host.run(50);
        }
        // Climbs from the label to the row holding the click listener, as tap does, but the search
        // stays inside the menu list.
        View v = withText(items, item);
        assertNotNull(item, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    @Test
    public void drawerRibbonAndPagesLeadToTheirScreens() {
        MainActivity main = startToHome();
        menu(main, "Top sellers");
        assertNotNull(host.followTo(BestSalesProductsActivity.class, 5000));
        menu(main, "Categories");
        assertNotNull(host.followTo(CategoriesActivity.class, 5000));
        // a link and a content page open in the app
        menu(main, "About us");
        WebViewActivity about = host.followTo(WebViewActivity.class, 5000);
        // About us carries a url extra ending in the content page path for id 1 in English; the
        // whole url is the assertion message.
        assertTrue(about.getIntent().getStringExtra("url"), about.getIntent().getStringExtra("url").endsWith("/content/1?lang=en"));
        menu(main, "Delivery");
        WebViewActivity delivery = host.followTo(WebViewActivity.class, 5000);
        // Delivery carries its page as an html extra instead of a url, so only that the html is
        // non-empty is checked.
        assertTrue(delivery.getIntent().getStringExtra("html").length() > 0);
        // the bottom ribbon's search
        tap(main, "Search");
        assertNotNull(host.followTo(SearchActivity.class, 5000));
        // the floating buttons: the first shows the others; "call" dials the shop's number
        ((ViewGroup) main.findViewById(R.id.mainSocialContainer)).getChildAt(1).performClick();
        ViewGroup others = main.findViewById(R.id.mainSocialInnerContainer);
        assertEquals(View.VISIBLE, others.getVisibility());
        // The inner container's first child is the call button; what it started is read from the
        // next started intent.
        others.getChildAt(0).performClick();
        Intent dial = host.nextStartedIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02188776655", dial.getDataString());
    }

    @Test
    public void homeBlocksLeadToTheCatalogue() {
        MainActivity main = startToHome();
        // main stays the activity whose blocks are tapped, so later taps reach the home blocks
        // again without going back.
        tap(main, "Lumen");
        ManufacturerActivity lumen = host.followTo(ManufacturerActivity.class, 5000);
        assertTrue(shows(lumen, "Wall clock"));
        tap(main, "More");
        assertNotNull(host.followTo(NewProductsActivity.class, 5000));
        tap(main, "Clothes");
        CategoryActivity clothes = host.followTo(CategoryActivity.class, 5000);
        assertTrue(shows(clothes, "Silk scarf"));
    }

    @Test
    public void sharesAndRatesTheApplication() {
        MainActivity main = startToHome();
        menu(main, "Share the app");
        // Sharing starts a chooser whose EXTRA_INTENT holds the real share intent; that intent's
        // EXTRA_STREAM is a file URI served through the app's own FileProvider authority.
        Intent chooser = host.nextStartedIntent();
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri apk = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ir.torravel.prestashop.fileprovider", apk.getAuthority());
        // rating the app opens its page in the app market
        menu(main, "Rate the app");
        // Rating opens the market page through the bazaar: scheme with the app's package id.
        Intent rate = host.nextStartedIntent();
        assertEquals("bazaar://details?id=ir.torravel.prestashop", rate.getDataString());
    }

    @Test
    public void categoryTreeListsTheShopsCategories() {
        MainActivity main = startToHome();
        CategoriesActivity categories = open(main, () -> ToolsCore.gotoCategories(main, null), CategoriesActivity.class);
        assertTrue(shows(categories, "Digital"));
        // The other two top-level names must be present as soon as the first one has appeared.
        assertTrue(text(categories).contains("Clothes") && text(categories).contains("Home and kitchen"));
    }

    @Test
    public void tabbedCategoriesShowEachBranch() {
        // categories_type 1 makes gotoCategories open the tabbed screen; it is set before
        // startToHome, as every configuration change in these tests is.
        server.store().data.getAsJsonObject("configuration").addProperty("categories_type", 1);
        MainActivity main = startToHome();
        TabbedCategoriesActivity tabbed = open(main, () -> ToolsCore.gotoCategories(main, null), TabbedCategoriesActivity.class);
        assertTrue(shows(tabbed, "Digital"));
        assertTrue(shows(tabbed, "Men"));
    }

    @Test
    public void customAppCategoriesOpenTheSecondLevel() {
        // custom_app together with categories_type 3 keeps CategoriesActivity but makes a tap on a
        // top category open the second-level screen.
        server.store().data.getAsJsonObject("configuration").addProperty("custom_app", 1);
        server.store().data.getAsJsonObject("configuration").addProperty("categories_type", 3);
        MainActivity main = startToHome();
        CategoriesActivity categories = open(main, () -> ToolsCore.gotoCategories(main, null), CategoriesActivity.class);
        assertTrue(shows(categories, "Digital"));
        tap(categories, "Digital");
        CategoriesLevel2Activity level2 = host.followTo(CategoriesLevel2Activity.class, 5000);
        assertNotNull(level2);
        assertTrue(shows(level2, "Mobile phones"));
        // The tap runs inside open, so the Laptops product list is answered only after
        // CategoryActivity has drawn.
        CategoryActivity list = open(level2, () -> tap(level2, "Laptops"), CategoryActivity.class);
        assertTrue(shows(list, "Nova Air laptop"));
    }

    @Test
    public void customAppCategoryOpensItsSubcategoriesPanel() {
        server.store().data.getAsJsonObject("configuration").addProperty("custom_app", 1);
        // Only category 2, the one opened below, gets subcategories_type 3, which puts its
        // subcategories in a panel opened by the Subcategories button.
        server.store().find("categories", "id_category", 2).addProperty("subcategories_type", 3);
        MainActivity main = startToHome();
        CategoryActivity list = open(main, () -> ToolsCore.gotoCategoryPage(main, 2, "Home"), CategoryActivity.class);
        assertTrue(shows(list, "Cotton T-shirt"));
        tap(list, "Subcategories");
        // The panel is the list's top layer; it turns VISIBLE on the tap and then lists Digital.
        assertEquals(View.VISIBLE, list.findViewById(R.id.commonProductListTopLayer).getVisibility());
        assertTrue(shows(list, "Digital"));
    }

    @Test
    public void categoryListPagesSortsAndShowsSubcategories() {
        MainActivity main = startToHome();
        CategoryActivity list = open(main, () -> ToolsCore.gotoCategoryPage(main, 2, "Home"), CategoryActivity.class);
        assertTrue(shows(list, "Cotton T-shirt"));
        // subcategories and the count of all pages
        assertTrue(text(list), text(list).contains("Digital") && text(list).contains("12 items"));
        // The first six names are checked in the server's default order before any scrolling.
        assertEquals(List.of("Cotton T-shirt", "Denim jeans", "Evening dress", "Silk scarf", "Nova X phone", "Nova Lite phone"), names(list).subList(0, 6));
        // at the end of the first page the second one comes
        host.runUntil(() -> {
            productList(list).scrollBy(0, 5000);
            return names(list).size() == 12;
        }, 10000);
        settle(list, 12);
        // The last of the 12 default-ordered products, which only the second page brings.
        assertEquals("Table lamp", names(list).get(11));
        // sorted by price, lowest first, from the first page again
        list.findViewById(R.id.commonProductListActionsButtonSort).performClick();
        host.run(200);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the sort dialog is price, lowest first; choosing it reloads the list from its
        // first page.
        shadowOf(choices).performItemClick(1);
        // The new first page is recognised by the cheapest product, Silk scarf, reaching the top.
        assertTrue(host.runUntil(() -> names(list).size() >= 6 && names(list).get(0).equals("Silk scarf"), 10000));
        assertEquals(List.of("Silk scarf", "Cotton T-shirt", "Wall clock", "Denim jeans", "Table lamp", "Steel frying pan"), names(list).subList(0, 6));
    }

    @Test
    public void filtersNarrowTheListAndComeBack() {
        MainActivity main = startToHome();
        CategoryActivity list = open(main, () -> ToolsCore.gotoCategoryPage(main, 2, "Home"), CategoryActivity.class);
        assertTrue(shows(list, "Cotton T-shirt"));
        list.findViewById(R.id.commonProductListActionsButtonFilter).performClick();
        Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
        // Robolectric only records a start for result, so the recorded intent is launched by hand
        // through host.start.
        CategoryFiltersActivity filters = (CategoryFiltersActivity) host.start(asked);
        host.run(300);
        // the first tab: manufacturers, with their product counts
        CompoundButton nova = find(filters, CompoundButton.class, b -> b.getText().toString().startsWith("Nova"));
        assertNotNull(text(filters), nova);
        nova.performClick();
        // the price tab's slider, dragged as a user would: the top price down to the middle
        tap(filters, "Price");
        host.run(300);
        RangeSeekBar range = find(filters, RangeSeekBar.class, b -> true);
        assertNotNull(text(filters), range);
        long now = SystemClock.uptimeMillis();
        // A down at the right edge grabs the upper thumb, a move 100 ms later drags it to half the
        // width and an up 100 ms after that releases it, so the upper bound falls to about the
        // middle of the range.
        range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, range.getWidth() - 1, 0, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, range.getWidth() / 2f, 0, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, range.getWidth() / 2f, 0, 0));
        // toolbarButton1 applies the choices and finishes the screen with its result.
        filters.findViewById(R.id.toolbarButton1).performClick();
        assertTrue(filters.isFinishing());
        Intent result = shadowOf(filters).getResultIntent();
        String selected = result.getStringExtra("jsonSelectedFilters");
        // The selection travels as JSON under jsonSelectedFilters, and both kinds that were
        // touched must be in it.
        assertTrue(selected, selected.contains("\"manufacturer\"") && selected.contains("\"price\""));
        // The result is handed back with the very intent the list asked with, so the list receives
        // it as the answer to that request.
        shadowOf(list).receiveResult(asked, Activity.RESULT_OK, result);
        // Nova's phones, not its laptops above half the top price, nor another maker's products
        assertTrue(host.runUntil(() -> text(list).contains("\n2 items\n"), 10000));
        String screen = text(list);
        assertTrue(screen, screen.contains("Nova X phone") && screen.contains("Nova Lite phone")
                && !screen.contains("Nova Pro laptop") && !screen.contains("Cotton T-shirt"));
        // the filter screen again: the manufacturer stays checked
        list.findViewById(R.id.commonProductListActionsButtonFilter).performClick();
        // Reopened the same way; the filters sent earlier must come back checked.
        CategoryFiltersActivity again = (CategoryFiltersActivity) host.start(shadowOf(list).getNextStartedActivityForResult().intent);
        host.run(300);
        assertTrue(find(again, CompoundButton.class, b -> b.getText().toString().startsWith("Nova")).isChecked());
    }

    @Test
    public void filterKindsCombine() {
        // stock, feature and price range, as the filter screen sends them
        MainActivity main = startToHome();
        CategoryActivity list = open(main, () -> ToolsCore.gotoCategoryPage(main, 4, "Digital"), CategoryActivity.class);
        assertTrue(shows(list, "Nova X phone"));
        list.findViewById(R.id.commonProductListActionsButtonFilter).performClick();
        Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
        // The JSON skips the filter screen: the quantity key set to 1, feature 6 with the given
        // value, and a price range from 0 to 20,000,000, which together leave one phone.
        Intent result = new Intent().putExtra("jsonSelectedFilters",
                "{\"quantity\":{\"0\":\"1\"},\"id_feature\":{\"6\":\"2_6\"},\"price\":{\"0\":\"0.0\",\"1\":\"20000000.0\"}}");
        shadowOf(list).receiveResult(asked, Activity.RESULT_OK, result);
        assertTrue(host.runUntil(() -> text(list).contains("1 items"), 10000));
        assertTrue(text(list), text(list).contains("Nova X phone") && !text(list).contains("Nova Lite phone"));
    }

    @Test
    public void manufacturerNewSpecialBestSellerAndTagLists() {
        MainActivity main = startToHome();
        // Manufacturer 4 is Lumen; its page must list its products and none of Nova's.
        ManufacturerActivity m = open(main, () -> ToolsCore.gotoManufacturerPage(main, 4, "Lumen", null), ManufacturerActivity.class);
        assertTrue(shows(m, "Wall clock"));
        assertTrue(text(m).contains("Table lamp") && !text(m).contains("Nova"));
        NewProductsActivity news = open(main, () -> ToolsCore.gotoNewProducts(main), NewProductsActivity.class);
        assertTrue(shows(news, "Table lamp"));
        assertTrue(text(news).contains("3 items"));
        SpecialProductsActivity specials = open(main, () -> ToolsCore.gotoSpecialProducts(main), SpecialProductsActivity.class);
        assertTrue(shows(specials, "Denim jeans"));
        // Specials count four products, and the frying pan is not among them.
        assertTrue(text(specials), text(specials).contains("4 items") && !text(specials).contains("Steel frying pan"));
        BestSalesProductsActivity best = open(main, () -> ToolsCore.gotoBestSellerProducts(main), BestSalesProductsActivity.class);
        assertTrue(shows(best, "12 items"));
        // The extra 500 ms lets the list fill before the order of its first three names is read.
        host.run(500);
        assertEquals(List.of("Nova Pro laptop", "Nova X phone", "Cotton T-shirt"), names(best).subList(0, 3));
        ProductsByTagActivity tag = open(main, () -> ToolsCore.gotoTagPage(main, "summer"), ProductsByTagActivity.class);
        assertTrue(shows(tag, "Silk scarf"));
        assertTrue(text(tag).contains("3 items"));
    }

    @Test
    public void searchSuggestsAndListsResults() {
        MainActivity main = startToHome();
        main.findViewById(R.id.appBarMainSearch).performClick();
        SearchActivity search = host.followTo(SearchActivity.class, 5000);
        assertNotNull(search);
        EditText box = find(search, EditText.class, e -> true);
        // Typing alone brings suggestions: Nova Air laptop appearing shows the screen answered the
        // query without the search button.
        box.setText("nova");
        assertTrue(shows(search, "Nova Air laptop"));
        box.setText("cotton");
        // The 800 ms run lets the screen act on the new text before the search button sends it.
        host.run(800);
        search.findViewById(R.id.activitySearchStyle1Button).performClick();
        SearchResultActivity results = host.followTo(SearchResultActivity.class, 5000);
        assertNotNull(results);
        assertTrue(shows(results, "Cotton T-shirt"));
        assertTrue(text(results).contains("1 items"));
        // nothing found: the server's message
        box.setText("zebra");
        search.findViewById(R.id.activitySearchStyle1Button).performClick();
        SearchResultActivity none = host.followTo(SearchResultActivity.class, 5000);
        // An empty result shows the server's message with the query quoted.
        assertTrue(shows(none, "No results were found for your search \"zebra\""));
    }

    @Test
    public void customAppSearchKeepsRecentQueries() {
        // custom_app swaps in the custom search screen, reached from its own home button.
        server.store().data.getAsJsonObject("configuration").addProperty("custom_app", 1);
        MainActivity main = startToHome();
        main.findViewById(R.id.activityMainCustomSearchButton).performClick();
        SearchActivityCustom search = host.followTo(SearchActivityCustom.class, 5000);
        assertNotNull(search);
        ((EditText) search.findViewById(R.id.activitySearchCustomQueryEditText)).setText("lamp");
        search.findViewById(R.id.activitySearchCustomGoButton).performClick();
        SearchResultActivity results = host.followTo(SearchResultActivity.class, 5000);
        assertTrue(shows(results, "Table lamp"));
        // the query is kept and offered again
        host.run(300);
        // The query is found inside the history list, and its clickable row is tapped as tap does.
        View recent = withText(search.findViewById(R.id.activitySearchCustomHistoryRecyclerView), "lamp");
        while (!recent.hasOnClickListeners()) recent = (View) recent.getParent();
        recent.performClick();
        SearchResultActivity again = host.followTo(SearchResultActivity.class, 5000);
        assertTrue(shows(again, "Table lamp"));
    }

    @Test
    public void quickAddFromACardShowsTheLayerCart() {
        MainActivity main = startToHome();
        CategoryActivity list = open(main, () -> ToolsCore.gotoCategoryPage(main, 3, "Clothes"), CategoryActivity.class);
        assertTrue(shows(list, "Silk scarf"));
        // The card's label is found first; the climb stops at the view with id productItemButton
        // rather than at the first view with a listener.
        View add = find(list, TextView.class, t -> t.getText().toString().trim().equals("Add to cart"));
        while (add.getId() != R.id.productItemButton) add = (View) add.getParent();
        add.performClick();
        Dialog layer = latestDialog();
        assertNotNull(layer);
        String shown = ((TextView) layer.findViewById(R.id.layerCartPrimaryDisplay)).getText() + " "
                + ((TextView) layer.findViewById(R.id.layerCartSecondaryTitle)).getText();
        // 272,500 is the Silk scarf's 250,000 plus 9% tax (250,000 × 1.09), and 1 items is the
        // cart count after the quick add.
        assertTrue(shown, shown.contains("Silk scarf") && shown.contains("272,500") && shown.contains("1 items"));
        // The first cart in the store is taken as the one the quick add created; its single line
        // must be product 4, the Silk scarf.
        Store.Cart cart = server.store().carts.values().iterator().next();
        assertEquals(1, cart.nbProducts());
        assertEquals(4, cart.lines.get(0).id_product);
    }
}
