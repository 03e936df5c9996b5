/*
 * Part of the stand-in for the shop's web service (stubs/server): the modules' actions: product
 * reviews (get/add/vote/report_product_comments), loyalty points (get/transform_loyalty), referral
 * by phone (get/add/resend_referralbyphone), the prepaid wallet (get/pay/cancel_prepayment) and
 * the support threads (get_kfasupport_threads).
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static webservice.Catalog.d;
import static webservice.Catalog.i;
import static webservice.Catalog.s;

/**
 * Reviews, invitations and wallet activities live in the data's lists (product_comments,
 * referrals, prepayment_activities) and change there; loyalty points are counted from the
 * customer's orders, and the vouchers made from them go into the data's cart_rules.
 */
public class ModuleActions {
    public static void register(ShopServer server) {
        server.register("get_product_comments", ModuleActions::getProductComments);
        server.register("add_product_comments", ModuleActions::addProductComments);
        server.register("vote_product_comments", ModuleActions::voteProductComments);
        server.register("report_product_comments", ModuleActions::reportProductComments);
        server.register("get_loyalty", ModuleActions::getLoyalty);
        server.register("transform_loyalty", ModuleActions::transformLoyalty);
        server.register("get_referralbyphone", ModuleActions::getReferralbyphone);
        server.register("add_referralbyphone", ModuleActions::addReferralbyphone);
        server.register("resend_referralbyphone", ModuleActions::resendReferralbyphone);
        server.register("get_prepayment", ModuleActions::getPrepayment);
        server.register("pay_prepayment", r -> payPrepayment(server, r));
        server.register("cancel_prepayment", ModuleActions::cancelPrepayment);
        server.register("get_kfasupport_threads", ModuleActions::getKfaSupportThreads);
    }

    // region Product comments

    static JsonObject getProductComments(Request r) {
        JsonObject product = r.store.product(r.integer("id_product"));
        if (product == null || i(product, "active") != 1) return r.error("Product not found.");
        JsonObject settings = r.store.data.getAsJsonObject("productcomments");
        JsonObject data = commentsState(r, product);
        JsonArray comments = new JsonArray();
        for (JsonObject c : thread(r, i(product, "id_product"), "desc".equals(s(settings, "order_way")))) comments.add(comment(r, c));
        data.add("comments", comments);
        JsonArray criterions = new JsonArray();
        for (JsonElement e : r.store.list("comment_criteria")) {
            JsonObject c = new JsonObject();
            c.add("id_product_comment_criterion", e.getAsJsonObject().get("id_product_comment_criterion"));
            c.addProperty("name", r.tr(e.getAsJsonObject().get("name")));
            criterions.add(c);
        }
        data.add("criterions", criterions);
        data.addProperty("id_product", i(product, "id_product"));
        data.addProperty("logged", r.customer == null ? 0 : 1);
        for (String key : new String[]{"need_title", "button_add_style", "default_criterion_value", "order_way", "can_display_vote_up",
                "can_display_vote_down", "empty_color", "fill_color", "border_color", "reply_fg", "reply_bg", "vote_up_fg", "vote_up_bg",
                "vote_down_fg", "vote_down_bg", "report_fg", "report_bg"})
            data.add(key, settings.get(key));
        data.addProperty("reply_text", r.t("Reply"));
        data.addProperty("report_text", r.t("Report abuse"));
        data.addProperty("report_confirmation_text", r.t("Are you sure you want to report this comment?"));
        data.addProperty("empty_message", r.t("No customer reviews for the moment."));
        data.addProperty("empty_action", r.t("Write a review"));
        data.add("translations", translations(r, "Write a review", "Comment title", "Comment content", "Your name", "Post comment",
                "Write a reply", "Reply to", "Reply", "Send reply"));
        return data;
    }

