/*
 * Shows loyalty data from the static response as three tabbed pages, information, points and
 * vouchers, whose order is reversed for right-to-left locales. The caller must set response and
 * title before starting the screen, or it closes immediately. transform asks a yes/no question and
 * posts transform_loyalty, and a valid reply replaces the static response and resets each page
 * with it.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.Classes.SectionsPagerAdapter;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Fragments.LoyaltyDiscountsFragment;
import ir.torravel.prestashop.Fragments.LoyaltyInformationFragment;
import ir.torravel.prestashop.Fragments.LoyaltyOrdersFragment;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.LoyaltyCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class LoyaltyActivity extends RequestSupportActivity {
    /**
     * Set by whoever opens this screen; the transformation reply replaces it, and the fragments
     * read it through setResponse and reset.
     */
    static LoyaltyCore.GetLoyaltyResponse response;
    
    static String title;
    
    /**
     * The page fragments are kept in fields so a transformation reply can reset them.
     */
    public LoyaltyInformationFragment information;
    
    public LoyaltyOrdersFragment orders;
    
    public LoyaltyDiscountsFragment discounts;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        // Without data the screen closes before any layout is set.
        if (response == null) {
            finish();
            return;
        }
        LayoutBuilder.setLayoutDirection(this);
        
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_loyalty_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, title);
            setBreadCrumbImageForAccountOption("module-loyalty");
        } else {
            setContentView(R.layout.activity_loyalty);
            LayoutBuilder.setToolbarTitle(this, title);
        }
        
        initViews();
    }
    
    private void initViews() {
        TabLayout tabLayout = findViewById(R.id.loyaltyTabs);
        ViewPager viewPager = findViewById(R.id.loyaltyContainer);
        
        // Every page gets the same response object, so they all show one snapshot until reset.
        information = new LoyaltyInformationFragment();
        information.setResponse(response);
        
        orders = new LoyaltyOrdersFragment();
        orders.setResponse(response);
        
        discounts = new LoyaltyDiscountsFragment();
        discounts.setResponse(response);
        
        ArrayList<Fragment> fragments = new ArrayList<>();
        // In right-to-left order the pages run vouchers, points, information, and the titles below
        // follow the same order.
        if (G.getLocalization().is_rtl == 1) {
            fragments.add(discounts);
            fragments.add(orders);
            fragments.add(information);
        } else {
            fragments.add(information);
            fragments.add(orders);
            fragments.add(discounts);
        }
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(sectionsPagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        
        ArrayList<String> tabTitles = new ArrayList<>();
        if (G.getLocalization().is_rtl == 1) {
            tabTitles.add(response.data.translate("Vouchers"));
            tabTitles.add(response.data.translate("Points"));
            tabTitles.add(response.data.translate("Information"));
            // The index is getTabCount() - 1, which is 2 when the layout has three tabs, so the
            // screen opens on the information page, last in this order.
            viewPager.setCurrentItem(tabLayout.getTabCount() - 1);
        } else {
            tabTitles.add(response.data.translate("Information"));
            tabTitles.add(response.data.translate("Points"));
            tabTitles.add(response.data.translate("Vouchers"));
            viewPager.setCurrentItem(0);
        }
        for (int i = 0; i < tabTitles.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setText(tabTitles.get(i));
            }
        }
        
        LayoutBuilder.initTabLayout(tabLayout);
    }
    
    public void transform() {
        // Points are transformed only after the user answers yes.
        ToolsCore.showDialogYesNo(
                this, response.data.transformation_question, (dialog, which) -> transformPoints()
        );
    }
    
    private void transformPoints() {
        // The request carries no post values; the reply is handled in
        // requestCompletedTransformLoyalty.
        activeToken = NetworkClass.sendRequestSimple(this, "transform_loyalty", null);
    }
    
    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        if (!super.requestCompleted(success, token, action, response)) {
            return false;
        }
        
        // Other actions are ignored but the completion still returns true.
        if ("transform_loyalty".equals(action)) {
            requestCompletedTransformLoyalty(response);
        }
        
        return true;
    }
    
    private void requestCompletedTransformLoyalty(String result) {
        // The local response hides the static field, so the assignment below names the class to
        // replace the static value.
        LoyaltyCore.GetLoyaltyResponse response = ToolsCore.jsonDecode(result, LoyaltyCore.GetLoyaltyResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        
        if (response.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        
        // Errors inside data are checked separately from top-level errors before the new data is
        // accepted.
        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        
        LoyaltyActivity.response = response;
        // Each fragment is checked for null because they exist only after initViews has run.
        if (this.information != null) {
            this.information.reset(response);
        }
        if (this.orders != null) {
            this.orders.reset(response);
        }
        if (this.discounts != null) {
            this.discounts.reset(response);
        }
    }
}
