package ir.torravel.prestashop.Modules;

import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.CoreClasses.DataCore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Core classes for KfaDeliveryTime module.
 * Delivery time selection functionality that allows customers to choose their preferred delivery time.
 *
 */

public class KfaDeliveryTime {

    // Individual delivery time option
    public static class Option {
        // Whether the option has been selected.
        public byte selected;
        // Whether the option is disabled.
        public byte disabled;
        // Value of the option.
        public String value;
        // Description of the option.
        public String description;
        // Date and time to be displayed.
        public String date_display, time_display;
        // The date when the option starts.
        public String date_start;
        // The date when the option ends.
        public String date_end;

        /**
         * selected and disabled are byte flags that start at 0. The value, description, date and
         * time strings start null and must be checked before display.
         */
        public Option() {
            selected = 0;
            disabled = 0;
            value = null;
            description = null;
            date_display = time_display = null;
            date_start = null;
            date_end = null;
        }
    }

    // Delivery time configuration data
    public static class Data extends DataCore {
        // Whether grouping of options is enabled.
        public byte is_grouping_enabled;
        // Maximum number of options that can be displayed for a group.
        public byte group_max_options_display;
        // Whether to use the compact layout.
        public byte use_compact_layout;
        // Whether time selection is required for an available carrier.
        public HashMap<Integer, Byte> required;
        // Whether to display a time selection heading
        public byte display_heading;
        // Background color for required if not selected
        public String required_bg;
        // Foreground color for required if not selected
        public String required_fg;
        // Background color for approximate
        public String approximate_bg;
        // Foreground color for approximate
        public String approximate_fg;
        // Approximate delivery time text for carriers.
        public HashMap<Integer, String> approximate;
        // List of delivery time options for carriers.
        public HashMap<Integer, ArrayList<KfaDeliveryTime.Option>> options;
        // List of group keys for carriers.
        public HashMap<Integer, ArrayList<String>> group_keys;
        // Groups for carriers.
        public HashMap<Integer, HashMap<String, KfaDeliveryTime.Group>> groups;
        // Warning message.
        public String warning;
        // Background color for the warning
        public String bg;
        // Foreground color for the warning
        public String fg;
        // Background color for disabled options.
        public String disabled_bg;
        // Foreground color for disabled options.
        public String disabled_fg;
        // Background color for your groups.
        public String group_bg_color;
        // Foreground color for your groups.
        public String group_fg_color;
        // Border color for your active group.
        public String group_border_color_active;

        /**
         * Every per-carrier map is keyed by carrier id and starts null, not empty. A lookup must
         * check the map first and then the entry for that carrier. required maps to a boxed Byte,
         * so unboxing a missing entry throws NullPointerException. group_keys holds String keys of
         * the same type as the keys of each carrier's inner groups map. group_max_options_display
         * is a byte, so it holds at most 127.
         */
        public Data() {
            super();
            required = null;
            display_heading = 0;
            required_bg = null;
            required_fg = null;
            approximate_bg = null;
            approximate_fg = null;
            approximate = null;
            options = null;
            group_keys = null;
            groups = null;
            is_grouping_enabled = 0;
            group_max_options_display = 0;
            use_compact_layout = 0;
            warning = null;
            bg = null;
            fg = null;
            disabled_bg = null;
            disabled_fg = null;
            group_bg_color = null;
            group_fg_color = null;
            group_border_color_active = null;
        }
    }

    // Group of delivery time options of a carrier.
    public static class Group {
        // Group key identifier.
        public String key;
        // Group label.
        public String label;
        // List of delivery time options.
        public ArrayList<Option> options;
        // Carrier id
        public int id_carrier;
        // Whether the group is active.
        public byte active;
        // RecyclerView for the group, during execution.
        public transient RecyclerView recyclerView;

        /**
         * recyclerView is transient, so Java serialization skips it. It only holds a view
         * reference at runtime and starts null. key and id_carrier identify the group within its
         * carrier's map.
         */
        public Group() {
            key = null;
            label = null;
            options = null;
            id_carrier = 0;
            active = 0;
            recyclerView = null;
        }
    }

    // Messages
    public static String CHOOSE_DELIVERY_TIME = "Choose a delivery time:";
    /**
     * Like CHOOSE_DELIVERY_TIME, this message is static but not final, so any code can reassign
     * it. Readers get whatever value was set last.
     */
    public static String NO_DELIVERY_TIME = "No delivery time available!";
}
