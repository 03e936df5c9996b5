/*
 * Builds the product-filter screen from the static filterBlock and returns the chosen filters to
 * the caller as JSON. processResponse walks every filter and hands it to one of four builders: a
 * checkbox-style value list, a range seek bar, from/to text boxes or a list of preset ranges. Each
 * builder appends the filter to tabs and its view to panels in the same step, so the two lists
 * stay index-aligned for CategoryFiltersAdapter. Builders also store their adapter or panel on the
 * filter itself, and applyFilters reads those back to collect the user's choice. Both toolbar
 * buttons end the activity with RESULT_OK, carrying either the encoded selection or an empty
 * string.
 */
package ir.torravel.prestashop.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.CategoryFiltersAdapter;
import ir.torravel.prestashop.Adapters.CategoryFiltersCompoundButtonAdapter;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.RangeSeekBar;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Blocklayered;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CategoryFiltersActivity extends RequestSupportActivity {
    /**
     * Must be assigned before the activity starts. onCreate closes the screen at once when it is
     * null, and applyFilters reads its filters and hide_0_values again when the user confirms.
     */
    static Blocklayered.FilterBlock filterBlock;

    private LinearLayout panelsContainer;
    private RecyclerView tabsContainer;

    /**
     * Parallel lists: entry i of tabs is the filter whose view is entry i of panels. Only filters
     * that produced a view are added, so these indices need not match those of
     * filterBlock.filters.
     */
    private ArrayList<Blocklayered.Filter> tabs;
    private ArrayList<View> panels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a filter block there is nothing to show, so the activity finishes before any
        // layout is inflated.
        if (filterBlock == null) {
            finish();
            return;
        }

        //region Initialization
        LayoutBuilder.setLayoutDirection(this);
        setContentView(R.layout.activity_category_filters);
        LayoutBuilder.setToolbarTitle(this, Tr.trans("Filters"));
        //endregion

        //region View initialization
        initViews();
        //endregion

        //region processing response
        try {
            // An exception while building is shown as an error message and the activity stays
            // open. Because the tab adapter is set only at the end of processResponse, the tab
            // list then stays empty.
            processResponse();
        } catch (Exception ex) {
            ArrayList<String> list = new ArrayList<>();
            list.add(ex.getMessage());
            ToolsCore.displayErrors(this, list);
        }
        //endregion
    }

    private void initViews() {
        // The configured tab-column weight is used only when it lies in 1..99; otherwise it is 40.
        // Panels get the rest of 100, so a configured 30 gives tabs weight 30 and panels weight
        // 70.
        int tabsWidth = 40;
        if (G.getConfiguration().category_filters_tabs_width >= 1 && G.getConfiguration().category_filters_tabs_width <= 99)
            tabsWidth = G.getConfiguration().category_filters_tabs_width;

        // A width of 0 combined with a weight makes the parent LinearLayout split its width
        // between the two containers in proportion to the weights.
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, tabsWidth);
        LinearLayout.LayoutParams panelsParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 100 - tabsWidth);

        tabsContainer = findViewById(R.id.activityCategoryFiltersTabsContainer);
        tabsContainer.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_bg));
        tabsContainer.setLayoutParams(tabsParams);

        panelsContainer = findViewById(R.id.activityCategoryFiltersPanelsContainer);
        panelsContainer.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_bg));
        panelsContainer.setLayoutParams(panelsParams);

        //region Toolbar buttons initialization
        CustomButton toolbarButton;
        toolbarButton = findViewById(R.id.toolbarButton1);
        toolbarButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        // The first toolbar button sends the current selection back; the second clears every
        // filter.
        toolbarButton.setOnClickListener(v -> applyFilters());
        toolbarButton.setVisibility(View.VISIBLE);

        toolbarButton = findViewById(R.id.toolbarButton2);
        toolbarButton.setText(null, "\uF12D");
        toolbarButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        toolbarButton.setVisibility(View.VISIBLE);
        toolbarButton.setOnClickListener(v -> removeAllFilters());
        //endregion
    }

    /**
     * On an early return, tabs and panels stay null and no adapter is set.
     */
    private void processResponse() {
        if (filterBlock == null || filterBlock.filters == null)
            return;

        tabs = new ArrayList<>();
        panels = new ArrayList<>();

        ArrayList<Blocklayered.Filter> filters = filterBlock.filters;
        // These flags are stored as integers, and only exactly 1 switches them on.
        boolean hide0Values = filterBlock.hide_0_values == 1;
        boolean showQties = filterBlock.show_qties == 1;

        for (int i = 0; i < filters.size(); i++) {
            Blocklayered.Filter filter = filters.get(i);
            if (filter == null || filter.values == null || filter.values.size() == 0)
                continue;

            // An empty or "false" slider field means a plain list of selectable values. Otherwise
            // filter_type picks the form: 0 is a range seek bar, 1 is from/to text boxes and 2 is
            // a list of preset ranges. Any other type gets no tab and no panel.
            if (ToolsCore.isNullOrEmpty(filter.slider) || filter.slider.equals("false"))
                filter.adapter = createNonSliderFilter(filter, showQties, hide0Values);
            else {
                if (filter.filter_type == 0)
                    filter.panel = createRangeSlider(filter);
                else if (filter.filter_type == 1)
                    filter.panel = createInputAreasFilter(filter);
                else if (filter.filter_type == 2)
                    filter.adapter = createListOfValues(filter);
            }
        }

        // The tab adapter receives the finished parallel lists together with panelsContainer, the
        // view the panels share as their parent.
        CategoryFiltersAdapter adapter = new CategoryFiltersAdapter(tabs, panels, panelsContainer);
        tabsContainer.setAdapter(adapter);
        tabsContainer.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Lists the filter's values in values_order order. It skips keys with no entry in values and,
     * when hide0Values is set, values whose nbr is 0 or below. Returns null and adds no tab when
     * nothing is left.
     */
    private RecyclerView.Adapter createNonSliderFilter(Blocklayered.Filter filter, boolean showQties, boolean hide0Values) {
        // Items
        ArrayList<Blocklayered.FilterValue> filterValues = new ArrayList<>();
        for (int i = 0; i < filter.values_order.size(); i++) {
            String key = filter.values_order.get(i);
            Blocklayered.FilterValue filterValue = filter.values.get(key);
            if (filterValue == null || (filterValue.nbr <= 0 && hide0Values))
                continue;
            // position is the index within the shown list, not within values_order, and
            // applyFilters passes it to isValueSelected. For example, if the second of three keys
            // is hidden, the third value gets position 1.
            filterValue.position = filterValues.size();
            filterValues.add(filterValue);
        }
        if (filterValues.size() == 0)
            return null;
        // Adapter
        CategoryFiltersCompoundButtonAdapter adapter = new CategoryFiltersCompoundButtonAdapter(this, filter, filterValues, showQties);
        // Panel
        RecyclerView panel = new RecyclerView(this);
        panel.setHasFixedSize(true);
        panel.setAdapter(adapter);
        panel.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Return
        tabs.add(filter);
        panels.add(panel);
        return adapter;
    }

    // FILTER: InputAreas
    private View createInputAreasFilter(Blocklayered.Filter filter) {
        // panelsContainer is passed only so the root's layout params are built; with attachToRoot
        // false the view is not attached here.
        View panel = getLayoutInflater().inflate(R.layout.category_filters_input_areas, panelsContainer, false);
        TextView labelFrom = panel.findViewById(R.id.categoryFiltersInputAreasLabelFrom);
        TextView labelFromUnit = panel.findViewById(R.id.categoryFiltersInputAreasLabelFromUnit);
        TextView labelTo = panel.findViewById(R.id.categoryFiltersInputAreasLabelTo);
        TextView labelToUnit = panel.findViewById(R.id.categoryFiltersInputAreasLabelToUnit);
        labelFrom.setText(Tr.trans("From"));
        labelFromUnit.setText(filter.unit);
        labelTo.setText(Tr.trans("To"));
        labelToUnit.setText(filter.unit);

        labelFrom.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));
        labelFromUnit.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));
        labelTo.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));
        labelToUnit.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));

        // The boxes are prefilled only when both the "0" (from) and "1" (to) entries exist and are
        // non-null; otherwise they keep the layout's default text.
        if (filter.values.containsKey("0") && filter.values.containsKey("1")) {
            Blocklayered.FilterValue filterValueFrom = filter.values.get("0");
            Blocklayered.FilterValue filterValueTo = filter.values.get("1");
            if (filterValueFrom != null && filterValueTo != null) {
                EditText edittextFrom = panel.findViewById(R.id.categoryFiltersInputAreasTextBoxFrom);
                EditText edittextTo = panel.findViewById(R.id.categoryFiltersInputAreasTextBoxTo);
                edittextFrom.setText(String.valueOf(filterValueFrom.value));
                edittextTo.setText(String.valueOf(filterValueTo.value));
            }
        }

        tabs.add(filter);
        panels.add(panel);

        return panel;
    }

    // FILTER: Range Slider
    private View createRangeSlider(Blocklayered.Filter filter) {
        View panel = getLayoutInflater().inflate(R.layout.category_filters_range, panelsContainer, false);
        RangeSeekBar rangeSeekBar = panel.findViewById(R.id.categoryFiltersRangeSeekBar);
        rangeSeekBar.setMinLabel(String.format("%s %s", filter.min, filter.unit));
        rangeSeekBar.setMaxLabel(String.format("%s %s", filter.max, filter.unit));
        rangeSeekBar.setTextAboveThumbsColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));
        rangeSeekBar.setTypeface(LayoutBuilder.getFont(this));
        // RangeSeekBar is height transformed, so its width follows the panel's height.
        panel.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rangeSeekBar.getLayoutParams();
            // This runs on every layout pass. For example, a panel height of 600 with margins of
            // 20 and 20 gives a width of 560. The width is written back only when it changed,
            // since setLayoutParams requests another layout and an unconditional write would keep
            // repeating.
            int width = panel.getHeight() - layoutParams.leftMargin - layoutParams.rightMargin;
            if (layoutParams.width != width) {
                layoutParams.width = width;
                rangeSeekBar.setLayoutParams(layoutParams);
            }
        });
        // Ranges
        float minValue = 0, maxValue = 0;
        // min and max arrive as strings; if either cannot be parsed, that end of the track falls
        // back to 0.
        try {
            minValue = Float.parseFloat(filter.min);
        } catch (Exception ignored) {
        }
        try {
            maxValue = Float.parseFloat(filter.max);
        } catch (Exception ignored) {
        }
        // A step of 0 or below is replaced by 1.
        rangeSeekBar.setRangeValues(minValue, maxValue, filter.step > 0 ? filter.step : 1);
        // Selected values
        if (filter.values.containsKey("0") && filter.values.containsKey("1")) {
            Blocklayered.FilterValue filterValueFrom = filter.values.get("0");
            Blocklayered.FilterValue filterValueTo = filter.values.get("1");
            // The thumbs move only when both stored values exist and, compared as strings, do not
            // equal min and max exactly. Otherwise the seek bar keeps its default selection, and
            // the empty statement is that "leave as is" branch.
            if (filterValueFrom == null || filterValueTo == null || (String.valueOf(filterValueFrom.value).equals(filter.min) && String.valueOf(filterValueTo.value).equals(filter.max)))
                ;
            else {
                float selectedMin = 0;
                float selectedMax = 0;
                try {
                    selectedMin = filterValueFrom.value;
                } catch (Exception ignored) {
                }
                try {
                    selectedMax = filterValueTo.value;
                } catch (Exception ignored) {
                }
                rangeSeekBar.setSelectedMinValue(selectedMin);
                rangeSeekBar.setSelectedMaxValue(selectedMax);
            }
        }

        tabs.add(filter);
        panels.add(panel);

        return panel;
    }

    // FILTER: ListOfValues
    private RecyclerView.Adapter createListOfValues(Blocklayered.Filter filter) {
        // Items
        ArrayList<Blocklayered.FilterValue> filterValues = new ArrayList<>();
        // Each entry of list_of_values is a [from, to] pair that becomes one selectable row. With
        // min "0", max "100" and unit "kg", the pair [0, 100] is named "No filters" and [10, 20]
        // becomes "From 10 kg To 20 kg" in English, since format argument 5, the unit, is used
        // twice.
        for (ArrayList<Integer> listOfValue : filter.list_of_values) {
            Blocklayered.FilterValue filterValue = filter.newFilterValue();
            //Selected
            filterValue.checked = "false";
            if (filter.values.containsKey("0") && filter.values.containsKey("1")) {
                Blocklayered.FilterValue filterValueMin = filter.values.get("0");
                Blocklayered.FilterValue filterValueMax = filter.values.get("1");
                // A row starts checked only when the stored "0" and "1" values equal its pair;
                // checked is held as the string "true" or "false".
                if (filterValueMin != null && filterValueMax != null)
                    if (filterValueMin.value == listOfValue.get(0) && filterValueMax.value == listOfValue.get(1))
                        filterValue.checked = "true";
            }
            // Name
            if (String.valueOf(listOfValue.get(0)).equals(filter.min) && String.valueOf(listOfValue.get(1)).equals(filter.max))
                filterValue.name = Tr.trans("No filters");
            else
                filterValue.name = String.format("%1$s %2$s %5$s %3$s %4$s %5$s", Tr.trans("From"), listOfValue.get(0), Tr.trans("To"), listOfValue.get(1), filter.unit);
            // Add
            filterValue.position = filterValues.size();
            // Every pair becomes a row, so position equals the index into list_of_values that
            // applyFilters uses for type 2.
            filterValues.add(filterValue);
        }
        // This happens when list_of_values is empty; no tab is created for the filter then.
        if (filterValues.size() == 0)
            return null;
        // Adapter
        CategoryFiltersCompoundButtonAdapter adapter = new CategoryFiltersCompoundButtonAdapter(this, filter, filterValues, false);
        // Panel
        RecyclerView panel = new RecyclerView(this);
        panel.setHasFixedSize(true);
        panel.setAdapter(adapter);
        panel.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Return
        tabs.add(filter);
        panels.add(panel);
        return adapter;
    }

    /**
     * The caller receives RESULT_OK with an empty jsonSelectedFilters string, in contrast to the
     * JSON map sent by applyFilters.
     */
    private void removeAllFilters() {
        Intent intent = new Intent();
        intent.putExtra("jsonSelectedFilters", "");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Rebuilds the selection from the adapters and panels that processResponse stored on each
     * filter. The result maps type_lite to an inner key/value map, for example {"manufacturer":
     * {"0": "5", "1": "9"}, "price": {"0": "10.0", "1": "50.0"}}, which is JSON-encoded into
     * jsonSelectedFilters.
     */
    private void applyFilters() {
        Map<String, Map<String, String>> selectedFilters = new HashMap<>();
        boolean hide0Values = filterBlock.hide_0_values == 1;
        // A null filters list is treated as an empty one, which sends an empty map.
        for (Blocklayered.Filter filter : filterBlock.filters != null ? filterBlock.filters : new ArrayList<Blocklayered.Filter>()) {
            if (filter == null || filter.values == null || filter.values.size() == 0)
                continue;
            // The same test as in processResponse decides the branch, so each filter's stored
            // adapter or panel is read as the kind that built it.
            if (ToolsCore.isNullOrEmpty(filter.slider) || filter.slider.equals("false")) {
                for (Map.Entry<String, Blocklayered.FilterValue> entry : filter.values.entrySet()) {
                    String valueId = entry.getKey();
                    // Values are skipped under the same hide0Values rule used when the rows were
                    // built. For filter_type 0, every value is read from the adapter by its
                    // position; for other types, the value id "-" is never counted as selected.
                    Blocklayered.FilterValue value = entry.getValue();
                    // Is it available?
                    if (value.nbr < 1 && hide0Values)
                        continue;
                    // Get selected
                    boolean selected = false;
                    //{ id, name }, for example: { 0, "-" }
                    if (filter.filter_type == 0)
                        selected = ((CategoryFiltersCompoundButtonAdapter) filter.adapter).isValueSelected(value.position);
                    else if (valueId.equals("-"))
                        selected = false;
                    else
                        selected = ((CategoryFiltersCompoundButtonAdapter) filter.adapter).isValueSelected(value.position);
                    // Is it checked?
                    if (!selected)
                        continue;
                    // Add it
                    if (!selectedFilters.containsKey(filter.type_lite))
                        selectedFilters.put(filter.type_lite, new HashMap<>());
                    // Filters sharing a type_lite also share one inner map, so sequential keys
                    // continue from that map's current size.
                    Map<String, String> currentFilters = selectedFilters.get(filter.type_lite);
                    if (currentFilters == null)
                        continue;
                    int count = currentFilters.size();
                    // The inner key layout depends on type_lite. Manufacturer, condition, category
                    // and any unlisted type store the value id under sequential keys "0", "1" and
                    // so on. Attribute groups and features use the value id as the key and id_key,
                    // an underscore and the id as the value, so id_key "3" with id "12" gives "12"
                    // -> "3_12". Quantity removes every "-" from the id.
                    switch (filter.type_lite) {
                        case "manufacturer":
                        case "condition":
                        case "category":
                            currentFilters.put(String.valueOf(count), valueId);
                            break;
                        case "id_attribute_group":
                        case "id_feature":
                            currentFilters.put(valueId, filter.id_key + "_" + valueId);
                            break;
                        case "quantity":
                            currentFilters.put(String.valueOf(count), valueId.replace("-", ""));
                            break;
                        default:
                            currentFilters.put(String.valueOf(count), valueId);
                            break;
                    }
                }
            } else {
                // Slider filters always send keys "0" and "1" unless an untouched range slider or
                // a filter_type other than 0, 1 or 2 is skipped. Floats are written with
                // String.valueOf, so 10 becomes "10.0".
                boolean selected = false;
                float Ymin = 0;
                float Ymax = 0;
                //{ 0, min }, { 1, max }
                if (filter.filter_type == 0) {
                    if (filter.values == null)
                        continue;
                    // The seek bar is read as the first child of the range panel's root group, so
                    // the layout must keep it at index 0.
                    RangeSeekBar seekBar = (RangeSeekBar) ((ViewGroup) filter.panel).getChildAt(0);
                    Ymin = (Float) seekBar.getSelectedMinValue();
                    Ymax = (Float) seekBar.getSelectedMaxValue();
                    // Untouched range: nothing to send for this filter
                    if (Ymin == (Float) seekBar.getAbsoluteMinValue() && Ymax == (Float) seekBar.getAbsoluteMaxValue())
                        continue;
                    selected = true;
                } else if (filter.filter_type == 1) {
                    if (filter.values == null)
                        continue;
                    View panel = (View) filter.panel;
                    TextView edittextFrom = panel.findViewById(R.id.categoryFiltersInputAreasTextBoxFrom);
                    TextView edittextTo = panel.findViewById(R.id.categoryFiltersInputAreasTextBoxTo);
                    // The text boxes are parsed as whole numbers with Long.parseLong. Empty or
                    // decimal text such as "12.5" fails and falls back to the filter's own min or
                    // max, so "" and "80" with min "0" give 0.0 and 80.0.
                    String strMin = edittextFrom.getText().toString();
                    String strMax = edittextTo.getText().toString();
                    selected = true;
                    try {
                        Ymin = Long.parseLong(strMin);
                    } catch (Exception ignored) {
                        Ymin = Float.parseFloat(filter.min);
                    }
                    try {
                        Ymax = Long.parseLong(strMax);
                    } catch (Exception ignored) {
                        Ymax = Float.parseFloat(filter.max);
                    }
                } else if (filter.filter_type == 2) {
                    // Get selected
                    for (int i = 0; i < filter.list_of_values.size(); i++) {
                        // Only the first checked row counts; its index selects the pair from
                        // list_of_values.
                        if (((CategoryFiltersCompoundButtonAdapter) filter.adapter).isValueSelected(i)) {
                            selected = true;
                            Ymin = filter.list_of_values.get(i).get(0);
                            Ymax = filter.list_of_values.get(i).get(1);
                            break;
                        }
                    }
                } else
                    continue;
                // Nothing selected: reset to the full range
                if (!selected) {
                    // Only a list of preset ranges with no row checked reaches this point, because
                    // types 0 and 1 either set selected or skip the filter. The full range is then
                    // sent.
                    Ymin = Float.parseFloat(filter.min);
                    Ymax = Float.parseFloat(filter.max);
                }
                // Add
                if (!selectedFilters.containsKey(filter.type_lite))
                    selectedFilters.put(filter.type_lite, new HashMap<>());
                Map<String, String> currentFilters = selectedFilters.get(filter.type_lite);
                if (currentFilters == null)
                    continue;
                // A later slider filter with the same type_lite overwrites these two entries.
                currentFilters.put("0", String.valueOf(Ymin));
                currentFilters.put("1", String.valueOf(Ymax));
            }
        }
        // The result is set before finish so the caller receives it with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("jsonSelectedFilters", ToolsCore.jsonEncode(selectedFilters));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