    /**
     * A review ({title, customer_name, content, criterion: {"id": 1..5}}) or, with
     * id_product_comment, a reply to one; published at once unless the module moderates.
     */
    static JsonObject addProductComments(Request r) {
        JsonObject product = r.store.product(r.integer("id_product"));
        if (product == null || i(product, "active") != 1) return r.error("Product not found.");
        JsonObject settings = r.store.data.getAsJsonObject("productcomments");
        int idParent = r.integer("id_product_comment");
        JsonObject parent = idParent > 0 ? r.store.find("product_comments", "id_product_comment", idParent) : null;
        List<String> errors = new ArrayList<>();
        JsonObject grades = new JsonObject();
        if (idParent > 0) {
            if (parent == null || i(parent, "id_product") != i(product, "id_product") || i(parent, "id_parent") != 0 || i(parent, "validated") != 1)
                return r.error("The comment you reply to was not found.");
        } else {
            JsonObject state = commentsState(r, product);
            if (i(state, "can_add_comment") != 1) return r.error(s(state, "add_warning"));
            if (i(settings, "need_title") == 1 && r.str("title", "").trim().isEmpty()) errors.add(r.t("The title is required."));
            JsonObject given;
            try {
                given = JsonParser.parseString(r.str("criterion", "{}")).getAsJsonObject();
            } catch (Exception e) {
                given = new JsonObject();
            }
            for (JsonElement c : r.store.list("comment_criteria")) {
                String id = c.getAsJsonObject().get("id_product_comment_criterion").getAsString();
                int grade = given.has(id) ? given.get(id).getAsInt() : 0;
                if (grade >= 1 && grade <= 5) grades.addProperty(id, grade);
            }
            if (grades.size() < r.store.list("comment_criteria").size()) errors.add(r.t("Please grade each criterion."));
        }
        if (r.customer == null && r.str("customer_name", "").trim().isEmpty()) errors.add(r.t("Your name is required."));
        if (r.str("content", "").trim().isEmpty()) errors.add(r.t("The comment is required."));
        if (!errors.isEmpty()) return r.error(errors.toArray(new String[0]));

        JsonObject c = new JsonObject();
        c.addProperty("id_product_comment", r.store.nextId("product_comments"));
        c.addProperty("id_product", i(product, "id_product"));
        c.addProperty("id_customer", r.customer == null ? 0 : r.customer.id_customer);
        c.addProperty("id_guest", r.guest == null ? 0 : r.guest.id_guest);
        c.addProperty("id_parent", idParent > 0 ? idParent : 0);
        c.addProperty("customer_name", r.customer != null ? r.customer.display() : r.str("customer_name").trim());
        c.addProperty("title", idParent > 0 ? "" : r.str("title", "").trim());
        c.addProperty("content", r.str("content").trim());
        c.add("grades", grades);
        c.addProperty("validated", i(settings, "moderate") == 1 ? 0 : 1);
        c.addProperty("useful", 0);
        c.addProperty("not_useful", 0);
        c.addProperty("date_add", Store.now());
        r.store.list("product_comments").add(c);

        JsonObject data = commentsState(r, product);
        data.add("comment", comment(r, c));
        data.addProperty("moderation_active", i(settings, "moderate"));
        data.addProperty("message", r.t(i(settings, "moderate") == 1
                ? "Your comment has been submitted and will be published once a moderator approves it." : "Your comment has been added."));
        return data;
    }

    static JsonObject voteProductComments(Request r) {
        JsonObject c = publishedComment(r);
        if (c == null) return r.error("Comment not found.");
        if (!canVote(r, c)) return r.error("You can not vote for this comment.");
        voters(c, "voters").add(who(r));
        String field = "1".equals(r.str("value")) ? "useful" : "not_useful";
        c.addProperty(field, i(c, field) + 1);
        JsonObject data = new JsonObject();
        data.addProperty("id_product_comment", i(c, "id_product_comment"));
        data.addProperty("can_vote", 0);
        data.addProperty("vote_up_display", String.valueOf(i(c, "useful")));
        data.addProperty("vote_down_display", String.valueOf(i(c, "not_useful")));
        data.addProperty("message", r.t("Thank you for your vote."));
        return data;
    }

    static JsonObject reportProductComments(Request r) {
        JsonObject c = publishedComment(r);
        if (c == null) return r.error("Comment not found.");
        if (!canReport(r, c)) return r.error("You have already reported this comment.");
        voters(c, "reporters").add(who(r));
        JsonObject data = new JsonObject();
        data.addProperty("id_product_comment", i(c, "id_product_comment"));
        data.addProperty("message", r.t("Your report has been sent to the moderator."));
        return data;
    }

