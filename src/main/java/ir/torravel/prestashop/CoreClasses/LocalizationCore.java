package ir.torravel.prestashop.CoreClasses;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Languages, currencies, digits and translations of the shop.
 */
public class LocalizationCore {
    /**
     * A non-static inner class, so each instance needs an enclosing LocalizationCore.
     */
    public class Localization {
        // 1 for right-to-left languages
        public byte is_rtl = 0;
        public ArrayList<Language> languages = null;
        public ArrayList<Currency> currencies = null;
        // The glyphs of the digits 0 to 9, by index
        public ArrayList<String> digits = null;
        public HashMap<String, String> translations = null;
    }

    public static class Language {
        public int id_lang;
        public String iso_code;
        public String name;
    }

    public static class Currency {
        public int id_currency;
        public String name;
    }
}
