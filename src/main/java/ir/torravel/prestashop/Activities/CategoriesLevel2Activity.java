/*
 * Lists the child categories of a category that the caller hands over through the static
 * parentCategory field, and closes at once if none was set. onCreate picks the custom or the
 * standard layout from G.isCustomApp(), and the matching initViewsCustom or initViews assigns
 * recyclerView. processCategories then fills that recyclerView with the adapter for the same mode
 * over parentCategory.categories, so it has to run after the view setup.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.CategoriesAdapter;
import ir.torravel.prestashop.Adapters.CategoriesLevel2AdapterCustom;
import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.MyItemDecoration;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

public class CategoriesLevel2Activity extends RequestSupportActivity {

    /**
     * Static, so it must be set before this activity starts; onCreate, initViewsCustom and
     * processCategories all read it.
     */
    public static CategoryCore.Category parentCategory;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step dereferences parentCategory, so without one the activity finishes, and
        // the return keeps the rest of onCreate from running.
        if (parentCategory == null) {
            finish();
            return;
        }

        LayoutBuilder.setLayoutDirection(this);
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_categories_level2_custom);
            initViewsCustom(BaseActivity.CustomActivityType.CategoriesLevel2);
        } else {
            setContentView(R.layout.activity_categories);
            LayoutBuilder.setToolbarTitle(this, parentCategory.name);
            initViews();
        }
        processCategories();
    }

    //<editor-fold defaultstate="collapsed" desc="Initialize">
    private void initViews() {
        recyclerView = findViewById(R.id.categoriesRecyclerView);
    }
    //<editor-fold defaultstate="collapsed" desc="Initialize Custom">
    @Override
    protected void initViewsCustom(CustomActivityType type) {
        super.initViewsCustom(type, parentCategory.name);
        // Each breadcrumb draw type maps to one flag pair: WithBackground gives (false, true),
        // WithFilter gives (true, false), and any other value gives (false, false).
        if (G.getConfiguration().categories_l2_breadcrumb_draw_type == ConfigurationCore.BreadcrumbDrawTypes.WithBackground) {
            setBreadCrumbImage(parentCategory.image, false, true);
        } else if (G.getConfiguration().categories_l2_breadcrumb_draw_type == ConfigurationCore.BreadcrumbDrawTypes.WithFilter) {
            setBreadCrumbImage(parentCategory.image, true, false);
        } else {
            setBreadCrumbImage(parentCategory.image, false, false);
        }

        recyclerView = findViewById(R.id.categoriesRecyclerView);
        // getDimension returns pixels as a float, and the cast truncates it before it goes to the
        // decoration.
        int customAppFooterHeight = (int) getResources().getDimension(R.dimen.custom_app_footer_height);
        MyItemDecoration itemDecoration = new MyItemDecoration(1,0, customAppFooterHeight);
        recyclerView.addItemDecoration(itemDecoration);

    }
    //</editor-fold>
    //</editor-fold>

    private void processCategories() {
        // The adapter class must match the layout chosen in onCreate, so it is selected with the
        // same G.isCustomApp() test.
        RecyclerView.Adapter adapter;
        if (G.isCustomApp())
            adapter = new CategoriesLevel2AdapterCustom(this, parentCategory.categories);
        else
            adapter = new CategoriesAdapter(this, parentCategory.categories);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    }

}