    /** Whether the visitor may write a review (one a product for each customer), the average and the count. */
    private static JsonObject commentsState(Request r, JsonObject product) {
        JsonObject settings = r.store.data.getAsJsonObject("productcomments");
        JsonObject data = new JsonObject();
        String warning = null;
        if (r.customer == null && i(settings, "allow_guests") != 1) warning = "You must be logged in to write a review.";
        else
            for (JsonElement e : r.store.list("product_comments")) {
                JsonObject c = e.getAsJsonObject();
                if (i(c, "id_product") == i(product, "id_product") && i(c, "id_parent") == 0 && who(r).equals(author(c)))
                    warning = "You have already written a review for this product.";
            }
        data.addProperty("can_add_comment", warning == null ? 1 : 0);
        data.addProperty("add_warning", warning == null ? null : r.t(warning));
        long count = thread(r, i(product, "id_product"), false).stream().filter(c -> i(c, "id_parent") == 0).count();
        data.addProperty("averageTotal", average(r, i(product, "id_product")));
        data.addProperty("info", count == 0 ? null : String.format(r.t("%s reviews"), count));
        return data;
    }

    /** The mean grade of a product's published reviews (replies aside), 0 with none. */
    static float average(Request r, int idProduct) {
        float sum = 0;
        int count = 0;
        for (JsonObject c : thread(r, idProduct, false))
            if (i(c, "id_parent") == 0) {
                sum += grade(c);
                count++;
            }
        return count == 0 ? 0 : sum / count;
    }

    /** The product's published comments, each review followed by its replies, newest first when desc. */
    private static List<JsonObject> thread(Request r, int idProduct, boolean desc) {
        List<JsonObject> reviews = new ArrayList<>(), replies = new ArrayList<>(), out = new ArrayList<>();
        for (JsonElement e : r.store.list("product_comments")) {
            JsonObject c = e.getAsJsonObject();
            if (i(c, "id_product") == idProduct && i(c, "validated") == 1) (i(c, "id_parent") == 0 ? reviews : replies).add(c);
        }
        java.util.Comparator<JsonObject> byDate = java.util.Comparator.comparing((JsonObject c) -> s(c, "date_add")).thenComparing(c -> i(c, "id_product_comment"));
        if (desc) byDate = byDate.reversed();
        reviews.sort(byDate);
        replies.sort(byDate);
        for (JsonObject review : reviews) {
            out.add(review);
            for (JsonObject reply : replies)
                if (i(reply, "id_parent") == i(review, "id_product_comment")) out.add(reply);
        }
        return out;
    }

    /** A comment as the app shows it (Productcomments.Comment). */
    private static JsonObject comment(Request r, JsonObject c) {
        JsonObject o = new JsonObject();
        boolean review = i(c, "id_parent") == 0;
        o.addProperty("id_product_comment", i(c, "id_product_comment"));
        o.addProperty("name", s(c, "customer_name"));
        o.addProperty("title", s(c, "title"));
        o.addProperty("content", s(c, "content"));
        o.addProperty("grade", review ? grade(c) : 0);
        o.addProperty("can_reply", review ? 1 : 0);
        o.addProperty("can_vote", canVote(r, c) ? 1 : 0);
        o.addProperty("vote_up_display", String.valueOf(i(c, "useful")));
        o.addProperty("vote_down_display", String.valueOf(i(c, "not_useful")));
        o.addProperty("can_report", canReport(r, c) ? 1 : 0);
        o.addProperty("date_add_display", s(c, "date_add").substring(0, 10));
        o.addProperty("id_parent", i(c, "id_parent"));
        o.addProperty("level", review ? 0 : 1);
        return o;
    }

    private static float grade(JsonObject c) {
        float sum = 0;
        JsonObject grades = c.getAsJsonObject("grades");
        for (Map.Entry<String, JsonElement> g : grades.entrySet()) sum += g.getValue().getAsInt();
        return grades.size() == 0 ? 0 : sum / grades.size();
    }

    private static JsonObject publishedComment(Request r) {
        JsonObject c = r.store.find("product_comments", "id_product_comment", r.integer("id_product_comment"));
        return c == null || i(c, "validated") != 1 ? null : c;
    }

