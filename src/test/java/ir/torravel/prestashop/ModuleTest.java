/*
 * Robolectric tests that drive the shop app's module screens (product reviews, loyalty points,
 * friend referral, prepaid wallet and support recording) against the fake server store and
 * activity host inherited from AppTestBase as `server` and `host`. Each test seeds store records,
 * starts at the home screen, logs in by writing the shared cookie, and walks through the screens
 * as a user would. It then asserts both on what the screens show and on the records the app wrote
 * back into the store. Finished screens do not hand their results back on their own here, so
 * deliverResult passes each one to its caller before the caller's screen is checked. The host's
 * run and runUntil calls advance the app until its server calls settle, and helpers find views by
 * visible text and translate shop strings through the store's translation table.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.AddInvitationActivity;
import ir.torravel.prestashop.Activities.AddProductCommentActivity;
import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Activities.KfaSupportThreadActivity;
import ir.torravel.prestashop.Activities.LoyaltyActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.PrepaymentActivity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.ProductCommentsActivity;
import ir.torravel.prestashop.Activities.ReferralbyphoneActivity;
import ir.torravel.prestashop.Activities.ReplyProductCommentActivity;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import webservice.Store;

/** Reviews, loyalty points, referral, prepaid wallet and support. */
public class ModuleTest extends AppTestBase {

    // region Reviews

