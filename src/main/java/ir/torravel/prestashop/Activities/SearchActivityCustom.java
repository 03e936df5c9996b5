/*
 * Presents a full-screen search overlay: a rounded search box, a go button and a list of up to
 * five past queries taken from the cookie. Tapping the outer container closes the screen. The
 * keyboard search action and the go button both call search(null), which reads the box. History is
 * a map from query text to a use count. addToHistory bumps the count, writes the cookie and
 * refreshes the list, while getRecentSearchItems orders queries by count.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.RecentSearchAdapter;
import ir.torravel.prestashop.Classes.GraphicHelper;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivityCustom extends RequestSupportActivity {
    /**
     * A 25dp corner radius shared by the search box and history list backgrounds.
     */
    private final int radius = ToolsCore.dpToPx(25);
    private RecentSearchAdapter adapter;
    private RecyclerView recyclerView;
    private EditText queryEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutBuilder.setStatusBarColor(this, null);
        LayoutBuilder.setLayoutDirection(this);

        setContentView(R.layout.activity_search_custom);

        ViewGroup container = findViewById(R.id.activitySearchCustomContainer);
        container.setOnClickListener(view -> finish());

        initBackground();
        initSearchBox();
        initGoButton();
        initHistory();
    }

    private void initBackground() {
        ViewGroup backgroundView = findViewById(R.id.activitySearchCustomBackgroundView);

        int heightPx = ToolsCore.dpToPx(25);

        GradientDrawable background = GraphicHelper.createBackground(
                ToolsCore.fromHtml(G.getConfiguration().colors.primary),
                heightPx
        );

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{background});
        // The negative top inset extends the drawable twice the 25dp radius above the view, so its
        // top rounded corners lie outside the view's area.
        layerDrawable.setLayerInset(0, 0, -heightPx * 2, 0, 0);
        backgroundView.setBackground(layerDrawable);
    }

    private void initSearchBox() {
        queryEditText = findViewById(R.id.activitySearchCustomQueryEditText);
        queryEditText.setHint(G.getConfiguration().h_search_in_header_text);
        queryEditText.setHintTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.h_search_in_header_fg));

        GradientDrawable editTextDrawable = GraphicHelper.createBackground(Color.WHITE, radius);
        queryEditText.setBackground(GraphicHelper.createShadows(editTextDrawable, 0x66000000, 6, radius, 1, 2, 4, 4, true));

        queryEditText.setOnEditorActionListener((view, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(null);
                return true;
            }

            return false;
        });

        queryEditText.requestFocus();

    }

    private void initGoButton() {
        TextView goButton = findViewById(R.id.activitySearchCustomGoButton);
        // One of two icon-font glyphs is chosen depending on G.isRtl().
        goButton.setText(G.isRtl() ? "\ue833" : "\ue832");
        goButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));

        goButton.setOnClickListener(view -> search(null));
    }

    private void initHistory() {
        ArrayList<String> items;

        recyclerView = findViewById(R.id.activitySearchCustomHistoryRecyclerView);

        items = getRecentSearchItems();
        adapter = new RecentSearchAdapter(this, items);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        GradientDrawable recyclerViewDrawable = GraphicHelper.createBackground(Color.WHITE, radius);
        recyclerView.setBackground(GraphicHelper.createShadows(recyclerViewDrawable, 0x66000000, 6, radius, 1, 2, 4, 4, true));

        // An empty history hides the list; addToHistory makes it visible again after the first
        // search.
        if (items.size() == 0) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * For example, counts {a:3, b:1, c:3, d:2} sort to [1,2,3,3], and a reversed walk without
     * duplicates gives [3,2,1]. Matching each count against the entries then yields a and c (in
     * HashMap order), then d, then b.
     */
    ArrayList<String> getRecentSearchItems() {
        ArrayList<String> res;

        HashMap<String, Integer> recent_searches = G.getCookie().user_preferences.recent_search_items;

        // With no stored map the result is an empty list.
        if (recent_searches == null) {
            recent_searches = new HashMap<>();
        }

        List<Integer> times = new ArrayList<>(recent_searches.values());

        Collections.sort(times);

        ArrayList<Integer> temp = new ArrayList<>();

        // Walking the sorted counts from the end keeps each distinct count once, highest first.
        for (int i = times.size() - 1; i >= 0; i--) {
            if (!temp.contains(times.get(i))) {
                temp.add(times.get(i));
            }
        }

        res = new ArrayList<>();

        // At most five entries, most frequent first
        outer:
        for (Integer item : temp) {
            // Queries sharing a count come out in HashMap iteration order, which is not defined.
            for (Map.Entry<String, Integer> entry : recent_searches.entrySet()) {
                String key = entry.getKey();
                Integer value = entry.getValue();

                if (value.equals(item)) {
                    res.add(key);
                    // The labelled break leaves both loops as soon as the fifth query is added.
                    if (res.size() == 5) {
                        break outer;
                    }
                }
            }
        }

        return res;
    }

    public void search(String value) {
        String query;

        // A null argument means read the text box; a non-null value is searched as given, without
        // touching the box.
        if (value == null) {
            query = queryEditText.getText().toString();
        } else {
            query = value;
        }

        if (ToolsCore.isNullOrWhiteSpace(query)) {
            queryEditText.requestFocus();
            return;
        }

        // The history is updated before navigating, regardless of what the search later returns.
        addToHistory(query);

        Intent intent = new Intent(this, SearchResultActivity.class);
        intent.putExtra("query", query);
        startActivity(intent);
    }

    private void addToHistory(String query) {
        CookieCore.Cookie cookie = G.getCookie();

        if (cookie.user_preferences.recent_search_items == null) {
            cookie.user_preferences.recent_search_items = new HashMap<>();
        }

        boolean done = false;

        // Keys are matched with equals, so "Shoes" and "shoes" are counted as separate entries.
        for (Map.Entry<String, Integer> entry : cookie.user_preferences.recent_search_items.entrySet()) {
            String key = entry.getKey();
            Integer value = entry.getValue();

            if (key.equals(query)) {
                // Replacing the value of an existing key is not a structural change to a HashMap,
                // and the loop exits right after it anyway.
                cookie.user_preferences.recent_search_items.put(key, value + 1);
                done = true;
                break;
            }
        }

        if (!done) {
            cookie.user_preferences.recent_search_items.put(query, 1);
        }

        cookie.write();

        // adapter is null only if this runs before initHistory; otherwise the list is rebuilt and
        // shown, since it may have been hidden while the history was empty.
        if (adapter != null) {
            adapter.update(getRecentSearchItems());
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
