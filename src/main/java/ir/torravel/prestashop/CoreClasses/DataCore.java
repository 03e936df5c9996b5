/*
 * Holds an error flag, an error list, messages and a translation map. translate returns the mapped
 * text, or the key itself when there is no map or no entry for it.
 */
package ir.torravel.prestashop.CoreClasses;

import java.util.ArrayList;
import java.util.HashMap;

public class DataCore {
    public boolean hasError = false;
    public ArrayList<String> errors = null;
    public String
            message = null,
            empty_message = null;
    public HashMap<String, String> translations = null;
    public String translate(String key) {
        if (translations != null && translations.containsKey(key))
            return translations.get(key);
        return key;
    }
}
