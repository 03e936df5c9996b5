/*
 * Shows a server-paged product list that loads further pages as the user scrolls.
 * sendRequestToServer posts the page number, the sort key saved in the cookie and extra parameters
 * from getData under the action from getAction. requestCompleted decodes the reply, stores the
 * total and the filter block, and appendProducts either builds the RecyclerView and adapter on the
 * first non-empty page or appends to the existing adapter. The busy flag allows one request at a
 * time, firstPagePending holds back a sort change that arrives mid-request, and lastNetworkError
 * spaces out retries. The sort spinner and the grid/list switch both save user preferences to the
 * cookie, which later requests and layouts read back.
 */
package ir.torravel.prestashop.Classes;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.ProductListAdapterCustom;
import ir.torravel.prestashop.Adapters.ProductListAdapterNormal;
import ir.torravel.prestashop.CoreClasses.BottomRibbonCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.EnumClasses.ScreenSizes;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Interfaces.IProductListAdapter;
import ir.torravel.prestashop.Modules.Blocklayered;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;
import java.util.Map;

public class ProductListOnDemand extends ProductSupportActivity {
    protected ViewGroup topContainer;
    private ViewGroup container;
    private View sortButton;
    private View switchButton;
    private RecyclerView productList;

    private TextView emptyWarning;
    /**
     * Maps a spinner position to its sort key, filled in the same order the spinner adapter
     * receives labels.
     */
    private SparseArray<String> mapSortOptions = new SparseArray<>();
    private Spinner spinnerSort;
    /**
     * Filter block from the latest successful response; null until one arrives.
     */
    private Blocklayered.FilterBlock filterBlock = null;
    /**
     * True while the extra 50dp bottom spacing is applied, so increaseSpacingBottom and
     * decreaseSpacingBottom stay paired and the spacing never accumulates.
     */
    private boolean increased = false;
    /**
     * Becomes true once a page with products has been appended. Scroll paging and sort-driven
     * reloads wait for it, and requestFirstPage clears it.
     */
    private boolean success = false;
    /**
     * True from the moment a request is sent until endRequest runs, so only one product request is
     * ever in flight.
     */
    private boolean busy = false;
    /**
     * Set when a sort change arrives while a request is in flight; page 1 is requested once it ends.
     */
    private boolean firstPagePending = false;
    /**
     * Next page to request; appendProducts raises it only after a page that contains products.
     */
    private int page = 1;
    /**
     * Product total reported by the server; paging stops once the adapter holds this many items.
     */
    private int total = 0;
    /**
     * Adapter position at the top of the list view when the user last left it, or -1 before any
     * switch.
     */
    private int linearPosition = -1;
    /**
     * Adapter position at the top of the grid view when the user last left it, or -1 before any
     * switch.
     */
    private int gridPosition = -1;
    private ScreenSizes screenSize;
    /**
     * Span counts are set in performGrid, so they are 0 until the first page arrives; the switch
     * button does nothing before that because the adapter is still null.
     */
    private int gridSpanCount;
    private int listSpanCount;
    /**
     * Time in milliseconds of the last request that could not be sent; sendRequestToServer refuses
     * to send within 1000 ms of it.
     */
    private long lastNetworkError = 0;

    /**
     * Created once in performGrid and always one of the two adapters that implement
     * IProductListAdapter, which is why it is cast to that interface elsewhere.
     */
    private RecyclerView.Adapter productListAdapter = null;

