/*
 * Turns a list of server-described home-page sections into Android views appended to one
 * LinearLayout, and holds static helpers for theming windows, toolbars, buttons, labels and
 * adapters. buildLayout waits for the container to be laid out, records its width and then walks
 * the layouts in order, dispatching each to a builder that sizes tiles from that width and the
 * detected screen class. Product sliders share one static RecycledViewPool, and the font, default
 * text colour and pool are cached in static fields on first use and then reused for the life of
 * the process. The static label helpers swap a TextView for a WebView that renders HTML through a
 * shared page template, and one variant also wires video elements to a native player.
 */
package ir.torravel.prestashop.Classes;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.VideoViewActivity;
import ir.torravel.prestashop.Adapters.BlogSliderAdapter;
import ir.torravel.prestashop.Adapters.CategorySliderLargeAdapter;
import ir.torravel.prestashop.Adapters.CategorySliderSmallAdapter;
import ir.torravel.prestashop.Adapters.ImageSliderAdapter;
import ir.torravel.prestashop.Adapters.ManufacturerListAdapter;
import ir.torravel.prestashop.Adapters.PathListAdapter;
import ir.torravel.prestashop.Adapters.ProductListAdapterCustom;
import ir.torravel.prestashop.Adapters.ProductListAdapterNormal;
import ir.torravel.prestashop.Adapters.YbcInstagramAdapter;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore.Banner;
import ir.torravel.prestashop.CoreClasses.LayoutCore.BannerGroup;
import ir.torravel.prestashop.CoreClasses.LayoutCore.BannerGroup.BannerCell;
import ir.torravel.prestashop.CoreClasses.LayoutCore.Layout;
import ir.torravel.prestashop.CoreClasses.LayoutCore.SlideGroup;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.EnumClasses.ScreenSizes;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Interfaces.IImageSlider;
import ir.torravel.prestashop.Interfaces.IProductButtonClick;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Instance state covers one build pass: the target container, the activity that owns it and the
 * list to render. The statics are caches shared by every instance and by the static helpers.
 */
@SuppressWarnings("ConstantConditions")
public class LayoutBuilder {
    /**
     * Vertical parent that receives every generated section, appended in the order of the layouts
     * list.
     */
    private final LinearLayout container;
    /**
     * Used as the Context for new views, as the source of the LayoutInflater and as the host
     * passed to the adapters and to the navigation helpers.
     */
    private final ProductSupportActivity activity;
    private final ArrayList<Layout> layouts;

    /**
     * Chosen once in the constructor, it selects which of the mobile, phablet or tablet item
     * counts and heights each section reads.
     */
    private final ScreenSizes screenSize;
    /**
     * Zero until the post in buildLayout runs, then the measured pixel width that every tile width
     * is derived from.
     */
    private int containerWidth;
    /**
     * Cached pixel value of 8dp, computed once when the class loads and reused as standard margin
     * and padding.
     */
    private static final int eightDp = ToolsCore.dpToPx(8);
    private static final int fourDp = ToolsCore.dpToPx(4);
    /**
     * Created lazily by the first product slider and then handed to every later one, so item views
     * can be reused across sliders, even those built by different LayoutBuilder instances.
     */
    private static RecyclerView.RecycledViewPool recycledViewPool = null;
    /**
     * Parsed default text colour, filled on the first initDefaultLabel call; later configuration
     * changes are not re-read.
     */
    private static Integer defaultTextFg = null;
    /**
     * Application font, loaded by the first getFont call with whatever Context it receives and
     * returned unchanged after that.
     */
    private static Typeface typeface = null;
    /**
     * HTML page template for static labels: %% yields a literal percent sign, and the three %Ns
     * slots take the extra CSS, the body direction and the body HTML in that argument order.
     * [application_font] is a literal placeholder replaced before formatting.
     */
    private static final String webViewFormat = "<!DOCTYPE html><html><head>" +
            "   <style type='text/css'>" +
            "       @font-face { font-family: MyFont; src: url('file:///android_asset/[application_font].ttf'); }" +
            "       body { font-family: MyFont; text-align: justify; }" +
            "       img, Video, iframe { max-width: 100%%; height: auto; }" +
            "       button { width: 75%%; font-family: MyFont; border-radius: 5px; background-color: whitesmoke; border: 1px solid lightgray; }" +
            "       %1s" +
            "   </style>" +
            "</head><body dir='%2s'>%3s</body></html>";

    public static String getWebViewFormat(@NonNull Context context) {
        return webViewFormat.replace("[application_font]", G.getApplicationFontName(context));
    }

    /**
     * Only stores references and detects the screen size; no views are created until buildLayout
     * is called.
     */
    public LayoutBuilder(ArrayList<Layout> layouts, ProductSupportActivity activity, LinearLayout container) {
        this.activity = activity;
        this.container = container;
        this.layouts = layouts;

        screenSize = ToolsCore.detectScreenSize(activity);
    }

    /**
     * Runs the build inside container.post so it happens after the container has been measured;
     * calling the builders directly would read a width of zero and give zero-width tiles.
     */
    public void buildLayout() {
        this.container.post(() -> {
            containerWidth = container.getWidth();
            buildLayoutPost();
        });
    }

    /**
     * Each recognised layout_type maps to one builder, and unrecognised types add nothing. For
     * category_slider, a type that matches none of the five constants also adds nothing.
     */
    private void buildLayoutPost() {
        for (Layout layout : layouts) {
            switch (layout.layout_type) {
                case "slider":
                    createProductSlider(layout);
                    break;
                case "category_slider":
                    if (layout.type == LayoutCore.CategorySliderTypes.BUTTON)
                        createCategoriesButton(layout);
                    else if (layout.type == LayoutCore.CategorySliderTypes.BUTTON_CUSTOM)
                        createCategoriesButtonCustom(layout);
                    else if (layout.type == LayoutCore.CategorySliderTypes.SLIDER_SMALL)
                        createCategoriesSliderSmall(layout);
                    else if (layout.type == LayoutCore.CategorySliderTypes.SLIDER_LARGE)
                        createCategoriesSliderLarge(layout);
                    else if (layout.type == LayoutCore.CategorySliderTypes.SLIDER_RIBBON)
                        createCategoriesSliderRibbon(layout);
                    break;
                case "manufacturer_slider":
                    createManufacturerSlider(layout);
                    break;
                case "banner":
                    createBannerGroup(layout);
                    break;
                case "blog_slider":
                    createBlogSlider(layout);
                    break;
                case "ybc_instagram":
                    createInstagramSlider(layout);
                    break;
                case "slide":
                    createImageSlider(layout);
            }
        }
    }

