/*
 * Shows the products of one category, whose id and name come from the intent extras, and relies on
 * the ProductListOnDemand base for paging: requestFirstPage sends getAction() with the parameters
 * from getData(). On each response, processDescriptions updates the breadcrumb or title and the
 * filter button. Only on the first response does it also build the subcategory views and the
 * description button. Filters chosen in CategoryFiltersActivity come back as JSON through
 * onActivityResult, are kept in jsonSelectedFilters and go out with the next first-page request.
 * The text of the filter sign also serves as state: when it shows the cancel glyph, tapping the
 * button clears the filters instead of opening the filter screen.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.CategorySliderSmallAdapter;
import ir.torravel.prestashop.Adapters.SubcategoriesAdapter;
import ir.torravel.prestashop.Adapters.SubcategoryListAdapter;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.ExpandableCardView;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.MenuBuilderClass;
import ir.torravel.prestashop.Classes.ProductListOnDemand;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;
import java.util.Objects;

public class CategoryActivity extends ProductListOnDemand {
    /**
     * Request code for the filter screen, matched again in onActivityResult.
     */
    private static final int FILTERS = 1;

    //<editor-fold defaultstate="collapsed" desc="variables">

    private String id_category;
    private String name;
    /**
     * JSON returned by the filter screen; when it is null or empty, getData leaves out
     * selected_filters and the list is unfiltered.
     */
    private String jsonSelectedFilters;

    private ViewGroup filterButtonContainer;
    private TextView filterSignTextView;
    /**
     * Keeps the subcategory views and the info button from being added again when
     * processDescriptions runs for later responses.
     */
    private boolean descriptionsInitialized = false;
    /**
     * Converted to pixels once, when the field is initialised; used for the card margins.
     */
    private int eightDp = ToolsCore.dpToPx(8);
    /**
     * Holds the expandable subcategories card as an overlay, which openSubcategories and
     * closeSubcategories show and hide.
     */
    private ViewGroup topLayer;
    /**
     * Stays null until createSubcategoriesSwitch runs; openSubcategories and closeSubcategories
     * dereference it, so they are only reached from the expandable path.
     */
    private CardView buttonOpenSubcategories = null;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Lifecycle">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);
        // Must run before the layout is set up, because name is used for the toolbar or breadcrumb
        // title.
        getExtras();

        if (G.isCustomApp()) {
            setContentView(R.layout.common_product_list_custom);
            initViewsCustom(CustomActivityType.ProductList);
            initCustom();
        } else {
            if (G.getConfiguration().drawer_menu_in_product_list == ConfigurationCore.Configuration.DRAWER_MENU_ACTIVE) {
                setContentView(R.layout.common_product_list_drawer);
                MenuBuilderClass.buildMenu(this, false);
            } else
                setContentView(R.layout.common_product_list);
            LayoutBuilder.setToolbarTitle(this, name);
            initViews();
            init();
        }
        // Runs only after either branch has assigned the filter views, which processDescriptions
        // touches when the response arrives.
        requestFirstPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled filter screen leaves resultCode unchanged from OK, so the previous filters
        // and list stay as they are.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FILTERS:
                    jsonSelectedFilters = data.getStringExtra("jsonSelectedFilters");
                    requestFirstPage(); //filters changed, should start list from 0
                    break;
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Initialize">
    private void getExtras() {
        // Throws NullPointerException if the activity was started without extras, rather than
        // running with no category id.
        Bundle extras = Objects.requireNonNull(getIntent().getExtras());
        id_category = extras.getString("id_category");
        name = extras.getString("name");
    }

    private void initViews() {
        filterButtonContainer = findViewById(R.id.commonProductListActionsButtonFilterContainer);
        CustomButton buttonFilter = findViewById(R.id.commonProductListActionsButtonFilter);
        buttonFilter.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary).intValue());
        buttonFilter.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons).intValue());
        buttonFilter.setOnClickListener(v -> gotoCategoryFiltersActivity());
        filterSignTextView = findViewById(R.id.commonProductListLabelFilter);
        filterSignTextView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons).intValue());
        filterSignTextView.setVisibility(View.GONE);
        topLayer = findViewById(R.id.commonProductListTopLayer);
        // In the standard layout, whatever topLayer holds is removed, so only the expandable card
        // added later can appear in the overlay.
        topLayer.removeAllViews();
    }
    //<editor-fold defaultstate="collapsed" desc="Initialize Custom">
    @Override
    protected void initViewsCustom(CustomActivityType type) {
        super.initViewsCustom(type, name);
        int fg = ToolsCore.fromHtml(G.getConfiguration().custom_colors.product_list_fg);
        int fg2 = ToolsCore.fromHtml(G.getConfiguration().custom_colors.product_list_fg2);
        int separator = ToolsCore.fromHtml(G.getConfiguration().custom_colors.product_list_separator);
        String iconColor = G.getConfiguration().custom_colors.product_list_cf;

        filterButtonContainer = findViewById(R.id.commonProductListActionsFilterButton);
        filterButtonContainer.setOnClickListener(v -> gotoCategoryFiltersActivity());

        // The icon gets the raw color string from the configuration, while the texts below get
        // parsed int colors.
        ImageClass.loadCustomIcon("product_list_filter", filterButtonContainer.findViewById(R.id.commonProductListActionsFilterImageView), iconColor);
        TextView title = filterButtonContainer.findViewById(R.id.commonProductListActionsFilterTitle);
        title.setText(Tr.trans("Filter"));
        title.setTextColor(fg);
        TextView subtitle = filterButtonContainer.findViewById(R.id.commonProductListActionsFilterSubtitle);
        subtitle.setText(Tr.trans("Color, Type, Price"));
        subtitle.setTextColor(fg2);

        filterButtonContainer.findViewById(R.id.commonProductListActionsFilterSeparator).setBackgroundColor(separator);
        filterSignTextView = filterButtonContainer.findViewById(R.id.commonProductListActionsFilterSign);
        filterSignTextView.setTextColor(fg);
        filterSignTextView.setVisibility(View.GONE);
        topLayer = findViewById(R.id.commonProductListTopLayer);
    }
    //</editor-fold>
    //</editor-fold>

    @Override
    protected HashMap<String, String> getData() {
        // Becomes the request parameters for every page; id_category is always sent, even when the
        // extra was missing and it is null.
        HashMap<String, String> params = new HashMap<>();
        params.put("id_category", id_category);
        if (!ToolsCore.isNullOrEmpty(jsonSelectedFilters))
            params.put("selected_filters", jsonSelectedFilters);

        return params;
    }

    @Override
    protected void processDescriptions(ProductCore.GetProductListData data) {
        if (G.isCustomApp()) {
            if (G.getConfiguration().categories_l3_breadcrumb_draw_type == ConfigurationCore.BreadcrumbDrawTypes.WithBackground) {
                setBreadCrumbImage(data.path, false, true);
            } else if (G.getConfiguration().categories_l3_breadcrumb_draw_type == ConfigurationCore.BreadcrumbDrawTypes.WithFilter) {
                setBreadCrumbImage(data.path, true, false);
            } else {
                setBreadCrumbImage(data.path, false, false);
            }
        } else
            LayoutBuilder.setToolbarTitle(this, data.name);

        boolean filters = true;
        // Filters count as available only when the response has a filter block with a non-empty
        // filter list.
        if (data.filter_block == null || data.filter_block.filters == null || (data.filter_block.filters.size() == 0)) {
            filters = false;
        }

        boolean products = true;
        if (data.total == 0){
            products = false;
        }

        // Four outcomes: with no filters or no products and nothing selected, the button is
        // hidden. With nothing to filter but a selection active (for example a selection that gave
        // total 0), the button shows the cancel sign so the selection can be cleared. Otherwise
        // the button is shown, with no sign when nothing is selected and with the other sign when
        // a selection is active.
        if (!filters || !products) {
            if (ToolsCore.isNullOrEmpty(jsonSelectedFilters))
                setFilterStatus(false, null);
            else
                setFilterStatus(true, "\ue80d");
        } else {
            if (ToolsCore.isNullOrEmpty(jsonSelectedFilters))
                setFilterStatus(true, null);
            else
                setFilterStatus(true, "\ue804");
        }

        // The filter status above is refreshed on every response, but the code below runs only
        // once per activity instance.
        if (descriptionsInitialized)
            return;
        descriptionsInitialized = true;


        // A subcategory type that matches no case adds no views.
        if (data.subcategories != null && data.subcategories.categories != null && data.subcategories.categories.size() > 0)  {
            switch (data.subcategories.type) {
                case CategoryCore.SubcategoriesType.SLIDER_NO_IMAGE:
                    createSubcategoriesList(data);
                    break;
                case CategoryCore.SubcategoriesType.SLIDER_WITH_IMAGE:
                    createSubcategoriesSlider(data);
                    break;
                case CategoryCore.SubcategoriesType.DROP_DOWN_CLOSED:
                    createSubcategoriesExpandable(data, false);
                    break;
                case CategoryCore.SubcategoriesType.DROP_DOWN_OPENED:
                    createSubcategoriesExpandable(data, true);
                    break;
            }
        }

        // The null check covers layouts that have no info button, in which case the description is
        // simply not offered.
        if (!ToolsCore.isNullOrWhiteSpace(data.description)) {
            CustomButton buttonInfo = findViewById(R.id.commonProductListActionsButtonInfo);
            if (buttonInfo != null) {
                buttonInfo.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
                buttonInfo.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
                buttonInfo.setVisibility(View.VISIBLE);
                // The listener captures this response's data, so the page shows the name and
                // description HTML from the first response.
                buttonInfo.setOnClickListener(v -> gotoWebViewActivity(data.name, data.description));
            }
        }
    }

    /**
     * Builds a horizontal strip of subcategory names with server-given colors and padding,
     * inserted at index 0 so it sits above the other children of topContainer.
     */
    private void createSubcategoriesList(ProductCore.GetProductListData data) {
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(ToolsCore.dpToPx(4),0,ToolsCore.dpToPx(4),0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(0,0,0,0);
        recyclerView.setLayoutParams(params);
        int bgColor = ToolsCore.fromHtml(G.getConfiguration().colors.subcategories_bg).intValue();
        int fgColor = ToolsCore.fromHtml(G.getConfiguration().colors.subcategories_fg).intValue();
        // The padding arrives in dp and is converted to pixels before it reaches the adapter.
        int padding = ToolsCore.dpToPx(data.subcategories.padding);
        SubcategoryListAdapter adapter = new SubcategoryListAdapter(this, data.subcategories.categories, bgColor, fgColor, padding);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        topContainer.addView(recyclerView, 0);
    }

    private void createSubcategoriesSlider(ProductCore.GetProductListData data) {
        // The item count comes from the subcategory settings for the detected screen class; any
        // size that is neither Mobile nor Phablet uses the tablet value.
        int itemsInScreen;
        switch (ToolsCore.detectScreenSize(this)) {
            case Mobile:
                itemsInScreen = data.subcategories.items_in_mobile;
                break;
            case Phablet:
                itemsInScreen = data.subcategories.items_in_phablet;
                break;
            default:
                itemsInScreen = data.subcategories.items_in_tablet;
                break;
        }
        int containerWidth = topContainer.getWidth() - 0 - 0;

        // values above 20 are a width in dp, otherwise the number of items per screen
        int itemWidth;
        // For example, 25 gives a fixed width of 25dp in pixels, 3 with a 1080px container gives
        // 360px, and 0 is raised to 1 by Math.max so that an item takes the full width and there
        // is no division by zero.
        if (itemsInScreen > 20)
            itemWidth = ToolsCore.dpToPx(itemsInScreen);
        else
            itemWidth = containerWidth / Math.max(itemsInScreen, 1);

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setHasFixedSize(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(0,0,0,0);
        recyclerView.setLayoutParams(params);
        CategorySliderSmallAdapter adapter = new CategorySliderSmallAdapter(this, data.subcategories, itemWidth);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        topContainer.addView(recyclerView, 0);

    }

    /**
     * Builds two cards: a collapsed switch card in topContainer and, in the topLayer overlay, a
     * card holding the vertical subcategory list. Tapping the switch opens the overlay, and
     * tapping the card header or the overlay background closes it.
     */
    private void createSubcategoriesExpandable(ProductCore.GetProductListData data, boolean openedByDefault) {
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setHasFixedSize(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(params);
        SubcategoriesAdapter adapter = new SubcategoriesAdapter(this, data.subcategories.categories);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // Must come before the openSubcategories or closeSubcategories call at the end, because
        // both dereference buttonOpenSubcategories.
        createSubcategoriesSwitch(data.subcategories.name);

        CardView cardView = (CardView) getLayoutInflater().inflate(R.layout.expandable_card_view, topContainer, false);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(eightDp, eightDp, eightDp, eightDp);
        cardView.setLayoutParams(params);
        cardView.setVisibility(View.VISIBLE);

        ExpandableCardView expandableCardView = new ExpandableCardView(cardView);
        expandableCardView.init(data.subcategories.name, recyclerView, v -> closeSubcategories());
        // The inner card is always expanded; opening and closing act on topLayer visibility, not
        // on the card.
        expandableCardView.expand();
        topLayer.addView(cardView, 0);
        // A tap on the overlay outside the card closes it.
        topLayer.setOnClickListener(view -> closeSubcategories());

        if (openedByDefault)
            openSubcategories();
        else
            closeSubcategories();
    }

    private void createSubcategoriesSwitch(String title) {
        buttonOpenSubcategories = (CardView) getLayoutInflater().inflate(R.layout.expandable_card_view, topContainer, false);
        LinearLayout.LayoutParams paramsOpenCategories = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin is half of 8dp, so the switch sits closer to the content below it.
        paramsOpenCategories.setMargins(eightDp, eightDp, eightDp, eightDp / 2);
        buttonOpenSubcategories.setLayoutParams(paramsOpenCategories);
        buttonOpenSubcategories.setVisibility(View.VISIBLE);
        topContainer.addView(buttonOpenSubcategories, 0);
        // Passing null content leaves only the header, which acts as a button that opens the
        // overlay.
        new ExpandableCardView(buttonOpenSubcategories).init(title, null, v -> openSubcategories());

    }

    private void openSubcategories() {
        // INVISIBLE keeps the switch's space in the layout, so the views below it do not move
        // while the overlay is open.
        buttonOpenSubcategories.setVisibility(View.INVISIBLE);
        topLayer.setVisibility(View.VISIBLE);
    }

    private void closeSubcategories() {
        buttonOpenSubcategories.setVisibility(View.VISIBLE);
        topLayer.setVisibility(View.GONE);
    }

    private void setFilterStatus(boolean visible, String sign) {
        filterButtonContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        // A null sign hides the sign view; setText(null) then leaves it empty.
        filterSignTextView.setVisibility(sign == null ? View.GONE : View.VISIBLE);
        filterSignTextView.setText(sign);
    }

    private void gotoCategoryFiltersActivity() {
        //the cancel sign clears the selected filters, otherwise the filters screen is opened
        if (filterSignTextView.getText().equals("\ue80d")) {
            jsonSelectedFilters = null;
            requestFirstPage();
        } else {
            // The filter block goes to the filter screen through a static field, not through the
            // intent.
            CategoryFiltersActivity.filterBlock = getFilterBlock();
            Intent intent = new Intent(this, CategoryFiltersActivity.class);
            startActivityForResult(intent, FILTERS);
        }
    }

    private void gotoWebViewActivity(String title, String html) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("html", html);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    protected String getAction() {
        // Given to the base class as the request action for every page of this list.
        return "get_products_by_category";
    }
}