    private static boolean canVote(Request r, JsonObject c) {
        return !who(r).equals(author(c)) && !voters(c, "voters").contains(new com.google.gson.JsonPrimitive(who(r)));
    }

    private static boolean canReport(Request r, JsonObject c) {
        return !who(r).equals(author(c)) && !voters(c, "reporters").contains(new com.google.gson.JsonPrimitive(who(r)));
    }

    /** "c<id>" for a customer, "g<id>" for a guest: who voted, reported or wrote. */
    private static String who(Request r) {
        return r.customer != null ? "c" + r.customer.id_customer : r.guest != null ? "g" + r.guest.id_guest : "-";
    }

    private static String author(JsonObject c) {
        return i(c, "id_customer") > 0 ? "c" + i(c, "id_customer") : i(c, "id_guest") > 0 ? "g" + i(c, "id_guest") : "";
    }

    private static JsonArray voters(JsonObject c, String key) {
        if (!c.has(key)) c.add(key, new JsonArray());
        return c.getAsJsonArray(key);
    }

    // endregion

    // region Loyalty

    static JsonObject getLoyalty(Request r) {
        Store.Customer customer = loggedIn(r);
        JsonObject settings = r.store.data.getAsJsonObject("loyalty");
        JsonObject data = new JsonObject();
        JsonArray orders = new JsonArray();
        int available = 0;
        for (Store.Order o : r.store.orders.values()) {
            if (o.id_customer != customer.id_customer) continue;
            int points = points(settings, o);
            String state;
            if (Catalog.contains(settings.getAsJsonArray("cancel_states"), o.current_state)) state = "Cancelled";
            else if (transformedOrder(r, o.id_order) != null) state = "Already converted";
            else if (Catalog.contains(settings.getAsJsonArray("valid_states"), o.current_state)) {
                state = "Available";
                available += points;
            } else state = "Awaiting validation";
            JsonObject row = new JsonObject();
            row.addProperty("order", o.reference);
            row.addProperty("date_display", o.date_add.substring(0, 10));
            row.addProperty("points_display", String.valueOf(points));
            row.addProperty("state", r.t(state));
            orders.add(row);
        }
        data.add("orders", orders);
        JsonArray discounts = new JsonArray();
        for (JsonElement e : r.store.list("cart_rules")) {
            JsonObject rule = e.getAsJsonObject();
            if (i(rule, "id_customer") != customer.id_customer || !rule.has("loyalty_orders")) continue;
            boolean used = r.store.orders.values().stream().anyMatch(o -> o.cart_rules.contains(i(rule, "id_cart_rule")));
            JsonObject row = new JsonObject();
            row.addProperty("date_add_display", s(rule, "date_from").substring(0, 10));
            row.addProperty("value", Catalog.money(r, d(rule, "reduction_amount")));
            row.addProperty("code", s(rule, "code"));
            row.addProperty("date_from_display", s(rule, "date_from").substring(0, 10));
            row.addProperty("date_to_display", s(rule, "date_to").substring(0, 10));
            row.addProperty("state", r.t(used ? "Already used" : Store.millis(s(rule, "date_to")) < System.currentTimeMillis() ? "Expired" : "Ready to use"));
            StringBuilder details = new StringBuilder();
            for (JsonElement id : rule.getAsJsonArray("loyalty_orders")) {
                Store.Order o = r.store.orders.get(id.getAsInt());
                details.append(details.length() == 0 ? "" : ", ").append(o == null ? "#" + id : o.reference);
            }
            row.addProperty("details", details.toString());
            discounts.add(row);
        }
        data.add("discounts", discounts);
        if (discounts.size() == 0) data.addProperty("no_discounts_text", r.t("No vouchers yet."));
        double value = available * d(settings, "point_value");
        data.addProperty("message", String.format(r.t("Each %s spent earns one point."), Catalog.money(r, d(settings, "point_rate"))));
        data.addProperty("total_points", String.format(r.t("Points available: %s (%s)"), available, Catalog.money(r, value)));
        data.addProperty("minimal_loyalty_text", String.format(r.t("Points can be transformed from %s points on."), i(settings, "minimal_points")));
        data.addProperty("transformation_allowed", available > 0 && available >= i(settings, "minimal_points") ? 1 : 0);
        data.addProperty("transformation_text", String.format(r.t("Transform my points into a voucher of %s"), Catalog.money(r, value)));
        data.addProperty("transformation_question", r.t("Are you sure you want to transform your points into a voucher?"));
        data.addProperty("empty_message", r.t("You have no orders that earn points yet."));
        data.add("translations", translations(r, "Vouchers", "Points", "Information", "Order", "Date", "Points Status",
                "Created", "Code", "Value", "Valid from", "Valid until", "Status", "Details"));
        return data;
    }

