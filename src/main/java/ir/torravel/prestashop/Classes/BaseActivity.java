/*
 * Base activity that styles a custom header, breadcrumb row and bottom footer, and keeps the cart
 * badges and footer user label current. Subclasses call initViewsCustom once their layout is set;
 * it does nothing unless G.isCustomApp() is true, then picks a header style by CustomActivityType,
 * sets up the toolbar and builds the footer. initFooter first records which footer tab matches the
 * running activity, and the three footer button builders read those flags and colours. onResume
 * refreshes the user label and cart counts on every return to the screen and forwards resume and
 * pause to the AdTrace SDK when G.isAdtraceActive reports it active. The breadcrumb methods fill
 * optional views and quietly skip any the current layout lacks.
 */
package ir.torravel.prestashop.Classes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.adtrace.sdk.AdTrace;

import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.OrderStep5Activity;
import ir.torravel.prestashop.CoreClasses.AccountOptionCore;
import ir.torravel.prestashop.CoreClasses.BottomRibbonCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {
    /**
     * Radius for the rounded bottom corners of every header built here; it is computed once per
     * instance when the field is initialised.
     */
    private final int headerCornerRadius = ToolsCore.dpToPx(25);
    /**
     * Cached header cart badge; it is looked up on first use by setCartNumberInHeader and stays
     * null when the layout has no such view.
     */
    private TextView labelCartNumber = null;
    private TextView labelCartNumberInFooter = null;
    /**
     * Filled lazily by getHeaderView; package-private, so subclasses in this package can read it
     * directly.
     */
    ViewGroup headerView = null;
    /**
     * The three selection flags are written only by initFooter; until it runs they stay false,
     * which affects the badge colours in setCartNumberInHeader as well as the footer.
     */
    private boolean homeSelected = false;
    private boolean userSelected = false;
    private boolean cartSelected = false;
    private String selectedTextColor, unselectedTextColor;
    /**
     * Set by initFooterUserButton and read by setUserButtonText; if the footer was never built it
     * stays null and the label update becomes a no-op.
     */
    private TextView customFooterUserButtonText;

    /**
     * Chooses the header style in initViewsCustom; Product and Other share the default branch,
     * which is the shadowed inner header.
     */
    public enum CustomActivityType {
        Main,
        Account,
        CategoriesLevel1,
        CategoriesLevel2,
        ProductList,
        Product,
        List,
        Other
    }

    /**
     * Looks up the header once and reuses it, so repeated header setups do not search the view
     * tree again.
     */
    private ViewGroup getHeaderView() {
        if (headerView == null) {
            headerView = findViewById(R.id.innerActivityCustomHeader);
        }
        return headerView;
    }

    /**
     * Shorthand for a header with no title; the title is passed on as null.
     */
    protected void initViewsCustom(CustomActivityType type) {
        initViewsCustom(type, null);
    }

    /**
     * Runs the normal setup first, so the breadcrumb views are already styled before the icon
     * named by breadCrumbKey is loaded into them.
     */
    protected void initViewsCustom(CustomActivityType type, String title, String breadCrumbKey) {
        initViewsCustom(type, title);
        setBreadCrumbImageByKey(breadCrumbKey);
    }

    protected void initViewsCustom(CustomActivityType type, String title) {
        // For non-custom apps no header, toolbar or footer styling happens at all.
        if (!G.isCustomApp()) {
            return;
        }
        // The main screen has no back button or breadcrumb title, so only the other types get the
        // toolbar.
        if (type != CustomActivityType.Main) {
            initToolbar(title);
        }
        switch (type) {
            case Main: {
                initActivityMainHeader();
                break;
            }
            case ProductList: {
                initProductListHeader();
                break;
            }
            case List: {
                initListHeader();
                break;
            }
            case Account: {
                initActivityAccountOptionsHeader();
                break;
            }
            case CategoriesLevel1: {
                initActivityCategoriesLevel1Header();
                break;
            }
            // Level-two categories use the inner header without a shadow; the default branch below
            // uses the same header with a shadow.
            case CategoriesLevel2: {
                initInnerActivityHeader(false);
                break;
            }
            default: {
                initInnerActivityHeader(true);
                break;
            }
        }
        // The footer is built after the header for every type; initFooter itself returns if the
        // layout has no footer.
        initFooter();
    }

    private void initFooter() {
        ViewGroup footer = findViewById(R.id.customFooter);
        if (footer == null) {
            return;
        }
        // Selection follows the concrete activity class; initFooter sets these flags before the
        // button builders below read them, so that order must be kept.
        this.homeSelected = this instanceof MainActivity;
        this.userSelected = this instanceof AccountOptionsActivity;
        this.cartSelected = this instanceof OrderStepActivity || this instanceof OrderStep5Activity;

        selectedTextColor = G.getConfiguration().custom_colors.footer_fg_selected;
        unselectedTextColor = G.getConfiguration().custom_colors.footer_fg;

        initFooterUserButton();
        initFooterHomeButton();
        initFooterCartButton();

        ((ImageView) footer.findViewById(R.id.customFooterLeft))
                .setColorFilter(ToolsCore.fromHtml(G.getConfiguration().custom_colors.footer_bg), PorterDuff.Mode.MULTIPLY);
        ((ImageView) footer.findViewById(R.id.customFooterCenter))
                .setColorFilter(ToolsCore.fromHtml(G.getConfiguration().custom_colors.footer_bg), PorterDuff.Mode.MULTIPLY);
        ((ImageView) footer.findViewById(R.id.customFooterRight))
                .setColorFilter(ToolsCore.fromHtml(G.getConfiguration().custom_colors.footer_bg), PorterDuff.Mode.MULTIPLY);
    }

    private void initFooterCartButton() {
        ViewGroup cartButton = findViewById(R.id.customFooterCartButton);
        if (cartButton == null) {
            return;
        }
        final boolean iAmSelected = this.cartSelected;

        // On the first order step the cart button gets no click listener, so tapping it there does
        // nothing.
        if (!(this instanceof OrderStep1Activity)) {
            cartButton.setOnClickListener(v -> {
                this.gotoCart();
            });
        }

        ImageClass.loadCustomIcon("footer_cart",
                cartButton.findViewById(R.id.customFooterCartButtonImage),
                iAmSelected ? this.selectedTextColor : this.unselectedTextColor);

        // The measured height is zero before the first layout pass, so the rounded background is
        // built in a posted task that runs after layout.
        cartButton.post(() -> {
            // Half the height gives fully rounded ends: a 48 px tall button gets a 24 px radius on
            // all four corners, forming a pill.
            int cornerRadius = cartButton.getMeasuredHeight() / 2;

            // The gradient direction flips with RTL, and is the reverse of the user button's, so
            // the two side buttons mirror each other.
            GradientDrawable fb = GraphicHelper.createFooterButtonBackground(iAmSelected,
                    (G.isRtl() ?
                            GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.RIGHT_LEFT)
            );
            ((GradientDrawable) fb.mutate()).setCornerRadii(new float[]
                    {
                            cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    });
            cartButton.setBackground(fb);
        });

        // Text is optional in the layout; without it the icon and background are still applied.
        TextView footerText = cartButton.findViewById(R.id.customFooterCartButtonText);
        if (footerText == null) {
            return;
        }
        footerText.setTextColor(ToolsCore.fromHtml(iAmSelected ? this.selectedTextColor : this.unselectedTextColor));
        footerText.setText(Tr.trans("Shopping cart"));

    }

    private void initFooterHomeButton() {
        ImageView homeButton = findViewById(R.id.customFooterHomeButton);
        if (homeButton == null) {
            return;
        }
        final boolean iAmSelected = this.homeSelected;
        if (!iAmSelected) {
            homeButton.setOnClickListener(v -> {
                gotoHome(this);
            });
        }
        ImageClass.loadCustomIcon("footer_home", homeButton, iAmSelected ? this.selectedTextColor : this.unselectedTextColor);

        // Unlike the side buttons, the size comes from the layout params, which are known without
        // waiting for layout, so no post is needed.
        int size = homeButton.getLayoutParams().width;
        // Half the declared width used on every corner: a 60 px wide button gets 30 px, round when
        // the button is square.
        int cornerRadius = size / 2;

        GradientDrawable bg = GraphicHelper.createFooterButtonBackground(iAmSelected, GradientDrawable.Orientation.TOP_BOTTOM);
        ((GradientDrawable) bg.mutate()).setCornerRadii(new float[]
                {
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                });

        // The rounded gradient is wrapped in a shadow drawable before being set, so the home
        // button gets a shadow as well as its background.
        homeButton.setBackground(GraphicHelper.createShadows(
                bg,
                0x88000000,
                5,
                cornerRadius,
                2, 2, 0, 3
        ));
    }

    private void initFooterUserButton() {
        ViewGroup userButton = findViewById(R.id.customFooterUserButton);
        if (userButton == null) {
            return;
        }
        final boolean iAmSelected = this.userSelected;
        // The current tab gets no listener, so tapping the selected user button does nothing.
        if (!iAmSelected) {
            userButton.setOnClickListener(v -> {
                this.gotoUserAccount();
            });
        }

        ImageClass.loadCustomIcon("footer_user",
                userButton.findViewById(R.id.customFooterUserButtonImage),
                iAmSelected ? this.selectedTextColor : this.unselectedTextColor);
        // Posted for the same reason as the cart button: the height used for the radius is known
        // only after layout.
        userButton.post(() -> {
            int cornerRadius = userButton.getMeasuredHeight() / 2;
            GradientDrawable fb = GraphicHelper.createFooterButtonBackground(iAmSelected,
                    (G.isRtl() ?
                            GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.LEFT_RIGHT)
            );
            ((GradientDrawable) fb.mutate()).setCornerRadii(new float[]
                    {
                            cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    });
            userButton.setBackground(fb);
        });

        // Kept in a field so onResume can update the label after a login or logout made on another
        // screen.
        this.customFooterUserButtonText = userButton.findViewById(R.id.customFooterUserButtonText);
        if (this.customFooterUserButtonText == null) {
            return;
        }
        this.customFooterUserButtonText.setTextColor(ToolsCore.fromHtml(iAmSelected ? this.selectedTextColor : this.unselectedTextColor));
        setUserButtonText();
    }

    /**
     * Main header is a primary-coloured rectangle whose bottom two corners are rounded, wrapped in
     * a shadow.
     */
    private void initActivityMainHeader() {
        ViewGroup header = findViewById(R.id.activityMainCustomHeader);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        ((GradientDrawable) bg.mutate()).setCornerRadii(new float[]
                {
                        0, 0, 0, 0,
                        headerCornerRadius, headerCornerRadius, headerCornerRadius, headerCornerRadius
                });
        bg.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        bg.setDither(true);
        header.setBackground(GraphicHelper.createShadows(
                bg,
                0x88000000,
                10,
                this.headerCornerRadius,
                2, 2, 0, 0, true
        ));
    }

    private void initProductListHeader() {
        ViewGroup header = findViewById(R.id.commonProductListCustomHeader);

        // Top layer: the inner-page gradient with rounded bottom corners.
        GradientDrawable bg1 = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        ToolsCore.fromHtml(G.getConfiguration().custom_colors.header_inner_pages_bg1),
                        ToolsCore.fromHtml(G.getConfiguration().custom_colors.header_inner_pages_bg2)
                });
        ((GradientDrawable) bg1.mutate()).setCornerRadii(new float[]
                {
                        0, 0, 0, 0,
                        headerCornerRadius, headerCornerRadius, headerCornerRadius, headerCornerRadius
                });
        bg1.setDither(true);

        // Bottom layer: solid product list colour with the same corner shape.
        GradientDrawable bg2 = new GradientDrawable();
        bg2.setShape(GradientDrawable.RECTANGLE);
        ((GradientDrawable) bg2.mutate()).setCornerRadii(new float[]
                {
                        0, 0, 0, 0,
                        headerCornerRadius, headerCornerRadius, headerCornerRadius, headerCornerRadius
                });
        bg2.setColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.product_list_bg));
        bg2.setDither(true);
        // The layer order puts the solid colour underneath and the gradient on top.
        LayerDrawable bg = new LayerDrawable(new Drawable[]
                {
                        bg2, bg1
                });
        // Insetting the gradient layer by the action bar height at the bottom leaves a strip of
        // that height where the solid list colour shows below the gradient.
        bg.setLayerInset(
                1,
                0, 0, 0,
                LayoutBuilder.getActionBarSize()
        );
        header.setBackground(bg);
        // The shadowed version replaces the plain background set on the line above.
        header.setBackground(GraphicHelper.createShadows(
                bg,
                0x88000000,
                10,
                this.headerCornerRadius,
                2, 2, 0, 0, true
        ));
    }

    /**
     * List screens draw the header above the list, so the first item needs extra top space equal
     * to the header height.
     */
    private void initListHeader() {
        View header = findViewById(R.id.innerActivityCustomHeader);
        RecyclerView recyclerView = findViewById(R.id.commonRecyclerView);
        // Fading edges are turned on only from API 27 upward; older devices keep the list without
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            recyclerView.setFadingEdgeLength((int) getResources().getDimension(R.dimen.fadingEdgeLength));
            recyclerView.setVerticalFadingEdgeEnabled(true);
        }
        // Header height is read after layout, then the item decoration is added with that value;
        // before layout it would be zero.
        header.post(() -> {
            // Example: a header measuring 200 px gives the first item dpToPx(8) + 200 px of top
            // space, and every other item dpToPx(8).
            int defaultPadding = ToolsCore.dpToPx(8);
            int headerHeight = header.getMeasuredHeight();
            recyclerView.addItemDecoration(new MyItemDecoration(
                    LinearLayoutManager.VERTICAL,

                    //top: default + header height
                    defaultPadding + headerHeight,

                    //others : default
                    defaultPadding));
        });
        initInnerActivityHeader(false);
    }

    private void initActivityAccountOptionsHeader() {
        ImageClass.loadCustomIcon("account",
                (ImageView) findViewById(R.id.activityAccountOptionsHeaderUserIcon), null);
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        ToolsCore.fromHtml(G.getConfiguration().custom_colors.header_inner_pages_bg1),
                        ToolsCore.fromHtml(G.getConfiguration().custom_colors.header_inner_pages_bg2)
                });
        // Width in pixels drives the bottom curve: on a 1080 px screen the bottom corners get 1080
        // px horizontal and 540 px vertical radii, making a wide elliptical arc instead of a small
        // rounding.
        int screenWidth = ToolsCore.getScreenSize(this)[0];
        float cornerRadius = screenWidth / 2f;

        ((GradientDrawable) bg.mutate()).setCornerRadii(new float[]
                {
                        0, 0, 0, 0,
                        screenWidth, cornerRadius, screenWidth, cornerRadius
                });
        bg.setDither(true);
        // Unlike the other headers, this one is set without a shadow wrapper.
        getHeaderView().setBackground(bg);
    }

    /**
     * Loads the big categories icon into its view, then applies the inner header without a shadow.
     */
    private void initActivityCategoriesLevel1Header() {
        ImageClass.loadCustomIcon("categories",
                (ImageView) findViewById(R.id.activityCategoriesHeaderBigIcon), null);
        initInnerActivityHeader(false);
    }

    /**
     * Shared inner-page header: the top-to-bottom gradient with rounded bottom corners, optionally
     * wrapped in the shadow drawable.
     */
    private void initInnerActivityHeader(boolean addDefaultShadow) {
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        ToolsCore.fromHtml(G.getConfiguration().custom_colors.header_inner_pages_bg1),
                        ToolsCore.fromHtml(G.getConfiguration().custom_colors.header_inner_pages_bg2)
                });
        ((GradientDrawable) bg.mutate()).setCornerRadii(new float[]
                {
                        0, 0, 0, 0,
                        headerCornerRadius, headerCornerRadius, headerCornerRadius, headerCornerRadius
                });
        bg.setDither(true);
        if (addDefaultShadow) {
            getHeaderView().setBackground(GraphicHelper.createShadows(
                    bg,
                    0x88000000,
                    10,
                    this.headerCornerRadius,
                    2, 2, 0, 0, true
            ));
        } else {
            getHeaderView().setBackground(bg);
        }
    }

    /**
     * Each separator is tinted from the header foreground colour together with the byte 0x80, and
     * its glyph is chosen by layout direction so it points the right way in RTL.
     */
    private void showBreadCrumbSeparator(int resId) {
        TextView arrow = findViewById(resId);
        if (arrow == null) {
            return;
        }
        arrow.setTextColor(ToolsCore.fromAHtml(
                G.getConfiguration().custom_colors.header_inner_pages_fg,
                (byte) 0x80));
        arrow.setText(G.isRtl() ? "\uf104" : "\uf105");
        arrow.setVisibility(View.VISIBLE);
    }

    /**
     * Missing title views are skipped, so layouts without a breadcrumb row can still call this.
     */
    private void showBreadCrumbTitle(int resId, String title) {
        TextView t = findViewById(resId);
        if (t == null) {
            return;
        }
        t.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.header_inner_pages_fg));
        t.setText(title);
        t.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the back plate still takes its space and the
     * breadcrumb image keeps its position.
     */
    private void showBreadCrumbImageBack(boolean hide) {
        View back = findViewById(R.id.customHeaderBreadCrumbImageViewBack);
        if (hide) {
            back.setVisibility(View.INVISIBLE);
        } else {
            // The visible plate is a rounded rectangle in the header foreground colour behind the
            // image.
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.header_inner_pages_fg));
            bg.setCornerRadius(ToolsCore.dpToPx(4));
            back.setBackground(bg);
            back.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The image comes from the last category in the list, while the titles come from the first one
     * or two entries.
     */
    public void setBreadCrumbImage(ArrayList<CategoryCore.Category> categoryBreadCrumbs, boolean isCategoryForAccountOption, boolean isLinkAccountHeader) {
        if (categoryBreadCrumbs == null || categoryBreadCrumbs.size() == 0) {
            return;
        }
        ImageView img = findViewById(R.id.customHeaderBreadCrumbImageView);
        String imageUrl = categoryBreadCrumbs.get(categoryBreadCrumbs.size() - 1).image;
        // The three loading paths differ in how the image is drawn and whether the coloured back
        // plate shows; only the link account header keeps the plate visible.
        if (!ToolsCore.isNullOrEmpty(imageUrl)) {
            if (isCategoryForAccountOption) {
                ImageClass.loadImage(null,
                        imageUrl,
                        img,
                        G.getConfiguration().custom_colors.header_inner_pages_fg);
                showBreadCrumbImageBack(true);
            } else if (isLinkAccountHeader) {
                ImageClass.loadImage(this,
                        imageUrl,
                        img);
                showBreadCrumbImageBack(false);
            } else {
                ImageClass.loadImage(imageUrl,
                        img,
                        0,
                        null,
                        5);
                showBreadCrumbImageBack(true);
            }
            img.setVisibility(View.VISIBLE);
        }
        // Example: [Clothing, Shirts] shows the Shirts image, an arrow, "Clothing", a second arrow
        // and "Shirts"; any other size shows only the first name in the second title slot.
        if (categoryBreadCrumbs.size() == 2) {
            // The first arrow only appears when there is an image in front of it to separate from.
            if (!ToolsCore.isNullOrEmpty(imageUrl)) {
                showBreadCrumbSeparator(R.id.customHeaderBreadCrumbArrow);
            }
            showBreadCrumbTitle(R.id.customHeaderBreadCrumbTitle,
                    categoryBreadCrumbs.get(0).name);
            showBreadCrumbSeparator(R.id.customHeaderBreadCrumbArrow2);
            showBreadCrumbTitle(R.id.customHeaderBreadCrumbTitle2,
                    categoryBreadCrumbs.get(1).name);
        } else {
            if (!ToolsCore.isNullOrEmpty(imageUrl)) {
                showBreadCrumbSeparator(R.id.customHeaderBreadCrumbArrow2);
            }
            showBreadCrumbTitle(R.id.customHeaderBreadCrumbTitle2,
                    categoryBreadCrumbs.get(0).name);
        }
    }

    /**
     * Searches the configured account options for the first whose action equals actionName and
     * stops there, even when that option has no usable image.
     */
    public void setBreadCrumbImageForAccountOption(String actionName) {
        ArrayList<AccountOptionCore.AccountOption> options =
                G.getConfiguration().account_options;
        if (options == null) {
            return;
        }
        for (AccountOptionCore.AccountOption option : options) {
            // Calls equals on option.action, so each option is expected to have a non-null action.
            if (!option.action.equals(actionName)) {
                continue;
            }
            boolean isBreadCrumb =
                    option.breadcrumb_image != null &&
                            !ToolsCore.isNullOrEmpty(option.breadcrumb_image.url),
                    isHeader =
                            option.image != null &&
                                    !ToolsCore.isNullOrEmpty(option.image.url);
            // A dedicated breadcrumb image wins; otherwise the option's own image is loaded along
            // the account-option path, which shows no back plate.
            if (isBreadCrumb) {
                this.setBreadCrumbImage(option.breadcrumb_image.url, false, false);
            } else if (isHeader) {
                this.setBreadCrumbImage(option.image.url, true, false);
            }
            break;
        }
    }

    /**
     * Shows the named icon only when loadCustomIcon reports it was loaded, so an unknown key
     * leaves the breadcrumb image hidden.
     */
    public void setBreadCrumbImageByKey(String iconName) {
        if (ToolsCore.isNullOrWhiteSpace(iconName)) {
            return;
        }
        ImageView img = findViewById(R.id.customHeaderBreadCrumbImageView);
        if (img == null) {
            return;
        }
        boolean isLoaded = ImageClass.loadCustomIcon(
                iconName,
                img,
                null);
        if (!isLoaded) {
            return;
        }
        img.setVisibility(View.VISIBLE);
        showBreadCrumbImageBack(true);
        showBreadCrumbSeparator(R.id.customHeaderBreadCrumbArrow);
    }

    /**
     * Same three loading paths as the list version, but the first arrow is shown unconditionally
     * once the image is loaded.
     */
    public void setBreadCrumbImage(String imageUrl, boolean isCategoryForAccountOption, boolean isLinkAccountHeader) {
        if (ToolsCore.isNullOrWhiteSpace(imageUrl)) {
            return;
        }
        ImageView img = findViewById(R.id.customHeaderBreadCrumbImageView);
        if (img == null) {
            return;
        }
        if (isCategoryForAccountOption) {
            ImageClass.loadImage(null,
                    imageUrl,
                    img,
                    G.getConfiguration().custom_colors.header_inner_pages_fg);
            showBreadCrumbImageBack(true);
        } else if (isLinkAccountHeader) {
            ImageClass.loadImage(this,
                    imageUrl,
                    img);
            showBreadCrumbImageBack(false);
        } else {
            ImageClass.loadImage(imageUrl,
                    img,
                    0,
                    null,
                    5);
            showBreadCrumbImageBack(true);
        }
        img.setVisibility(View.VISIBLE);
        showBreadCrumbSeparator(R.id.customHeaderBreadCrumbArrow);
    }

    /**
     * Custom apps show the title in the breadcrumb row; other apps hand it to LayoutBuilder.
     */
    protected void setToolbarTitle(String title) {
        if (G.isCustomApp()) {
            showBreadCrumbTitle(R.id.customHeaderBreadCrumbTitle2, title);
        } else {
            LayoutBuilder.setToolbarTitle(this, title);
        }
    }

    /**
     * The status bar takes the first header gradient colour so it blends with the top of the
     * header.
     */
    private void initToolbar(String title) {
        LayoutBuilder.setStatusBarColor(this,
                G.getConfiguration().custom_colors.header_inner_pages_bg1);
        showBreadCrumbTitle(R.id.customHeaderBreadCrumbTitle2, title);
        TextView backButton = findViewById(R.id.customHeaderBackButton);

        if (backButton == null) {
            return;
        }
        backButton.setTextColor(ToolsCore.fromHtml(
                G.getConfiguration().custom_colors.header_inner_pages_fg));

        // The back glyph is picked by layout direction so it points toward the previous screen.
        backButton.setText(G.isRtl() ? "\uE833" : "\uE832");
        backButton.setOnClickListener(v -> {
            onBackPressed();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both refreshes run on every resume so changes made on other screens, such as login or
        // cart edits, show when returning here.
        setUserButtonText();
        setCartNumber();
        // Any exception from the SDK call is swallowed, so the activity lifecycle carries on
        // regardless.
        if (G.isAdtraceActive(this)) {
            try {
                AdTrace.onResume();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (G.isAdtraceActive(this)) {
            try {
                AdTrace.onPause();
            } catch (Exception e) {
            }
        }
    }

    private void setUserButtonText() {
        if (this.customFooterUserButtonText == null) {
            return;
        }
        // Logged-in users see their display name from the cookie; others see the text returned by
        // Tr.trans for the login prompt.
        if (G.isLogged()) {
            this.customFooterUserButtonText.setText(
                    G.getCookie().context_customer_display);
        } else {
            this.customFooterUserButtonText.setText(
                    Tr.trans("Login and register")
            );
        }
    }

    public void gotoCart() {
        // Resets the static response field before the first order step starts.
        OrderStep1Activity.response = null;
        Intent cart = new Intent(this, OrderStep1Activity.class);
        // From a cart screen, CLEAR_TOP reuses the existing first order step and removes the
        // activities stacked above it instead of adding another copy.
        if (this.cartSelected) {
            cart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        this.startActivity(cart);
    }

    public void gotoUserAccount() {
        Intent acc;
        // Only logged-in users reach the account options; everyone else is sent to the login
        // screen.
        if (G.isLogged()) {
            acc = new Intent(this, AccountOptionsActivity.class);
            if (this.cartSelected) {
                acc.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        } else {
            acc = new Intent(this, LoginActivity.class);
        }
        this.startActivity(acc);
    }

    /**
     * Returns to the main screen with CLEAR_TOP, which removes the activities above an existing
     * main activity in the task.
     */
    private void gotoHome(Activity activity) {
        if (this.homeSelected) {
            return;
        }
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Updates both badges; each one returns early when its view is absent.
     */
    protected void setCartNumber() {
        setCartNumberInHeader();
        setCartNumberInFooter();
    }

    private void setCartNumberInHeader() {
        if (labelCartNumber == null) {
            labelCartNumber = findViewById(R.id.cartIconNumber);
            if (labelCartNumber == null) return;
        }

        // An empty cart hides the badge entirely.
        if (G.getCookie().nb_products == 0) {
            labelCartNumber.setVisibility(View.GONE);
        } else {

            // get cart number
            int numItems = G.getCookie().nb_products;
            // Counts are capped for display: 7 shows "7", 99 shows "99", and 150 shows "99+".
            String itemNumbers = numItems < 100 ?
                    String.valueOf(numItems) : "99+";

            GradientDrawable circleDrawable = new GradientDrawable();

            circleDrawable.setShape(GradientDrawable.RECTANGLE);
            circleDrawable.setCornerRadius(ToolsCore.dpToPx(10));
            // In custom apps the badge background follows the cart tab's selection state;
            // otherwise it uses header icon and primary colours with a thicker 2 dp stroke.
            if (G.isCustomApp()) {
                if (cartSelected) {
                    circleDrawable.setColor(ToolsCore.fromHtml(
                            G.getConfiguration().custom_colors.footer_bg1_selected
                    ));
                } else {
                    circleDrawable.setColor(ToolsCore.fromHtml(
                            G.getConfiguration().custom_colors.footer_bg
                    ));
                }
                circleDrawable.setStroke(ToolsCore.dpToPx(1),
                        ToolsCore.fromHtml(G.getConfiguration().custom_colors.footer_fg));

                labelCartNumber.setTextColor(ToolsCore.fromHtml(
                        G.getConfiguration().custom_colors.footer_fg));
            } else {
                circleDrawable.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
                circleDrawable.setStroke(ToolsCore.dpToPx(2),
                        ToolsCore.fromHtml(G.getConfiguration().colors.primary));

                labelCartNumber.setTextColor(
                        ToolsCore.fromHtml(G.getConfiguration().colors.primary));
            }

            labelCartNumber.setText(ToolsCore.displayDigits(itemNumbers));
            labelCartNumber.setBackground(circleDrawable);
            labelCartNumber.setVisibility(View.VISIBLE);
        }
    }

    private void setCartNumberInFooter() {
        // The static flag controls whether a footer cart badge is shown at all; when it is off the
        // view is never looked up.
        if (!BottomRibbonCore.displayCartIconInFooter) {
            return;
        }
        if (labelCartNumberInFooter == null) {
            labelCartNumberInFooter = findViewById(R.id.cartIconNumberInFooter);
            if (labelCartNumberInFooter == null) return;
        }

        if (G.getCookie().nb_products == 0) {
            labelCartNumberInFooter.setVisibility(View.GONE);
        } else {

            // get cart number
            int numItems = G.getCookie().nb_products;
            // Same 99+ cap as the header badge, but this badge keeps the colours from its layout.
            String itemNumbers = numItems < 100 ?
                    String.valueOf(numItems) : "99+";

            labelCartNumberInFooter.setText(ToolsCore.displayDigits(itemNumbers));
            labelCartNumberInFooter.setVisibility(View.VISIBLE);
        }
    }
}
