/*
 * Wires up the navigation drawer for an activity and fills its menu list. Custom apps get their
 * own menu button, a top-to-bottom gradient drawer background and a user icon that opens the
 * account screen. Other apps use the toolbar as the support action bar, add a drawer toggle when
 * asked, and hide the title. The list is built only when the static menus field was filled
 * beforehand; otherwise the RecyclerView is left without an adapter.
 */
package ir.torravel.prestashop.Classes;

import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.MenuAdapter;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class MenuBuilderClass {
    /**
     * Shared by all callers and null until it is set elsewhere; buildMenu skips the list while it
     * is null.
     */
    public static ArrayList<LayoutCore.Menu> menus = null;

    public static void buildMenu(RequestSupportActivity activity, boolean use_toggle) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        if (G.isCustomApp()) { // change menu button
            // The drawer opens from the START edge, which GravityCompat resolves to the right side
            // in RTL layouts.
            activity.findViewById(R.id.activityMainCustomMenuButton).setOnClickListener(view -> drawer.openDrawer(GravityCompat.START));
            ViewGroup navigationView = activity.findViewById(R.id.nav_view);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ToolsCore.fromHtml(G.getConfiguration().colors.menu_bg1), ToolsCore.fromHtml(G.getConfiguration().colors.menu_bg2)});
            navigationView.setBackground(gd);

            ImageView userIcon = activity.findViewById(R.id.activityMainCustomDrawerMenuUserIcon);
            ImageClass.loadCustomIcon("drawer_menu", userIcon, G.getConfiguration().colors.menu_fg);
            // The drawers are closed after navigating, so the drawer is shut when the user comes
            // back to this screen.
            userIcon.setOnClickListener(view -> {
                activity.gotoUserAccount();
                drawer.closeDrawers();
            });
        } else {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            activity.setSupportActionBar(toolbar);
            if (use_toggle) {
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawer.addDrawerListener(toggle);
                ActionBarDrawerToggle menuIcon = new ActionBarDrawerToggle(
                        activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawer.addDrawerListener(menuIcon);
                // syncState matches the toolbar icon to the drawer's current open or closed state.
                toggle.syncState();
            }

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false);
        }

        if (menus != null) {
            RecyclerView recyclerView = activity.findViewById(R.id.mainMenu);
            MenuAdapter menuAdapter = new MenuAdapter(activity, drawer, menus);

            if (G.isCustomApp()) {
                // One column with zero top and bottom spacing means this decoration adds no
                // offsets in this setup.
                MyItemDecoration verticalSpaceHeightDecoration = new MyItemDecoration(1, 0, 0);
                recyclerView.addItemDecoration(verticalSpaceHeightDecoration);
            }
            recyclerView.setAdapter(menuAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        }
    }
}