    /** The available points become a voucher of the customer's (cart_rules), usable in the cart. */
    static JsonObject transformLoyalty(Request r) {
        Store.Customer customer = loggedIn(r);
        JsonObject settings = r.store.data.getAsJsonObject("loyalty");
        JsonArray used = new JsonArray();
        int points = 0;
        for (Store.Order o : r.store.orders.values())
            if (o.id_customer == customer.id_customer && Catalog.contains(settings.getAsJsonArray("valid_states"), o.current_state)
                    && transformedOrder(r, o.id_order) == null && points(settings, o) > 0) {
                points += points(settings, o);
                used.add(o.id_order);
            }
        if (points == 0 || points < i(settings, "minimal_points")) return r.error("You have not enough points to transform.");
        JsonObject rule = new JsonObject();
        int id = r.store.nextId("cart_rules");
        rule.addProperty("id_cart_rule", id);
        rule.addProperty("code", "FID" + customer.id_customer + "X" + id);
        rule.add("name", settings.get("voucher_name"));
        rule.add("description", settings.get("voucher_name"));
        rule.addProperty("reduction_percent", 0);
        rule.addProperty("reduction_amount", points * d(settings, "point_value"));
        rule.addProperty("free_shipping", 0);
        rule.addProperty("minimum_amount", 0);
        rule.addProperty("quantity", 1);
        rule.addProperty("quantity_per_user", 1);
        rule.addProperty("date_from", Store.now());
        rule.addProperty("date_to", Store.date(System.currentTimeMillis() + i(settings, "voucher_days") * 86_400_000L));
        rule.addProperty("id_customer", customer.id_customer);
        rule.addProperty("highlight", 0);
        rule.addProperty("active", 1);
        rule.addProperty("gift_product", 0);
        rule.addProperty("gift_product_attribute", 0);
        rule.add("loyalty_orders", used);
        r.store.list("cart_rules").add(rule);
        return getLoyalty(r);
    }

    /** One point for each point_rate of the products' total (tax included). */
    private static int points(JsonObject settings, Store.Order o) {
        return (int) Math.floor(o.total_products / d(settings, "point_rate"));
    }

    private static JsonObject transformedOrder(Request r, int idOrder) {
        for (JsonElement e : r.store.list("cart_rules"))
            if (e.getAsJsonObject().has("loyalty_orders") && Catalog.contains(e.getAsJsonObject().getAsJsonArray("loyalty_orders"), idOrder))
                return e.getAsJsonObject();
        return null;
    }

    // endregion

    // region Referral by phone