    /**
     * Wires up the standard layout: styled header buttons, cart icon, screen-size detection, sort
     * spinner, empty label and bottom ribbon.
     */
    protected void init() {
        topContainer = findViewById(R.id.commonProductListTopContainer);
        container = findViewById(R.id.commonProductListProductsContainer);
        progressBar = findViewById(R.id.commonProgressBar);
        spinnerSort = findViewById(R.id.commonProductListSpinnerSort);
        emptyWarning = findViewById(R.id.commonProductListEmptyWarning);
        sortButton = findViewById(R.id.commonProductListActionsButtonSort);
        // The sort button here must be a CustomButton, because the next lines cast it
        // unconditionally.
        sortButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        ((CustomButton) sortButton).setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        ((CustomButton) sortButton).setText(null, "\uf15d");
        switchButton = findViewById(R.id.commonProductListActionsButtonSwitchView);
        // The view switch button is optional in the layout, so all of its setup is skipped when it
        // is absent.
        if (switchButton != null) {
            switchButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
            ((CustomButton) switchButton).setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
            int userViewType = detectUserViewType();
            // The starting glyph follows the same rule as updateSwitchButtonIcon, so the icon
            // stays consistent after later toggles.
            if (userViewType == IProductListAdapter.VIEW_TYPE_GRID) {
                ((CustomButton) switchButton).setText(null, "\ue811");
            } else {
                ((CustomButton) switchButton).setText(null, "\ue810");
            }
            initLayoutSwitcherButton();
        }
        initCartIconInHeader();
        initScrollView();
        initSortOptions();
        // The empty-warning label is also optional here, whereas initCustom styles it
        // unconditionally.
        if (emptyWarning != null)
            initEmptyWarningLabel();
        BottomRibbonCore.initBottomRibbon(this, "product-list");
    }

    /**
     * Wires up the custom-app layout with image icons and custom_colors. Unlike init, it schedules
     * no screen-size detection, cart icon or bottom ribbon.
     */
    protected void initCustom() {
        topContainer = findViewById(R.id.commonProductListTopContainer);
        // Top padding is two action-bar heights plus 16dp.
        topContainer.setPadding(0, (2 * LayoutBuilder.getActionBarSize()) + ToolsCore.dpToPx(16), 0, 0);
        container = findViewById(R.id.commonProductListProductsContainer);
        progressBar = findViewById(R.id.commonProgressBar);
        int fgParam = ToolsCore.fromHtml(G.getConfiguration().custom_colors.product_list_fg);
        int fg2Param = ToolsCore.fromHtml(G.getConfiguration().custom_colors.product_list_fg2);
        int separatorParam = ToolsCore.fromHtml(G.getConfiguration().custom_colors.product_list_separator);
        String strCF = G.getConfiguration().custom_colors.product_list_cf;
        sortButton = findViewById(R.id.commonProductListActionsSortButton);
        ImageView iconImageView = sortButton.findViewById(R.id.commonProductListActionsSortImageView);
        ImageClass.loadCustomIcon("product_list_sort", iconImageView, strCF);
        TextView title = sortButton.findViewById(R.id.commonProductListActionsSortTitle);
        title.setText(Tr.trans("Sort"));
        title.setTextColor(fgParam);
        TextView subtitle = sortButton.findViewById(R.id.commonProductListActionsSortSubtitle);
        subtitle.setTextColor(fg2Param);
        View separator = sortButton.findViewById(R.id.commonProductListActionsSortSeparator);
        separator.setBackgroundColor(separatorParam);
        switchButton = findViewById(R.id.commonProductListActionsButtonSwitchView);
        if (switchButton != null) {
            int userViewType = detectUserViewType();
            if (userViewType == IProductListAdapter.VIEW_TYPE_GRID) {
                ImageClass.loadCustomIcon("product_list_list", (ImageView) switchButton, strCF);
            } else {
                ImageClass.loadCustomIcon("product_list_grid", (ImageView) switchButton, strCF);
            }
            initLayoutSwitcherButton();
        }
        spinnerSort = findViewById(R.id.commonProductListSpinnerSort);
        initSortOptions();
        emptyWarning = findViewById(R.id.commonProductListEmptyWarning);
        initEmptyWarningLabel();
    }

    private void initScrollView() {
        // Posted so that detection runs after the container has been attached; performGrid detects
        // the size itself if this has not run yet.
        container.post(() -> screenSize = ToolsCore.detectScreenSize(ProductListOnDemand.this));
    }