    /**
     * Empty or null post lists produce neither header nor slider.
     */
    private void createInstagramSlider(Layout layout) {
        if (layout.ybc_instagram_posts == null || layout.ybc_instagram_posts.size() == 0)
            return;

        // no_header equal to 0 means the header is shown; any other value suppresses it.
        if (layout.no_header == 0)
            createInstagramSliderHeader(layout);

        int items;
        int height;
        switch (screenSize) {
            case Mobile:
                items = layout.items_in_mobile;
                height = layout.height_in_mobile;
                break;
            case Phablet:
                items = layout.items_in_phablet;
                height = layout.height_in_phablet;
                break;
            default:
                items = layout.items_in_tablet;
                height = layout.height_in_tablet;
                break;
        }

        final int sliderPadding = fourDp;
        // Each item gets an equal share of the full container width, and Math.max keeps a zero
        // item count from dividing by zero. Example: a width of 1080 and 4 items gives 270 px per
        // post.
        int productWidth = (containerWidth / Math.max(items, 1));
        // A height of zero or below falls back to 100dp for the strip.
        int productHeight = ToolsCore.dpToPx(height <= 0 ? 100 : height);
        RecyclerView slider = new RecyclerView(activity);
        slider.setHasFixedSize(true);
        // Disabling clip-to-padding lets items scroll under the 4dp side padding instead of being
        // cut off at it.
        slider.setClipToPadding(false);
        slider.setPadding(sliderPadding, 0, sliderPadding, 0);
        LinearLayout.LayoutParams tmpSliderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, productHeight);
        tmpSliderLayoutParams.setMargins(0, eightDp, 0, eightDp);
        slider.setLayoutParams(tmpSliderLayoutParams);
        slider.setAdapter(new YbcInstagramAdapter(activity, layout.ybc_instagram_posts, layout.ybc_instagram_settings, productWidth));
        slider.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));

        container.addView(slider);
    }

    private void createInstagramSliderHeader(Layout layout) {
        // The inflated root must be a CustomButton, because it is cast directly.
        CustomButton button = (CustomButton) activity.getLayoutInflater().inflate(R.layout.ybc_instagram_slider_header, container, false);
        button.setText(layout.more.text, layout.more.icon);

        // A click handler is attached only when a URL is present; otherwise the header is a plain,
        // inert label.
        if (!ToolsCore.isNullOrEmpty(layout.more.url)) {
            button.setOnClickListener(v -> ToolsCore.openLink(activity, layout.more.url, layout.more.action, layout.name));
        }

        button.setTextColor(ToolsCore.fromHtml(layout.more.fg));
        GradientDrawable buttonShape = new GradientDrawable();
        buttonShape.setShape(GradientDrawable.RECTANGLE);
        buttonShape.setCornerRadius(ToolsCore.dpToPx(3));
        buttonShape.setColor(ToolsCore.fromHtml(layout.more.bg));
        button.setBackground(buttonShape);
        button.setPadding(eightDp, fourDp, eightDp, fourDp);
        container.addView(button);
    }

    /**
     * Plain card-style button that opens the category list; the background comes from color_bg,
     * and both the text and the icon glyph use color_fg.
     */
    private void createCategoriesButton(Layout layout) {
        CardView cardView = (CardView) activity.getLayoutInflater().inflate(R.layout.categories_button, container, false);
        cardView.setCardBackgroundColor(ToolsCore.fromHtml(layout.color_bg));
        TextView textView = cardView.findViewById(R.id.categoriesButtonTextView);
        TextView iconView= cardView.findViewById(R.id.categoriesButtonIcon);
        iconView.setTextColor(ToolsCore.fromHtml(layout.color_fg));
        textView.setTextColor(ToolsCore.fromHtml(layout.color_fg));
        textView.setText(layout.name);

        // Bold name style applies the cached application font in bold; otherwise the inflated
        // layout's typeface is kept.
        if (layout.name_style == LayoutCore.NameStyles.BOLD) {
            textView.setTypeface(getFont(activity), Typeface.BOLD);
        }

        container.addView(cardView);
        cardView.setOnClickListener(v -> ToolsCore.gotoCategories(activity, null));
    }

    private void createCategoriesButtonCustom(Layout layout) {
        ViewGroup viewGroup = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.categories_button_custom, container, false);

        GradientDrawable shape;
        // A two-colour horizontal gradient is used only when both colours are set. The direction
        // flips for RTL so color_bg always starts on the reading-start edge, and otherwise a flat
        // color_bg fill is used.
        if (!ToolsCore.isNullOrEmpty(layout.color_bg) && !ToolsCore.isNullOrEmpty(layout.color_bg2)) {
            shape = new GradientDrawable(
                    G.isRtl() ? GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{ToolsCore.fromHtml(layout.color_bg), ToolsCore.fromHtml(layout.color_bg2)}
            );
        }
        else {
            shape = new GradientDrawable();
            shape.setColor(ToolsCore.fromHtml(layout.color_bg));
        }

        if (!ToolsCore.isNullOrEmpty(layout.border_color)) {
            // The stroke is half a dp in pixels, raised to at least 1 px. If dpToPx(1) returns 3,
            // integer division gives 1; if it returns 1, it gives 0 and the check raises it to 1.
            int width = ToolsCore.dpToPx(1) / 2;
            if (width == 0) width = 1;

            shape.setStroke(width, ToolsCore.fromHtml(layout.border_color));
        }

        // A 48dp corner radius rounds the ends of a button of ordinary height into a pill shape.
        shape.setCornerRadius(ToolsCore.dpToPx(48));
        viewGroup.setBackground(shape);

        TextView textView = viewGroup.findViewById(R.id.categoriesButtonCustomTextView);
        textView.setTextColor(ToolsCore.fromHtml(layout.color_fg));
        textView.setText(layout.name);

        if (layout.name_style == LayoutCore.NameStyles.BOLD) {
            textView.setTypeface(getFont(activity), Typeface.BOLD);
        }

        container.addView(viewGroup);

        // Each side image is loaded and tinted with color_fg only when its URL is set; otherwise
        // the view is set to GONE so the text is not offset by empty space.
        ImageView startImageView = viewGroup.findViewById(R.id.categoriesButtonCustomImageViewStart);
        if (layout.image_start != null && !ToolsCore.isNullOrEmpty(layout.image_start.url)) {
            ImageClass.loadImage(activity, layout.image_start.url, startImageView, layout.color_fg);
        }
        else {
            startImageView.setVisibility(View.GONE);
        }

        ImageView endImageView = viewGroup.findViewById(R.id.categoriesButtonCustomImageViewEnd);
        if (layout.image_end != null && !ToolsCore.isNullOrEmpty(layout.image_end.url)) {
            ImageClass.loadImage(activity, layout.image_end.url, endImageView, layout.color_fg);
        }
        else {
            endImageView.setVisibility(View.GONE);
        }

        viewGroup.setOnClickListener(v -> ToolsCore.gotoCategories(activity, null));
    }

    /**
     * The margin of 16dp matches the 8dp card margins on each side, so tiles are sized to the
     * card's inner width.
     */
    private void createCategoriesSliderSmall(Layout layout) {
        int itemWidth = detectTileSize(layout, eightDp * 2)[0];

        RecyclerView sliderCard = new RecyclerView(activity);
        sliderCard.setHasFixedSize(true);
        sliderCard.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sliderCard.setAdapter(new CategorySliderSmallAdapter(activity, layout, itemWidth));
        sliderCard.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        CardView cardView = new CardView(activity);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.setMargins(eightDp,eightDp,eightDp,eightDp);
        cardView.setLayoutParams(layoutParams1);

        cardView.addView(sliderCard);
        container.addView(cardView);
    }

    /**
     * The 8dp margin equals the 4dp padding on each side of this slider, and the second tile-size
     * value becomes the fixed slider height.
     */
    private void createCategoriesSliderLarge(Layout layout) {
        Integer[] size = detectTileSize(layout, fourDp * 2);
        int imageWidth = size[0];
        int productHeight = size[1];
        RecyclerView sliderCard = new RecyclerView(activity);
        sliderCard.setHasFixedSize(true);
        sliderCard.setClipToPadding(false);
        sliderCard.setPadding(fourDp, 0, fourDp, 0);
        LinearLayout.LayoutParams sliderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, productHeight);
        sliderLayoutParams.setMargins(0, eightDp, 0, eightDp);
        sliderCard.setLayoutParams(sliderLayoutParams);
        CategorySliderLargeAdapter adapter;
        // The adapter receives the integer flags converted to booleans: stretch_image==1,
        // display_name==1, and a bold name style.
        sliderCard.setAdapter(adapter = new CategorySliderLargeAdapter(activity, layout.categories, imageWidth, layout.stretch_image == 1, layout.display_name == 1, layout.name_position, layout.name_style == LayoutCore.NameStyles.BOLD));
        sliderCard.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));

        container.addView(sliderCard);
    }

    /**
     * Ribbon of category chips using layout colours; unlike the other category sliders it exits
     * early when there are no categories and leaves its height to the content.
     */
    private void createCategoriesSliderRibbon(Layout layout) {
        if (layout.categories == null || layout.categories.size() == 0) {
            return;
        }

        String primaryColor = layout.color_bg;
        String fgColor = layout.color_fg;

        RecyclerView sliderCard = new RecyclerView(activity);
        sliderCard.setClipToPadding(false);
        sliderCard.setPadding(fourDp, 0, fourDp, 0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0,0, 0, 0);
        sliderCard.setLayoutParams(layoutParams);
        PathListAdapter adapter;
        sliderCard.setAdapter(adapter = new PathListAdapter(activity, layout.categories, false, primaryColor, fgColor, layout.name_style == LayoutCore.NameStyles.BOLD));
        sliderCard.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));

        container.addView(sliderCard);
    }

    private void createManufacturerSlider(Layout layout) {
        // The 16dp margin matches the 8dp left and right padding set on this slider below.
        int itemWidth = detectTileSize(layout, eightDp * 2)[0];

        RecyclerView slider = new RecyclerView(activity);
        slider.setHasFixedSize(true);
        slider.setClipToPadding(false);
        slider.setPadding(eightDp, 0, eightDp, 0);
        LinearLayout.LayoutParams sliderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sliderLayoutParams.setMargins(0, eightDp, 0, eightDp);
        slider.setLayoutParams(sliderLayoutParams);
        slider.setAdapter(new ManufacturerListAdapter(activity, layout, itemWidth));
        slider.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));

        container.addView(slider);
    }

    /**
     * Adds nothing for an empty product list. The top padding is given to the header when one is
     * shown and to the slider body otherwise, so it appears exactly once above the first visible
     * element.
     */
    private void createProductSlider(Layout layout) {
        if (layout.products == null || layout.products.size() == 0)
            return;

        if (layout.no_header == 0)
            createProductSliderHeader(layout, layout.padding_top);

        createProductSliderBody(layout, layout.no_header == 0 ? 0 : ToolsCore.dpToPx(layout.padding_top), ToolsCore.dpToPx(layout.padding_bottom));
    }

    /**
     * paddingTop arrives in dp and is converted here, while the body variant receives pixels.
     */
    private void createProductSliderHeader(Layout layout, byte paddingTop) {
        ConstraintLayout constraintLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.horizontal_slider_header, container, false);
        TextView textView = constraintLayout.findViewById(R.id.horizontalSliderHeaderTitle);
        CustomButton button = constraintLayout.findViewById(R.id.horizontalSliderHeaderMore);

        initDefaultLabel(textView, layout.name);
        constraintLayout.setPadding(0, ToolsCore.dpToPx(paddingTop), 0, 0);

        boolean more = false;
        // The More button is shown only when a more block exists and the slider type is one of the
        // four known ones. An empty type links to the layout's own category, and any other type
        // hides the button.
        if (layout.more != null) {
            switch (layout.product_slider_type) {
                case "":
                    button.setOnClickListener(v -> ToolsCore.gotoCategoryPage(activity, layout.id_category, layout.name));
                    more = true;
                    break;
                case "news":
                    button.setOnClickListener(v -> ToolsCore.gotoNewProducts(activity));
                    more = true;
                    break;
                case "specials":
                    button.setOnClickListener(v -> ToolsCore.gotoSpecialProducts(activity));
                    more = true;
                    break;
                case "best_sellers":
                    button.setOnClickListener(v -> ToolsCore.gotoBestSellerProducts(activity));
                    more = true;
                    break;
            }
        }

        if (more) {
            // With arrow set, the text is paired with one of two glyphs chosen by layout
            // direction, then swapIconPosition is called on the button.
            if (layout.more.arrow == 1) {
                button.setText(layout.more.text, G.isRtl() ? "\uf104" : "\uf105");
                button.swapIconPosition();
            }
            else {
                button.setText(layout.more.text);
            }

            button.setTextColor(ToolsCore.fromHtml(layout.more.fg));
            GradientDrawable buttonShape = new GradientDrawable();
            buttonShape.setShape(GradientDrawable.RECTANGLE);
            buttonShape.setCornerRadius(ToolsCore.dpToPx(3));
            buttonShape.setColor(ToolsCore.fromHtml(layout.more.bg));
            button.setBackground(buttonShape);
            button.setPadding(eightDp, fourDp, eightDp, fourDp);
        }
        else {
            button.setVisibility(View.GONE);
        }

        // Header colours override the defaults only when given; empty strings keep the label's
        // default text colour and the inflated background.
        if (!ToolsCore.isNullOrEmpty(layout.color_bg)) {
            constraintLayout.setBackgroundColor(ToolsCore.fromHtml(layout.color_bg));
        }

        if (!ToolsCore.isNullOrEmpty(layout.color_fg)) {
            textView.setTextColor(ToolsCore.fromHtml(layout.color_fg));
        }

        container.addView(constraintLayout);
    }

    private void createProductSliderBody(Layout layout, int paddingTop, int paddingBottom) {
        createProductSliderBodyStatic(activity, container, layout, screenSize, containerWidth, paddingTop, paddingBottom, null);
    }

    /**
     * Static so that other screens can build the same product strip with their own container,
     * width and click callback; the instance wrapper passes null for the callback.
     */
    public static void createProductSliderBodyStatic(ProductSupportActivity activity, ViewGroup container, Layout layout, ScreenSizes screenSize, int containerWidth, int paddingTop, int paddingBottom, IProductButtonClick productButtonClick) {
        int items;
        int height;
        switch (screenSize) {
            case Mobile:
                items = layout.product_slider_items_in_mobile;
                height = layout.product_slider_height_in_mobile;
                break;
            case Phablet:
                items = layout.product_slider_items_in_phablet;
                height = layout.product_slider_height_in_phablet;
                break;
            default:
                items = layout.product_slider_items_in_tablet;
                height = layout.product_slider_height_in_tablet;
                break;
        }

        int productWidth;
        // Item counts above 20 are read as a fixed item width in dp rather than a count. Otherwise
        // the width minus the 8dp of side padding is shared out. Example: a width of 1080, 8dp =
        // 16 px, and 3 items gives (1080-16)/3 = 354 px.
        if (items > 20) {
            productWidth = ToolsCore.dpToPx(items);
        }
        else {
            productWidth = ((containerWidth - eightDp) / (items > 0 ? items : 1));
        }

        // A missing height becomes 250dp, and the slider's own height adds the top and bottom
        // padding so the cards keep that full height inside it.
        int productHeight = ToolsCore.dpToPx(height <= 0 ? 250 : height);

        if (recycledViewPool == null) {
            recycledViewPool = new RecyclerView.RecycledViewPool();
        }

        RecyclerView slider = new RecyclerView(activity);
        // Using the shared pool lets several product strips on one screen reuse each other's
        // recycled item views.
        slider.setRecycledViewPool(recycledViewPool);
        slider.setHasFixedSize(true);
        slider.setClipToPadding(false);
        // Turning off child clipping lets card shadows or badges drawn outside item bounds stay
        // visible.
        slider.setClipChildren(false);
        slider.setPadding(fourDp, paddingTop, fourDp, paddingBottom);
        slider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (productHeight > 0 ? productHeight : ToolsCore.dpToPx(250)) + paddingTop + paddingBottom));
        boolean hidePack = false;
        boolean hidePrice = false;
        boolean hideOldPrice = false;
        boolean hideAvailability = false;
        // In aligned mode each optional row (pack, price, old price, availability) starts hidden
        // and is shown if at least one product has a value for it. Every card then reserves the
        // same rows and lines up. Prices count only for products with can_display_price == 1.
        if (layout.aligned == 1) {
            hidePrice = hidePack = hideOldPrice = hideAvailability = true;
            for (ProductCore.ProductItem item : layout.products) {
                if (!ToolsCore.isNullOrEmpty(item.pack_info))
                    hidePack = false;
                if (!ToolsCore.isNullOrEmpty(item.availability_display))
                    hideAvailability = false;

                if (item.can_display_price == 1) {
                    if (!ToolsCore.isNullOrEmpty(item.price_display))
                        hidePrice = false;
                    if (!ToolsCore.isNullOrEmpty(item.old_price_display))
                        hideOldPrice = false;

                }
            }
        }
        // The custom-app flag picks between two adapters that take the same arguments, so sizing
        // and hide flags behave the same for both.
        slider.setAdapter(G.isCustomApp() ?
                new ProductListAdapterCustom(activity, layout, productWidth, productHeight, hidePack, hidePrice, hideOldPrice, hideAvailability, productButtonClick):
                new ProductListAdapterNormal(activity, layout, productWidth, productHeight, hidePack, hidePrice, hideOldPrice, hideAvailability, productButtonClick));

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        // Prefetching as many items as fit on screen lets the first visible cards be prepared
        // during layout.
        layoutManager.setInitialPrefetchItemCount(items);
        slider.setLayoutManager(layoutManager);

        if (!ToolsCore.isNullOrEmpty(layout.color_bg)) {
            slider.setBackgroundColor(ToolsCore.fromHtml(layout.color_bg));
        }

        container.addView(slider);
    }

    /**
     * Banners are packed into rows by their width percentage, and each row is then laid out as a
     * horizontal LinearLayout whose height is the tallest banner in it.
     */
    private void createBannerGroup(Layout layout) {
        BannerGroup group = layout.banner_group;

        if (group == null || group.banners == null)
            return;

        // bannerLists holds one list of cells per row. rowIndices keeps the original indices of
        // the banners that were not skipped, in the same order the cells were added, so the second
        // pass can map cells back to banners.
        ArrayList<ArrayList<BannerCell>> bannerLists = new ArrayList<>();
        ArrayList<Integer> rowIndices = new ArrayList<>();
        int i;
        // Starting at 100 forces the first accepted banner to open a new row; rowIndex then moves
        // from -1 to 0.
        int totalPercent = 100;
        int rowIndex = -1;
        int row;

        for (i = 0; i < group.banners.size(); i++) {
            Banner banner = group.banners.get(i);
            int width;
            int height;
            switch (screenSize) {
                case Mobile:
                    width = banner.width_in_mobile;
                    height = banner.height_in_mobile;
                    break;
                case Phablet:
                    width = banner.width_in_phablet;
                    height = banner.height_in_phablet;
                    break;
                default:
                    width = banner.width_in_tablet;
                    height = banner.height_in_tablet;
                    break;
            }

            // Banners with no width for this screen class or no image dimensions are skipped; the
            // image check also keeps the later aspect-ratio division from dividing by zero.
            if (width == 0 || banner.image.width == 0 || banner.image.height == 0)
                continue;

            rowIndices.add(i);
            // A banner that would push the row total past 100% starts a new row. Example: widths
            // 50, 50 and 60 give totals 50 and 100 in row 0, then 160 > 100 resets the total, so
            // the 60% banner opens row 1.
            if (totalPercent > 0 && (totalPercent + width) > 100) {
                totalPercent = 0;
                rowIndex++;
                bannerLists.add(new ArrayList<>());
            }

            // BannerCell is an inner class of BannerGroup, so it is created through the group
            // instance. A height of 0 here means the height will come from the image's aspect
            // ratio.
            BannerCell cell = group.new BannerCell();
            cell.widthInPercent = width;
            cell.height = ToolsCore.dpToPx(height);
            bannerLists.get(rowIndex).add(cell);

            totalPercent += (width);
        }

        if (bannerLists.size() == 0)
            return;

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.setPaddingRelative(
                ToolsCore.dpToPx(group.padding_start),
                ToolsCore.dpToPx(group.padding_top),
                ToolsCore.dpToPx(group.padding_end),
                ToolsCore.dpToPx(group.padding_bottom)
        );

        // Available row width is the container width less the group's start and end padding; each
        // row then also subtracts the gaps between its banners.
        int totalWidth = containerWidth - ToolsCore.dpToPx(group.padding_start) - ToolsCore.dpToPx(group.padding_end);
        int k = 0;

        for (row = 0; row < bannerLists.size(); row++) {
            LinearLayout subLayout = new LinearLayout(activity);
            subLayout.setOrientation(LinearLayout.HORIZONTAL);
            subLayout.setGravity(Gravity.CENTER);
            int subLayoutTotal = totalWidth - (bannerLists.get(row).size() - 1) * ToolsCore.dpToPx(group.horizontal_spacing);
            int maxHeight = 0;

            for (i = 0; i < bannerLists.get(row).size(); i++) {
                // k runs across all rows without resetting, following the cells in the order they
                // were created, so it stays aligned with rowIndices.
                int bannerIndex = rowIndices.get(k);
                BannerCell cell = bannerLists.get(row).get(i);
                Banner banner = group.banners.get(bannerIndex);
                int mt = i == 0 ? 0 : ToolsCore.dpToPx(group.horizontal_spacing);
                // Example: a total width of 1000 with a 10 px gap and two 50% cells gives
                // subLayoutTotal 990 and a width of 495 for each. A 800x400 image with no fixed
                // height then gets 495*400/800 = 247 px.
                int imageWidth = subLayoutTotal * cell.widthInPercent / 100;
                int imageHeight = (cell.height == 0) ? imageWidth * banner.image.height / banner.image.width : cell.height;
                if (imageHeight > maxHeight) {
                    maxHeight = imageHeight;
                }

                ImageView imageView = new ImageView(activity);
                imageView.setBackgroundColor(ToolsCore.fromHtml(banner.color_bg));
                // Height is MATCH_PARENT so every banner in a row fills the row height, which is
                // set to maxHeight after the loop.
                LinearLayout.LayoutParams subLayoutParams = new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                subLayoutParams.setMarginStart(mt);
                imageView.setLayoutParams(subLayoutParams);
                ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                // Custom scale types apply only to fixed-height cells; aspect-derived cells
                // already match the image proportions and keep FIT_CENTER.
                if (cell.height != 0) {
                    switch (banner.scale_type) {
                        case 1:
                            scaleType = ImageView.ScaleType.CENTER_CROP;
                            break;
                        case 2:
                            scaleType = ImageView.ScaleType.FIT_XY;
                            break;
                    }
                }

                // The click behaviour is attached before the image load starts.
                banner.setOnClick(activity, imageView);

                subLayout.addView(imageView);

                ImageClass.loadImage(banner.image.url, imageView, 0, null, banner.corner_radius, scaleType);

                k++;
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxHeight);
            // Vertical spacing separates rows but is not added above the first one.
            layoutParams.setMargins(0, row == 0 ? 0 : ToolsCore.dpToPx(group.vertical_spacing), 0, 0);
            subLayout.setLayoutParams(layoutParams);

            linearLayout.addView(subLayout);
        }

        container.addView(linearLayout);
    }

    /**
     * Picks a paging slider or an adapter-based slider and wraps it with or without an indicator.
     */
    private void createImageSlider(Layout layout) {
        SlideGroup group = layout.slide_group;
        if (group.slides == null || group.slides.size() == 0) {
            return;
        }

        int items;
        int height;
        switch (screenSize) {
            case Mobile:
                items = layout.items_in_mobile;
                height = group.height_in_mobile;
                break;
            case Phablet:
                items = layout.items_in_phablet;
                height = group.height_in_phablet;
                break;
            default:
                items = layout.items_in_tablet;
                height = group.height_in_tablet;
                break;
        }

        // A non-paging group with no item count and no height for this screen class is not
        // rendered.
        if (group.paging == 0 && items == 0 && height == 0) {
            return;
        }

        IImageSlider slider;
        if (group.paging == 1) {
            slider = new ImageSlider(activity, layout.slide_group, containerWidth);
        }
        else {
            slider = new ImageSliderAdapter(activity, layout, containerWidth);
        }

        CircleIndicator indicator = slider.createIndicator();

        ViewGroup viewGroup;
        // Without an indicator, the wrapper height is the slider height plus both paddings, and
        // the padding then places the slider inside it. Clip-to-padding is off so content can
        // extend into the padding area.
        if (indicator == null) {
            final ViewGroup sliderGroup = slider.getView();
            viewGroup = new LinearLayout(activity);
            viewGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, slider.getSliderHeight() + ToolsCore.dpToPx(group.padding_top + group.padding_bottom)));
            viewGroup.setPaddingRelative(0, ToolsCore.dpToPx(group.padding_top), 0, ToolsCore.dpToPx(group.padding_bottom));
            viewGroup.setClipToPadding(false);
            viewGroup.addView(sliderGroup);
        }
        else {
            viewGroup = createImageSliderContainer(indicator, group, slider);
        }

        container.addView(viewGroup);
    }

    /**
     * BELOW stacks the indicator under the slider in a vertical LinearLayout; any other vertical
     * alignment overlays it on the slider inside a RelativeLayout, pinned to the bottom or top
     * edge.
     */
    private ViewGroup createImageSliderContainer(@NonNull CircleIndicator indicator, SlideGroup group, IImageSlider slider) {
        View sliderGroup = slider.getView();
        ViewGroup viewGroup2;
        if (group.indicator_v_align == SlideGroup.VerticalAlignment.BELOW) {
            viewGroup2 = new LinearLayout(activity);
            ((LinearLayout) viewGroup2).setOrientation(LinearLayout.VERTICAL);
            sliderGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, slider.getSliderHeight()));
            viewGroup2.addView(sliderGroup);
            indicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        else {
            viewGroup2 = new RelativeLayout(activity);
            sliderGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, slider.getSliderHeight()));
            viewGroup2.addView(sliderGroup);
            RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

            if (group.indicator_v_align == SlideGroup.VerticalAlignment.BOTTOM) {
                parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            else if (group.indicator_v_align == SlideGroup.VerticalAlignment.TOP) {
                parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            indicator.setLayoutParams(parentLayoutParams);
        }

        viewGroup2.addView(indicator);

        viewGroup2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        viewGroup2.setPaddingRelative(0, ToolsCore.dpToPx(group.padding_top), 0, ToolsCore.dpToPx(group.padding_bottom));
        viewGroup2.setClipToPadding(false);

        // When the indicator overlays the slider and is aligned to one side, it is inset by that
        // side's padding, gap and preview width in dp, so it lines up with the edge of the visible
        // slide rather than the screen edge.
        int padding_start = 0;
        int padding_end = 0;

        switch (group.indicator_h_align) {
            case SlideGroup.HorizontalAlignment.START:
                indicator.setGravity(Gravity.START);
                if (group.indicator_v_align != SlideGroup.VerticalAlignment.BELOW) {
                    padding_start = group.padding_start + group.gap + group.preview_start;
                }
                padding_end = 0;
                break;
            case SlideGroup.HorizontalAlignment.END:
                indicator.setGravity(Gravity.END);
                if (group.indicator_v_align != SlideGroup.VerticalAlignment.BELOW) {
                    padding_end = group.padding_end + group.gap + group.preview_end;
                }
                padding_start = 0;
                break;
            default:
                indicator.setGravity(Gravity.CENTER);
                padding_start = 0;
                padding_end = 0;
        }

        // Every case adds 4dp horizontally and 4dp vertically on top of any alignment inset.
        indicator.setPaddingRelative(ToolsCore.dpToPx(padding_start + 4), fourDp, ToolsCore.dpToPx(padding_end + 4), fourDp);

        // The background is drawn only when enabled and the colour string is not blank; fromAHtml
        // combines the colour with the configured opacity.
        if (group.show_indicator_background ==1 && !ToolsCore.isNullOrWhiteSpace(group.indicator_bg))
            indicator.setBackgroundColor(ToolsCore.fromAHtml(group.indicator_bg, group.indicator_bg_opacity));

        return viewGroup2;
    }

    /**
     * Same pattern as the product slider: nothing for an empty list, an optional header, then a
     * strip whose 8dp margin matches its 4dp side padding.
     */
    private void createBlogSlider(final Layout layout) {
        if (layout.posts == null || layout.posts.size() == 0)
            return;

        if (layout.no_header == 0) {
            createBlogSliderHeader(layout);
        }

        Integer[] size = detectTileSize(layout, fourDp * 2);
        int imageWidth = size[0];
        int productHeight = size[1];
        RecyclerView sliderCard = new RecyclerView(activity);
        sliderCard.setHasFixedSize(true);
        sliderCard.setClipToPadding(false);
        sliderCard.setClipChildren(false);
        sliderCard.setPadding(fourDp, 0, fourDp, 0);
        LinearLayout.LayoutParams sliderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, productHeight);
        sliderLayoutParams.setMargins(0, eightDp, 0, eightDp);
        sliderCard.setLayoutParams(sliderLayoutParams);
        sliderCard.setAdapter(new BlogSliderAdapter(activity, layout, imageWidth));
        sliderCard.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));

        container.addView(sliderCard);
    }

    private void createBlogSliderHeader(final Layout layout) {
        ConstraintLayout constraintLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.horizontal_slider_header, container, false);
        TextView textView = constraintLayout.findViewById(R.id.horizontalSliderHeaderTitle);
        CustomButton button = constraintLayout.findViewById(R.id.horizontalSliderHeaderMore);

        initDefaultLabel(textView, layout.name);

        boolean more = false;
        if (layout.more != null) {
            // Action 0 passes 1 to openLink and action 1 passes 0; any other action leaves the
            // More button hidden.
            switch (layout.more.action) {
                case 0:
                    button.setOnClickListener(v -> ToolsCore.openLink(activity, layout.more.url, 1, layout.name));
                    more = true;
                    break;
                case 1:
                    button.setOnClickListener(v -> ToolsCore.openLink(activity, layout.more.url, 0, layout.name));
                    more = true;
                    break;
            }
        }

        if (more) {
            if (layout.more.arrow == 1) {
                button.setText(layout.more.text, G.isRtl() ? "\uf104" : "\uf105");
                button.swapIconPosition();
            }
            else {
                button.setText(layout.more.text);
            }

            button.setTextColor(ToolsCore.fromHtml(layout.more.fg));
            GradientDrawable buttonShape = new GradientDrawable();
            buttonShape.setShape(GradientDrawable.RECTANGLE);
            buttonShape.setCornerRadius(ToolsCore.dpToPx(3));
            buttonShape.setColor(ToolsCore.fromHtml(layout.more.bg));
            button.setBackground(buttonShape);
            button.setPadding(eightDp, fourDp, eightDp, fourDp);
        }
        else {
            button.setVisibility(View.GONE);
        }
        container.addView(constraintLayout);
    }

    /**
     * Returns {tileWidth, height} in pixels for the current screen class. Item counts above 20 are
     * read as a width in dp, smaller counts share the container width minus margin with a minimum
     * of one item, and a height of zero or below becomes 250dp.
     */
    private Integer[] detectTileSize(Layout layout, int margin) {
        int items;
        int height;
        switch (screenSize) {
            case Mobile:
                items = layout.items_in_mobile;
                height = layout.height_in_mobile;
                break;
            case Phablet:
                items = layout.items_in_phablet;
                height = layout.height_in_phablet;
                break;
            default:
                items = layout.items_in_tablet;
                height = layout.height_in_tablet;
                break;
        }

        // Example: a width of 1080, a margin of 32 px and 4 items gives (1080-32)/4 = 262 px;
        // items = 120 gives dpToPx(120) whatever the container width.
        int imageWidth = items > 20 ? ToolsCore.dpToPx(items) : ((containerWidth - margin) / Math.max(items, 1));
        int productHeight = ToolsCore.dpToPx(height <= 0 ? 250 : height);
        return new Integer[]{imageWidth, productHeight};
    }

    // static //

    public static WebView initStaticLabelVideoSupport(Activity activity, TextView textView, String text, String style) {
        // The TextView's parent is cast to LinearLayout, so this only works when the label sits
        // directly in one; a detached label returns null and nothing is replaced.
        LinearLayout linearLayout = (LinearLayout) textView.getParent();
        if (linearLayout == null) {
            return null;
        }
        int childIndex = linearLayout.indexOfChild(textView);

        final WebView webView = new WebView(activity);
        webView.setFocusable(false);
        webView.setClickable(false);
        webView.setOnLongClickListener(e -> true);
        // JavaScript is enabled here, unlike initStaticLabel, because the generated video buttons
        // call the injected jbutton object.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        String format = String.format(getWebViewFormat(activity), style, G.getLocalization().is_rtl == 1 ? "rtl" : "ltr", text);
        // Removes every opening or closing tag that starts with "<a", dropping link markup but
        // keeping the text between the tags.
        format = format.replaceAll("</?a[^>]*>", "");
        // Each single-line video element with a double-quoted src becomes a button whose onclick
        // passes the captured URL, via $1, to jbutton.performClick. The button text comes from the
        // translated "Play video" label.
        String regex = "<video.*?src=\"([^\"]*)\".*?</video>";
        String replace = String.format("<button style=\"display: block; margin: 10px auto; padding: 20px;\" onclick=\"jbutton.performClick('$1');\" >%s</button>", Tr.trans("Play video"));
        format = format.replaceAll(regex, replace);
        webView.loadDataWithBaseURL(null, format, "text/html", "UTF-8", "");

        // The WebView is inserted at the label's index with the label's layout params before the
        // label is removed, so it takes the same slot in the parent.
        linearLayout.addView(webView, childIndex);
        webView.setLayoutParams(textView.getLayoutParams());
        linearLayout.removeView(textView);
        setLayoutDirection(activity);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void performClick(String url) {
                Intent intent = new Intent(activity, VideoViewActivity.class);
                intent.putExtra("url", url);
                activity.startActivity(intent);
            }
        }, "jbutton");
        return webView;
    }

    public static void setLayoutDirection(Activity activity) {
        // The locale is used only to pick a layout direction: "fa" for RTL localisation, "en"
        // otherwise.
        String language = G.getLocalization().is_rtl == 1 ? "fa" : "en";

        Configuration configuration = activity.getResources().getConfiguration();
        configuration.setLayoutDirection(new Locale(language));
        activity.createConfigurationContext(configuration);
    }

    /**
     * Colours the app's entry in the recent-apps screen with the primary colour, with no label or
     * icon. It runs only on API 21 and above, and any exception is ignored so a bad colour cannot
     * break activity setup.
     */
    public static void setRecentAppsTitleColor(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int primary = ToolsCore.fromHtml(G.getConfiguration().colors.primary);
                ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(null, null, primary);
                activity.setTaskDescription(description);
            }
        } catch (Exception ignored) {}
    }

    /**
     * A null colour falls back to primary_dark; the navigation bar always uses the configured
     * navigation_bar colour. Both require API 21, and the flag lets the window draw the system bar
     * backgrounds.
     */
    public static void setStatusBarColor(AppCompatActivity activity, String color) {
        Window window = activity.getWindow();
        if (window == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ToolsCore.fromHtml(color != null ? color :
                    G.getConfiguration().colors.primary_dark));
            window.setNavigationBarColor(ToolsCore.fromHtml(G.getConfiguration().colors.navigation_bar));
        }
    }

    /**
     * The home activity gets its own window background colour and every other activity the shared
     * one. The status bar, toolbar text, navigation icon and action bar are then tinted from the
     * configuration.
     */
    public static void setThemeColors(AppCompatActivity activity) {
        final Window window = activity.getWindow();
        if (window != null) {
            if (activity instanceof MainActivity) {
                window.getDecorView().setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.home_window_bg));
            }
            else {
                window.getDecorView().setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.window_bg));
            }

            setStatusBarColor(activity, null);
        }

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
            // Subtitles use the header icon colour with a fixed opacity value, so they read
            // lighter than the title.
            toolbar.setSubtitleTextColor(ToolsCore.fromAHtml(G.getConfiguration().colors.header_icons, (byte) -106));
            Drawable drawable = toolbar.getNavigationIcon();
            if (drawable != null) {
                drawable.setColorFilter(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons), PorterDuff.Mode.SRC_ATOP);
            }
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ToolsCore.fromHtml(G.getConfiguration().colors.primary)));
        }
    }

    /**
     * setSupportActionBar must run first so getSupportActionBar returns the bar backed by this
     * toolbar; theme colours are applied last so the newly installed toolbar is tinted too.
     */
    public static void setToolbarTitle(AppCompatActivity activity, String title) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar == null) return;

        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }

        setThemeColors(activity);
    }

    /**
     * Does not install the toolbar itself, so the subtitle appears only if an action bar was set
     * up earlier, for example by setToolbarTitle.
     */
    static void setToolbarSubtitle(AppCompatActivity activity, String subtitle) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if(toolbar == null) return;

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    public static void initHeadingLabel(TextView textView, String text) {
        textView.setText(text);
        textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.heading_fg));
    }

    public static void initDefaultLabel(TextView textView, String text) {
        textView.setText(text);
        initDefaultLabel(textView);
    }

    /**
     * The colour is parsed once and cached in a static field, so every later label reuses the
     * first parsed value.
     */
    public static void initDefaultLabel(TextView textView) {
        if (defaultTextFg == null) {
            defaultTextFg = ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg);
        }
        textView.setTextColor(defaultTextFg);
    }

    /**
     * Default style is 13px body text, adding the default text colour only when the configured
     * value is a valid HTML colour.
     */
    public static void initStaticLabel(Activity activity, TextView textView, String text) {
        initStaticLabel(activity, textView, text, ToolsCore.isHtmlColor(G.getConfiguration().colors.default_text_fg) ?
                String.format("body { font-size: 13px; color: %s}", G.getConfiguration().colors.default_text_fg) :
                "body { font-size: 13px; }");
    }

    /**
     * Same replacement as the video variant but without JavaScript or video rewriting. Links are
     * still stripped, and the WebView ignores focus, clicks and long presses.
     */
    public static WebView initStaticLabel(Activity activity, TextView textView, String text, String style) {
        LinearLayout linearLayout = (LinearLayout) textView.getParent();
        if (linearLayout == null) {
            return null;
        }
        int childIndex = linearLayout.indexOfChild(textView);

        final WebView webView = new WebView(activity);
        webView.setFocusable(false);
        webView.setClickable(false);
        webView.setOnLongClickListener(e -> true);
        String format = String.format(getWebViewFormat(activity), style, G.getLocalization().is_rtl == 1 ? "rtl" : "ltr", text);
        format = format.replaceAll("</?a[^>]*>", "");
        webView.loadDataWithBaseURL(null, format, "text/html", "UTF-8", "");

        linearLayout.addView(webView, childIndex);
        webView.setLayoutParams(textView.getLayoutParams());
        linearLayout.removeView(textView);
        setLayoutDirection(activity);
        return webView;
    }

    /**
     * Lazily loads and caches the application font; every caller after the first gets the same
     * Typeface object.
     */
    public static Typeface getFont(Context context) {
        if (typeface == null) {
            typeface = ResourcesCompat.getFont(context, G.getApplicationFont(context));
        }
        return typeface;
    }

    /**
     * Colours come from the enabled or disabled icon-button palette, with 8dp padding on all
     * sides.
     */
    public static void setIconButtonShape(CustomButton button, boolean enabled) {
        int buttonWidth = eightDp;

        ConfigurationCore.Colors colors = G.getConfiguration().colors;
        button.setBackground(createShape(enabled ? colors.icon_button_bg : colors.icon_button_disabled_bg));
        button.setTextColor(ToolsCore.fromHtml(enabled ? G.getConfiguration().colors.icon_button_fg : G.getConfiguration().colors.icon_button_disabled_fg));
        button.setPadding(buttonWidth, buttonWidth, buttonWidth, buttonWidth);
    }

    public static void setDefaultButtonShape(Button button, boolean enabled) {
        button.setBackground(createDefaultButtonShape(enabled));
        button.setTextColor(ToolsCore.fromHtml(enabled ? G.getConfiguration().colors.default_button_fg : G.getConfiguration().colors.default_button_disabled_fg));
    }

    public static void setDefaultButtonShape(CustomButton button, boolean enabled) {
        button.setBackground(createDefaultButtonShape(enabled));
        button.setTextColor(ToolsCore.fromHtml(enabled ? G.getConfiguration().colors.default_button_fg : G.getConfiguration().colors.default_button_disabled_fg));
    }

    /**
     * Shared background for both setDefaultButtonShape overloads, picking the enabled or disabled
     * background colour.
     */
    private static GradientDrawable createDefaultButtonShape(boolean enabled) {
        if (enabled)
            return createShape(G.getConfiguration().colors.default_button_bg);
        else
            return createShape(G.getConfiguration().colors.default_button_disabled_bg);
    }

    static void setTripleButton(CustomButton button, boolean enabled) {
        if (enabled) {
            button.setBackground(createShape(G.getConfiguration().colors.triple_button_bg));
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.triple_button_fg));
        }
        else {
            button.setBackground(createShape(G.getConfiguration().colors.triple_button_disabled_bg));
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.triple_button_disabled_fg));
        }
    }


    /**
     * Uses a 3dp corner radius when none is given.
     */
    public static GradientDrawable createShape(String bgColor) {
        return createShape(bgColor, 3);
    }

    public static GradientDrawable createShape(String bgColor, int corner) {
        GradientDrawable shape = new GradientDrawable();
        int bgColor_ = ToolsCore.fromHtml(bgColor);
        // When the colour parses to 0, a bare GradientDrawable is returned with no shape, radius
        // or fill set.
        if (bgColor_ == 0) {
            return shape;
        }
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(ToolsCore.dpToPx(corner));
        shape.setColor(bgColor_);
        return shape;
    }

    /**
     * corners follows GradientDrawable.setCornerRadii: eight pixel values, an x/y pair for each
     * corner.
     */
    public static GradientDrawable createShape(String bgColor, float[] corners) {
        GradientDrawable shape = new GradientDrawable();
        int bgColor_ = ToolsCore.fromHtml(bgColor);
        if (bgColor_ == 0) {
            return shape;
        }
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(corners);
        shape.setColor(bgColor_);
        return shape;
    }

    /**
     * Unlike the other overloads, there is no zero-colour shortcut; corner is in dp but
     * strokeWidth is passed straight through in pixels.
     */
    public static GradientDrawable createShape(String bgColor, int corner, String strokeColor, int strokeWidth) {
        GradientDrawable buttonShape = new GradientDrawable();
        buttonShape.setShape(GradientDrawable.RECTANGLE);
        buttonShape.setCornerRadius(ToolsCore.dpToPx(corner));
        buttonShape.setColor(ToolsCore.fromHtml(bgColor));
        buttonShape.setStroke(strokeWidth, ToolsCore.fromHtml(strokeColor));
        return buttonShape;
    }

    public static void initTabLayout(@NonNull TabLayout tabLayout) {
        String color;
        String color_bg;
        // Custom apps take the text colour from the inner-page header colour and pass an empty
        // background string; other apps use the header icon colour on the primary colour.
        if (G.isCustomApp()) {
            color = G.getConfiguration().custom_colors.header_inner_pages_fg;
            color_bg = "";
        }
        else {
            color = G.getConfiguration().colors.header_icons;
            color_bg = G.getConfiguration().colors.primary;
        }

        // Unselected tabs use the text colour with a fixed opacity value and the selected tab the
        // full colour, which the indicator also uses.
        tabLayout.setTabTextColors(ToolsCore.fromAHtml(color, (byte) 99), ToolsCore.fromHtml(color));
        tabLayout.setSelectedTabIndicatorColor(ToolsCore.fromHtml(color));
        tabLayout.setBackgroundColor(ToolsCore.fromHtml(color_bg));
    }

    /**
     * Sets a white window background and, when moveUp is true, asks for the soft keyboard to be
     * shown; it then shows the dialog, so callers must finish configuring it first.
     */
    public static void prepareDialogWindow(AlertDialog dialog, boolean moveUp) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.white);
            if(moveUp)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    public static void fullScreen(View view) {
        // Hides the status and navigation bars, with layout flags keeping content stable and
        // immersive-sticky letting the bars reappear briefly on swipe.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Resolves the theme's actionBarSize in pixels from the application context, falling back to
     * 50dp when the attribute is missing.
     */
    public static int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        if (G.getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, G.getContext().getResources().getDisplayMetrics());
        }
        else {
            return ToolsCore.dpToPx(50);
        }
    }

    /**
     * Measures the pixel width of the glyphs' bounding box for text at the given size in sp; this
     * can differ slightly from the horizontal advance.
     */
    public static float textWidth(Context context, String text, Typeface typeface, int textSize) {
        Paint paint = new Paint();
        paint.setTextSize(ToolsCore.spToPx(textSize, context));
        paint.setTypeface(typeface);
        Rect bounds = new Rect();

        // getTextBounds reads the whole string; a null text would fail at text.length().
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    public static ArrayAdapter<String> getStringArrayAdapter(Context context) {
        return getStringArrayAdapter(context, null);
    }

    public static ArrayAdapter<String> getStringArrayAdapter(Context context, List<String> items) {
        return getStringArrayAdapter(context, R.layout.simple_spinner_dropdown_item, items);
    }

    /**
     * Wraps a standard ArrayAdapter so both the closed spinner view and the dropdown rows use the
     * application font. The dropdown uses a single-choice layout, and a null item list leaves the
     * adapter empty.
     */
    public static ArrayAdapter<String> getStringArrayAdapter(Context context, int simpleListItemId, List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, simpleListItemId) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // The text1 child is looked up as a CheckedTextView, and the font is applied only
                // when that view exists.
                CheckedTextView textView = view.findViewById(android.R.id.text1);
                if (textView != null) {
                    textView.setTypeface(LayoutBuilder.getFont(context));
                }

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);

                CheckedTextView textView = view.findViewById(android.R.id.text1);
                if (textView != null) {
                    textView.setTypeface(LayoutBuilder.getFont(context));
                }

                return view;
            }
        };
        adapter.setDropDownViewResource(R.layout.select_dialog_single_choice);

        if (items != null) {
            // Items are added one at a time, in list order; duplicates are kept.
            for (String item : items) {
                adapter.add(item);
            }
        }

        return adapter;
    }
}
