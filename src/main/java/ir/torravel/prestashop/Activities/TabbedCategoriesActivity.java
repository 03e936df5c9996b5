/*
 * Requests the category list and shows each qualifying top-level category as a tab whose page is a
 * CategoryFragment listing its subcategories. requestResponse sends "get_categories"; the reply
 * comes back through requestCompleted, is checked in requestCompletedGetCategories and then passed
 * to processCategories. processCategories builds matching lists of tabs and fragments and links
 * TabLayout and ViewPager so each follows the other. For right-to-left localization both lists are
 * built in reverse order and the last tab is selected first, which puts the first category at the
 * right edge.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.Classes.SectionsPagerAdapter;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Fragments.CategoryFragment;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class TabbedCategoriesActivity extends RequestSupportActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * The last valid reply; processCategories reads its category list.
     */
    private CategoryCore.GetCategoriesResponse response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);
        setContentView(R.layout.activity_tabbed_categories);
        LayoutBuilder.setToolbarTitle(this, Tr.trans("Categories"));

        initViews();
        requestResponse();
    }

    private void requestResponse() {
        // When offline, no request is sent and the retry button is shown with a connection
        // message.
        if (NetworkClass.disconnected(this)) {
            switchToRetryMode(Tr.trans("Please check your internet connection."));
            return;
        }
        hideCallToActionView();
        showProgressBar();
        activeToken = NetworkClass.sendRequestSimpleNoDialog(this, "get_categories", null);
    }

    private void initViews() {
        initCallToActionViews();
        // The same button may serve other call-to-action modes, so it re-requests only in retry
        // mode.
        callToActionButton.setOnClickListener(view -> {
            if (callToActionMode == CALL_TO_ACTION_MODE_RETRY) requestResponse();
        });

        tabLayout = findViewById(R.id.tabbedCategoriesTabContainer);
        viewPager = findViewById(R.id.tabbedCategoriesContainer);
    }

    private void processCategories() {
        // In TabbedWithParent mode every top-level category gets a tab, even one without children,
        // and the category itself is put at position 0 of its own child list. For example, Shoes
        // with children A and B shows Shoes, A, B. In other modes only categories with at least
        // one child are kept.
        boolean hasMainCategory = G.getConfiguration().categories_type == CategoryCore.CategoriesTypes.TabbedWithParent;
        ArrayList<CategoryCore.Category> categories = new ArrayList<>();
        for (CategoryCore.Category category : response.data.categories)
            if ((category.categories != null && category.categories.size() != 0) || hasMainCategory) {
                if (hasMainCategory) {
                    if (category.categories == null)
                        category.categories = new ArrayList<>();
                    // The parent category itself is listed first in its own tab
                    category.categories.add(0, category);
                }
                categories.add(category);
            }

        ArrayList<Fragment> fragments = new ArrayList<>();
        for (CategoryCore.Category category : categories) {
            if (category.categories == null || category.categories.size() == 0)
                continue;
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(category.name);
            CategoryFragment fragment = new CategoryFragment();
            fragment.setCategories(category.categories);
            // In right-to-left mode each new tab and its fragment are both inserted at index 0, so
            // categories X, Y, Z become Z, Y, X in both lists and each tab index still matches its
            // page index.
            if (G.getLocalization().is_rtl == 1) {
                tabLayout.addTab(tab, 0);
                fragments.add(0, fragment);
            } else {
                tabLayout.addTab(tab);
                fragments.add(fragment);
            }
        }
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // Two listeners link the two views both ways: swiping moves the tab indicator, and tapping
        // a tab changes the page.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        // With no tabs the rest is skipped, so the tab bar and pager are not made visible.
        if (tabLayout.getTabCount() == 0) return;
        // In right-to-left mode the last index holds the first category.
        final int defaultTab = G.getLocalization().is_rtl == 1 ? tabLayout.getTabCount() - 1 : 0;
        viewPager.setCurrentItem(defaultTab);

        LayoutBuilder.initTabLayout(tabLayout);

        // Posting defers this work until after layout, when the tab bar's measured width is known.
        // If all tabs fit in less than the screen width, fixed mode with full width spreads them
        // across the screen.
        tabLayout.post(() -> {
            TabLayout.Tab tab = tabLayout.getTabAt(defaultTab);
            if (tab != null) tab.select();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;

            if (tabLayout.getWidth() < screenWidth) {
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                tabLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        });

        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // When the base class reports failure, only a failed get_categories switches the screen to
        // retry mode.
        if (!super.requestCompleted(success, token, action, response)) {
            if (action.equals("get_categories"))
                switchToRetryMode(Tr.trans("Operation failed."));
            return false;
        }
        if ("get_categories".equals(action))
            requestCompletedGetCategories(response);
        return true;
    }

    private void requestCompletedGetCategories(String result) {
        // The progress bar is hidden before the checks. The error branches only show messages and
        // do not switch to retry mode.
        hideProgressBar();
        CategoryCore.GetCategoriesResponse response = ToolsCore.jsonDecode(result, CategoryCore.GetCategoriesResponse.class);
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else if (response.data == null)
            ToolsCore.operationFailed();
        else if (response.data.hasError)
            ToolsCore.displayErrors(this, response.data.errors);
        else {
            this.response = response;
            processCategories();
        }
    }
}
