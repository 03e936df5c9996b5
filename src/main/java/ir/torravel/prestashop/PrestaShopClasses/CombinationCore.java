package ir.torravel.prestashop.PrestaShopClasses;

import java.util.ArrayList;
import java.util.List;

/**
 * Core classes for Combination functionality in PrestaShop.
 * Handles product combinations, attributes, and attribute groups.
 *
 */

public class CombinationCore {

    // AttributeGroup: Values for a specific list of attributes.
    public static class AttributeGroup {
        // id_attribute_group
        public int id_attribute_group;
        // Attribute name
        public String name;
        // Type of attribute (select ...)
        public String group_type;
        // Public name of attribute
        public String public_name;
        // Attributes count
        public String attributes_count;
        // Attributes
        public List<Attribute> attributes;

        /**
         * attributes_count is a String, not a number, so it must be parsed before any arithmetic.
         * attributes starts null.
         */
        public AttributeGroup() {
            id_attribute_group = 0;
            name = group_type = public_name = attributes_count = null;
            attributes = null;
        }
    }

    // Attributes for a specific list of products.
    public static class Attribute {
        // Attribute ID
        public int id_attribute;
        // Attribute name
        public String name;
        // To display a color box
        public String color;
        // Pattern to display a picture
        public String pattern;
        // Whether selected by default
        public String default_on;
        // Position of the attribute in the group
        public int position;

        /**
         * default_on is a String rather than the byte flags used elsewhere, so compare it as text.
         * position starts at 0.
         */
        public Attribute() {
            id_attribute = 0;
            name = color = pattern = default_on = null;
            position = 0;
        }
    }

    // Combination details for a specific list of products.
    public static class CombinationDetail {
        // id_product_attribute
        public int id_product_attribute;
        // id_attribute_group
        public int id_attribute_group;
        // Color of an attribute
        public String attribute_color;
        // id_attribute
        public int id_attribute;
        // Type of attribute (select ...)
        public String group_type;
        // Reference code for a unique item
        public String reference;

        /**
         * All three ids start at 0 and the strings at null. group_type and attribute_color are
         * stored on each detail alongside their ids.
         */
        public CombinationDetail() {
            id_product_attribute = id_attribute_group = id_attribute = 0;
            reference = group_type = attribute_color = null;
        }
    }

    // Detailed product combination.
    public static class Combination extends ProductionCore {
        // id_product_attribute
        public int id_product_attribute;
        // Reference
        public String reference;
        // ISBN
        public String isbn;
        // EAN-13
        public String ean13;
        // UPC
        public String upc;
        // List attributes designation
        public String attribute_designation;
        // Quantity discounts for a product
        public ArrayList<Integer> quantity_discounts;

        /**
         * super() runs the ProductionCore constructor before these fields are cleared.
         * quantity_discounts holds boxed Integers, so unboxing a null element throws
         * NullPointerException.
         */
        public Combination() {
            super();
            id_product_attribute = 0;
            reference = isbn = ean13 = upc = attribute_designation = null;
            quantity_discounts = null;
        }
    }

}
