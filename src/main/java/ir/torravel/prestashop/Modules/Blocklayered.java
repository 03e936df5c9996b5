package ir.torravel.prestashop.Modules;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Layered navigation filters of a product list.
 */
public class Blocklayered {
    public static class FilterBlock {
        public ArrayList<Filter> filters = null;
        // Hide values that match no product
        public byte hide_0_values = 0;
        // Show the number of products of each value
        public byte show_qties = 0;
    }

    public static class Filter {
        public String name = null;
        // Empty or "false" for a list of check boxes, else a slider drawn by filter_type
        public String slider = null;
        public String min = null;
        public String max = null;
        public String unit = null;
        // manufacturer, condition, category, id_attribute_group, id_feature, quantity, ...
        public String type_lite = null;
        public int id_key = 0;
        public String is_color_group = null;
        // 0 range slider, 1 input areas, 2 list of values
        public int filter_type = 0;
        public int step = 0;
        // Values by id; for sliders "0" and "1" hold the selected bounds
        public HashMap<String, FilterValue> values = null;
        public ArrayList<String> values_order = null;
        // [from, to] pairs of a list of values
        public ArrayList<ArrayList<Integer>> list_of_values = null;
        // Views built for this filter by CategoryFiltersActivity; not part of the JSON
        public transient RecyclerView.Adapter adapter = null;
        public transient Object panel = null;

        public FilterValue newFilterValue() {
            return new FilterValue();
        }
    }

    public static class FilterValue {
        public String name = null;
        // "true" when selected
        public String checked = null;
        public String color = null;
        public String pattern = null;
        public String no_filters = null;
        // Number of products
        public int nbr = 0;
        public int value = 0;
        // Row of this value in its list
        public int position = 0;
    }
}
