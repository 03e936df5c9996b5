package ir.torravel.prestashop.CoreClasses;

/**
 * Texts of the language and currency picker shown at start.
 */
public class ChooseLocaleCore {
    public static class ChooseLocale {
        public String button_text = null;
        public String currency_text = null;
        public String free_text = null;
        public String language_text = null;
    }
}
