/*
 * Runs the shop's home screen: it builds the page from a "get_home_page" response, with a classic
 * layout or a custom one chosen by G.isCustomApp(). The parsed response is kept in a static field,
 * so a new instance reuses it and skips the network call. When the request completes,
 * requestCompleted passes the body to requestCompletedGetHomePage, which updates the cookie and
 * calls processResponse to rebuild the menus, layouts, header, FABs and ribbon. onResume refreshes
 * the drawer header and reloads the home page when the logged-in customer changed. Leaving with
 * Back may first open a review prompt, based on the configured interval.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.AccountOptionsAdapter;
import ir.torravel.prestashop.Classes.BundleInfo;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.FabBuilderClass;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.MenuBuilderClass;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.ProductSupportActivity;
import ir.torravel.prestashop.CoreClasses.BottomRibbonCore;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.NotificationTopicCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.Date;
import java.util.HashMap;

public class MainActivity extends ProductSupportActivity
{
    /**
     * Shared by all instances; when onCreate finds it set, it renders from it without a request.
     * processResponse and buildFabs read this field, not a local copy.
     */
    public static WebServiceCore.GetShopInfoResponse response;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean alive;

    private ViewGroup toolbar;
    private DrawerLayout drawer;
    private CustomButton buttonUser;
    private CustomButton buttonSearch;
    private TextView customerDisplay;
    private TextView navHeaderMainArrow;
    private View mainMenu;
    private ConstraintLayout navHeaderMainContainer;
    private RecyclerView userShortcuts;
    /**
     * Customer id seen at the last home-page load; checkHomePage compares it with the cookie to
     * detect a login or logout.
     */
    private Integer id_customer = G.getCookie().id_customer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MainActivity.alive = true;
        LayoutBuilder.setLayoutDirection(this);
        LayoutBuilder.setRecentAppsTitleColor(this);

        if (G.isCustomApp())
        {
            setContentView(R.layout.activity_main_custom);
            initViewsCustom(CustomActivityType.Main);
        }
        else
        {
            setContentView(R.layout.activity_main);
            initViews();
        }

        // Only the first instance with no cached response fetches the page; later ones render
        // right away from the static copy.
        if (MainActivity.response == null)
        {
            requestHomePage(true);
        }
        else
        {
            processResponse();
        }

        // Intent extras are processed after the page is requested or built.
        checkBundle(getIntent().getExtras());
        ToolsCore.addDevice();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        alive = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (G.isCustomApp())
        {
            setNavHeaderCustom();
        }
        else
        {
            setNavHeader();
        }

        setCustomerIcon();
        checkHomePage();
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first; only a second press, with the drawer closed, may show
        // the review prompt and leave.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START))
        {
            drawer.closeDrawer(Gravity.START);
        }
        else
        {
            handleRating();
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The activity can get a new intent without being recreated, so its extras go through the
        // same handling as the ones in onCreate.
        checkBundle(intent.getExtras());
    }

    private void checkBundle(Bundle extras)
    {
        BundleInfo info = new BundleInfo(this, extras);
        info.processCustomData();
    }

    /**
     * Classic-layout setup: the user and search buttons are wired or hidden by configuration
     * flags, and the drawer's shortcut list gets an adapter only when shortcuts exist. setHeader
     * later relies on buttonUser, buttonSearch and navHeaderMainContainer from here, so it must
     * only run after this path.
     */
    private void initViews()
    {
        drawer = findViewById(R.id.drawer_layout);
        progressBar = findViewById(R.id.commonProgressBar);

        buttonUser = findViewById(R.id.appBarMainUser);
        if (G.getConfiguration().display_account_in_header == 1)
        {
            buttonUser.setOnClickListener(view -> gotoUserAccount());
        }
        else
        {
            buttonUser.setVisibility(View.GONE);
        }

        buttonSearch = findViewById(R.id.appBarMainSearch);
        if (G.getConfiguration().display_search_in_header == 1)
        {
            buttonSearch.setOnClickListener(view -> search());
        }
        else
        {
            buttonSearch.setVisibility(View.GONE);
        }

        customerDisplay = findViewById(R.id.navHeaderMainCustomerDisplay);
        customerDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        customerDisplay.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        navHeaderMainArrow = findViewById(R.id.navHeaderMainArrow);
        navHeaderMainArrow.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));

        mainMenu = findViewById(R.id.mainMenu);
        toolbar = findViewById(R.id.toolbar);
        navHeaderMainContainer = findViewById(R.id.navHeaderMainContainer);
        userShortcuts = findViewById(R.id.mainUserShortcuts);

        if (G.getConfiguration().user_shortcuts != null && G.getConfiguration().user_shortcuts.size() > 0)
        {
            AccountOptionsAdapter userShortcutsAdapter = new AccountOptionsAdapter(
                    this,
                    G.getConfiguration().user_shortcuts
            );
            userShortcuts.setAdapter(userShortcutsAdapter);
            userShortcuts.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        }

        if (G.getConfiguration().display_h_search_in_header == 1 )
        {
            displayHorizontalSearchInHeader();
        }
    }

    @Override
    protected void initViewsCustom(CustomActivityType customActivityType)
    {
        // In the custom layout the customer text itself opens the account page and closes the
        // drawer; this layout has no arrow or shortcut toggle.
        super.initViewsCustom(customActivityType);
        drawer = findViewById(R.id.drawer_layout);
        progressBar = findViewById(R.id.commonProgressBar);

        customerDisplay = findViewById(R.id.navHeaderMainCustomerDisplay);
        customerDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.menu_fg));
        customerDisplay.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        customerDisplay.setOnClickListener(view ->
        {
            gotoUserAccount();
            drawer.closeDrawers();
        });

        mainMenu = findViewById(R.id.mainMenu);
        toolbar = findViewById(R.id.activityMainCustomHeader);

        ImageView buttonSearch = findViewById(R.id.activityMainCustomSearchButton);
        buttonSearch.setColorFilter(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        buttonSearch.setOnClickListener(view ->  {
            startActivity(new Intent(this, SearchActivityCustom.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });
    }

    private void checkHomePage()
    {
        // Reloads only when dynamic home pages are active. For example, a guest (id 0) who logs in
        // as customer 42 makes the ids differ, so the stored id becomes 42 and the page is fetched
        // again without hiding the toolbar.
        if (id_customer != G.getCookie().id_customer && G.getConfiguration().dynamic_home_page == ConfigurationCore.Configuration.DYNAMIC_HOME_PAGE_ACTIVE)
        {
            id_customer = G.getCookie().id_customer;
            requestHomePage(false);
        }
    }

    private void requestHomePage(boolean first_load)
    {
        // Only the first load hides the toolbar; processResponse shows it again once the page is
        // built.
        if (first_load && toolbar != null)
        {
            toolbar.setVisibility(View.GONE);
        }
        showProgressBar();
        HashMap<String, String> data = new HashMap<>();
        // The token is kept in activeToken and the result arrives through requestCompleted.
        this.activeToken = NetworkClass.sendRequestSimpleNoDialog(this, "get_home_page", data);
    }

    private void displayHorizontalSearchInHeader()
    {
        // The inflated search bar is appended as the last child of the app bar layout, with
        // rounded corners of radius 4 on the inner box, and tapping anywhere on that box opens the
        // search screen.
        ViewGroup parent = findViewById(R.id.mainAppBarLayout);
        View search = getLayoutInflater().inflate(R.layout.layer_search, parent, false);

        search.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));

        View innerContainer = search.findViewById(R.id.layerSearchInnerContainer);
        innerContainer.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.h_search_in_header_bg, 4));
        innerContainer.setOnClickListener(view -> search());

        TextView text = search.findViewById(R.id.layerSearchText);
        text.setText(G.getConfiguration().h_search_in_header_text);
        text.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.h_search_in_header_fg));

        TextView icon = search.findViewById(R.id.layerSearchIcon);
        icon.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.h_search_in_header_fg));

        parent.addView(search);
    }

    private void setHeader()
    {
        ImageView shopLogo = findViewById(R.id.appBarMainShopLogo);
        ImageClass.loadImage(this, G.getConfiguration().logo.url, shopLogo);

        // If the drawer header is disabled, its container is hidden and no click handler is set;
        // setNavHeader also returns early in that case.
        if (G.getConfiguration().display_drawer_menu_header == 1)
        {
            navHeaderMainContainer.setOnClickListener(view -> MainActivity.this.navHeaderClicked());
            navHeaderMainContainer.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
            setNavHeader();
        }
        else
        {
            navHeaderMainContainer.setVisibility(View.GONE);
        }

        buttonUser.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        buttonSearch.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));

        if (G.getConfiguration().display_cart_in_header == 1)
        {
            initCartIconInHeader();
        }
        else
        {
            findViewById(R.id.toolbarButtonCartContainer).setVisibility(View.GONE);
        }
    }

    private void setHeaderCustom()
    {
        ImageView shopLogo = findViewById(R.id.activityMainCustomShopLogo);
        shopLogo.setScaleType(G.isRtl() ? ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_START);
        ImageClass.loadImage(this, G.getConfiguration().logo.url, shopLogo);

        setCartNumber();
    }

    private void setNavHeader()
    {
        if (G.getConfiguration().display_drawer_menu_header == 0)
        {
            return;
        }

        if (G.isLogged())
        {
            // A logged-in customer sees the display name on the first line and the identity on the
            // second.
            String text = G.getCookie().context_customer_display + "\r\n" + G.getCookie().context_customer_identity;
            customerDisplay.setText(text);
        }
        else
        {
            customerDisplay.setText(Tr.trans("Login and register"));

            // For guests the main menu is forced back into view, since the account shortcuts only
            // make sense after login.
            switchStaticAccountOptions(false);
        }
    }

    private void setNavHeaderCustom()
    {
        if (G.isLogged())
        {
            String text = G.getCookie().context_customer_display + "\r\n" + G.getCookie().context_customer_identity;
            customerDisplay.setText(text);
        }
        else
        {
            customerDisplay.setText(G.getConfiguration().guest_text);
        }
    }

    private void setCustomerIcon()
    {
        ImageView customerIcon = findViewById(R.id.navHeaderMainIconImageView);

        // The layout in use may lack this view, in which case nothing is done.
        if (customerIcon == null)
        {
            return;
        }

        ImageCore.Image icon = G.getConfiguration().account_icon;

        // The icon shows only when an account icon URL is configured and the cookie holds a
        // nonzero customer id; otherwise it is hidden.
        if (icon != null && !ToolsCore.isNullOrEmpty(icon.url) && G.getCookie().id_customer != 0)
        {
            ImageClass.loadImage(this, icon.url, customerIcon);
            customerIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            customerIcon.setVisibility(View.GONE);
        }
    }

    private void navHeaderClicked()
    {
        if (!G.isLogged())
        {
            drawer.closeDrawer(Gravity.START);
            gotoUserAccount();
        }
        else
        {
            // The arrow's current glyph works as the toggle state: while it shows the glyph set
            // when the menu is visible, a click switches to the shortcuts; otherwise it switches
            // back.
            switchStaticAccountOptions(navHeaderMainArrow.getText().equals("\ue80a"));
        }
    }

    private void switchStaticAccountOptions(boolean fixed_links_view_visible)
    {
        if (fixed_links_view_visible)
        {
            // With no shortcuts configured there is nothing to show, so the click goes to the
            // account page instead, and the menu and arrow stay as they are.
            if (G.getConfiguration().user_shortcuts != null && G.getConfiguration().user_shortcuts.size() > 0)
            {
                mainMenu.setVisibility(View.GONE);
                userShortcuts.setVisibility(View.VISIBLE);
                navHeaderMainArrow.setText("\ue809");
            }
            else
            {
                gotoUserAccount();
                drawer.closeDrawer(Gravity.START);
            }
        }
        else
        {
            mainMenu.setVisibility(View.VISIBLE);
            userShortcuts.setVisibility(View.GONE);
            navHeaderMainArrow.setText("\ue80a");
        }
    }

    // -2: always ask, -1: ask only once, 0: never ask, otherwise ask again after that many days
    private void handleRating()
    {
        // For a value of 7 with last_review 0, the threshold is 0 plus 604,800,000 ms, which is
        // below the current time, so the prompt opens; after that it reappears only once seven
        // days have passed.
        int reviewInterval = G.getConfiguration().review_on_exit;

        long currentTime = new Date().getTime();
        long lastReviewTime = G.getCookie().user_preferences.last_review;

        boolean review;
        if (reviewInterval == -2)
        {
            review = true;
        }
        else if (reviewInterval == -1)
        {
            review = lastReviewTime == 0;
        }
        else if (reviewInterval == 0)
        {
            review = false;
        }
        else
        {
            review = lastReviewTime + (reviewInterval * 24L * 60 * 60 * 1000) < currentTime;
        }

        if (!review)
        {
            return;
        }

        // The time is stored and written before the review opens, so the interval and the "ask
        // once" mode count from this prompt.
        G.getCookie().user_preferences.last_review = currentTime;
        G.getCookie().write();
        ToolsCore.openCafebazaarReview(this);
    }

    @Override
    public void logout()
    {
        // Nothing changes unless the user confirms. After the cookie is cleared, the header, icon
        // and cart count are refreshed, and checkHomePage sees the changed customer id and reloads
        // the page when dynamic home pages are on.
        ToolsCore.showDialogYesNo(this, Tr.trans("Are you sure you want to log out?"), (dialogInterface, i) ->
        {
            CookieCore.logout();
            if (G.isCustomApp())
            {
                setNavHeaderCustom();
            }
            else
            {
                setNavHeader();
            }
            setCustomerIcon();
            checkHomePage();
            setCartNumber();
            ToolsCore.displayInfo(Tr.trans("You have been logged out."));
        });
    }

    private void search()
    {
        Intent intent = new Intent(this, SearchActivity.class);

        startActivity(intent);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response)
    {
        // The spinner is hidden before the base check, so it also goes away when the request fails
        // or the base class rejects the result.
        if (action.equals("get_home_page"))
        {
            hideProgressBar();
        }

        if (!super.requestCompleted(success, token, action, response))
        {
            return false;
        }

        // The response body is decoded as JSON.
        if ("get_home_page".equals(action))
        {
            requestCompletedGetHomePage(response);
        }

        return true;
    }

    /**
     * The raw body arrives as errorString; an empty or unparsable body, or one with no data,
     * leaves the current page as it is.
     */
    private void requestCompletedGetHomePage(String errorString)
    {
        WebServiceCore.GetShopInfoResponse response = ToolsCore.jsonDecode(errorString, WebServiceCore.GetShopInfoResponse.class);

        if (response == null || response.data == null)
        {
            return;
        }

        CookieCore.update(response);
        // The static field is set before processResponse, which reads it instead of the local
        // variable.
        MainActivity.response = response;

        processResponse();
    }

    private void processResponse()
    {
        // The menus are handed to MenuBuilderClass through its static field before building.
        MenuBuilderClass.menus = MainActivity.response.data.menus;
        MenuBuilderClass.buildMenu(this, true);

        LinearLayout container;

        if (G.isCustomApp())
        {
            container = findViewById(R.id.mainPageBodyCustomContainer);
        }
        else
        {
            container = findViewById(R.id.content_main_container);
        }

        // The container is cleared first so that a reload from checkHomePage replaces the old
        // layouts instead of stacking new ones below them.
        container.removeAllViews();

        new LayoutBuilder(response.data.layouts, this, container).buildLayout();
        LayoutBuilder.setThemeColors(this);

        toolbar.setVisibility(View.VISIBLE);

        if (G.isCustomApp())
        {
            setHeaderCustom();
            buildFabs();
        }
        else
        {
            setHeader();
            buildFabs();

            BottomRibbonCore.setSettings(response.data.ribbon);
            BottomRibbonCore.initBottomRibbon(this, "home");
        }

        // Writes to the cookie below happen after G.read().
        G.read();

        // The notification-topic prompt shows once per install state: the flag is saved right
        // after asking, so later loads skip it.
        if (!G.getCookie().user_preferences.first_use_passed)
        {
            NotificationTopicCore.askUserTopics(this, true);

            G.getCookie().user_preferences.first_use_passed = true;
            G.getCookie().write();
        }
    }

    private void buildFabs()
    {
        // FABs are built only when the response enables them with the value 1.
        if (response.data.show_fabs == 1)
        {
            FabBuilderClass.setFabs(response.data.fabs);
            new FabBuilderClass(this).BuildFabs();
        }
    }
}
