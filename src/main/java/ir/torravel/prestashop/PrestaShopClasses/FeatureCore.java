package ir.torravel.prestashop.PrestaShopClasses;

import java.util.ArrayList;

/**
 * Core classes for Feature functionality in PrestaShop.
 * Handles the product features, grouped for the features page.
 */
public class FeatureCore {

    // A group of features with a heading
    public static class FeatureGroup {
        public String name;
        public byte hide_group_name;
        public ArrayList<Feature> features;
    }

    // A feature and its values
    public static class Feature {
        public String name;
        public ArrayList<FeatureValue> values;
    }

    public static class FeatureValue {
        public String value;
        // -1 shows a "no" sign, 1 a "yes" sign, anything else the value as text
        public int value_type;
    }
}
