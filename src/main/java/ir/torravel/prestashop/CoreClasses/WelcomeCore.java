package ir.torravel.prestashop.CoreClasses;

/**
 * The welcome screen shown at start.
 */
public class WelcomeCore {
    public static class Welcome {
        public String title;
        public String text;
        public String button;
    }
}