    static JsonObject getReferralbyphone(Request r) {
        Store.Customer customer = loggedIn(r);
        JsonObject settings = r.store.data.getAsJsonObject("referral_settings");
        JsonObject data = new JsonObject();
        JsonArray invitations = new JsonArray(), friends = new JsonArray();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : r.store.list("referrals"))
            if (i(e.getAsJsonObject(), "id_sponsor") == customer.id_customer) mine.add(0, e.getAsJsonObject());
        for (JsonObject f : mine) {
            if (r.store.findCustomer(s(f, "email_or_mobile")) == null) invitations.add(friend(r, f));
            else friends.add(friend(r, f));
        }
        data.add("invitations", invitations);
        data.add("friends", friends);
        data.addProperty("invitations_direction", "desc");
        data.addProperty("can_send_invitations", 1);
        if (invitations.size() >= i(settings, "max_pending"))
            data.addProperty("invitation_warning", String.format(r.t("You can not have more than %s pending invitations."), i(settings, "max_pending")));
        data.addProperty("email_or_mobile_label", r.t("E-mail or mobile number"));
        data.addProperty("general_info", r.tr(settings.get("general_info")));
        data.addProperty("sponsor_info", r.tr(settings.get("sponsor_info")));
        data.addProperty("discount_ord", r.tr(settings.get("discount_ord")));
        data.addProperty("sponsored_customers", String.format(r.t("Friends who registered: %s"), friends.size()));
        data.addProperty("empty_message", r.t("You have not invited any friends yet."));
        data.addProperty("empty_action", r.t("Invite a friend"));
        data.add("translations", translations(r, "Friends", "Invitations", "Information", "Invite a friend", "Send invitation",
                "Resend invitation", "Placed orders", "Sponsored customers"));
        return data;
    }

    static JsonObject addReferralbyphone(Request r) {
        Store.Customer customer = loggedIn(r);
        String first = r.str("firstname", "").trim(), last = r.str("lastname", "").trim(), identity = r.str("email_or_mobile", "").trim();
        List<String> errors = new ArrayList<>();
        if (first.isEmpty()) errors.add(r.t("The first name is required."));
        if (last.isEmpty()) errors.add(r.t("The last name is required."));
        if (!identity.matches("09\\d{9}") && !identity.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add(r.t("Invalid e-mail or mobile number."));
        else if (r.store.findCustomer(identity) != null) errors.add(r.t("This person is already a customer of the shop."));
        else
            for (JsonElement e : r.store.list("referrals"))
                if (identity.equalsIgnoreCase(s(e.getAsJsonObject(), "email_or_mobile"))) errors.add(r.t("This friend has already been invited."));
        String warning = errors.isEmpty() ? s(getReferralbyphone(r), "invitation_warning") : null;
        if (warning != null) errors.add(warning);
        if (!errors.isEmpty()) return r.error(errors.toArray(new String[0]));
        JsonObject f = new JsonObject();
        f.addProperty("id_referralbyphone", r.store.nextId("referrals"));
        f.addProperty("id_sponsor", customer.id_customer);
        f.addProperty("firstname", first);
        f.addProperty("lastname", last);
        f.addProperty("email_or_mobile", identity);
        f.addProperty("date_add", Store.now());
        f.addProperty("date_upd", Store.now());
        r.store.list("referrals").add(f);
        invite(r, customer, f);
        JsonObject data = new JsonObject();
        data.add("invitation", friend(r, f));
        data.addProperty("message", String.format(r.t("Your invitation was sent to %s."), identity));
        return data;
    }

    static JsonObject resendReferralbyphone(Request r) {
        Store.Customer customer = loggedIn(r);
        JsonObject f = r.store.find("referrals", "id_referralbyphone", r.integer("id_referralbyphone"));
        if (f == null || i(f, "id_sponsor") != customer.id_customer) return r.error("Invitation not found.");
        if (r.store.findCustomer(s(f, "email_or_mobile")) != null) return r.error("This friend has already registered.");
        f.addProperty("date_upd", Store.now());
        invite(r, customer, f);
        JsonObject data = new JsonObject();
        data.addProperty("id_referralbyphone", i(f, "id_referralbyphone"));
        data.addProperty("date_display", s(f, "date_upd").substring(0, 10));
        data.addProperty("message", String.format(r.t("Your invitation was sent to %s."), s(f, "email_or_mobile")));
        return data;
    }

    private static void invite(Request r, Store.Customer sponsor, JsonObject f) {
        r.store.message(s(f, "email_or_mobile"), String.format(r.t("%s invites you to %s: %s"), sponsor.display(),
                r.tr(r.store.settings().get("shop_name")), r.url("/")));
    }

    /** A referral as the app lists it (ReferralbyphoneCore.Friend). */
    private static JsonObject friend(Request r, JsonObject f) {
        Store.Customer registered = r.store.findCustomer(s(f, "email_or_mobile"));
        JsonObject o = new JsonObject();
        o.addProperty("id_referralbyphone", i(f, "id_referralbyphone"));
        o.addProperty("name", s(f, "firstname") + " " + s(f, "lastname"));
        o.addProperty("identity_label", r.t("E-mail or mobile number"));
        o.addProperty("identity", s(f, "email_or_mobile"));
        o.addProperty("date_label", r.t(registered == null ? "Last invitation" : "Registered on"));
        o.addProperty("date_display", (registered == null ? s(f, "date_upd") : registered.date_add).substring(0, 10));
        if (registered != null) {
            o.addProperty("orders_count", r.store.orders.values().stream().filter(x -> x.id_customer == registered.id_customer).count());
            int sponsored = 0;
            for (JsonElement e : r.store.list("referrals"))
                if (i(e.getAsJsonObject(), "id_sponsor") == registered.id_customer && r.store.findCustomer(s(e.getAsJsonObject(), "email_or_mobile")) != null)
                    sponsored++;
            o.addProperty("sponsored_friend_count", sponsored);
        }
        return o;
    }

    // endregion

    // region Prepaid wallet

    static JsonObject getPrepayment(Request r) {
        Store.Customer customer = loggedIn(r);
        JsonObject settings = r.store.data.getAsJsonObject("prepayment");
        JsonObject data = new JsonObject();
        data.addProperty("balance", String.format(r.t("Balance: %s"), Catalog.money(r, balance(r, customer))));
        data.addProperty("id_category", i(settings, "id_category"));
        JsonObject category = r.store.category(i(settings, "id_category"));
        data.addProperty("name_category", category == null ? null : r.tr(category.get("name")));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : activities(r, customer)) {
            JsonObject row = new JsonObject();
            boolean partial = "partial".equals(s(a, "status"));
            row.addProperty("id_prepayment_last_activities", i(a, "id_prepayment_last_activities"));
            row.addProperty("id_partial", partial ? i(a, "id_prepayment_last_activities") : 0);
            row.addProperty("operation", r.tr(a.get("operation")));
            row.addProperty("reference", s(a, "reference"));
            row.addProperty("date_add_display", s(a, "date_add").substring(0, 10));
            row.addProperty("price_display", Catalog.money(r, d(a, "price")));
            row.addProperty("credits_display", Catalog.money(r, d(a, "credits")));
            row.addProperty("status", r.t(partial ? "Awaiting the rest of the payment" : "Valid"));
            row.addProperty("is_partial", partial ? 1 : 0);
            if (partial) row.addProperty("pay", String.format(r.t("Pay the rest: %s"), Catalog.money(r, d(a, "price") + d(a, "credits"))));
            rows.add(0, row);
        }
        data.add("activities", Store.GSON.toJsonTree(rows));
        data.addProperty("empty_message", r.t("No activity in your wallet yet."));
        data.add("translations", translations(r, "Recharge my wallet", "Cancel partial payment?", "Operation", "Reference", "Date",
                "Order price", "Credits", "Status", "Cancel"));
        return data;
    }

    /**
     * A partial payment is paid: its products go into a new cart of the customer's, with the
     * credits already taken from the wallet as a voucher on it; the reply is that cart as the
     * checkout's get_cart shows it.
     */
    static Object payPrepayment(ShopServer server, Request r) throws Exception {
        Store.Customer customer = loggedIn(r);
        JsonObject a = r.store.find("prepayment_activities", "id_prepayment_last_activities", r.integer("id_partial"));
        if (a == null || i(a, "id_customer") != customer.id_customer || !"partial".equals(s(a, "status")))
            return r.error("This partial payment can not be paid.");
        Store.Cart cart = r.store.carts.get(i(a, "id_cart"));
        if (cart == null || cart.id_order != 0) {
            r.cart = null;
            cart = new Store.Cart();
            cart.id_cart = r.store.nextId("carts");
            cart.id_guest = r.guest == null ? 0 : r.guest.id_guest;
            cart.id_customer = customer.id_customer;
            cart.id_lang = r.idLang();
            cart.id_currency = r.idCurrency();
            cart.date_add = Store.now();
            for (JsonElement e : a.getAsJsonArray("lines")) {
                Store.Line line = Store.GSON.fromJson(e, Store.Line.class);
                cart.lines.add(line);
            }
            JsonObject rule = new JsonObject();
            int id = r.store.nextId("cart_rules");
            rule.addProperty("id_cart_rule", id);
            rule.addProperty("code", "PREPAID" + id);
            rule.add("name", a.get("operation"));
            rule.add("description", a.get("operation"));
            rule.addProperty("reduction_percent", 0);
            rule.addProperty("reduction_amount", -d(a, "credits"));
            rule.addProperty("free_shipping", 0);
            rule.addProperty("minimum_amount", 0);
            rule.addProperty("quantity", 1);
            rule.addProperty("quantity_per_user", 1);
            rule.addProperty("date_from", Store.now());
            rule.addProperty("date_to", Store.date(System.currentTimeMillis() + 30 * 86_400_000L));
            rule.addProperty("id_customer", customer.id_customer);
            rule.addProperty("highlight", 0);
            rule.addProperty("active", 1);
            rule.addProperty("gift_product", 0);
            rule.addProperty("gift_product_attribute", 0);
            r.store.list("cart_rules").add(rule);
            cart.cart_rules.add(id);
            r.store.carts.put(cart.id_cart, cart);
            a.addProperty("id_cart", cart.id_cart);
            a.addProperty("id_cart_rule", id);
        }
        r.cart = cart;
        Action getCart = server.action("get_cart");
        return getCart == null ? r.error("The cart can not be shown.") : getCart.handle(r);
    }

    static JsonObject cancelPrepayment(Request r) {
        Store.Customer customer = loggedIn(r);
        JsonObject a = r.store.find("prepayment_activities", "id_prepayment_last_activities", r.integer("id_prepayment_last_activities"));
        if (a == null || i(a, "id_customer") != customer.id_customer || !"partial".equals(s(a, "status")))
            return r.error("This partial payment can not be cancelled.");
        a.addProperty("status", "cancelled");
        JsonObject rule = r.store.find("cart_rules", "id_cart_rule", i(a, "id_cart_rule"));
        if (rule != null) rule.addProperty("active", 0);
        JsonObject data = new JsonObject();
        data.addProperty("id_prepayment_last_activities", i(a, "id_prepayment_last_activities"));
        data.addProperty("balance", String.format(r.t("Balance: %s"), Catalog.money(r, balance(r, customer))));
        data.addProperty("message", r.t("The partial payment was cancelled and its credits returned to your wallet."));
        return data;
    }

    /** The sum of the credits of the customer's activities that stand (a cancelled one gives its credits back). */
    private static double balance(Request r, Store.Customer customer) {
        double sum = 0;
        for (JsonObject a : activities(r, customer)) sum += d(a, "credits");
        return sum;
    }

    /**
     * The customer's wallet activities that stand, oldest first: those of the data (recharges,
     * partial payments) and the paid orders of products of the recharge category, whose price
     * goes to the wallet.
     */
    private static List<JsonObject> activities(Request r, Store.Customer customer) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : r.store.list("prepayment_activities")) {
            JsonObject a = e.getAsJsonObject();
            if (i(a, "id_customer") == customer.id_customer && !"cancelled".equals(s(a, "status"))) list.add(a);
        }
        int idCategory = i(r.store.data.getAsJsonObject("prepayment"), "id_category");
        for (Store.Order o : r.store.orders.values()) {
            JsonObject state = r.store.find("order_states", "id_order_state", o.current_state);
            if (o.id_customer != customer.id_customer || state == null || i(state, "paid") != 1) continue;
            double credits = 0;
            for (Store.OrderLine line : o.lines) {
                JsonObject product = r.store.product(line.id_product);
                if (product != null && Catalog.contains(product.getAsJsonArray("categories"), idCategory)) credits += line.unit_price * line.quantity;
            }
            if (credits == 0) continue;
            JsonObject a = new JsonObject();
            a.add("operation", r.store.data.getAsJsonObject("prepayment").get("recharge_name"));
            a.addProperty("reference", o.reference);
            a.addProperty("price", o.total_paid);
            a.addProperty("credits", credits);
            a.addProperty("status", "valid");
            a.addProperty("date_add", o.date_add);
            list.add(a);
        }
        list.sort(java.util.Comparator.comparing(a -> s(a, "date_add")));
        return list;
    }

    // endregion

    /** The support module: the app only needs a successful reply to open its recording screen. */
    static JsonObject getKfaSupportThreads(Request r) {
        loggedIn(r);
        return new JsonObject();
    }

    private static Store.Customer loggedIn(Request r) {
        if (r.customer == null) throw new Fail(r.t("You must be logged in."));
        return r.customer;
    }

    private static JsonObject translations(Request r, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) o.addProperty(key, r.t(key));
        return o;
    }
}
