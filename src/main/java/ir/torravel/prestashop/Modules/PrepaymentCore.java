package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

/**
 * Prepaid wallet of the customer: its balance and last activities.
 */
public class PrepaymentCore {
    public static class PrepaymentResponse extends ResponseCore {
        public PrepaymentData data = null;
    }

    public static class PrepaymentData extends DataCore {
        public ArrayList<LastActivity> activities = null;
        public String balance = null;
        // Category of the recharge products, 0 when none
        public int id_category = 0;
        public String name_category = null;
    }

    public static class LastActivity {
        public int id_prepayment_last_activities;
        // Order of a partial payment
        public int id_partial;
        public String operation;
        public String reference;
        public String date_add_display;
        public String price_display;
        public String credits_display;
        public String status;
        // Text of the pay button
        public String pay;
        // 1 when the rest can be paid or cancelled
        public byte is_partial;
    }

    public static class PrepaymentCancelResponse extends ResponseCore {
        public PrepaymentCancelData data = null;
    }

    public static class PrepaymentCancelData extends DataCore {
        public int id_prepayment_last_activities = 0;
        public String balance = null;
    }
}
