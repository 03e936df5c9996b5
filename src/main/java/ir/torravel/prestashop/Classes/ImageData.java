/*
 * Holds two lists of image strings, small and large, created empty so callers can append.
 */
package ir.torravel.prestashop.Classes;

import java.util.ArrayList;

public class ImageData {
    public ImageData() {
        small = new ArrayList<>();
        large = new ArrayList<>();
    }

    public ArrayList<String> small;
    public ArrayList<String> large;
}