    private void initSortOptions() {
        // The spinner only opens once a list and adapter exist, that is, after the first non-empty
        // page.
        sortButton.setOnClickListener(v -> {
            if (productList != null) {
                if (productListAdapter == null)
                    return;
                spinnerSort.performClick();
            }
        });
        // With no sort options configured, the button is hidden and the spinner never gets an
        // adapter or listener, so sortOptionChanged is never triggered.
        if ((G.getConfiguration().product_sort_options == null) || (G.getConfiguration().product_sort_options.size() == 0)) {
            hideSortButton();
            return;
        }
        showSortButton();
        ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this);
        int selectedIndex = 0;
        int i = 0;
        // Labels are added in the order given by product_sort_orders, while product_sort_options
        // maps each key to its label. j and i always advance together, so mapSortOptions keys
        // equal spinner positions.
        for (int j = 0; j < G.getConfiguration().product_sort_options.size(); j++) {
            String key = G.getConfiguration().product_sort_orders.get(j);
            adapter.add(G.getConfiguration().product_sort_options.get(key));
            mapSortOptions.put(i, key);
            // Preselects the saved sort key from the cookie; if none matches, the first entry
            // stays selected.
            if ((key != null) && key.equals(G.getCookie().user_preferences.sort_option)) {
                selectedIndex = i;
            }
            i++;
        }
        spinnerSort.setAdapter(adapter);
        spinnerSort.setSelection(selectedIndex);
        // Both callbacks only save the choice and reload. Any selection callback that fires before
        // the first response sends nothing, because total is still 0.
        spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                sortOptionChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                sortOptionChanged();
            }
        });
    }

    private void hideSortButton() {
        sortButton.setVisibility(View.GONE);
    }

    private void showSortButton() {
        sortButton.setVisibility(View.VISIBLE);
        updateSortButton();
    }

    /**
     * Only the custom layout has a subtitle, and it shows the label of the saved sort key. It is
     * cleared first, so it stays empty if no key matches.
     */
    private void updateSortButton() {
        if (!G.isCustomApp())
            return;
        TextView subtitle = sortButton.findViewById(R.id.commonProductListActionsSortSubtitle);
        subtitle.setText(null);
        for (int i = 0; i < G.getConfiguration().product_sort_options.size(); i++) {
            String key = G.getConfiguration().product_sort_orders.get(i);
            if ((key != null) && key.equals(G.getCookie().user_preferences.sort_option)) {
                subtitle.setText(G.getConfiguration().product_sort_options.get(key));
                break;
            }
        }
    }

    /**
     * Returns the view type to use for the adapter, the span count and the switch icon.
     */
    private int detectUserViewType() {
        // User preference first, then the configured default, then view type 2
        int result = G.getCookie().user_preferences.product_list_view_type;
        if (result == IProductListAdapter.VIEW_TYPE_UNSPECIFIED) {
            result = G.getConfiguration().default_view_type;
            if (result == IProductListAdapter.VIEW_TYPE_UNSPECIFIED) {
                result = IProductListAdapter.VIEW_TYPE_GRID;
            }
        }
        return result;
    }

    /**
     * The icon names the view the button switches to: in list mode the image variant loads
     * "product_list_grid", otherwise "product_list_list".
     */
    private void updateSwitchButtonIcon(int userViewType) {
        String icon;
        if (switchButton instanceof CustomButton) {
            if (userViewType == IProductListAdapter.VIEW_TYPE_LIST)
                icon = "\ue810";
            else
                icon = "\ue811";
            ((CustomButton) switchButton).setText(null, icon);
        } else {
            String name;
            if (userViewType == IProductListAdapter.VIEW_TYPE_LIST)
                name = "product_list_grid";
            else
                name = "product_list_list";
            ImageClass.loadCustomIcon(name, (ImageView) switchButton, G.getConfiguration().custom_colors.product_list_cf);
        }
    }

    /**
     * Toggles the adapter's view type, saves it in the cookie and swaps in a GridLayoutManager
     * with the other span count. Both modes use a grid layout manager; list mode just uses
     * listSpanCount. It also tries to keep the same products on screen across the switch.
     */
    private void initLayoutSwitcherButton() {
        switchButton.setOnClickListener(v -> {
            if (productList == null)
                return;
            if (productListAdapter == null)
                return;
            int scrollPosition;
            RecyclerView.LayoutManager layoutManager = productList.getLayoutManager();
            scrollPosition = linearPosition;
            int count = productListAdapter.getItemCount();
            int userViewType;
            // The adapter decides the new type, and the returned value is what gets persisted and
            // used for layout.
            userViewType = ((IProductListAdapter) productListAdapter).toggleItemViewType();
            G.getCookie().user_preferences.product_list_view_type = userViewType;
            G.getCookie().write();
            updateSwitchButtonIcon(userViewType);
            if (userViewType == IProductListAdapter.VIEW_TYPE_LIST) {
                if (layoutManager != null) {
                    // Records where the grid stood before leaving it. If no item is fully visible
                    // (-1), it takes the first partly visible item and steps one forward unless
                    // that is already the last item.
                    int firstCompletelyVisibleItem = ((GridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                    gridPosition = firstCompletelyVisibleItem;
                    if (gridPosition == -1) {
                        int firstVisibleItem;
                        firstVisibleItem = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                        gridPosition = firstVisibleItem;
                        if (gridPosition < (count - 1)) {
                            gridPosition++;
                        }
                    }
                }
                scrollPosition = gridPosition;
                layoutManager = new GridLayoutManager(this, listSpanCount);
                // If the remembered list position falls within the same grid row that was on top,
                // the exact list item is restored instead. Example: with gridSpanCount 3, list at
                // item 7 and the grid's top row starting at 6, 7 - 6 = 1 is below 3, so the list
                // returns to 7.
                if ((linearPosition > -1) && ((linearPosition - scrollPosition) > 0) && ((linearPosition - scrollPosition) < gridSpanCount)) {
                    scrollPosition = linearPosition;
                }
            } else {
                if (layoutManager != null) {
                    // Same capture as above, but for the list position before entering the grid.
                    int firstCompletelyVisibleItem = ((GridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                    linearPosition = firstCompletelyVisibleItem;
                    if (linearPosition == -1) {
                        int firstVisibleItem;
                        firstVisibleItem = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                        linearPosition = firstVisibleItem;
                        if (linearPosition < (count - 1)) {
                            linearPosition++;
                        }
                    }
                }
                scrollPosition = linearPosition;
                layoutManager = new GridLayoutManager(this, gridSpanCount);
            }
            productList.setLayoutManager(layoutManager);
            // Rebinding every item is needed because the view type of every row changed with the
            // toggle.
            productListAdapter.notifyDataSetChanged();
            layoutManager.scrollToPosition(scrollPosition);
        });
    }

    private void initEmptyWarningLabel() {
        emptyWarning.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_fg));
        emptyWarning.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.warning_bg));
        emptyWarning.setVisibility(View.GONE);
    }

    /**
     * Saves the selected sort key and reloads from page 1. With 0 or 1 products, a new order would
     * show nothing different, so no request is made.
     */
    private void sortOptionChanged() {
        if (spinnerSort == null)
            return;
        int index = spinnerSort.getSelectedItemPosition();
        // indexOfKey returns a negative value when the position has no mapped key, for example
        // when the spinner reports no selection.
        if (mapSortOptions.indexOfKey(index) > -1) {
            CookieCore.Cookie cookie = G.getCookie();
            cookie.user_preferences.sort_option = mapSortOptions.get(index);
            cookie.write();
            updateSortButton();
        }
        if (total > 1)
            requestFirstPageIfSuccess();
    }

    /**
     * Entry point for a fresh load. Clearing success pauses scroll paging until page 1 returns,
     * and the send still obeys the busy and one-second guards.
     */
    protected void requestFirstPage() {
        success = false;
        page = 1;
        sendRequestToServer();
    }

    /**
     * Does nothing before the first successful load. While a request runs, it only sets
     * firstPagePending, and endRequest replays it afterwards.
     */
    private void requestFirstPageIfSuccess() {
        if (success) {
            if (busy) {
                firstPagePending = true;
                return;
            }
            page = 1;
            sendRequestToServer();
        }
    }

    private void sendRequestToServer() {
        if (busy)
            return;
        // Within one second of a failed send, further calls return silently. This keeps the
        // repeatedly fired scroll listener from retrying on every scroll event.
        if ((System.currentTimeMillis() - lastNetworkError) < 1000)
            return;
        busy = true;
        HashMap<String, String> data = new HashMap<>();
        data.put("p", String.valueOf(page));
        // The order parameter is only sent when this layout has a sort spinner and a key has been
        // saved.
        if ((spinnerSort != null) && (G.getCookie().user_preferences.sort_option != null))
            data.put("order", G.getCookie().user_preferences.sort_option);
        HashMap<String, String> additionalData;
        additionalData = getData();
        // Subclass parameters are merged last, so a key they share with "p" or "order" replaces
        // the value set above.
        if (additionalData != null) {
            if (additionalData.size() > 0) {
                for (Map.Entry<String, String> entry : additionalData.entrySet()) {
                    data.put(entry.getKey(), entry.getValue());
                }
            }
        }
        activeToken = NetworkClass.sendRequestSimpleNoDialog(this, getAction(), data);
        // A null token means nothing was sent. On page 1 there is nothing to show, so the activity
        // closes; on later pages busy is released and the failure time is recorded to throttle
        // retries.
        if (activeToken == null) {
            if (page == 1)
                finish();
            else {
                busy = false;
                lastNetworkError = System.currentTimeMillis();
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // Adds 50dp below the last row while the request is pending; requestCompleted removes
            // it for this action.
            increaseSpacingBottom();
        }
    }

    /**
     * Page 1 replaces the adapter contents, which is what makes a sort change start over. An empty
     * page leaves page and success untouched, so a later page is never requested after it.
     */
    private void appendProducts(ProductCore.GetProductListData data) {
        if (page == 1) {
            if (productListAdapter != null)
                ((IProductListAdapter) productListAdapter).clear();
        }
        if ((data.layout == null) || (data.layout.products == null) || (data.layout.products.size() == 0)) {
            // Only an empty first page shows the server message and clears the toolbar subtitle;
            // an empty later page is ignored.
            if (page == 1) {
                if (emptyWarning != null) {
                    emptyWarning.setText(data.message);
                    emptyWarning.setVisibility(View.VISIBLE);
                }
                requestListCompleted(0, data.message);
            }
            return;
        }
        if (emptyWarning != null)
            emptyWarning.setVisibility(View.GONE);
        success = true;
        // Raising page before performGrid means the scroll listener's next request asks for the
        // following page. Example: page 1 arrives, page becomes 2.
        page++;
        requestListCompleted(data.layout.products.size(), data.message);
        performGrid(data);
    }

    /**
     * Picks the span count for the current preferred view type; grid and list counts come from
     * performGrid.
     */
    private int getSpanCount() {
        int type = detectUserViewType();
        if (type == IProductListAdapter.VIEW_TYPE_GRID) {
            return gridSpanCount;
        } else {
            return listSpanCount;
        }
    }

    /**
     * Appends to the existing adapter, or on the first non-empty page builds the RecyclerView,
     * adapter, decoration, layout manager and paging listener and adds them to the container.
     */
    private void performGrid(ProductCore.GetProductListData data) {
        LayoutCore.Layout layout = data.layout;
        if (productListAdapter != null) {
            ((IProductListAdapter) productListAdapter).append(layout.products);
            return;
        }
        // Covers the case where the posted detection from initScrollView has not run yet, and the
        // initCustom path, which never schedules it.
        if (screenSize == null)
            screenSize = ToolsCore.detectScreenSize(this);
        int gridItemHeight;
        int listItemHeight;
        // The layout supplies separate span counts and item heights for mobile, phablet and larger
        // screens; any other size uses the tablet values.
        switch (screenSize) {
            case Mobile:
                gridSpanCount = layout.product_grid_items_in_mobile;
                listSpanCount = layout.product_list_items_in_mobile;
                gridItemHeight = layout.product_grid_height_in_mobile;
                listItemHeight = layout.product_list_height_in_mobile;
                break;
            case Phablet:
                gridSpanCount = layout.product_grid_items_in_phablet;
                listSpanCount = layout.product_list_items_in_phablet;
                gridItemHeight = layout.product_grid_height_in_phablet;
                listItemHeight = layout.product_list_height_in_phablet;
                break;
            default:
                gridSpanCount = layout.product_grid_items_in_tablet;
                listSpanCount = layout.product_list_items_in_tablet;
                gridItemHeight = layout.product_grid_height_in_tablet;
                listItemHeight = layout.product_list_height_in_tablet;
        }
        // GridLayoutManager rejects span counts below 1, so a missing or zero count from the
        // layout becomes 1.
        if (gridSpanCount < 1)
            gridSpanCount = 1;
        if (listSpanCount < 1)
            listSpanCount = 1;
        int userViewType = detectUserViewType();
        int totalPadding = ToolsCore.dpToPx(4);
        productList = new RecyclerView(this);
        if (G.isCustomApp()) {
            // Item heights of 0 or less fall back to 250dp before conversion to pixels.
            productListAdapter = new ProductListAdapterCustom(this, layout,
                    ToolsCore.dpToPx(gridItemHeight > 0 ? gridItemHeight : 250),
                    ToolsCore.dpToPx(listItemHeight > 0 ? listItemHeight : 250),
                    userViewType);
        } else {
            productListAdapter = new ProductListAdapterNormal(this, layout,
                    ToolsCore.dpToPx(gridItemHeight > 0 ? gridItemHeight : 250),
                    ToolsCore.dpToPx(listItemHeight > 0 ? listItemHeight : 250),
                    userViewType);
        }
        // This must be the first and only decoration, because increaseSpacingBottom and
        // decreaseSpacingBottom fetch it at index 0.
        addItemDecoration();
        productList.setHasFixedSize(true);
        productList.setAdapter(productListAdapter);
        productList.setClipToPadding(false);
        productList.setPadding(totalPadding, totalPadding, totalPadding, totalPadding);
        updateSwitchButtonIcon(userViewType);
        GridLayoutManager layoutManager = new GridLayoutManager(this, getSpanCount(), GridLayoutManager.VERTICAL, false);
        productList.setLayoutManager(layoutManager);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        productList.setLayoutParams(layoutParams);
        productList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager;
                layoutManager = recyclerView.getLayoutManager();
                if (layoutManager == null)
                    return;
                // This is the last adapter index, not a count, so the test below fires when the
                // final item becomes visible.
                int totalItemCount = productListAdapter.getItemCount() - 1;
                int lastVisibleItemPosition;
                lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                // Loads the next page only when idle, after a successful load, and while fewer
                // items than the server total are shown. Example: total 45 and 20 loaded means
                // index 19 visible triggers a request for page 2.
                if ((lastVisibleItemPosition == totalItemCount) && (!busy) && success && (productListAdapter.getItemCount() < total))
                    sendRequestToServer();
            }
        });
        container.addView(productList);
    }

    private void addItemDecoration() {
        // Gives the decoration the span count for each view type so it can space items in either
        // mode.
        SparseIntArray viewTypes = new SparseIntArray();
        viewTypes.put(IProductListAdapter.VIEW_TYPE_GRID, gridSpanCount);
        viewTypes.put(IProductListAdapter.VIEW_TYPE_LIST, listSpanCount);
        int bottomSpacing = 0;
        if (G.isCustomApp()) {
            // The custom app adds its footer height as bottom spacing so the last row is not
            // covered by the footer.
            bottomSpacing = (int) getResources().getDimension(R.dimen.custom_app_footer_height);
        }
        RecyclerView.ItemDecoration itemDecoration = new MyItemDecoration(viewTypes, 0, bottomSpacing);
        productList.addItemDecoration(itemDecoration);
        productList.invalidateItemDecorations();
    }

    /**
     * Before the list exists, for example during the first request, nothing is added and increased
     * stays false, so the matching decrease is skipped too.
     */
    private void increaseSpacingBottom() {
        if ((productList != null) && !increased) {
            ((MyItemDecoration) productList.getItemDecorationAt(0)).increaseSpacingBottom(ToolsCore.dpToPx(50));
            productList.invalidateItemDecorations();
            increased = true;
        }
    }

    private void decreaseSpacingBottom() {
        if ((productList != null) && increased) {
            ((MyItemDecoration) productList.getItemDecorationAt(0)).decreaseSpacingBottom(ToolsCore.dpToPx(50));
            productList.invalidateItemDecorations();
            increased = false;
        }
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        if (action.equals(getAction())) {
            progressBar.setVisibility(View.GONE);
            decreaseSpacingBottom();
        }
        boolean result = super.requestCompleted(success, token, action, response);
        // When the base class rejects the response, busy is still cleared so paging and queued
        // sort reloads are not stuck.
        if (!result) {
            endRequest();
            return false;
        }
        if (action.equals(getAction())) {
            ProductCore.GetProductListResponse productListResponse = ToolsCore.jsonDecode(response, ProductCore.GetProductListResponse.class);
            // The payload is checked in turn: undecodable, top-level errors, missing data, then
            // data-level errors. Only a clean payload reaches the list.
            if (productListResponse == null)
                ToolsCore.operationFailed();
            else if (productListResponse.hasError)
                ToolsCore.displayErrors(this, productListResponse.errors);
            else if (productListResponse.data == null)
                ToolsCore.operationFailed();
            else if (productListResponse.data.hasError)
                ToolsCore.displayErrors(this, productListResponse.data.errors);
            else {
                if (page == 1) {
                    // no_sort is only honoured on the first page, where it hides the sort button
                    // for the whole list.
                    if (productListResponse.data.no_sort == 1)
                        sortButton.setVisibility(View.GONE);
                    processDescriptions(productListResponse.data);
                }
                total = productListResponse.data.total;
                filterBlock = productListResponse.data.filter_block;
                appendProducts(productListResponse.data);
            }
            // Also runs after an error response, so one bad page does not leave busy set.
            endRequest();
        }
        return true;
    }

    /**
     * Clears busy, then sends the first page that a sort change asked for while the request ran.
     */
    private void endRequest() {
        busy = false;
        if (firstPagePending) {
            firstPagePending = false;
            requestFirstPageIfSuccess();
        }
    }

    /**
     * A non-empty page shows the server message as the toolbar subtitle; an empty result clears
     * it.
     */
    private void requestListCompleted(int count, String message) {
        if (count == 0) {
            LayoutBuilder.setToolbarSubtitle(this, "");
        } else {
            LayoutBuilder.setToolbarSubtitle(this, message);
        }
    }

    /**
     * Hook called with the first page's data only; it does nothing here.
     */
    protected void processDescriptions(ProductCore.GetProductListData data) {

    }

    protected Blocklayered.FilterBlock getFilterBlock() {
        return filterBlock;
    }

    /**
     * Returns null here. Whatever it returns is sent as the request action, and requestCompleted
     * matches responses against it.
     */
    protected String getAction() {
        return null;
    }

    /**
     * Extra request parameters merged into each page request; null here means none are added.
     */
    protected HashMap<String, String> getData() {
        return null;
    }

}
