package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

/**
 * Core classes for Category functionality in PrestaShop.
 * Handles category information, category tree structures, and category display types.
 *
 */

public class CategoryCore {

    // Category structure for displaying product categories
    public static class Category {
        // id_category
        public int id_category;
        // Name
        public String name;
        // Subtitle
        public String subtitle;
        // Image
        public String image;
        // Category tree structure
        public ArrayList<Category> categories;

        /**
         * categories nests the same type, so the tree can be any depth. It starts null, so a
         * recursive walk must treat null as having no children.
         */
        public Category() {
            id_category = 0;
            name = image = null;
            categories = null;
            subtitle = null;
        }
    }

    // SubcategoriesType is either slider or dropdowns
    public static class SubcategoriesType {
        // Display subcategories in slider without image
        public static final int SLIDER_NO_IMAGE = 1;
        // Display subcategories in slider with image
        public static final int SLIDER_WITH_IMAGE = 2;
        // Display subcategories in closed dropdowns
        public static final int DROP_DOWN_CLOSED = 3;
        // Display subcategories in opened dropdowns
        public static final int DROP_DOWN_OPENED = 4;
    }

    // CategoriesTypes: Categories can be displayed in list or in tabs
    public static class CategoriesTypes {
        // Displayed without tab in a list
        public static final int Simple = 0;
        // Displayed in a tabbed mode
        public static final int Tabbed = 1;
        // Displayed in a tabbed mode with the parent category
        public static final int TabbedWithParent = 2;
        // Display categories in a grid view
        public static final int Grid = 3;
    }

    // Categories
    public static class GetCategoriesData extends DataCore {
        // List of the categories
        public ArrayList<Category> categories;
        // Layout information for displaying categories
        public LayoutCore.Layout layout;

        /**
         * categories and layout start null and must each be checked on their own.
         */
        public GetCategoriesData() {
            super();
            categories = null;
            layout = null;
        }
    }

    public static class GetCategoriesResponse extends ResponseCore {
        public GetCategoriesData data;

        /**
         * data is null until it is assigned, so check it before reading categories or layout.
         */
        public GetCategoriesResponse() {
            super();
            data = null;
        }
    }

}
