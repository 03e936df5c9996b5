/*
 * Holds the replies of the referral requests. GetReferralbyphoneData gives the customer's
 * registered friends and pending invitations, both as lists of Friend, along with the labels,
 * warnings and sharing buttons of the screen. The add reply returns one new Friend. The resend
 * reply returns only an id and a date, which match Friend's id_referralbyphone and date_display.
 * Each response type is paired with one DataCore subclass through its data field.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Referral by phone: the friends a customer invited, the ones who registered and the rewards.
 */
public class ReferralbyphoneCore {
    public static class GetReferralbyphoneResponse extends ResponseCore {
        public GetReferralbyphoneData data = null;
    }

    /**
     * All list, object and text fields start as null and can_send_invitations starts at 0, so a
     * missing member reads as empty or off.
     */
    public static class GetReferralbyphoneData extends DataCore {
        // Registered friends
        public ArrayList<Friend> friends = null;
        // Pending invitations
        public ArrayList<Friend> invitations = null;
        // "desc" puts a new invitation first
        public String invitations_direction = null;
        public byte can_send_invitations = 0;
        public String email_or_mobile_label = null;
        public String empty_action = null;
        public String friends_warning = null;
        // Blocks new invitations when not empty
        public String invitation_warning = null;
        public String general_info = null;
        public String sponsor_info = null;
        public String sponsored_customers = null;
        public String friends_orders = null;
        public String discount_acc = null;
        public String discount_ord = null;
        public String discount_f_ord = null;
        public Sharing sharing = null;
    }

    // Buttons that share the invitation through other applications
    public static class Sharing {
        public String heading;
        public String text;
        /**
         * There is one count for each of the three device classes named. They are plain ints with
         * no default set here.
         */
        public int items_in_mobile;
        public int items_in_phablet;
        public int items_in_tablet;
        // Package names of the applications
        public ArrayList<String> buttons;
        // Button text by package name
        public HashMap<String, String> buttons_text;
    }

    /**
     * One type serves the friends list, the invitations list and the add reply. A newly added
     * invitation therefore has the same shape as the rows already shown.
     */
    public static class Friend {
        public int id_referralbyphone;
        public String name;
        public String identity;
        public String identity_label;
        public String date_label;
        public String date_display;
        public int orders_count;
        public int sponsored_friend_count;
    }

    /**
     * Adding an invitation replies with the single Friend that was created, rather than the whole
     * list.
     */
    public static class AddReferralbyphoneResponse extends ResponseCore {
        public AddReferralbyphoneData data = null;
    }

    public static class AddReferralbyphoneData extends DataCore {
        public Friend invitation = null;
    }

    public static class ResendReferralbyphoneResponse extends ResponseCore {
        public ResendReferralbyphoneData data = null;
    }

    /**
     * The resend reply carries only two Friend fields, the id and the date shown. The id names
     * which invitation the new date belongs to.
     */
    public static class ResendReferralbyphoneData extends DataCore {
        public int id_referralbyphone = 0;
        public String date_display = null;
    }
}
