package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.ImageCore;

/**
 * Manufacturers shown in a list of the home page.
 */
public class ManufacturerCore {
    public static class Manufacturer {
        public int id_manufacturer;
        public String name;
        // Logo, null when there is none
        public ImageCore.Image image;
    }
}
