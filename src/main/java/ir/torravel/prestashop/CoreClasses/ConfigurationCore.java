/*
 * Defines the data model for the app's shop configuration. Configuration gathers logos, icons,
 * sort and image-type maps, color palettes, font sizes, account menu entries, notification topics,
 * registration settings, the loading screen and many display switches. The nested static classes
 * hold these groups. RegistrationSettings is the only part with logic: its helpers read
 * email_and_mobile_required and email_and_mobile_orders to decide whether email and mobile are
 * required and which comes first. BreadcrumbDrawTypes holds three integer constants, 0, 1 and 2.
 */
package ir.torravel.prestashop.CoreClasses;

import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfigurationCore {
    /**
     * Configuration is an inner, non-static class, so creating one with new requires an enclosing
     * ConfigurationCore instance. It can still declare DRAWER_MENU_ACTIVE and
     * DYNAMIC_HOME_PAGE_ACTIVE because they are static final compile-time constants.
     */
    public class Configuration {
        /**
         * Most switches are bytes whose field default is 0. Fields written without an initializer,
         * such as product_price_direction or search_style, also start at 0 or null under Java's
         * field defaults.
         */
        public byte custom_app = 0;
        public ImageCore.Image logo = null;
        public ImageCore.Image account_icon;
        /**
         * The maps and lists start as null rather than empty, so callers must null-check them
         * before iterating or looking up a key.
         */
        public HashMap<String, ImageCore.Image> custom_icons = null;
        public HashMap<String, String> product_sort_options = null;
        public ArrayList<String> product_sort_orders = null;
        public HashMap<String, String> image_types = null;
        public Colors colors;
        public CustomColors custom_colors;
        public FontSizes font_sizes;
        public ArrayList<CustomerCore.Gender> genders = null;
        /**
         * account_options and user_shortcuts share AccountOption as their element type. An entry's
         * action is a string of the kind that AccountOptionCore.gotoOption switches on.
         */
        public ArrayList<AccountOptionCore.AccountOption> account_options = null;
        public ArrayList<AccountOptionCore.AccountOption> user_shortcuts = null;
        /**
         * Package-private like customization_field_name_suffix and subscribe_on_first_use below,
         * so it can be read only from classes in this package.
         */
        ArrayList<NotificationTopicCore.NotificationTopic> notification_topics = null;
        public RegistrationSettings registration_settings;
        String customization_field_name_suffix = null;
        byte subscribe_on_first_use = 0;
        /**
         * Both search settings are bytes, so they can hold values only from -128 to 127.
         */
        public byte search_min_len = 0;
        public byte instant_search_limit = 0;
        public byte use_icon_for_description_switch = 0;
        public byte newsletter = 0;
        public byte optin = 0;
        public byte product_price_direction;
        public int product_color_width;
        public String guest_text;
        public String share_link_subject;
        public String share_link_text;
        public String share_image_subject;
        public String share_image_text;
        public int review_on_exit;
        public Loading loading;
        public int feature_name_width = 0;
        public int category_filters_tabs_width = 0;
        public byte search_style;
        public int shop_phone_width = 0;
        public int cart_customization_image_width = 0;
        public int cart_customization_image_height = 0;
        public int categories_type = 0;
        public int categories_without_image = 0;
        public int subcategories_without_image = 0;
        public byte categories_l2_breadcrumb_draw_type;
        public byte categories_l3_breadcrumb_draw_type;
        public byte catalog_mode = 0;
        public int sticker_corner_radius;
        public byte display_cart_in_header = 0;
        public byte display_search_in_header = 0;
        public byte display_account_in_header = 0;
        public byte display_h_search_in_header = 0;
        public String h_search_in_header_text = null;
        public byte display_drawer_menu_header;
        public byte drawer_menu_in_product_page = 0;
        public byte drawer_menu_in_product_list = 0;
        /**
         * Equals 1 and belongs with the drawer_menu_in_product_page and
         * drawer_menu_in_product_list bytes.
         */
        public static final int DRAWER_MENU_ACTIVE = 1;
        public byte login_tab_no_guest = 0;
        public byte login_tab_normal = 0;
        public byte default_view_type = 0;
        /**
         * Equals 1 and sits next to the dynamic_home_page byte that follows.
         */
        public static final int DYNAMIC_HOME_PAGE_ACTIVE = 1;
        public byte dynamic_home_page = 0;
    }

    /**
     * Every size is a byte, so a value above 127 cannot be stored here.
     */
    public static class FontSizes {
        public byte name;
        public byte description_short;
        public byte description;
        public byte price;
        public byte old_price;
        public byte reduction;
    }

    /**
     * show_image and show_progress_bar are byte switches. The remaining fields are strings for the
     * loading screen's colors and texts, including those for its cancel control.
     */
    public static class Loading {
        public byte show_image;
        public byte show_progress_bar;
        public String bg;
        public String text;
        public String fg;
        public String progress_bar_color;
        public String cancel_bg;
        public String cancel_text;
        public String cancel_fg;
    }

    /**
     * Color strings, mostly in _bg and _fg pairs per UI element. Every field starts as null,
     * either explicitly or by default, so code that applies a color must cope with a missing
     * value.
     */
    public static class Colors {
        public String primary = null;
        public String primary_dark = null;
        public String navigation_bar = null;
        public String header_icons = null;
        public String h_search_in_header_bg = null;
        public String h_search_in_header_fg = null;
        public String progress_bar_bg = null;
        public String progress_bar_fg = null;
        public String subcategories_bg = null;
        public String subcategories_fg = null;
        public String heading_fg = null;
        public String category_filters_bg = null;
        public String category_filters_fg = null;
        public String category_filters_highlight_bg = null;
        public String category_filters_highlight_fg = null;
        public String danger_bg = null;
        public String danger_fg = null;
        public String warning_bg = null;
        public String warning_fg = null;
        public String success_bg = null;
        public String success_fg = null;
        public String prebuy_bg = null;
        public String prebuy_fg = null;

        /**
         * Colors for the layer cart's primary and secondary title and display areas and its return
         * and checkout controls.
         */
        public String layer_cart_primary_title_bg = null;
        public String layer_cart_primary_title_fg = null;
        public String layer_cart_primary_display_bg = null;
        public String layer_cart_primary_display_fg = null;
        public String layer_cart_secondary_title_bg = null;
        public String layer_cart_secondary_title_fg = null;
        public String layer_cart_secondary_display_bg = null;
        public String layer_cart_secondary_display_fg = null;
        public String layer_cart_return_bg = null;
        public String layer_cart_return_fg = null;
        public String layer_cart_checkout_bg = null;
        public String layer_cart_checkout_fg = null;

        public String path_bg = null;
        public String path_fg = null;
        public String tag_bg = null;
        public String tag_fg = null;
        public String special_offer_bg = null;
        public String special_offer_fg = null;
        public String countdown_digits_bg = null;
        public String countdown_digits_fg = null;
        public String countdown_bg = null;
        public String countdown_fg = null;
        public String on_sale_bg = null;
        public String on_sale_fg = null;
        public String reduced_price_bg = null;
        public String reduced_price_fg = null;
        public String reduction_bg = null;
        public String reduction_fg = null;
        public String new_bg = null;
        public String new_fg = null;
        public String online_only_bg = null;
        public String online_only_fg = null;
        public String name_bg = null;
        public String name_fg = null;
        public String reference_bg = null;
        public String reference_fg = null;
        public String isbn_bg = null;
        public String isbn_fg = null;
        public String ean13_bg = null;
        public String ean13_fg = null;
        public String upc_bg = null;
        public String upc_fg = null;
        public String price_bg = null;
        public String price_fg = null;

        /**
         * Old price, add-to-cart, more, customize, phone, condition, quantity and the button
         * families each have separate enabled and disabled pairs where listed.
         */
        public String old_price_bg = null;
        public String old_price_fg = null;
        public String add_to_cart_bg = null;
        public String add_to_cart_fg = null;
        public String add_to_cart_disabled_bg = null;
        public String add_to_cart_disabled_fg = null;
        public String more_button_bg = null;
        public String more_button_fg = null;
        public String customize_button_bg = null;
        public String customize_button_fg = null;
        public String shop_phone_bg = null;
        public String shop_phone_fg = null;
        public String shop_phone_cf = null;
        public String condition_bg = null;
        public String condition_fg = null;
        public String description_short_fg = null;
        public String description_fg = null;
        public String quantity_bg = null;
        public String quantity_fg = null;
        public String availability_date_bg = null;
        public String availability_date_fg = null;
        public String last_quantities_bg = null;
        public String last_quantities_fg = null;
        public String warning_text_bg = null;
        public String warning_text_fg = null;
        public String default_text_fg = null;
        public String default_button_bg = null;
        public String default_button_fg = null;
        public String default_button_disabled_bg = null;
        public String default_button_disabled_fg = null;
        public String icon_button_bg = null;
        public String icon_button_fg = null;
        public String icon_button_disabled_bg = null;
        public String icon_button_disabled_fg = null;
        public String triple_button_bg = null;
        public String triple_button_fg = null;
        public String triple_button_disabled_bg = null;
        public String triple_button_disabled_fg = null;
        public String advance_button_bg = null;
        public String advance_button_fg = null;
        public String advance_button_disabled_bg = null;
        public String advance_button_disabled_fg = null;

        /**
         * Two separate window backgrounds, one named for home and one general.
         */
        public String home_window_bg = null;
        public String window_bg = null;

        public String search_button_bg = null;
        public String search_button_fg = null;

        /**
         * Colors for the feature table: separator, group, name, and value variants for normal, yes
         * and no.
         */
        public String feature_separator = null;
        public String feature_group_bg = null;
        public String feature_group_fg = null;
        public String feature_name_bg = null;
        public String feature_name_fg = null;
        public String feature_value_normal_bg = null;
        public String feature_value_normal_fg = null;
        public String feature_value_yes_bg = null;
        public String feature_value_yes_fg = null;
        public String feature_value_no_bg = null;
        public String feature_value_no_fg = null;

        public String cart_customization_bg = null;

        public String product_slider_name_f = null;
        public String product_list_name_f = null;

        /**
         * Fields from here on have no initializer but still default to null.
         */
        public String payment_yes_f;
        public String payment_no_f;

        public String icon_share_f;
        public String icon_wish_fill_f;
        public String icon_wish_empty_f;
        public String icon_alert_fill_f;
        public String icon_alert_empty_f;
        public String menu_fg;
        public String menu_bg1;
        public String menu_bg2;
        public String product_loyalty_text_fg;
        public String product_loyalty_symbol_fg;
        public String cart_loyalty_text_fg;
        public String cart_loyalty_symbol_fg;
    }

    /**
     * A second palette, separate from Colors. It also has its own danger, warning, success and
     * prebuy pairs with the same names as in Colors, so the two classes hold independent values
     * for those states.
     */
    public static class CustomColors {
        public String categories_bg;
        public String categories_fg;
        public String categories_sh;
        public String categories_cf;
        public String categories_l2_bg;
        public String categories_l2_fg;
        public String categories_l2_fg2;
        public String categories_l2_sh;
        public String cards_border;
        public String cart_summary_bg;
        public String cart_summary_fg;
        public String cart_summary_border;
        public String cart_discount_fg;
        public String cart_final_price_fg;
        public String cart_delete_fg;
        public String cart_old_price_fg;
        public String cart_vouchers_bg;
        public String cart_vouchers_fg;
        public String cart_vouchers_border;
        public String cart_vouchers_input_border;
        public String cart_inc_fg;
        public String cart_dec_fg;
        public String footer_bg;
        public String footer_fg;
        public String footer_fg_selected;
        public String footer_bg1_selected;
        public String footer_bg2_selected;
        public String account_bg;
        public String account_fg;
        public String account_sh;
        public String account_cf;
        public String account_icon_bg;
        public String header_inner_pages_bg1;
        public String header_inner_pages_bg2;
        public String header_inner_pages_fg;
        public String product_list_fg2;
        public String product_list_separator;
        public String product_list_cf;
        public String product_list_fg;
        public String product_list_bg;
        public String product_page_tag_shadow;
        public String product_slider_border;
        public String product_page_button_bg1;
        public String product_page_button_bg2;
        public String product_page_button_fg;
        public String product_page_button_cf;
        public String product_page_button_disabled_bg;
        public String product_page_button_disabled_fg;
        public String product_page_button_disabled_cf;
        public String advanced_button_bg1;
        public String advanced_button_bg2;
        public String advanced_button_fg;
        public String advanced_button_cf;
        public String advanced_button_disabled_bg;
        public String advanced_button_disabled_fg;
        public String advanced_button_disabled_cf;
        public String danger_bg = null;
        public String danger_fg = null;
        public String warning_bg = null;
        public String warning_fg = null;
        public String success_bg = null;
        public String success_fg = null;
        public String prebuy_bg = null;
        public String prebuy_fg = null;
    }

    /**
     * Registration and recovery settings. The dual email and mobile helpers read only the two
     * package-private collections below.
     */
    public static class RegistrationSettings {
        public static class LegalInformation {
            public String text_fg;
            public String link_fg;
            /**
             * String constants for the action field of a Link.
             */
            public static class Actions {
                public static final String URL_BROWSER = "url_browser";
                public static final String URL_APPLICATION = "url_app";
                public static final String CONTENT = "content";
                public static final String NOTHING = "";
            }
            /**
             * One link entry in legal_information. action is a string field, and url and content
             * are separate string fields.
             */
            public static class Link {
                public String clickable;
                public String action;
                public String url;
                public String content;
            }

            public String text;
            /**
             * Null when there are no links, so callers must check before iterating.
             */
            public ArrayList<ConfigurationCore.RegistrationSettings.LegalInformation.Link> links = null;
            /**
             * Stored as floats, unlike the byte font sizes in FontSizes.
             */
            public float line_height;
            public float font_size;
        }

        public ConfigurationCore.RegistrationSettings.LegalInformation legal_information = null;
        public String recovery_error = null;
        public String registration_error = null;

        public String email_or_mobile_label = null;
        /**
         * Expected to have two entries; isEmailFirstFieldForRegistration checks the size before
         * reading index 0.
         */
        ArrayList<String> email_and_mobile_orders = null;
        /**
         * Maps "email" and "mobile" to Integers, and the helpers treat a value of 1 as required.
         */
        HashMap<String, Integer> email_and_mobile_required = null;

        /**
         * True only when the map has exactly the keys email and mobile and at least one of them is
         * 1. Example: {email:1, mobile:0} gives true, {email:0, mobile:0} gives false, and
         * {email:1} alone gives false because its size is 1. The == with an int literal unboxes
         * the Integer.
         */
        public boolean isDualFieldRegistrationEnabled() {
            return email_and_mobile_required != null
                    && email_and_mobile_required.size() == 2
                    && email_and_mobile_required.containsKey("email")
                    && email_and_mobile_required.containsKey("mobile")
                    && (
                    email_and_mobile_required.get("email") == 1
                            || email_and_mobile_required.get("mobile") == 1
            );
        }

        /**
         * Example: ["email","mobile"] gives true, while ["mobile","email"], a one-element list or
         * null gives false. The size check guards get(0).
         */
        public boolean isEmailFirstFieldForRegistration() {
            return email_and_mobile_orders != null
                    && email_and_mobile_orders.size() == 2
                    && email_and_mobile_orders.get(0).equals("email");
        }

        /**
         * containsKey rules out a missing key. equals(1) boxes 1 to an Integer, so only a stored
         * value of exactly 1 counts as required.
         */
        private boolean isFieldRequiredForRegistration(String field) {
            return email_and_mobile_required != null
                    && email_and_mobile_required.containsKey(field)
                    && email_and_mobile_required.get(field).equals(1);
        }

        /**
         * Both public checks go through isFieldRequiredForRegistration with the literal keys
         * "email" and "mobile".
         */
        public boolean isEmailRequiredForRegistration() {
            return isFieldRequiredForRegistration("email");
        }

        public boolean isMobileRequiredForRegistration() {
            return isFieldRequiredForRegistration("mobile");
        }
    }

    /**
     * Integer constants 0, 1 and 2.
     */
    public static class BreadcrumbDrawTypes {
        public static final int Original = 0;
        public static final int WithBackground = 1;
        public static final int WithFilter = 2;
    }

}
