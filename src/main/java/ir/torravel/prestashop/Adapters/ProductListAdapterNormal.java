/*
 * Renders product tiles for a RecyclerView in three shapes: a switchable grid/list and a
 * fixed-width horizontal slider, each picked by which constructor is used. Both constructors copy
 * display options from a LayoutCore.Layout into final fields, and only isListView and the slider's
 * hide flags vary after that. onCreateViewHolder applies styling that depends only on view type
 * (size, fonts, colours, margins) once per holder. onBindViewHolder then runs a fixed chain of
 * helpers that fill per-product text, visibility, timer, button, image, separator, colour swatches
 * and quantity box. Quantity box values are written back onto the product items, and addToCart
 * reads them from there, while navigation and cart calls go through the parent activity.
 */
package ir.torravel.prestashop.Adapters;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Transformation;

import ir.torravel.prestashop.Classes.CountdownHandler;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.ProductSupportActivity;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Interfaces.IProductButtonClick;
import ir.torravel.prestashop.Interfaces.IProductListAdapter;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The adapter used to show list of products in normal view format.
 */
public class ProductListAdapterNormal extends RecyclerView.Adapter<ProductListAdapterNormal.ProductViewHolder>
        implements IProductListAdapter {
    /**
     * Pixel sizes are converted from dp once, when the class loads, and shared by every instance.
     */
    private static final int oneDp = ToolsCore.dpToPx(1);
    private static final int twoDp = ToolsCore.dpToPx(2);
    private static final int eightDp = ToolsCore.dpToPx(8);
    private static final int colorCircleSize = ToolsCore.dpToPx(16);
    private static final int colorCircleRadius = colorCircleSize / 2;
    /**
     * Key into each product's cover map; it is read once at class load, so every adapter instance
     * looks up the same image type.
     */
    private static final String imageType = G.getConfiguration().image_types.get("home");
    private final Typeface font;
    private final ProductSupportActivity activity;
    private final boolean clickable;
    /**
     * Card corner radius in dp; zero or negative leaves the card's own radius and also selects the
     * square button shapes in setProductButton.
     */
    private final byte cornerRadius;
    private final byte buttonCornerRadius;
    private final boolean countDown;
    private final boolean aligned;
    /**
     * When true, getItemCount counts one tile past the products, and that last position is
     * reported as VIEW_TYPE_MORE and skipped when binding; both constructors set it to false.
     */
    private final boolean hasExtraItem;
    private final boolean isSlider;
    /**
     * The same list object held by the layout, so append and clear change the layout's products as
     * well.
     */
    private final ArrayList<ProductCore.ProductItem> productList;
    private final boolean showStickers;
    private final boolean gridStretchImage;
    private final boolean listStretchImage;
    private final boolean gridImageNoMargin;
    private final boolean listImageNoMargin;
    private final int nameColor;
    private final int gridNameLines;
    private final int gridTileHeight;
    private final int listTileHeight;
    private final float gridFontSizeName;
    private final byte gridFontStyleName;
    private final float listFontSizeName;
    private final byte listFontStyleName;
    private final float gridFontSizePrice;
    private final byte gridFontStylePrice;
    private final float listFontSizePrice;
    private final byte listFontStylePrice;
    private final boolean displayQuantityBox;
    private final boolean displayButton;
    /**
     * The only view-mode state that changes after construction; toggleItemViewType flips it, and
     * it drives view type, hidden-label visibility, colour swatches and button shape.
     */
    private boolean isListView = false;
    private IProductButtonClick buttonClick;
    /**
     * The four no* flags are assigned only by the slider constructor; in list/grid mode they stay
     * false and getHiddenVisibility decides alone.
     */
    private boolean noPackInfo;
    private boolean noAvailability;
    private boolean noPrice;
    private boolean noOldPrice;
    /**
     * Width in pixels applied to slider tiles and to the "more" tile; the list/grid constructor
     * leaves it at 0 and never applies it.
     */
    private int tileWidth;

    /**
     * Constructor for list/grid view.
     * @param activity parent activity.
     * @param layout layout object contains view configuration.
     * @param gridTileHeight grid tile height in pixels.
     * @param listTileHeight list tile height in pixels.
     * @param initialView initial view, list=1, otherwise grid.
     */
    public ProductListAdapterNormal(
            ProductSupportActivity activity,
            LayoutCore.Layout layout,
            int gridTileHeight,
            int listTileHeight,
            int initialView
    ) {
        // List/grid setup: not aligned, not a slider, and the image, height and font options come
        // from the separate grid_* and list_* layout settings.
        font = LayoutBuilder.getFont(activity);
        this.activity = activity;
        this.productList = layout.products;
        aligned = false;
        clickable = layout.no_click == 0;
        // Countdown timers are only shown for layouts whose slider type is exactly
        // "special_offer"; equals is called on the layout's value, so that value must not be null.
        countDown = layout.product_slider_type.equals("special_offer");
        displayButton = layout.product_display_button == 1;
        // In this constructor the quantity box also requires the button to be displayed, so with
        // product_display_button 0 neither the box nor the button appears.
        displayQuantityBox = layout.product_display_button == 1 && layout.display_quantity_box == 1;
        cornerRadius = layout.corner_radius;
        buttonCornerRadius = layout.button_corner_radius;
        // Any initialView other than VIEW_TYPE_LIST starts the adapter in grid mode.
        isListView = initialView == VIEW_TYPE_LIST;
        isSlider = false;
        hasExtraItem = false;
        showStickers = layout.product_no_stickers == 0;
        // List tiles use the product-list name colour; a result of 0 makes onCreateViewHolder fall
        // back to the default text colour.
        nameColor = ToolsCore.fromHtml(G.getConfiguration().colors.product_list_name_f);
        gridNameLines = layout.name_lines;
        gridImageNoMargin = layout.grid_no_image_margin == 1;
        gridStretchImage = layout.grid_stretch_image == 1;
        this.gridTileHeight = gridTileHeight;
        gridFontSizeName = ToolsCore.normalizeFontSize(layout.grid_font_size_name);
        gridFontStyleName = layout.grid_font_style_name;
        gridFontSizePrice = ToolsCore.normalizeFontSize(layout.grid_font_size_price);
        gridFontStylePrice = layout.grid_font_style_price;
        listImageNoMargin = layout.list_no_image_margin == 1;
        listStretchImage = layout.list_stretch_image == 1;
        this.listTileHeight = listTileHeight;
        listFontSizeName = ToolsCore.normalizeFontSize(layout.list_font_size_name);
        listFontStyleName = layout.list_font_style_name;
        listFontSizePrice = ToolsCore.normalizeFontSize(layout.list_font_size_price);
        listFontStylePrice = layout.list_font_style_price;
    }

    /**
     * Constructor for sliders.
     * @param activity parent activity.
     * @param layout layout object contains view configuration.
     * @param tileWidth tile width in pixels.
     * @param sliderHeight tile height in pixels.
     * @param hideDefaultPackInfo collapse the pack info label when it is empty.
     * @param hideDefaultPrice collapse the price label when it is empty.
     * @param hideDefaultOldPrice collapse the old price label when it is empty.
     * @param hideDefaultAvailability collapse the availability label when it is empty.
     * @param buttonClick button click listener.
     */
    public ProductListAdapterNormal(
            ProductSupportActivity activity,
            LayoutCore.Layout layout,
            int tileWidth, int sliderHeight,
            boolean hideDefaultPackInfo,
            boolean hideDefaultPrice,
            boolean hideDefaultOldPrice,
            boolean hideDefaultAvailability,
            IProductButtonClick buttonClick
    ) {
        // Slider setup: isSlider fixes each tile's width to tileWidth, and the caller's hide flags
        // decide whether empty labels collapse.
        font = LayoutBuilder.getFont(activity);
        this.activity = activity;
        this.productList = layout.products;
        // aligned only matters together with grid mode, where getHiddenVisibility then keeps empty
        // labels INVISIBLE so neighbouring tiles line up.
        aligned = layout.aligned == 1;
        clickable = layout.no_click == 0;
        countDown = layout.product_slider_type.equals("special_offer");
        displayButton = layout.product_display_button == 1;
        // Unlike the list/grid constructor, the quantity box here depends only on
        // display_quantity_box and not on the button setting.
        displayQuantityBox = layout.display_quantity_box == 1;
        cornerRadius = layout.corner_radius;
        buttonCornerRadius = layout.button_corner_radius;
        this.buttonClick = buttonClick;
        isSlider = true;
        hasExtraItem = false;
        noAvailability = hideDefaultAvailability;
        noOldPrice = hideDefaultOldPrice;
        noPackInfo = hideDefaultPackInfo;
        noPrice = hideDefaultPrice;
        showStickers = layout.product_no_stickers == 0;
        this.tileWidth = tileWidth;
        // Slider tiles take their name colour from the slider entry of the colour configuration
        // instead of the list entry.
        nameColor = ToolsCore.fromHtml(G.getConfiguration().colors.product_slider_name_f);
        gridNameLines = layout.name_lines;
        gridImageNoMargin = layout.grid_no_image_margin == 1;
        gridStretchImage = layout.grid_stretch_image == 1;
        // Both heights are set to sliderHeight, so a slider tile has the same height whichever
        // view type it is created with.
        gridTileHeight = sliderHeight;
        gridFontSizeName = ToolsCore.normalizeFontSize(layout.grid_font_size_name);
        gridFontStyleName = layout.grid_font_style_name;
        gridFontSizePrice = ToolsCore.normalizeFontSize(layout.grid_font_size_price);
        gridFontStylePrice = layout.grid_font_style_price;
        // The list image options are copied from the grid settings, so both view types stretch and
        // trim the image the same way.
        listImageNoMargin = layout.grid_no_image_margin == 1;
        listStretchImage = layout.grid_stretch_image == 1;
        listTileHeight = sliderHeight;
        listFontSizeName = ToolsCore.normalizeFontSize(layout.list_font_size_name);
        listFontStyleName = layout.list_font_style_name;
        listFontSizePrice = ToolsCore.normalizeFontSize(layout.list_font_size_price);
        listFontStylePrice = layout.list_font_style_price;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Grid tiles inflate product_item and every other type product_item_wide; the "more" tile
        // below inflates its own layout and ignores this choice.
        int layoutRes = viewType == VIEW_TYPE_GRID ? R.layout.product_item : R.layout.product_item_wide;
        boolean listPreferStretchImage, listPreferNoMargin;
        View view;
        int nameLines;
        // The "more" tile returns before any styling, and onBindViewHolder returns early for its
        // position, so none of its holder fields are touched.
        if (viewType == VIEW_TYPE_MORE) {
            //more tile
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_item_more, parent, false);
            view.getLayoutParams().width = tileWidth;
            TextView labelIcon = view.findViewById(R.id.productItemMoreIcon);
            // One of two icon-font glyphs is picked by text direction, so the arrow faces the
            // reading direction.
            labelIcon.setText(G.getLocalization().is_rtl == 1 ? "\uE80E" : "\uE80F");
            TextView labelText = view.findViewById(R.id.productItemMoreText);
            // The tile shows a fixed label text.
            labelText.setText("نمایش همه");
            return new ProductViewHolder(view);
        } else if (viewType == VIEW_TYPE_GRID) {
            view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            // Grid and list tiles get different heights, and these branches also pick which
            // stretch, margin and line-count options the shared code below applies.
            view.getLayoutParams().height = gridTileHeight;
            listPreferStretchImage = gridStretchImage;
            listPreferNoMargin = gridImageNoMargin;
            nameLines = gridNameLines;
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            view.getLayoutParams().height = listTileHeight;
            listPreferStretchImage = listStretchImage;
            listPreferNoMargin = listImageNoMargin;
            // Zero means the list name is never clamped, because the line limits below are only
            // set when nameLines is above zero.
            nameLines = 0;
        }
        // Slider tiles are given a fixed width; list/grid tiles keep the width from their layout
        // file.
        if (isSlider) {
            view.getLayoutParams().width = tileWidth;
        }
        ProductViewHolder productViewHolder = new ProductViewHolder(view);
        // FIT_CENTER scales the image to fill the view while keeping its aspect ratio;
        // CENTER_INSIDE only shrinks images larger than the view and never enlarges small ones.
        if (listPreferStretchImage) {
            productViewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            productViewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        if (listPreferNoMargin) {
            removeImageMargin(productViewHolder);
        }
        // Setting min and max to the same count keeps every grid name the same height, e.g.
        // name_lines 2 reserves two lines even for a one-word name.
        if (nameLines > 0) {
            productViewHolder.labelName.setMinLines(nameLines);
            productViewHolder.labelName.setMaxLines(nameLines);
        }
        if (nameColor != 0) {
            productViewHolder.labelName.setTextColor(nameColor);
        } else {
            productViewHolder.labelName.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        }
        // Font size and weight come from the grid or list settings by view type; a style value of
        // 1 means bold and any other value normal.
        if (viewType == VIEW_TYPE_GRID) {
            productViewHolder.labelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, gridFontSizeName);
            if (gridFontStyleName == 1) {
                productViewHolder.labelName.setTypeface(font, Typeface.BOLD);
            } else {
                productViewHolder.labelName.setTypeface(font, Typeface.NORMAL);
            }
            productViewHolder.labelPriceDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, gridFontSizePrice);
            if (gridFontStylePrice == 1) {
                productViewHolder.labelPriceDisplay.setTypeface(font, Typeface.BOLD);
            } else {
                productViewHolder.labelPriceDisplay.setTypeface(font, Typeface.NORMAL);
            }
        } else {
            productViewHolder.labelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, listFontSizeName);
            if (listFontStyleName == 1) {
                productViewHolder.labelName.setTypeface(font, Typeface.BOLD);
            } else {
                productViewHolder.labelName.setTypeface(font, Typeface.NORMAL);
            }
            productViewHolder.labelPriceDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, listFontSizePrice);
            if (listFontStylePrice == 1) {
                productViewHolder.labelPriceDisplay.setTypeface(font, Typeface.BOLD);
            } else {
                productViewHolder.labelPriceDisplay.setTypeface(font, Typeface.NORMAL);
            }
        }
        // These colours come from global configuration and do not vary per product, so they are
        // set once here and not on every bind; availability colours vary and are set in
        // displayProductLabels.
        LayoutBuilder.initDefaultLabel(productViewHolder.labelPackQuantity);
        productViewHolder.labelIsNew.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.new_bg));
        productViewHolder.labelIsNew.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.new_fg));
        productViewHolder.labelOnlineOnly.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.online_only_bg));
        productViewHolder.labelOnlineOnly.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.online_only_fg));
        productViewHolder.labelPriceDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.price_bg));
        productViewHolder.labelPriceDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
        productViewHolder.labelOldPriceDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.old_price_bg));
        productViewHolder.labelOldPriceDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.old_price_fg));
        // The strike-through flag is OR-ed into the existing flags so other paint flags on the
        // old-price label are kept.
        productViewHolder.labelOldPriceDisplay.setPaintFlags(productViewHolder.labelOldPriceDisplay.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        productViewHolder.labelOnSaleOrReducedPrice.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.on_sale_bg));
        productViewHolder.labelOnSaleOrReducedPrice.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.on_sale_fg));
        productViewHolder.labelReductionDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.reduction_bg));
        productViewHolder.labelReductionDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduction_fg));
        // Not every tile layout has a countdown label, so its lookup can be null;
        // setProductCountDown makes the same check.
        if (productViewHolder.labelCountDown != null) {
            productViewHolder.labelCountDown.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.special_offer_bg));
            productViewHolder.labelCountDown.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.special_offer_fg));
        }
        productViewHolder.button.setPadding(twoDp, eightDp, twoDp, eightDp);
        // In right-to-left locales these price and quantity labels are forced to RTL text
        // direction instead of being inferred from their content.
        if (G.getLocalization().is_rtl == 1) {
            productViewHolder.labelPackQuantity.setTextDirection(View.TEXT_DIRECTION_RTL);
            productViewHolder.labelReductionDisplay.setTextDirection(View.TEXT_DIRECTION_RTL);
            productViewHolder.labelPriceDisplay.setTextDirection(View.TEXT_DIRECTION_RTL);
            productViewHolder.labelOldPriceDisplay.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        return productViewHolder;
    }

    /**
     * Small helper that shrinks the image view's side margins to one dp.
     * @param productViewHolder view holder containing image view.
     */
    private void removeImageMargin(ProductViewHolder productViewHolder) {
        // Called from onCreateViewHolder before the view is laid out, so the params are edited in
        // place without a new setLayoutParams call; setMargins also resets top and bottom to zero.
        int px = oneDp;
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) productViewHolder.imageView.getLayoutParams();
        layoutParams.setMarginStart(px);
        layoutParams.setMarginEnd(px);
        layoutParams.setMargins(px, 0, px, 0);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        // The extra "more" position has no product behind it, so reading productList there would
        // go past its end.
        if (hasExtraItem && position == getItemCount() - 1) { //last item
            return;
        }
        // Every helper fully resets the views it owns on each bind because holders are recycled
        // between products; the order matters only in that each helper reads the product alone.
        ProductCore.ProductItem product = productList.get(position);
        displayProductLabels(holder, product);
        setProductCountDown(holder, product);
        setProductButton(holder, product);
        setProductCover(holder, product);
        setProductSeparator(holder, product);
        processColors(holder, product);
        processQuantityBox(holder, product);
        // The radius is in dp and converted here; it is the same for every item, so skipping it
        // when zero cannot leave a stale value on a recycled card.
        if (cornerRadius > 0) {
            holder.cardView.setRadius(ToolsCore.dpToPx(cornerRadius));
        }
        // The listener captures this product's ids, and rebinding replaces it; a non-clickable
        // adapter never sets one.
        if (clickable) {
            holder.cardView.setOnClickListener((view) -> gotoProductPage(product.id_product, product.id_product_attribute, product.name));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The "more" tile always takes the last position, after every product.
        if (hasExtraItem && position == getItemCount() - 1) {
            return VIEW_TYPE_MORE;
        }
        if (isListView) {
            return VIEW_TYPE_LIST;
        }
        return VIEW_TYPE_GRID;
    }

    @Override
    public int toggleItemViewType() {
        // Returns the new type but does not notify the adapter; the caller must rebind or recreate
        // holders for the new layout to appear.
        isListView = !isListView;
        return isListView ? VIEW_TYPE_LIST : VIEW_TYPE_GRID;
    }

    @Override
    public int getItemCount() {
        // Example: 10 products with hasExtraItem true give 11 items, the 11th being the "more"
        // tile.
        return productList.size() + (hasExtraItem ? 1 : 0);
    }

    @Override
    public void append(ArrayList<ProductCore.ProductItem> products) {
        // notifyDataSetChanged rebinds every item, not only the appended ones.
        productList.addAll(products);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        productList.clear();
        notifyDataSetChanged();
    }

    /**
     * Example: an aligned slider in grid mode with prefer_gone false returns INVISIBLE, so the
     * empty label keeps its space and tiles line up; prefer_gone true, list mode or an unaligned
     * adapter gives GONE.
     */
    private int getHiddenVisibility(boolean prefer_gone) {
        if (prefer_gone) {
            return View.GONE;
        }
        return aligned && !isListView ? View.INVISIBLE : View.GONE;
    }

    private void displayProductLabels(ProductViewHolder productViewHolder, ProductCore.ProductItem product) {
        productViewHolder.labelName.setText(product.name);
        // An empty pack info hides the label using the hidden-visibility rule; a non-empty one
        // sets its text and makes it visible.
        if (ToolsCore.isNullOrEmpty(product.pack_info)) {
            productViewHolder.labelPackQuantity.setVisibility(getHiddenVisibility(noPackInfo));
        } else {
            productViewHolder.labelPackQuantity.setText(product.pack_info);
            productViewHolder.labelPackQuantity.setVisibility(View.VISIBLE);
        }
        if (ToolsCore.isNullOrEmpty(product.availability_display)) {
            productViewHolder.labelAvailabilityDisplay.setVisibility(getHiddenVisibility(noAvailability));
        } else {
            productViewHolder.labelAvailabilityDisplay.setText(product.availability_display);
            // Label colours follow the status code: "in" uses success, "oos" prebuy, "out" danger
            // and "other" warning; any other status keeps the label's current colours.
            switch (product.availability_status) {
                case "in":
                    productViewHolder.labelAvailabilityDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.success_bg));
                    productViewHolder.labelAvailabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.success_fg));
                    break;
                case "oos":
                    productViewHolder.labelAvailabilityDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.prebuy_bg));
                    productViewHolder.labelAvailabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.prebuy_fg));
                    break;
                case "out":
                    productViewHolder.labelAvailabilityDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.danger_bg));
                    productViewHolder.labelAvailabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.danger_fg));
                    break;
                case "other":
                    productViewHolder.labelAvailabilityDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.warning_bg));
                    productViewHolder.labelAvailabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_fg));
                    break;
            }
            productViewHolder.labelAvailabilityDisplay.setVisibility(View.VISIBLE);
        }
        // Stickers need showStickers, the product flag set to 1 and a non-empty label text;
        // otherwise the view is GONE and takes no space.
        if (showStickers && product.is_new == 1 && !ToolsCore.isNullOrEmpty(product.new_label)) {
            productViewHolder.labelIsNew.setText(product.new_label);
            productViewHolder.labelIsNew.setVisibility(View.VISIBLE);
        } else {
            productViewHolder.labelIsNew.setVisibility(View.GONE);
        }
        if (showStickers && product.online_only == 1 && !ToolsCore.isNullOrEmpty(product.online_only_label)) {
            productViewHolder.labelOnlineOnly.setText(product.online_only_label);
            productViewHolder.labelOnlineOnly.setVisibility(View.VISIBLE);
        } else {
            productViewHolder.labelOnlineOnly.setVisibility(View.GONE);
        }
        // When price display is not allowed, the price and old-price labels are hidden even if the
        // product has price text.
        if (product.can_display_price == 1) {
            if (ToolsCore.isNullOrEmpty(product.price_display)) {
                productViewHolder.labelPriceDisplay.setVisibility(getHiddenVisibility(noPrice));
            } else {
                productViewHolder.labelPriceDisplay.setText(product.price_display);
                productViewHolder.labelPriceDisplay.setVisibility(View.VISIBLE);
            }
            if (ToolsCore.isNullOrEmpty(product.old_price_display)) {
                productViewHolder.labelOldPriceDisplay.setVisibility(getHiddenVisibility(noOldPrice));
            } else {
                productViewHolder.labelOldPriceDisplay.setText(product.old_price_display);
                productViewHolder.labelOldPriceDisplay.setVisibility(View.VISIBLE);
            }
            // An on-sale label takes priority; the reduced-price label is only shown in the same
            // view when the product is not on sale or has no on-sale text.
            if (showStickers && product.on_sale == 1 && !ToolsCore.isNullOrEmpty(product.on_sale_label)) {
                productViewHolder.labelOnSaleOrReducedPrice.setText(product.on_sale_label);
                productViewHolder.labelOnSaleOrReducedPrice.setVisibility(View.VISIBLE);
            } else if (showStickers && !ToolsCore.isNullOrEmpty(product.reduced_price_label)) {
                productViewHolder.labelOnSaleOrReducedPrice.setText(product.reduced_price_label);
                productViewHolder.labelOnSaleOrReducedPrice.setVisibility(View.VISIBLE);
            } else {
                productViewHolder.labelOnSaleOrReducedPrice.setVisibility(View.GONE);
            }
            if (showStickers && !ToolsCore.isNullOrEmpty(product.reduction_display)) {
                productViewHolder.labelReductionDisplay.setText(product.reduction_display);
                productViewHolder.labelReductionDisplay.setVisibility(View.VISIBLE);
            } else {
                productViewHolder.labelReductionDisplay.setVisibility(View.GONE);
            }
        } else {
            // Sale and reduction stickers are always removed, while the two price labels follow
            // the hidden-visibility rule so aligned grids keep their space.
            productViewHolder.labelOnSaleOrReducedPrice.setVisibility(View.GONE);
            productViewHolder.labelReductionDisplay.setVisibility(View.GONE);
            productViewHolder.labelPriceDisplay.setVisibility(getHiddenVisibility(noPrice));
            productViewHolder.labelOldPriceDisplay.setVisibility(getHiddenVisibility(noOldPrice));
        }
    }

    private void setProductCountDown(ProductViewHolder productViewHolder, ProductCore.ProductItem product) {
        // Layouts without a countdown label skip timers entirely.
        if (productViewHolder.labelCountDown == null) {
            return;
        }
        // A recycled holder may still run the timer started for its previous product; it is
        // stopped first so that timer stops updating this label.
        if (productViewHolder.timer != null) {
            productViewHolder.timer.stopCountdown();
        }
        // A new timer is started only for countdown layouts whose product has a specific price
        // with an active countdown, counting toward its end time.
        if (countDown && product.specific_price != null && product.specific_price.hasActiveCountDown()) {
            productViewHolder.timer = new CountdownHandler(productViewHolder.labelCountDown, product.specific_price.getTo());
            productViewHolder.labelCountDown.setVisibility(View.VISIBLE);
        } else {
            productViewHolder.labelCountDown.setVisibility(View.GONE);
        }
    }

    private void setProductButton(ProductViewHolder productViewHolder, ProductCore.ProductItem product) {
        // With buttons disabled the button is hidden and none of its listener, text or colours are
        // changed.
        if (!displayButton) {
            productViewHolder.button.setVisibility(View.GONE);
            return;
        }
        String buttonColorBG;
        // The three built-in button kinds take colours from configuration, and any other kind uses
        // colours carried on the product and the external click listener.
        switch (product.button) {
            case "customize":
                buttonColorBG = G.getConfiguration().colors.customize_button_bg;
                productViewHolder.button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.customize_button_fg));
                productViewHolder.button.setOnClickListener((v) -> gotoProductPage(product.id_product, product.id_product_attribute, product.name));
                break;
            case "more":
                buttonColorBG = G.getConfiguration().colors.more_button_bg;
                productViewHolder.button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.more_button_fg));
                productViewHolder.button.setOnClickListener((v) -> gotoProductPage(product.id_product, product.id_product_attribute, product.name));
                break;
            case "add_to_cart":
                buttonColorBG = G.getConfiguration().colors.add_to_cart_bg;
                productViewHolder.button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_fg));
                if (displayQuantityBox) {
                    // With a quantity box the click reads the holder's current adapter position,
                    // so addToCart finds the product bound at click time and its current box
                    // value.
                    productViewHolder.button.setOnClickListener((v) -> addToCart(product.id_product, productViewHolder.getBindingAdapterPosition()));
                } else {
                    productViewHolder.button.setOnClickListener((v) -> addToCart(product.id_product));
                }
                break;
            default:
                buttonColorBG = product.button_color_bg;
                productViewHolder.button.setTextColor(ToolsCore.fromHtml(product.button_color_fg));
                if (buttonClick != null) {
                    productViewHolder.button.setOnClickListener((v) -> buttonClick.onClick(product.id_product, product.id_product_attribute, product.name));
                } else {
                    // Clearing the listener stops a recycled button from keeping an earlier
                    // product's click action.
                    productViewHolder.button.setOnClickListener(null);
                }
                break;
        }
        productViewHolder.button.setText(product.button_label, product.button_icon);
        // The button radius is converted from buttonCornerRadius, but whether any rounding is used
        // is decided by the card's cornerRadius.
        int px = ToolsCore.dpToPx(buttonCornerRadius);
        // A null background colour leaves the button's current background as it is.
        if (buttonColorBG != null) {
            if (isListView) {
                if (cornerRadius > 0) {
                    productViewHolder.button.setBackground(LayoutBuilder.createShape(buttonColorBG, px));
                } else {
                    productViewHolder.button.setBackground(LayoutBuilder.createShape(buttonColorBG));
                }
            } else if (cornerRadius > 0) {
                // Grid tiles get an eight-value radius array with only the first four entries set
                // to the button radius and the rest zero.
                productViewHolder.button.setBackground(LayoutBuilder.createShape(buttonColorBG, new float[]{px, px, px, px, 0, 0, 0, 0}));
            } else {
                productViewHolder.button.setBackgroundColor(ToolsCore.fromHtml(buttonColorBG));
            }
        }
        productViewHolder.button.setVisibility(View.VISIBLE);
    }

    private void setProductCover(ProductViewHolder productViewHolder, ProductCore.ProductItem product) {
        // A missing cover map, a missing key and a null entry all hide the image with INVISIBLE,
        // which keeps its space in the tile.
        if (product.cover != null && product.cover.containsKey(imageType)) {
            ImageCore.Image image = product.cover.get(imageType);
            if (image == null) {
                productViewHolder.imageView.setVisibility(View.INVISIBLE);
            } else {
                productViewHolder.imageView.setVisibility(View.VISIBLE);
                // The placeholder drawable is passed along with the image URL to
                // ImageClass.loadImage.
                ImageClass.loadImage(activity, image.url, productViewHolder.imageView, R.drawable.placeholder);
            }
        } else {
            productViewHolder.imageView.setVisibility(View.INVISIBLE);
        }
    }

    private void setProductSeparator(ProductViewHolder productViewHolder, ProductCore.ProductItem product) {
        if (productViewHolder.separator == null) {
            return;
        }
        // The flag starts true and becomes false if any price text can be shown, the product has
        // availability text or buttons are displayed.
        boolean availabilityAndButtonAreHidden = true;
        if (product.can_display_price != 0) {
            if (!ToolsCore.isNullOrEmpty(product.price_display)
                    || (!ToolsCore.isNullOrEmpty(product.old_price_display))
            ) {
                availabilityAndButtonAreHidden = false;
            }
        }
        // Example: can_display_price 0, empty availability text and displayButton false leave the
        // flag true, so the separator is GONE; any one of them makes it VISIBLE.
        if (
                !ToolsCore.isNullOrEmpty(product.availability_display)
                        || displayButton
                        || !availabilityAndButtonAreHidden
        ) {
            availabilityAndButtonAreHidden = false;
        }
        if (availabilityAndButtonAreHidden) {
            productViewHolder.separator.setVisibility(View.GONE);
        } else {
            productViewHolder.separator.setVisibility(View.VISIBLE);
        }
    }

    private void processColors(ProductViewHolder productViewHolder, ProductCore.ProductItem product) {
        // Colour swatches are only built in list mode and only when the layout has a colours
        // container.
        if (!isListView || productViewHolder.colorsContainer == null) {
            return;
        }
        // Swatches from the holder's previous product are removed before new ones are added.
        productViewHolder.colorsInnerContainer.removeAllViews();
        if (product.colors == null || product.colors.size() == 0) {
            productViewHolder.colorsContainer.setVisibility(View.GONE);
        } else {
            // One LayoutParams instance is shared by every swatch: a 16dp square with an 8dp end
            // margin.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(colorCircleSize, colorCircleSize);
            layoutParams.setMarginEnd(eightDp);
            for (ProductCore.ProductColor productColor : product.colors) {
                ImageView imageView = new ImageView(activity);
                productViewHolder.colorsInnerContainer.addView(imageView);
                imageView.setLayoutParams(layoutParams);
                // Each swatch is an oval filled with the product colour and a 1dp dark grey
                // stroke; colorCircleRadius is half the 16dp size.
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.OVAL);
                gradientDrawable.setCornerRadius(colorCircleRadius);
                gradientDrawable.setStroke(oneDp, Color.DKGRAY);
                gradientDrawable.setColor(ToolsCore.fromHtml(productColor.color));
                imageView.setBackground(gradientDrawable);
                // When a pattern image is given it is loaded into the swatch through an oval
                // transformation with a light grey border.
                if (!ToolsCore.isNullOrEmpty(productColor.pattern)) {
                    Transformation transformation = new RoundedTransformationBuilder()
                            .borderColor(Color.LTGRAY)
                            .borderWidth(oneDp)
                            .cornerRadius(eightDp)
                            .oval(true)
                            .build();
                    ImageClass.loadImage(activity, productColor.pattern, imageView, transformation);
                }
            }
            if (ToolsCore.isNullOrEmpty(product.colors_info)) {
                productViewHolder.labelColorsInfo.setVisibility(View.GONE);
            } else {
                // The colours info label is set up with the default label style and the product
                // text only when that text is non-empty.
                LayoutBuilder.initDefaultLabel(productViewHolder.labelColorsInfo, product.colors_info);
                productViewHolder.labelColorsInfo.setVisibility(View.VISIBLE);
            }
            productViewHolder.colorsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void processQuantityBox(ProductViewHolder productViewHolder, ProductCore.ProductItem product) {
        if (displayQuantityBox) {
            // Only "add_to_cart" products get working plus and minus buttons; other products show
            // the box with both buttons disabled.
            if (product.button.equals("add_to_cart")) {
                // The listeners read the holder's position at click time, so a recycled holder
                // changes the product it is currently bound to.
                productViewHolder.buttonQuantityMinus.setOnClickListener((view) -> decreaseQuantity(productViewHolder.getBindingAdapterPosition(), productViewHolder.labelQuantityValue));
                productViewHolder.buttonQuantityPlus.setOnClickListener((view) -> increaseQuantity(productViewHolder.getBindingAdapterPosition(), productViewHolder.labelQuantityValue));
                productViewHolder.buttonQuantityMinus.setEnabled(true);
                productViewHolder.buttonQuantityPlus.setEnabled(true);
            } else {
                productViewHolder.buttonQuantityMinus.setEnabled(false);
                productViewHolder.buttonQuantityPlus.setEnabled(false);
            }
            // The box shows the stored value, raised to the minimal quantity, formatted by
            // displayDigits.
            productViewHolder.labelQuantityValue.setText(ToolsCore.displayDigits(String.valueOf(getQuantityBoxValue(product))));
            productViewHolder.quantityBox.setVisibility(View.VISIBLE);
        } else {
            productViewHolder.quantityBox.setVisibility(View.GONE);
        }
    }

    private int getQuantityBoxValue(ProductCore.ProductItem product) {
        // Example: a stored value of 0 and minimal_quantity 3 give 3, so the box never shows less
        // than the minimum.
        return Math.max(product.quantity_box_value, product.minimal_quantity);
    }

    private void increaseQuantity(int position, TextView label) {
        // NO_POSITION means the holder is no longer bound to an item, so the click is ignored.
        if (position == RecyclerView.NO_POSITION) return;
        ProductCore.ProductItem product = productList.get(position);
        int q = getQuantityBoxValue(product);
        // A step of 0 or below counts as 1, so every press moves the value.
        int step = Math.max(1, product.quantity_step);
        q += step;
        // A maximum of 0 or below means no upper limit; with maximum 5 and step 2, a value of 4
        // becomes 6 and is clamped to 5.
        if (product.maximum_quantity > 0 && q > product.maximum_quantity) {
            q = product.maximum_quantity;
        }
        // The value is stored on the product item, so it survives recycling and is the quantity
        // addToCart sends.
        product.quantity_box_value = q;
        label.setText(ToolsCore.displayDigits(String.valueOf(q)));
    }

    private void decreaseQuantity(int position, TextView label) {
        if (position == RecyclerView.NO_POSITION) return;
        ProductCore.ProductItem product = productList.get(position);
        int q = getQuantityBoxValue(product);
        int step = Math.max(1, product.quantity_step);
        q -= step;
        // Example: minimal_quantity 1, value 2 and step 5 give -3, which is raised back to 1.
        if (q < product.minimal_quantity) {
            q = product.minimal_quantity;
        }
        product.quantity_box_value = q;
        label.setText(ToolsCore.displayDigits(String.valueOf(q)));
    }

    /**
     * Navigation is handled by the parent activity, using the product id, attribute id and name.
     */
    private void gotoProductPage(int id_product, int id_product_attribute, String name) {
        activity.gotoProductPage(id_product, id_product_attribute, name);
    }

    /**
     * Adds the product without a quantity; used when no quantity box is shown.
     */
    private void addToCart(int id_product) {
        activity.addToCart(id_product);
    }

    private void addToCart(int id_product, int position) {
        // The quantity is read again from the product at the clicked position, so it matches the
        // value last set by the plus and minus buttons.
        if (position == RecyclerView.NO_POSITION) return;
        ProductCore.ProductItem product = productList.get(position);
        int quantity = getQuantityBoxValue(product);
        HashMap<String, String> postParams = new HashMap<>();
        // The chosen quantity is sent as the "qty" post parameter, and the activity makes the
        // call.
        postParams.put("qty", String.valueOf(quantity));
        activity.addToCart(id_product, 0, postParams, null);
    }

    /**
     * Looks up every tile view once per holder; an id missing from the inflated layout leaves its
     * field null, which is why the countdown label, separator and colour container are
     * null-checked before use.
     */
    static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView labelCountDown, labelIsNew, labelOnlineOnly,
                labelOnSaleOrReducedPrice, labelReductionDisplay,
                labelPackQuantity, labelName, labelAvailabilityDisplay,
                labelPriceDisplay, labelOldPriceDisplay,
                labelQuantityValue, labelColorsInfo;
        CardView cardView;
        ImageView imageView;
        LinearLayout colorsInnerContainer;
        HorizontalScrollView colorsContainer;
        CustomButton button, buttonQuantityMinus, buttonQuantityPlus;
        View separator, quantityBox;
        /**
         * Holds the countdown started for the last bound product so the next bind can stop it.
         */
        CountdownHandler timer = null;

        ProductViewHolder(View itemView) {
            super(itemView);
            labelCountDown = itemView.findViewById(R.id.productItemLabelCountDown);
            labelIsNew = itemView.findViewById(R.id.productItemLabelIsNew);
            labelOnlineOnly = itemView.findViewById(R.id.productItemLabelOnlineOnly);
            labelOnSaleOrReducedPrice = itemView.findViewById(R.id.productItemLabelOnSaleOrReducedPrice);
            labelReductionDisplay = itemView.findViewById(R.id.productItemLabelReductionDisplay);
            labelPackQuantity = itemView.findViewById(R.id.productItemLabelPackQuantity);
            labelName = itemView.findViewById(R.id.productItemLabelName);
            labelAvailabilityDisplay = itemView.findViewById(R.id.productItemLabelAvailabilityDisplay);
            labelPriceDisplay = itemView.findViewById(R.id.productItemLabelPriceDisplay);
            labelOldPriceDisplay = itemView.findViewById(R.id.productItemLabelOldPriceDisplay);
            labelQuantityValue = itemView.findViewById(R.id.productItemQuantityValue);
            labelColorsInfo = itemView.findViewById(R.id.productItemColorsInfo);
            button = itemView.findViewById(R.id.productItemButton);
            buttonQuantityMinus = itemView.findViewById(R.id.productItemQuantityMinus);
            buttonQuantityPlus = itemView.findViewById(R.id.productItemQuantityPlus);
            imageView = itemView.findViewById(R.id.productItemImageView);
            cardView = itemView.findViewById(R.id.productItemCardView);
            colorsContainer = itemView.findViewById(R.id.productItemColorsContainer);
            colorsInnerContainer = itemView.findViewById(R.id.productItemColorsInnerContainer);
            separator = itemView.findViewById(R.id.productItemSeparator);
            quantityBox = itemView.findViewById(R.id.productItemQuantityBox);
        }
    }
}
