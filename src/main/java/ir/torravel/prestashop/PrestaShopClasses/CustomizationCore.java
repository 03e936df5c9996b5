package ir.torravel.prestashop.PrestaShopClasses;

import java.util.ArrayList;

/**
 * Core classes for Customization functionality in PrestaShop.
 * Handles product customization fields, custom text, and custom pictures.
 *
 */

public class CustomizationCore {

    // Customization field
    public class CustomizationField {
        // customization field ID
        public int id_customization_field;
        // Whether it's a text or image field
        public int type;
        // Whether or not the customization field is required
        public byte required;
        // Name of the customization field
        public String name;
        // Value User entered
        public String value;
        // for file
        public String url;
        // Input for user to enter value
        public Object input;

        /**
         * CustomizationField is a non-static inner class, so each instance needs an enclosing
         * CustomizationCore. type and required are not set here and keep the Java default of 0.
         */
        public CustomizationField() {
            id_customization_field = 0;
            name = value = url = null;
            input = null;
        }
    }

    // Customizations of a cart product.
    public class CartCustomization {
        // List of texts
        public ArrayList<CustomizationField> text;
        // List of pictures
        public ArrayList<CustomizationField> picture;

        // Check if cart has text customizations.
        public boolean HasText() {
            // A null list and an empty list both count as having no text customizations.
            return text != null && text.size() > 0;
        }

        // Check if cart has picture customizations.
        public boolean HasPicture() {
            // A null list and an empty list both count as having no picture customizations.
            return picture != null && picture.size() > 0;
        }
    }

}
