/*
 * Shows a search box whose submitted query is saved to the cookie as last_search and opened in
 * SearchResultActivity. search_style picks one of two box layouts and hides the other. When
 * instant_search_limit is above 0, a text watcher debounces typing. Each change cancels the
 * pending instantSearch runnable, and text of at least search_min_len characters reposts it delay
 * ms later. The runnable sends an instant "search" request without a dialog, and
 * requestCompletedSearch hides the loading image and hands the products to the adapter.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.InstantSearchAdapter;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.GraphicHelper;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends RequestSupportActivity {
    private EditText textBoxQuery;
    private ImageView loadingImageView;

    private InstantSearchAdapter adapter;

    /**
     * Debounce interval in milliseconds between the last edit and the instant search.
     */
    long delay = 500;
    /**
     * Time of the most recent qualifying edit, set in afterTextChanged and read by instantSearch.
     */
    long last_text_edit = 0;
    Handler handler = new Handler();

    private final Runnable instantSearch = new Runnable() {
        @Override
        public void run() {
            // With delay at 500 the threshold is last_text_edit plus 0, so for an edit at t=1000
            // posted to run at t=1500 the check 1500 > 1000 passes. Changing delay moves the
            // threshold by delay minus 500.
            if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                HashMap<String, String> params = new HashMap<>();
                params.put("search_query", textBoxQuery.getText().toString());
                params.put("instant", "1");

                activeToken = NetworkClass.sendRequestSimpleNoDialog(SearchActivity.this, "search", params);

                // The adapter receives null and the loading image appears until
                // requestCompletedSearch runs.
                adapter.update(null);
                loadingImageView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutBuilder.setLayoutDirection(this);

        setContentView(R.layout.activity_search);
        LayoutBuilder.setToolbarTitle(this, Tr.trans("Search"));

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The box regains focus and the soft keyboard is requested on every resume, not just on
        // first creation.
        Window window = getWindow();
        if (window != null) {
            textBoxQuery.requestFocus();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void initViews() {
        CustomButton buttonSearch;

        // Style 2 uses the second container and a transparent button. Any other value uses the
        // first container, and only style 1 also makes the edit text transparent. The button text
        // colour is set from search_button_fg in both cases.
        if (G.getConfiguration().search_style == 2) {
            findViewById(R.id.activitySearchStyle1InnerContainer).setVisibility(View.GONE);

            textBoxQuery = findViewById(R.id.activitySearchStyle2EditText);

            buttonSearch = findViewById(R.id.activitySearchStyle2Button);
            buttonSearch.setBackgroundColor(Color.TRANSPARENT);
        } else {
            findViewById(R.id.activitySearchStyle2InnerContainer).setVisibility(View.GONE);

            textBoxQuery = findViewById(R.id.activitySearchStyle1EditText);

            if (G.getConfiguration().search_style == 1) {
                textBoxQuery.setBackgroundColor(Color.TRANSPARENT);
            }

            buttonSearch = findViewById(R.id.activitySearchStyle1Button);
            buttonSearch.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.search_button_bg));
        }

        buttonSearch.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.search_button_fg));
        buttonSearch.setOnClickListener(view -> search());

        textBoxQuery.setHint(Tr.trans("Search"));

        // Only the IME search action is consumed; returning false for other actions leaves their
        // default handling in place.
        textBoxQuery.setOnEditorActionListener((view, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });

        // adapter and loadingImageView are assigned only inside this branch, and the instantSearch
        // runnable, posted only from this watcher, is the only sender of the "search" request
        // whose response uses them.
        if (G.getConfiguration().instant_search_limit > 0) {
            textBoxQuery.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every change cancels the pending run, so a burst of typing triggers a single
                    // search after the last edit.
                    handler.removeCallbacks(instantSearch);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Text shorter than search_min_len schedules nothing, so deleting below the
                    // minimum simply leaves the search cancelled.
                    if (s.length() >= G.getConfiguration().search_min_len) {
                        last_text_edit = System.currentTimeMillis();
                        handler.postDelayed(instantSearch, delay);
                    }
                }
            });

            RecyclerView recyclerView = findViewById(R.id.activitySearchRecyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

            adapter = new InstantSearchAdapter(this);
            recyclerView.setAdapter(adapter);

            loadingImageView = findViewById(R.id.activitySearchLoadingImageView);
        }

        ViewGroup topContainer = findViewById(R.id.activitySearchTopContainer);

        // The top container gets a white background wrapped in a shadow drawable.
        topContainer.setBackground(GraphicHelper.createShadows(GraphicHelper.createBackground(Color.WHITE, 0), 0x88000000, 8, 0, 1, 2, 0, 2, true));
    }

    private void setQuery(String query) {
        // The query is written to the persisted cookie immediately, before the results screen
        // opens.
        G.getCookie().user_preferences.last_search = query;
        G.getCookie().write();
    }

    private void search() {
        String query = textBoxQuery.getText().toString();

        // A blank or whitespace-only query refocuses the box and is neither saved nor searched.
        if (ToolsCore.isNullOrWhiteSpace(query)) {
            textBoxQuery.requestFocus();
            return;
        }

        setQuery(query);

        Intent intent = new Intent(this, SearchResultActivity.class);
        intent.putExtra("query", query);
        startActivity(intent);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        if (!super.requestCompleted(success, token, action, response)) {
            return false;
        }

        if (action.equals("search")) {
            requestCompletedSearch(response);
        }

        return true;
    }

    private void requestCompletedSearch(String responseText) {
        // The loading image is hidden first, whatever the outcome of the response.
        loadingImageView.setVisibility(View.GONE);

        ProductCore.GetProductListResponse response = ToolsCore.jsonDecode(responseText, ProductCore.GetProductListResponse.class);

        ArrayList<ProductCore.ProductItem> products = null;

        if (response == null) {
            ToolsCore.operationFailed();
        } else {
            // Only an undecodable response reports a failure. A decoded response without data or
            // layout leaves products null, so the adapter is again given null.
            if (response.data != null && response.data.layout != null) {
                products = response.data.layout.products;
            }
        }

        adapter.update(products);
    }
}