    @Test
    public void reviewsAreListedVotedReportedWrittenAndAnswered() {
        // Logging in only writes the cookie, so it must come before any screen whose requests
        // should carry the customer's credentials.
        MainActivity main = startToHome();
        login();
        // From the product page, which shows the average of its reviews.
        main.gotoProductPage(1, "Cotton T-shirt");
        // Waits for the activity started by gotoProductPage; the container check below is what
        // shows the product data has arrived.
        ProductPageActivity page = host.followTo(ProductPageActivity.class, 10000);
        assertTrue(host.runUntil(() -> page.findViewById(R.id.productPageContainer).getVisibility() == View.VISIBLE, 15000));
        SimpleRatingBar pageAverage = page.findViewById(R.id.productPageRatingAverage);
        // The seeded reviews of product 1 average 5 before anything is written.
        assertEquals(5f, pageAverage.getRating(), 0.01);
        page.findViewById(R.id.productPageButtonReviews).performClick();
        ProductCommentsActivity comments = host.followTo(ProductCommentsActivity.class, 10000);
        assertTrue(host.runUntil(() -> comments.findViewById(R.id.productCommentsContainer).getVisibility() == View.VISIBLE, 10000));
        // Gives the list time to lay out its rows, since text() reads the views that are on
        // screen.
        host.run(200);
        // The screen text is passed as the assertion message, so a failure shows what was actually
        // listed.
        assertTrue(text(comments), text(comments).contains("مریم"));

        // Write a review: title, content and a grade for each criterion.
        comments.findViewById(R.id.toolbarButton1).performClick();
        AddProductCommentActivity add = host.followTo(AddProductCommentActivity.class, 5000);
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxTitle)).setText("Soft");
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxContent)).setText("Good cotton, true to size.");
        ViewGroup criteria = add.findViewById(R.id.addProductCommentCriterionContainer);
        // Product 1 has exactly two criteria in the seed, which is why only children 0 and 1 are
        // graded.
        assertEquals(2, criteria.getChildCount());
        ((SimpleRatingBar) criteria.getChildAt(0).findViewById(R.id.addProductCommentCriterionRatingBar)).setRating(4);
        ((SimpleRatingBar) criteria.getChildAt(1).findViewById(R.id.addProductCommentCriterionRatingBar)).setRating(3);
        add.findViewById(R.id.addProductCommentButtonAdvance).performClick();
        // The screen finishes only once the server accepts the review, so waiting for isFinishing
        // is the success signal.
        assertTrue(host.runUntil(add::isFinishing, 10000));
        // The comments screen refreshes from this result, so the list and average below include
        // the new review.
        deliverResult(comments, add);

        // Listed first (newest first), and counted in the average: (5 + 3.5) / 2.
        JsonObject written = lastComment();
        // lastComment reads the newest record in the store, which is the review just posted.
        assertEquals("Soft", written.get("title").getAsString());
        // The review is stored under customer 1, the customer that the login cookie's credentials
        // resolve to.
        assertEquals(1, written.get("id_customer").getAsInt());
        assertTrue(text(comments).indexOf("Good cotton") < text(comments).indexOf("مریم"));
        // The comments screen shows the exact 4.25.
        assertEquals(4.25f, ((SimpleRatingBar) comments.findViewById(R.id.productCommentsRatingAverage)).getRating(), 0.01);
        // The result hands the product page the average as the string "4", not 4.25, so the page's
        // bar shows a whole 4.
        assertEquals("4", shadowOf(comments).getResultIntent().getStringExtra("averageTotal"));
        deliverResult(page, comments);
        assertEquals(4f, pageAverage.getRating(), 0.01);

        // Vote the other review useful; reporting asks first.
        RecyclerView list = comments.findViewById(R.id.commonRecyclerView);
        host.run(200);
        // Row 0 now holds the new review, so Maryam's review moves to row 1.
        View maryam = list.getChildAt(1);
        maryam.findViewById(R.id.productCommentItemButtonVoteUp).performClick();
        // Maryam's review is record 3 in the store, and its useful counter goes from 0 to 1 once
        // the vote reaches the server.
        assertTrue(host.runUntil(() -> storedComment(3).get("useful").getAsInt() == 1, 10000));
        host.run(200);
        // The row is fetched again because the list rebinds after the vote, and a review the
        // customer has voted on keeps its vote button disabled.
        assertFalse(list.getChildAt(1).findViewById(R.id.productCommentItemButtonVoteUp).isEnabled());
        list.getChildAt(1).findViewById(R.id.productCommentItemButtonReport).performClick();
        // Reporting only goes through after confirm() answers its confirmation dialog.
        confirm();
        // The store marks a reported review by adding a reporters entry to it.
        assertTrue(host.runUntil(() -> storedComment(3).has("reporters"), 10000));
        host.run(200);
        // Once reported, the report button is hidden rather than disabled.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.productCommentItemButtonReport).getVisibility());

        // Reply to Maryam's review: listed right under it.
        list.getChildAt(1).findViewById(R.id.productCommentItemButtonReply).performClick();
        // Tapping reply starts the reply screen for result from the comments screen.
        ReplyProductCommentActivity reply = host.followTo(ReplyProductCommentActivity.class, 5000);
        // The reply screen is prefilled with the author of the review being answered.
        assertEquals("مریم", ((EditText) reply.findViewById(R.id.replyProductCommentTextBoxTo)).getText().toString());
        ((EditText) reply.findViewById(R.id.replyProductCommentTextBoxContent)).setText("Agreed, it lasts.");
        reply.findViewById(R.id.replyProductCommentButtonAdvance).performClick();
        assertTrue(host.runUntil(reply::isFinishing, 10000));
        deliverResult(comments, reply);
        // The reply is stored as a child of review 3 through id_parent.
        assertEquals(3, lastComment().get("id_parent").getAsInt());
        String screen = text(comments);
        // A reply is listed below its parent review even though the list is otherwise newest
        // first.
        assertTrue(screen, screen.indexOf("مریم") < screen.indexOf("Agreed, it lasts."));
    }

    /**
     * Covers validation, a customer's own review, and the moderation setting.
     */
    @Test
    public void reviewRules() {
        MainActivity main = startToHome();
        // A guest must give a name, a grade for each criterion and a comment.
        ProductCommentsActivity comments = openComments(main, 12);
        comments.findViewById(R.id.toolbarButton1).performClick();
        AddProductCommentActivity add = host.followTo(AddProductCommentActivity.class, 5000);
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxTitle)).setText("Nice");
        add.findViewById(R.id.addProductCommentButtonAdvance).performClick();
        // All failed checks are gathered into one dialog message, so the three checks below read
        // the same string.
        String errors = awaitDialog();
        assertTrue(errors, errors.contains(t("Please grade each criterion.")) && errors.contains(t("Your name is required."))
                && errors.contains(t("The comment is required.")));
        // A failed check leaves the form open with what was typed.
        assertFalse(add.isFinishing());

        // The logged-in customer has reviewed product 5 already: the add button warns instead.
        login();
        // The comments screen is reopened because the earlier one was loaded before login.
        comments = openComments(main, 5);
        comments.findViewById(R.id.toolbarButton1).performClick();
        // The customer already has a review on product 5, so a toast is shown instead of opening
        // the form.
        assertEquals(t("You have already written a review for this product."), ShadowToast.getTextOfLatestToast());
        // Their own review can't be voted or reported.
        RecyclerView list = comments.findViewById(R.id.commonRecyclerView);
        // Row 1 is the customer's own review, matched by the display name that login() writes into
        // the cookie.
        View own = list.getChildAt(1);
        assertEquals("علی رضایی", ((TextView) own.findViewById(R.id.productCommentItemLabelName)).getText().toString());
        assertFalse(own.findViewById(R.id.productCommentItemButtonVoteUp).isEnabled());
        assertEquals(View.GONE, own.findViewById(R.id.productCommentItemButtonReport).getVisibility());

        // Under moderation a review is kept back: not listed, and said so.
        server.store().data.getAsJsonObject("productcomments").addProperty("moderate", 1);
        comments = openComments(main, 12);
        comments.findViewById(R.id.toolbarButton1).performClick();
        add = host.followTo(AddProductCommentActivity.class, 5000);
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxTitle)).setText("Bright");
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxContent)).setText("Warm light.");
        ViewGroup criteria = add.findViewById(R.id.addProductCommentCriterionContainer);
        // Every criterion is graded, however many product 12 has.
        for (int i = 0; i < criteria.getChildCount(); i++)
            ((SimpleRatingBar) criteria.getChildAt(i).findViewById(R.id.addProductCommentCriterionRatingBar)).setRating(5);
        add.findViewById(R.id.addProductCommentButtonAdvance).performClick();
        assertTrue(host.runUntil(add::isFinishing, 10000));
        deliverResult(comments, add);
        // The review is saved but with validated 0.
        assertEquals(0, lastComment().get("validated").getAsInt());
        // An unvalidated review is left out of the list after the refresh.
        assertFalse(text(comments).contains("Warm light."));
        assertEquals(t("Your comment has been submitted and will be published once a moderator approves it."), ShadowToast.getTextOfLatestToast());
    }

    // endregion

    // region Loyalty

    @Test
    public void pointsOfAnOrderBecomeAVoucher() {
        // Order 1 is in state 4 and order 2 in state 1. Per the check on loyalty_orders below,
        // only the state-4 order counts toward the voucher.
        order(1, 4, 2_500_000);
        order(2, 1, 900_000);
        MainActivity main = startToHome();
        login();
        LoyaltyActivity loyalty = (LoyaltyActivity) openOption(main, "Loyalty points", LoyaltyActivity.class);
        host.run(300);
        // The information field is filled once the loyalty data has loaded.
        assertNotNull(loyalty.information);
        // The placeholders of the format are replaced by "25" alone, so the check matches text
        // such as "Points available: 25" in the app's language. Those 25 points come from order
        // 1's 2,500,000.
        assertTrue(text(loyalty), text(loyalty).contains(t("Points available: %s (%s)").replace("%s (%s)", "25")));

        loyalty.findViewById(R.id.loyaltyInformationButtonTransformation).performClick();
        confirm();
        // voucher() finds the cart rule that carries loyalty_orders, which only the transformation
        // creates.
        assertTrue(host.runUntil(() -> voucher() != null, 10000));
        JsonObject voucher = voucher();
        // The 25 points became a 25,000 reduction for customer 1.
        assertEquals(25_000, voucher.get("reduction_amount").getAsDouble(), 0.1);
        assertEquals(1, voucher.get("id_customer").getAsInt());
        host.run(300);
        // Once the points are spent the transform button is hidden.
        assertEquals(View.GONE, loyalty.findViewById(R.id.loyaltyInformationButtonTransformation).getVisibility());

        // Only the paid order's points went into it; the unpaid one's wait, so nothing is left to transform.
        assertEquals(1, voucher.getAsJsonArray("loyalty_orders").size());
        // transform() is called directly because its button is now hidden. The count below shows
        // no second voucher is made.
        loyalty.transform();
        confirm();
        host.run(1000);
        assertEquals(1, server.store().list("cart_rules").asList().stream().filter(e -> e.getAsJsonObject().has("loyalty_orders")).count());
    }

    @Test
    public void loyaltyWithoutOrdersSaysSo() {
        MainActivity main = startToHome();
        login();
        AccountOptionsActivity options = accountOptions(main);
        clickText(options, "Loyalty points");
        // Without earning orders the option only shows a toast.
        assertTrue(host.runUntil(() -> t("You have no orders that earn points yet.").equals(ShadowToast.getTextOfLatestToast()), 10000));
        // No screen is started after the options screen.
        assertEquals(null, host.nextStartedIntent());
    }

    // endregion

    // region Referral

    @Test
    public void invitationIsAddedListedAndResent() {
        MainActivity main = startToHome();
        login();
        // Opens the referral screen from the account options list by its label.
        ReferralbyphoneActivity referral = (ReferralbyphoneActivity) openOption(main, "Refer friends", ReferralbyphoneActivity.class);
        host.run(300);
        // add() is called directly to start the invitation form for result.
        referral.add();
        AddInvitationActivity add = host.followTo(AddInvitationActivity.class, 5000);
        ((EditText) add.findViewById(R.id.addInvitationTextBoxFirstName)).setText("Nima");
        ((EditText) add.findViewById(R.id.addInvitationTextBoxLastName)).setText("Ahmadi");
        ((EditText) add.findViewById(R.id.addInvitationTextBoxIdentity)).setText("09123334444");
        add.findViewById(R.id.addInvitationButtonAdvance).performClick();
        assertTrue(host.runUntil(add::isFinishing, 10000));
        deliverResult(referral, add);
        host.run(300);
        String screen = text(referral);
        // The new invitation must appear, and above the seeded invitation of "رضا کریمی".
        assertTrue(screen, screen.indexOf("Nima Ahmadi") >= 0 && screen.indexOf("Nima Ahmadi") < screen.indexOf("رضا کریمی"));
        // Adding an invitation sends a message to the given mobile number, which is the latest
        // outbox entry.
        assertEquals("09123334444", lastMessage().get("to").getAsString());

        // The outbox size is recorded first so the resend can be detected as exactly one more
        // message.
        int sent = server.store().outbox.size();
        RecyclerView list = referral.invitations.getView().findViewById(R.id.commonRecyclerView);
        // Row 0 of the pending list is the invitation just added.
        list.getChildAt(0).findViewById(R.id.pendingFriendButtonResend).performClick();
        assertTrue(host.runUntil(() -> server.store().outbox.size() == sent + 1, 10000));
        assertEquals("09123334444", lastMessage().get("to").getAsString());

        // The same friend can't be invited twice; a bad number is refused.
        referral.add();
        // The form is reopened and filled with the same number to hit the duplicate check.
        add = host.followTo(AddInvitationActivity.class, 5000);
        ((EditText) add.findViewById(R.id.addInvitationTextBoxFirstName)).setText("Nima");
        ((EditText) add.findViewById(R.id.addInvitationTextBoxLastName)).setText("Ahmadi");
        ((EditText) add.findViewById(R.id.addInvitationTextBoxIdentity)).setText("09123334444");
        add.findViewById(R.id.addInvitationButtonAdvance).performClick();
        assertTrue(awaitDialog().contains(t("This friend has already been invited.")));
        ((EditText) add.findViewById(R.id.addInvitationTextBoxIdentity)).setText("12345");
        add.findViewById(R.id.addInvitationButtonAdvance).performClick();
        assertTrue(awaitDialog().contains(t("Invalid e-mail or mobile number.")));
        // Neither refusal closes the form.
        assertFalse(add.isFinishing());
    }

    @Test
    public void invitedFriendWhoRegistersIsListedAmongFriends() {
        // Seeds a registered customer 7 and gives them order 1, so they count as a referred friend
        // with one order.
        Store.Customer reza = new Store.Customer();
        reza.id_customer = 7;
        reza.firstname = "Reza";
        reza.lastname = "Karimi";
        reza.mobile = "09121111111";
        reza.date_add = Store.now();
        server.store().customers.put(7, reza);
        order(1, 4, 900_000);
        // order() always assigns customer 1, so the owner is changed afterwards.
        server.store().orders.get(1).id_customer = 7;
        MainActivity main = startToHome();
        login();
        ReferralbyphoneActivity referral = (ReferralbyphoneActivity) openOption(main, "Refer friends", ReferralbyphoneActivity.class);
        ((androidx.viewpager.widget.ViewPager) referral.findViewById(R.id.referralbyphoneContainer)).setCurrentItem(2);
        host.run(300);
        View friend = ((RecyclerView) referral.friends.getView().findViewById(R.id.commonRecyclerView)).getChildAt(0);
        // The row shows "رضا کریمی", not the seeded customer's Reza Karimi, so this name is taken
        // from another record than customer 7.
        assertEquals("رضا کریمی", ((TextView) friend.findViewById(R.id.registeredFriendLabelName)).getText().toString());
        assertEquals("1", ((TextView) friend.findViewById(R.id.registeredFriendLabelOrdersCount)).getText().toString());
        // Once the friend has registered, the pending invitations list is empty.
        assertEquals(0, ((RecyclerView) referral.invitations.getView().findViewById(R.id.commonRecyclerView)).getAdapter().getItemCount());
    }

    // endregion

    // region Prepaid wallet

    @Test
    public void walletShowsBalanceRechargesPaysAndCancelsAPartial() {
        // A paid order of the shop's recharge product (its recharge category) adds its price to the wallet.
        order(1, 4, 500_000);
        // Adds one unit of product 13 at 500,000 to the paid order; this is the purchase that
        // counts as a recharge.
        Store.OrderLine line = new Store.OrderLine();
        line.id_product = 13;
        line.quantity = 1;
        line.unit_price = 500_000;
        server.store().orders.get(1).lines.add(line);
        MainActivity main = startToHome();
        login();
        PrepaymentActivity wallet = (PrepaymentActivity) openOption(main, "Wallet", PrepaymentActivity.class);
        host.run(300);
        // The list shows the partial payment, the recharge and order REF1 by their references.
        assertTrue(text(wallet), text(wallet).contains("PART00002") && text(wallet).contains("RCHG00001") && text(wallet).contains("REF1"));
        // 1,000,000 recharged, 400,000 taken by the partial payment, 500,000 bought.
        TextView balance = wallet.findViewById(R.id.prepaymentLabelBalance);
        // 1,000,000 - 400,000 + 500,000 = 1,100,000.
        assertTrue(balance.getText().toString(), balance.getText().toString().contains("1,100,000"));
        wallet.findViewById(R.id.prepaymentButtonAdd).performClick();
        // The add button opens category 12, passed as the string "12".
        Intent recharge = host.nextStartedIntent();
        assertEquals(CategoryActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals("12", recharge.getStringExtra("id_category"));

        RecyclerView list = wallet.findViewById(R.id.commonRecyclerView);
        // Row 1 is the partial payment. Paying it makes the server attach a cart to activity 2.
        list.getChildAt(1).findViewById(R.id.prepaymentItemButtonPay).performClick();
        assertTrue(host.runUntil(() -> server.store().find("prepayment_activities", "id_prepayment_last_activities", 2).has("id_cart"), 10000));
        // The cart is looked up through the id_cart that was just stored on activity 2.
        Store.Cart cart = server.store().carts.get(server.store().find("prepayment_activities", "id_prepayment_last_activities", 2).get("id_cart").getAsInt());
        assertEquals(1, cart.id_customer);
        assertEquals(2, cart.lines.size());
        // The cart carries one cart rule worth the 400,000 already paid.
        assertEquals(400_000, server.store().find("cart_rules", "id_cart_rule", cart.cart_rules.get(0)).get("reduction_amount").getAsDouble(), 0.1);
        // The cart to pay opens in the cart screen.
        assertTrue(host.runUntil(() -> {
            Intent next = host.nextStartedIntent();
            return next != null && OrderStep1Activity.class.getName().equals(next.getComponent().getClassName());
        }, 10000));
        // Clears the recorded dialog so the next one found is the one the cancel button opens.
        ShadowAlertDialog.reset();

        list.getChildAt(1).findViewById(R.id.prepaymentItemButtonCancel).performClick();
        confirm();
        // Cancelling removes the partial payment, leaving two rows.
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 2, 10000));
        // Its credits come back to the wallet.
        assertTrue(balance.getText().toString(), balance.getText().toString().contains("1,500,000"));
        // The partial's cart rule stays in the store but is switched off.
        assertEquals(0, server.store().find("cart_rules", "id_cart_rule", cart.cart_rules.get(0)).get("active").getAsInt());
    }

    // endregion

    @Test
    public void supportOpensFromTheAccount() {
        MainActivity main = startToHome();
        login();
        Activity support = openOption(main, "Support", KfaSupportThreadActivity.class);
        // Holds both buttons, since their enabled states are checked together after each step.
        View start = support.findViewById(R.id.kfaSupportThreadRecordingStart), stop = support.findViewById(R.id.kfaSupportThreadRecordingStop);
        // recording asks for the microphone first
        start.performClick();
        // A dialog comes before the system permission request, and confirm() accepts it.
        confirm();
        host.run(100);
        // The last permission request must be for the microphone alone.
        ShadowActivity.PermissionsRequest asked = shadowOf(support).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(asked.requestedPermissions));
        // granted, it records: start is off and stop on, until stopped
        shadowOf(support.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Grants the permission and then calls the result callback by hand, as the system would
        // after the prompt.
        support.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(!start.isEnabled() && stop.isEnabled());
        stop.performClick();
        assertTrue(start.isEnabled() && !stop.isEnabled());
    }

    // region helpers

    private void login() {
        // Writes demo credentials and the display name into the shared cookie and persists it, so
        // later requests run as that customer. reviewRules relies on this display name.
        CookieCore.Cookie cookie = G.getCookie();
        cookie.email = "demo@shop.example";
        cookie.password = "demo1234";
        cookie.context_customer_display = "علی رضایی";
        cookie.context_customer_identity = "demo@shop.example";
        cookie.write();
    }

    /**
     * Skips the product page and starts the comments screen directly with the same extras, then
     * waits for it to load and lay out.
     */
    private ProductCommentsActivity openComments(Activity from, int idProduct) {
        // As the product page opens it.
        Intent intent = new Intent(from, ProductCommentsActivity.class);
        intent.putExtra("title", "Reviews");
        intent.putExtra("id_product", idProduct);
        ProductCommentsActivity comments = (ProductCommentsActivity) host.start(intent);
        assertTrue(host.runUntil(() -> comments.findViewById(R.id.productCommentsContainer).getVisibility() == View.VISIBLE, 10000));
        host.run(200);
        return comments;
    }

    /**
     * Returns the options screen once its list has had time to lay out.
     */
    private AccountOptionsActivity accountOptions(MainActivity main) {
        main.gotoUserAccount();
        AccountOptionsActivity options = host.followTo(AccountOptionsActivity.class, 5000);
        host.run(200);
        return options;
    }

    /**
     * Opening an option needs the label as shown on screen and the class of the screen it starts;
     * the label doubles as the failure message.
     */
    private Activity openOption(MainActivity main, String title, Class<? extends Activity> screen) {
        clickText(accountOptions(main), title);
        Activity opened = host.followTo(screen, 10000);
        assertNotNull(title, opened);
        return opened;
    }

    /**
     * Clicks the first view whose whole text equals label. If it is off screen, it scrolls the
     * account options list to its end and tries again, so the fallback only works on a screen
     * holding that list.
     */
    private void clickText(Activity activity, String label) {
        View v = find(activity.getWindow().getDecorView(), label);
        if (v == null) {
            // Scrolls the list down to the options below the screen.
            RecyclerView list = activity.findViewById(R.id.accountOptionsRecyclerView);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            host.run(200);
            v = find(activity.getWindow().getDecorView(), label);
        }
        assertNotNull(label, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Depth-first search in child order. It matches only the complete text of a TextView and
     * returns the first hit, or null.
     */
    private static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Hands a finished screen's result to the one that started it, as the system does. */
    private void deliverResult(Activity caller, Activity finished) {
        // Takes the oldest unconsumed for-result start of the caller, so each call pairs with one
        // start in the order they were made.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Lets the caller react to the result, such as reloading its list.
        host.run(200);
    }

    private String awaitDialog() {
        // Clears the previous dialog first, so only a dialog shown after this point is returned.
        ShadowAlertDialog.reset();
        // The result of runUntil is ignored; on a timeout the assertNotNull below fails instead.
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Returns just the message text, with the dialog left open.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A shop's text in the app's language. */
    private String t(String english) {
        // Uses the translations for the cookie's language. If there is no table for that language
        // or no entry for this text, the English text is returned unchanged.
        JsonObject translations = server.store().data.getAsJsonObject("translations").getAsJsonObject(G.getCookie().lang_iso_code);
        return translations == null || !translations.has(english) ? english : translations.get(english).getAsString();
    }

    private JsonObject lastComment() {
        // The last record of the store's list is treated as the newest comment.
        var list = server.store().list("product_comments");
        return list.get(list.size() - 1).getAsJsonObject();
    }

    private JsonObject storedComment(int id) {
        // Looks up a stored comment by its id, as the vote and report waits above do.
        return server.store().find("product_comments", "id_product_comment", id);
    }

    private JsonObject lastMessage() {
        // The last outbox entry is the most recent message sent.
        return server.store().outbox.get(server.store().outbox.size() - 1);
    }

    private JsonObject voucher() {
        // Returns the first cart rule made from loyalty points, or null when there is none.
        for (var e : server.store().list("cart_rules"))
            if (e.getAsJsonObject().has("loyalty_orders")) return e.getAsJsonObject();
        return null;
    }

    /**
     * Seeds an order for customer 1 with reference "REF" plus the id and total paid equal to the
     * products total. It starts with no lines, and a second call with the same id replaces the
     * first.
     */
    private void order(int id, int state, double totalProducts) {
        Store.Order o = new Store.Order();
        o.id_order = id;
        o.id_customer = 1;
        o.reference = "REF" + id;
        o.current_state = state;
        o.total_products = totalProducts;
        o.total_paid = totalProducts;
        o.date_add = Store.now();
        server.store().orders.put(id, o);
    }

    // endregion
}
