/*
 * Describes a custom button whose String action takes one of the two Actions values, with icon,
 * url, text, a corner radius and a customer_centric byte flag.
 */
package ir.torravel.prestashop.CoreClasses;

public class ProductCustomButtonCore {
    public static class Button{
        public String action;
        public String icon;
        public String url;
        public String text;
        public byte corner_radius;
        public byte customer_centric;
    }


    public static class Actions {
        public static final String URL_BROWSER="url_browser";
        public static final String URL_APPLICATION="url_app";
    }
}
