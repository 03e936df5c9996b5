/*
 * Maps account-menu action strings to navigation calls on the current activity. AccountActions
 * holds the action strings that are recognised. AccountOption carries one menu entry's title,
 * action, images and icon. gotoOption switches on an action string and calls the matching
 * RequestSupportActivity method, passing the action key along. An action string that is not listed
 * falls through the switch and does nothing.
 */
package ir.torravel.prestashop.CoreClasses;

import ir.torravel.prestashop.Classes.RequestSupportActivity;

public class AccountOptionCore {
    /**
     * These constants are compared in gotoOption by String equality, which is case-sensitive. A
     * value must match one of them exactly, character for character, to trigger a navigation.
     */
    public static class AccountActions {
        public static final String MODULE_LOYALTY = "module-loyalty";
        public static final String MODULE_KEYUPPSAVEDCARTS = "module-keyuppsavedcarts";
        public static final String ALERTS = "alerts";
        public static final String LOGOUT = "logout";
        public static final String WISHLIST = "wishlist";
        public static final String ORDER_HISTORY = "order-history";
        public static final String IDENTITY = "identity";
        public static final String MODULE_REFERRALBYPHONE = "module-referralbyphone";
        public static final String MODULE_PREPAYMENT = "module-prepayment";
        public static final String DISCOUNT = "discount";
        public static final String ADDRESSES = "addresses";
        public static final String NOTIFICATION_TOPICS = "notification_topics";
        public static final String PASSWORD = "password";
        public static final String IPRESTAPAYMENT_ORDERS = "iprestapayment-orders";
        public static final String MODULE_KFASUPPORT = "module-kfasupport";
    }

    /**
     * One menu entry. ConfigurationCore.Configuration keeps lists of this type for account_options
     * and user_shortcuts.
     */
    public static class AccountOption {
        public String title;
        public String action;
        public ImageCore.Image image;
        public ImageCore.Image breadcrumb_image;
        public String icon;
    }

    /**
     * The switch is on a String, so a null action throws NullPointerException and an unknown
     * action does nothing. actionKey is passed unchanged to each goto method; the logout and
     * notification-topic branches do not use it.
     */
    public static void gotoOption(RequestSupportActivity activity, String action, String actionKey) {
        switch (action) {
            case AccountOptionCore.AccountActions.MODULE_LOYALTY:
                activity.gotoModuleLoyalty(actionKey);
                break;
            case AccountOptionCore.AccountActions.MODULE_KEYUPPSAVEDCARTS:
                activity.gotoModuleKeyuppsavedcarts(actionKey);
                break;
            case AccountOptionCore.AccountActions.ALERTS:
                activity.gotoAlerts(actionKey);
                break;
            // Logout takes no key and goes straight to the activity's logout.
            case AccountOptionCore.AccountActions.LOGOUT:
                activity.logout();
                break;
            case AccountOptionCore.AccountActions.WISHLIST:
                activity.gotoWishProducts(actionKey);
                break;
            case AccountOptionCore.AccountActions.ORDER_HISTORY:
                activity.gotoOrderHistory(actionKey);
                break;
            case AccountOptionCore.AccountActions.IDENTITY:
                activity.gotoIdentity(actionKey);
                break;
            case AccountOptionCore.AccountActions.MODULE_REFERRALBYPHONE:
                activity.gotoModuleReferralbyphone(actionKey);
                break;
            case AccountOptionCore.AccountActions.MODULE_PREPAYMENT:
                activity.gotoModulePrepayment(actionKey);
                break;
            case AccountOptionCore.AccountActions.DISCOUNT:
                activity.gotoDiscount(actionKey);
                break;
            case AccountOptionCore.AccountActions.ADDRESSES:
                activity.gotoAddresses(actionKey);
                break;
            // Notification topics are handled by NotificationTopicCore rather than by a method on
            // the activity, and it is called with false as its second argument.
            case AccountOptionCore.AccountActions.NOTIFICATION_TOPICS:
                NotificationTopicCore.askUserTopics(activity, false);
                break;
            case AccountOptionCore.AccountActions.PASSWORD:
                activity.gotoPassword(actionKey);
                break;
            case AccountOptionCore.AccountActions.IPRESTAPAYMENT_ORDERS:
                activity.gotoIprestapaymentOrders(actionKey);
                break;
            case AccountOptionCore.AccountActions.MODULE_KFASUPPORT:
                activity.gotoModuleKfaSupport(actionKey);
                break;
        }
    }
}
