/*
 * Loads the categories from the server every time the screen opens and shows them as a grid or a
 * list, depending on the configured categories type. requestResponse shows retry mode when
 * offline, and otherwise sends "get_categories" with a progress bar. requestCompleted checks the
 * reply and stores it, and processCategories builds the adapter and layout manager. In grid mode
 * the column count and height come from per-device layout values. The custom app waits for a
 * posted callback so it can measure the header before attaching the adapter. The retry button runs
 * requestResponse again.
 */
package ir.torravel.prestashop.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.CategoriesAdapter;
import ir.torravel.prestashop.Adapters.CategoriesLevel1AdapterCustom;
import ir.torravel.prestashop.Adapters.CategorySliderLargeAdapter;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.MyItemDecoration;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

public class CategoriesActivity extends RequestSupportActivity
{
    /**
     * Instance field, null until a valid reply is stored; requestCompleted reads it to decide
     * whether to show retry mode.
     */
    private CategoryCore.GetCategoriesResponse response;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);
        if (G.isCustomApp())
        {
            setContentView(R.layout.activity_categories_custom);
            initViewsCustom(CustomActivityType.CategoriesLevel1);
        }
        else
        {
            setContentView(R.layout.activity_categories);
            LayoutBuilder.setToolbarTitle(this, Tr.trans("Categories"));
            initViews();
        }
        requestResponse();
    }

    @Override
    protected void initCallToActionViews()
    {
        super.initCallToActionViews();
        // Clicks do something only in retry mode, where they send the request again; other modes
        // ignore them.
        callToActionButton.setOnClickListener(_v ->
        {
            if (callToActionMode == CALL_TO_ACTION_MODE_RETRY)
                requestResponse();
        });
    }

    private void initViews()
    {
        initCallToActionViews();
        recyclerView = findViewById(R.id.categoriesRecyclerView);
        recyclerView.setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void initViewsCustom(CustomActivityType type)
    {
        initCallToActionViews();
        super.initViewsCustom(type, Tr.trans("Categories"));
        recyclerView = findViewById(R.id.categoriesRecyclerView);
    }

    private void requestResponse()
    {
        // When offline, nothing is sent and retry mode shows a connection message instead.
        if (NetworkClass.disconnected(this))
        {
            switchToRetryMode(Tr.trans("Please check your internet connection."));
            return;
        }
        hideCallToActionView();
        showProgressBar();
        activeToken = NetworkClass.sendRequestSimpleNoDialog(this, "get_categories", null);
    }

    private void processCategories()
    {
        if (G.getConfiguration().categories_type == CategoryCore.CategoriesTypes.Grid)
        {
            int items_in_device;
            int height_in_device;
            // Example: a Phablet uses items_in_phablet columns and height_in_phablet; any size
            // other than Mobile or Phablet falls back to the tablet values.
            switch (ToolsCore.detectScreenSize(this))
            {
                case Mobile:
                    items_in_device = response.data.layout.items_in_mobile;
                    height_in_device = response.data.layout.height_in_mobile;
                    break;
                case Phablet:
                    items_in_device = response.data.layout.items_in_phablet;
                    height_in_device = response.data.layout.height_in_phablet;
                    break;
                default:
                    items_in_device = response.data.layout.items_in_tablet;
                    height_in_device = response.data.layout.height_in_tablet;
                    break;
            }
            // The padding is at least 1 dp: a configured 0 or negative value becomes 1 dp before
            // conversion to pixels.
            int paddingDp = Math.max(response.data.layout.padding, 1);
            int paddingPx = ToolsCore.dpToPx(paddingDp);

            if (G.isCustomApp())
            {
                int paddingFrame = recyclerView.getPaddingStart() + recyclerView.getPaddingEnd();
                // The adapter gets the recycler's width minus its start and end padding, plus the
                // column count and spacing as separate arguments.
                int cellWidth = (recyclerView.getMeasuredWidth() - paddingFrame);

                // Set adapter in post of ViewGroup because we need header height
                CategoriesLevel1AdapterCustom adapter = new CategoriesLevel1AdapterCustom(this, response.data.categories,
                        cellWidth, height_in_device, items_in_device, paddingPx);

                ViewGroup firstViewGroup = findViewById(R.id.innerActivityCustomHeader);
                firstViewGroup.post(() ->
                {
                    // Example: a 300 px header, a 100 px top margin and a 160 px item height give
                    // a header space of 300 - 100 - 80 = 120 px for the decoration.
                    int headerMargin =
                            ((ViewGroup.MarginLayoutParams)recyclerView.getLayoutParams()).topMargin;
                    int headerHeight = firstViewGroup.getMeasuredHeight() - headerMargin -
                            adapter.getItemHeight() / 2;
                    int footerHeight = (int) getResources().getDimension(R.dimen.custom_app_footer_height);
                    MyItemDecoration decoration = new MyItemDecoration(items_in_device, headerHeight, footerHeight);
                    recyclerView.addItemDecoration(decoration);
                    // The adapter is attached only after the decoration is added, both inside the
                    // posted callback.
                    recyclerView.setAdapter(adapter);
                });
            }
            else
            {
                // On the non-custom grid the same pixel padding is applied to all four sides.
                recyclerView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

                // A height of 0 or less falls back to 200 dp; layout flags equal to 1 become true.
                CategorySliderLargeAdapter adapter = new CategorySliderLargeAdapter(this, response.data.categories,
                        ToolsCore.dpToPx(height_in_device <= 0 ? 200 : height_in_device), paddingPx,
                        response.data.layout.stretch_image == 1,
                        response.data.layout.display_name == 1,
                        response.data.layout.name_position,
                        response.data.layout.name_style == LayoutCore.NameStyles.BOLD);
                recyclerView.setAdapter(adapter);
            }

            // Both grid variants use a vertical grid with items_in_device columns; on the custom
            // path this is set at once, while the adapter arrives later from the posted callback.
            recyclerView.setLayoutManager(new GridLayoutManager(this, items_in_device, LinearLayoutManager.VERTICAL, false));
        }
        else
        {
            CategoriesAdapter adapter = new CategoriesAdapter(this, response.data.categories);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String responseStr)
    {
        // When the base class rejects the completion, only a failed "get_categories" switches to
        // retry mode.
        if(!super.requestCompleted(success,token,action,responseStr))
        {
            if (action.equals("get_categories"))
                switchToRetryMode(Tr.trans("Operation failed."));
            return false;
        }
        if ("get_categories".equals(action))
        {
            // The progress bar is hidden before the checks, so it goes away whichever branch runs.
            hideProgressBar();
            CategoryCore.GetCategoriesResponse getCategoriesResponse =
                    ToolsCore.jsonDecode(responseStr, CategoryCore.GetCategoriesResponse.class);
            if(getCategoriesResponse == null)
                ToolsCore.operationFailed();
            else if(getCategoriesResponse.hasError)
                ToolsCore.displayErrors(this,getCategoriesResponse.errors);
            else if(getCategoriesResponse.data ==null)
                ToolsCore.operationFailed();
            else if(getCategoriesResponse.data.hasError)
                ToolsCore.displayErrors(this,getCategoriesResponse.data.errors);
            else
            {
                // The field gets a new decode of the same string, and processCategories reads it
                // from there.
                response =  ToolsCore.jsonDecode(responseStr, CategoryCore.GetCategoriesResponse.class);
                processCategories();
            }
            // Retry mode depends on the field, not this reply: any failed check on the first load
            // leaves it null and shows retry, but after an earlier success the old value stays and
            // no retry is shown.
            if(response == null)
                switchToRetryMode(Tr.trans("Operation failed."));
        }
        return true;
    }
}
