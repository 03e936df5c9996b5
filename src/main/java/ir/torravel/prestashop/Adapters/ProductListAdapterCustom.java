/*
 * Renders product items as RecyclerView tiles, either as a fixed-width horizontal slider or as a
 * grid that can switch to a list. Each constructor turns a LayoutCore.Layout into final display
 * flags. onCreateViewHolder then applies all styling that does not depend on a product, once per
 * holder and per view type. onBindViewHolder fills in the product-specific labels, countdown,
 * button, cover, separator and color swatches through helper methods. The product list is the
 * layout's own list, and append and clear change it in place. Clicks go to the activity's product
 * page or cart methods, or to an optional IProductButtonClick callback.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Transformation;

import ir.torravel.prestashop.Classes.CountdownHandler;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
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

public class ProductListAdapterCustom extends RecyclerView.Adapter<ProductListAdapterCustom.ProductViewHolder> implements IProductListAdapter {

    /**
     * Pixel sizes are computed once, when the class loads, from dp values through
     * ToolsCore.dpToPx, and every adapter instance shares them.
     */
    private static final int oneDp = ToolsCore.dpToPx(1);
    private static final int twoDp = ToolsCore.dpToPx(2);
    private static final int fourDp = ToolsCore.dpToPx(4);
    private static final int eightDp = ToolsCore.dpToPx(8);

    /**
     * Diameter of each color swatch shown in list view; the radius is half of it, so an 8dp circle
     * gets a 4dp corner radius.
     */
    private static final int colorCircleSize = ToolsCore.dpToPx(8);
    private static final int colorCircleRadius = colorCircleSize / 2;

    /**
     * Key looked up in each product's cover map; it is static final, so it is read once from the
     * global configuration when the class first loads.
     */
    private static final String imageType = G.getConfiguration().image_types.get("home");

    /**
     * This is the caller's layout.products list itself, not a copy, so append and clear change the
     * layout's list as well.
     */
    private final ArrayList<ProductCore.ProductItem> productList;
    /**
     * When true, grid tiles hide missing labels as INVISIBLE instead of GONE, so the labels keep
     * their space (see getHiddenVisibility).
     */
    private final boolean aligned;
    private final boolean clickable;
    private final boolean countDown;
    private final boolean displayButton;
    private final boolean displayQuantityBox;
    private final boolean isSlider;
    /**
     * Adds one position after the last product, which is rendered as the "more" tile; both
     * constructors set it to false.
     */
    private final boolean hasExtraItem;
    /**
     * Pixel width forced on every slider tile and on the more tile; the grid/list constructor sets
     * it to 0 and does not apply it.
     */
    private final int tileWidth;
    private final boolean showStickers;
    private final boolean noPackInfo;
    private final boolean noAvailability;
    private final boolean noPrice;
    private final boolean noOldPrice;
    /**
     * Name color parsed from the configuration; a value of 0 makes onCreateViewHolder fall back to
     * the default text color.
     */
    private final int nameColor;

    /**
     * The grid_ and list_ settings are applied per view type in onCreateViewHolder; font sizes go
     * through normalizeFontSize and are then used as sp.
     */
    private final int gridNameLines;
    private final boolean gridImageNoMargin;
    private final boolean gridStretchImage;
    private final int gridTileHeight;
    private final float gridFontSizeName;
    private final byte gridFontStyleName;
    private final float gridFontSizePrice;
    private final byte gridFontStylePrice;
    private final boolean listImageNoMargin;
    private final boolean listStretchImage;
    private final int listTileHeight;
    private final float listFontSizeName;
    private final byte listFontStyleName;
    private final float listFontSizePrice;
    private final byte listFontStylePrice;

    /**
     * Current display mode. toggleItemViewType flips it, and it also controls getHiddenVisibility
     * and whether processColors draws swatches.
     */
    private boolean isListView = false;
    private final Typeface font;
    private final ProductSupportActivity activity;
    /**
     * Sticker corner radius in pixels, taken from the configuration when the adapter is
     * constructed and shared by all sticker backgrounds.
     */
    private final int stickerCornerRadius = ToolsCore.dpToPx(G.getConfiguration().sticker_corner_radius);
    private IProductButtonClick buttonClick;
    /**
     * Width of the widest button label plus the icon, in pixels. It stays 0 when there are no
     * labels, and 0 makes onCreateViewHolder size the button as 80% of its constraint instead.
     */
    private float buttonWidth = 0;

    /**
     * Slider constructor: tiles get tileWidth, and one tileHeight serves both grid and list. The
     * no* flags let the caller force GONE for missing pack, availability, price or old-price
     * labels. isListView stays false, so tiles start as grid tiles.
     */
    public ProductListAdapterCustom(ProductSupportActivity activity, LayoutCore.Layout layout, int tileWidth, int tileHeight, boolean noPackInfo, boolean noPrice, boolean noOldPrice, boolean noAvailability, IProductButtonClick buttonClick) {
        this.font = LayoutBuilder.getFont(activity);
        this.activity = activity;
        this.productList = layout.products;
        this.aligned = layout.aligned == 1;
        this.clickable = layout.no_click == 0;
        // Countdown timers run only for layouts whose slider type is "special_offer".
        this.countDown = layout.product_slider_type.equals("special_offer");
        this.displayButton = layout.product_display_button == 1;
        this.displayQuantityBox = layout.display_quantity_box == 1;
        this.buttonClick = buttonClick;
        this.isSlider = true;
        this.hasExtraItem = false;
        this.noAvailability = noAvailability;
        this.noOldPrice = noOldPrice;
        this.noPackInfo = noPackInfo;
        this.noPrice = noPrice;
        this.showStickers = layout.product_no_stickers == 0;
        this.tileWidth = tileWidth;
        this.nameColor = ToolsCore.fromHtml(G.getConfiguration().colors.product_slider_name_f);
        this.gridNameLines = layout.name_lines;
        this.gridImageNoMargin = layout.grid_no_image_margin == 1;
        this.gridStretchImage = layout.grid_stretch_image == 1;
        this.gridTileHeight = tileHeight;
        this.gridFontSizeName = ToolsCore.normalizeFontSize(layout.grid_font_size_name);
        this.gridFontStyleName = layout.grid_font_style_name;
        this.gridFontSizePrice = ToolsCore.normalizeFontSize(layout.grid_font_size_price);
        this.gridFontStylePrice = layout.grid_font_style_price;
        this.listImageNoMargin = layout.grid_no_image_margin == 1;
        this.listStretchImage = layout.grid_stretch_image == 1;
        this.listTileHeight = tileHeight;
        this.listFontSizeName = ToolsCore.normalizeFontSize(layout.list_font_size_name);
        this.listFontStyleName = layout.list_font_style_name;
        this.listFontSizePrice = ToolsCore.normalizeFontSize(layout.list_font_size_price);
        this.listFontStylePrice = layout.list_font_style_price;
        // Must come after font and activity are assigned, because calculateButtonWidth measures
        // text with both.
        calculateButtonWidth(layout.button_labels);
    }

    /**
     * Grid/list constructor: viewType picks the starting mode, and tiles keep their inflated width
     * because isSlider is false. Since aligned and every no* flag are false, getHiddenVisibility
     * always yields GONE here.
     */
    public ProductListAdapterCustom(ProductSupportActivity activity, LayoutCore.Layout layout, int gridTileHeight, int listTileHeight, int viewType) {
        this.font = LayoutBuilder.getFont(activity);
        this.activity = activity;
        this.productList = layout.products;
        this.aligned = false;
        this.clickable = layout.no_click == 0;
        this.countDown = layout.product_slider_type.equals("special_offer");
        this.displayButton = layout.product_display_button == 1;
        // The quantity box counts only when the button itself is displayed.
        this.displayQuantityBox = layout.product_display_button == 1 && layout.display_quantity_box == 1;
        this.isListView = viewType == VIEW_TYPE_LIST;
        this.isSlider = false;
        this.hasExtraItem = false;
        this.noAvailability = false;
        this.noOldPrice = false;
        this.noPackInfo = false;
        this.noPrice = false;
        this.showStickers = layout.product_no_stickers == 0;
        this.tileWidth = 0;
        this.nameColor = ToolsCore.fromHtml(G.getConfiguration().colors.product_list_name_f);
        this.gridNameLines = layout.name_lines;
        this.gridImageNoMargin = layout.grid_no_image_margin == 1;
        this.gridStretchImage = layout.grid_stretch_image == 1;
        this.gridTileHeight = gridTileHeight;
        this.gridFontSizeName = ToolsCore.normalizeFontSize(layout.grid_font_size_name);
        this.gridFontStyleName = layout.grid_font_style_name;
        this.gridFontSizePrice = ToolsCore.normalizeFontSize(layout.grid_font_size_price);
        this.gridFontStylePrice = layout.grid_font_style_price;
        this.listImageNoMargin = layout.list_no_image_margin == 1;
        this.listStretchImage = layout.list_stretch_image == 1;
        this.listTileHeight = listTileHeight;
        this.listFontSizeName = ToolsCore.normalizeFontSize(layout.list_font_size_name);
        this.listFontStyleName = layout.list_font_style_name;
        this.listFontSizePrice = ToolsCore.normalizeFontSize(layout.list_font_size_price);
        this.listFontStylePrice = layout.list_font_style_price;
        calculateButtonWidth(layout.button_labels);
    }

    /**
     * Takes the widest label, measured with the app font at size 14, and adds the width of one
     * icon glyph measured with the icon font at size 20. For example, labels measuring 60 and 90
     * with a 20-wide icon give a buttonWidth of 110. A null or empty list leaves buttonWidth at 0.
     */
    private void calculateButtonWidth(ArrayList<String> labels) {
        if (labels != null && labels.size() != 0) {
            float width = 0;
            for (String str : labels) {
                float w = LayoutBuilder.textWidth(this.activity, str, font, 14);
                if (w > width) width = w;
            }
            // Room for the button icon drawn with the icon font
            width += LayoutBuilder.textWidth(this.activity, "\ue831", ResourcesCompat.getFont(this.activity, R.font.appsys3_fontello), 20);
            this.buttonWidth = width;
        }
    }

    /**
     * Styling set here stays with the holder when it is recycled. The bind helpers therefore only
     * set values that change from product to product.
     */
    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        boolean stretchImage;
        boolean noMargin;
        int nameLines;

        // The more tile uses its own layout and receives only the tile width, a
        // direction-dependent arrow glyph and a fixed label. It has none of the product views,
        // which is why onBindViewHolder skips it.
        if (viewType == VIEW_TYPE_MORE) {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_item_more, parent, false);
            view.getLayoutParams().width = this.tileWidth;
            TextView textView = view.findViewById(R.id.productItemMoreIcon);
            // The glyph is chosen by the localization's is_rtl flag, so the arrow points toward
            // the list's end in both text directions.
            textView.setText(G.getLocalization().is_rtl == 1 ? "\ue80e" : "\ue80f");
            textView = view.findViewById(R.id.productItemMoreText);
            textView.setText("نمایش همه");
            return new ProductViewHolder(view);

        } else {

            // Grid tiles and list tiles inflate different layouts, each taking its own height,
            // image and name-line settings.
            if (viewType == VIEW_TYPE_GRID) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_item_custom, parent, false);
                view.getLayoutParams().height = this.gridTileHeight;
                stretchImage = this.gridStretchImage;
                noMargin = this.gridImageNoMargin;
                nameLines = this.gridNameLines;
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_item_wide_custom, parent, false);
                view.getLayoutParams().height = this.listTileHeight;
                stretchImage = this.listStretchImage;
                noMargin = this.listImageNoMargin;
                // A value of 0 skips the min/max line setting below, so list names keep the
                // layout's own line limits.
                nameLines = 0;
            }

            // Only slider tiles get a forced width; grid and list tiles keep the width from their
            // layout parameters.
            if (this.isSlider) view.getLayoutParams().width = this.tileWidth;

            ProductViewHolder holder = new ProductViewHolder(view);

            // FIT_CENTER scales the image up or down to fill the view while keeping its aspect
            // ratio, whereas CENTER_INSIDE only ever shrinks it.
            if (stretchImage) holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            if (noMargin) removeImageMargin(holder);

            if (nameLines > 0) {
                holder.labelName.setMinLines(nameLines);
                holder.labelName.setMaxLines(nameLines);
            }

            // nameColor is 0 when the configured color parses to 0, and then the default text
            // color is used instead.
            if (this.nameColor != 0)
                holder.labelName.setTextColor(this.nameColor);
            else
                holder.labelName.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));

            if (viewType == VIEW_TYPE_GRID) {
                holder.labelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.gridFontSizeName);
                if (this.gridFontStyleName == 1) holder.labelName.setTypeface(font, Typeface.BOLD);
                else holder.labelName.setTypeface(font, Typeface.NORMAL);
                holder.labelPriceDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.gridFontSizePrice);
                if (this.gridFontStylePrice == 1)
                    holder.labelPriceDisplay.setTypeface(font, Typeface.BOLD);
                else holder.labelPriceDisplay.setTypeface(font, Typeface.NORMAL);
            } else {
                holder.labelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.listFontSizeName);
                if (this.listFontStyleName == 1) holder.labelName.setTypeface(font, Typeface.BOLD);
                else holder.labelName.setTypeface(font, Typeface.NORMAL);
                holder.labelPriceDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.listFontSizePrice);
                if (this.listFontStylePrice == 1) holder.labelPriceDisplay.setTypeface(font, Typeface.BOLD);
                else holder.labelPriceDisplay.setTypeface(font, Typeface.NORMAL);
            }

            // Separator, card, pack label and sticker colors are the same for every product, so
            // they are set once per holder rather than on each bind.
            LayoutHelper.layoutSeparatorStatic(holder.separator);
            LayoutHelper.layoutCardViewStatic(holder.cardView, G.getConfiguration().custom_colors.product_slider_border, "#FFFFFF");
            LayoutBuilder.initDefaultLabel(holder.labelPackQuantity);
            holder.labelIsNew.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.new_bg, this.stickerCornerRadius));
            holder.labelIsNew.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.new_fg));
            holder.labelOnlineOnly.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.online_only_bg, this.stickerCornerRadius));
            holder.labelOnlineOnly.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.online_only_fg));
            holder.labelPriceDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.price_bg, this.stickerCornerRadius));
            holder.labelPriceDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
            holder.labelOldPriceDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.old_price_bg, this.stickerCornerRadius));
            holder.labelOldPriceDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.old_price_fg));
            // OR-ing in STRIKE_THRU_TEXT_FLAG adds a strike-through line and keeps the paint flags
            // that are already set.
            holder.labelOldPriceDisplay.setPaintFlags(holder.labelOldPriceDisplay.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.labelOnSaleOrReducedPrice.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.on_sale_bg, this.stickerCornerRadius));
            holder.labelOnSaleOrReducedPrice.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.on_sale_fg));
            holder.labelReductionDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.reduction_bg, this.stickerCornerRadius));
            holder.labelReductionDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduction_fg));
            // Some item layouts lack the countdown view, so it is checked for null here and again
            // in setProductCountDown.
            if (holder.labelCountDown != null)
                new LayoutHelper(this.activity).layoutSticker(holder.labelCountDown, G.getConfiguration().colors.special_offer_bg, G.getConfiguration().colors.special_offer_fg);
            // The 2dp horizontal padding matches the 2 × twoDp added to buttonWidth below, so the
            // measured text fits inside the button.
            holder.button.setPadding(twoDp, eightDp, twoDp, eightDp);
            holder.button.removeRipple();

            // With no measured labels, the button takes 80% of its constraint width; otherwise it
            // gets a fixed pixel width.
            if (buttonWidth == 0) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)holder.button.getLayoutParams();
                lp.matchConstraintPercentWidth = 0.8F;
            } else {
                // Example: a buttonWidth of 110.6 is truncated to 110, and with twoDp equal to 3
                // px the button becomes 116 px wide.
                holder.button.getLayoutParams().width = (int)buttonWidth + (twoDp * 2);
            }
            // Requests a new layout pass so that the changed width or percent is applied.
            holder.button.requestLayout();

            // In RTL localizations, these labels get RTL text direction.
            if (G.getLocalization().is_rtl == 1) {
                holder.labelPackQuantity.setTextDirection(View.TEXT_DIRECTION_RTL);
                holder.labelReductionDisplay.setTextDirection(View.TEXT_DIRECTION_RTL);
                holder.labelPriceDisplay.setTextDirection(View.TEXT_DIRECTION_RTL);
                holder.labelOldPriceDisplay.setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            return holder;
        }
    }

    /**
     * Leaves a 1dp margin at the image's start and end and zero margin at its top and bottom, so
     * the image nearly fills the tile's width.
     */
    private void removeImageMargin(ProductViewHolder holder) {
        int margin = oneDp;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) holder.imageView.getLayoutParams();
        lp.setMarginStart(margin);
        lp.setMarginEnd(margin);
        lp.setMargins(margin, 0, margin, 0);
    }

    /**
     * The helpers run in a fixed order for each product, and each helper sets both its shown and
     * its hidden state so no stale values remain from a recycled holder.
     */
    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {

        // The trailing more tile has no product; returning here avoids calling productList.get at
        // index size, which would be out of range.
        if (this.hasExtraItem && position == (getItemCount() - 1)) return;

        final ProductCore.ProductItem product = this.productList.get(position);
        displayProductLabels(holder, product);
        setProductCountDown(holder, product);
        setProductButton(holder, product);
        setProductCover(holder, product);
        setProductSeparator(holder, product);
        processColors(holder, product);

        // The card click listener is installed only when clickable is true, and clickable is the
        // same for every item, so a recycled holder never keeps a listener it shouldn't have.
        if (this.clickable)
            holder.cardView.setOnClickListener(view -> gotoProductPage(product.id_product, product.id_product_attribute, product.name));
    }

    @Override
    public int getItemViewType(int position) {
        // Only the trailing extra position is the more tile; every other position takes the
        // current grid or list mode.
        if (this.hasExtraItem && position == (getItemCount() - 1)) return VIEW_TYPE_MORE;
        return this.isListView ? VIEW_TYPE_LIST : VIEW_TYPE_GRID;
    }

    /**
     * Flips the mode and returns the new view type without notifying the adapter. Holders created
     * earlier were styled for the old type.
     */
    @Override
    public int toggleItemViewType() {
        this.isListView = !this.isListView;
        return this.isListView ? VIEW_TYPE_LIST : VIEW_TYPE_GRID;
    }

    @Override
    public int getItemCount() {
        // With 10 products this gives 10 positions, or 11 when hasExtraItem is true.
        return this.productList.size() + (this.hasExtraItem ? 1 : 0);
    }

    @Override
    public void append(ArrayList<ProductCore.ProductItem> products) {
        // Adds to the shared list, then refreshes every position through notifyDataSetChanged.
        this.productList.addAll(products);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        this.productList.clear();
        notifyDataSetChanged();
    }

    /**
     * forceGone always wins. Otherwise, a missing label is INVISIBLE only in an aligned adapter
     * shown as a grid, so tiles keep matching heights; in every other case it is GONE and
     * collapses.
     */
    private int getHiddenVisibility(boolean forceGone) {
        if (forceGone) return View.GONE;
        return this.aligned && !this.isListView ? View.INVISIBLE : View.GONE;
    }

    /**
     * Finds each view once per holder. A view can be null when the inflated layout lacks that id,
     * which the code checks for labelCountDown, separator and colorsContainer. timer holds the
     * countdown attached to this holder's label.
     */
    @SuppressWarnings("all")
    static class ProductViewHolder extends RecyclerView.ViewHolder {

        TextView labelCountDown, labelIsNew, labelOnlineOnly, labelOnSaleOrReducedPrice, labelReductionDisplay, labelPackQuantity, labelName, labelAvailabilityDisplay, labelPriceDisplay, labelOldPriceDisplay, labelQuantityValue, labelColorsInfo;
        CustomButton button;
        ImageView imageView;
        MaterialCardView cardView;
        HorizontalScrollView colorsContainer;
        LinearLayout colorsInnerContainer;
        View separator;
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
            imageView = itemView.findViewById(R.id.productItemImageView);
            cardView = itemView.findViewById(R.id.productItemCardView);
            colorsContainer = itemView.findViewById(R.id.productItemColorsContainer);
            colorsInnerContainer = itemView.findViewById(R.id.productItemColorsInnerContainer);
            separator = itemView.findViewById(R.id.productItemSeparator);
        }
    }

    /**
     * Fills the text labels and sticker visibility. Stickers also require showStickers, and each
     * non-empty label is shown with its own text.
     */
    private void displayProductLabels(@NonNull ProductViewHolder holder, @NonNull ProductCore.ProductItem product) {

        holder.labelName.setText(product.name);

        // Pack info that is missing follows getHiddenVisibility, which can keep its space in an
        // aligned grid.
        if (ToolsCore.isNullOrEmpty(product.pack_info)) {
            holder.labelPackQuantity.setVisibility(getHiddenVisibility(this.noPackInfo));
        } else {
            holder.labelPackQuantity.setText(product.pack_info);
            holder.labelPackQuantity.setVisibility(View.VISIBLE);
        }

        if (this.showStickers && !ToolsCore.isNullOrEmpty(product.availability_display)) {
            holder.labelAvailabilityDisplay.setText(product.availability_display);
            // The availability status picks the danger, success, prebuy or warning colors for the
            // sticker.
            switch (product.availability_status) {
                case "out":
                    holder.labelAvailabilityDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.danger_bg, this.stickerCornerRadius));
                    holder.labelAvailabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.danger_fg));
                    break;
                case "in":
                    holder.labelAvailabilityDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.success_bg, this.stickerCornerRadius));
                    holder.labelAvailabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.success_fg));
                    break;
                case "oos":
                    holder.labelAvailabilityDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.prebuy_bg, this.stickerCornerRadius));
                    holder.labelAvailabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.prebuy_fg));
                    break;
                case "other":
                    holder.labelAvailabilityDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.warning_bg, this.stickerCornerRadius));
                    holder.labelAvailabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_fg));
                    break;
            }
            holder.labelAvailabilityDisplay.setVisibility(View.VISIBLE);
        } else {
            holder.labelAvailabilityDisplay.setVisibility(getHiddenVisibility(this.noAvailability));
        }

        if (this.showStickers && product.is_new == 1 && !ToolsCore.isNullOrEmpty(product.new_label)) {
            holder.labelIsNew.setText(product.new_label);
            holder.labelIsNew.setVisibility(View.VISIBLE);
        } else {
            holder.labelIsNew.setVisibility(View.GONE);
        }

        if (this.showStickers && product.online_only == 1 && !ToolsCore.isNullOrEmpty(product.online_only_label)) {
            holder.labelOnlineOnly.setText(product.online_only_label);
            holder.labelOnlineOnly.setVisibility(View.VISIBLE);
        } else {
            holder.labelOnlineOnly.setVisibility(View.GONE);
        }

        // When a price may be shown, each price label appears only if its text is non-empty;
        // otherwise every price sticker is hidden.
        if (product.can_display_price == 1) {

            if (ToolsCore.isNullOrEmpty(product.price_display)) {
                holder.labelPriceDisplay.setVisibility(getHiddenVisibility(this.noPrice));
            } else {
                holder.labelPriceDisplay.setText(product.price_display);
                holder.labelPriceDisplay.setVisibility(View.VISIBLE);
            }

            if (ToolsCore.isNullOrEmpty(product.old_price_display)) {
                holder.labelOldPriceDisplay.setVisibility(getHiddenVisibility(this.noOldPrice));
            } else {
                holder.labelOldPriceDisplay.setText(product.old_price_display);
                holder.labelOldPriceDisplay.setVisibility(View.VISIBLE);
            }

            // On-sale and reduced-price share one view, and the on-sale label takes priority when
            // both apply.
            if (this.showStickers && product.on_sale == 1 && !ToolsCore.isNullOrEmpty(product.on_sale_label)) {
                holder.labelOnSaleOrReducedPrice.setText(product.on_sale_label);
                holder.labelOnSaleOrReducedPrice.setVisibility(View.VISIBLE);
            } else if (this.showStickers && !ToolsCore.isNullOrEmpty(product.reduced_price_label)) {
                holder.labelOnSaleOrReducedPrice.setText(product.reduced_price_label);
                holder.labelOnSaleOrReducedPrice.setVisibility(View.VISIBLE);
            } else {
                holder.labelOnSaleOrReducedPrice.setVisibility(View.GONE);
            }

            if (this.showStickers && !ToolsCore.isNullOrEmpty(product.reduction_display)) {
                holder.labelReductionDisplay.setText(product.reduction_display);
                holder.labelReductionDisplay.setVisibility(View.VISIBLE);
            } else {
                holder.labelReductionDisplay.setVisibility(View.GONE);
            }

        } else {

            holder.labelOnSaleOrReducedPrice.setVisibility(View.GONE);
            holder.labelReductionDisplay.setVisibility(View.GONE);

            holder.labelPriceDisplay.setVisibility(getHiddenVisibility(this.noPrice));
            holder.labelOldPriceDisplay.setVisibility(getHiddenVisibility(this.noOldPrice));
        }
    }

    /**
     * Stops any previous timer before starting a new one, so a recycled holder never has two
     * timers writing to the same label.
     */
    private void setProductCountDown(@NonNull ProductViewHolder holder, @NonNull ProductCore.ProductItem product) {

        if (holder.labelCountDown == null) return;

        if (holder.timer != null) holder.timer.stopCountdown();

        // A timer starts only for special-offer layouts whose product has a specific price with an
        // active countdown, and it counts toward getTo().
        if (this.countDown && product.specific_price != null && product.specific_price.hasActiveCountDown()) {
            holder.timer = new CountdownHandler(holder.labelCountDown, product.specific_price.getTo());
            holder.labelCountDown.setVisibility(View.VISIBLE);
        } else {
            holder.labelCountDown.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the button when the layout disables it. Otherwise product.button picks the colors and
     * the click action: add to cart, open the product page, or the external callback together with
     * the product's own colors.
     */
    private void setProductButton(@NonNull ProductViewHolder holder, @NonNull ProductCore.ProductItem product) {
        if (!this.displayButton) {
            holder.button.setVisibility(View.GONE);
            return;
        }
        String backgroundColor;
        switch (product.button) {
            case "add_to_cart":
                backgroundColor = G.getConfiguration().colors.add_to_cart_bg;
                holder.button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_fg));
                if (this.displayQuantityBox)
                    holder.button.setOnClickListener(view -> addToCart(product.id_product, holder.getBindingAdapterPosition()));
                else
                    holder.button.setOnClickListener(view -> addToCart(product.id_product));
                break;
            case "more":
                backgroundColor = G.getConfiguration().colors.more_button_bg;
                holder.button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.more_button_fg));
                holder.button.setOnClickListener(view -> gotoProductPage(product.id_product, product.id_product_attribute, product.name));
                break;
            case "customize":
                backgroundColor = G.getConfiguration().colors.customize_button_bg;
                holder.button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.customize_button_fg));
                holder.button.setOnClickListener(view -> gotoProductPage(product.id_product, product.id_product_attribute, product.name));
                break;
            default:
                backgroundColor = product.button_color_bg;
                holder.button.setTextColor(ToolsCore.fromHtml(product.button_color_fg));
                // Without a callback, the listener is cleared so a recycled button keeps no action
                // from an earlier product.
                if (this.buttonClick != null)
                    holder.button.setOnClickListener(view -> this.buttonClick.onClick(product.id_product, product.id_product_attribute, product.name));
                else
                    holder.button.setOnClickListener(null);
                break;
        }

        holder.button.setText(product.button_label,product.button_icon);

        // The background is replaced only when a color is known; the 16 is passed to createShape
        // along with the color.
        if (backgroundColor != null)
            holder.button.setBackground(LayoutBuilder.createShape(backgroundColor, 16));

        holder.button.setVisibility(View.VISIBLE);
    }

    /**
     * When the cover map has no entry for the home image type, or that entry is null, the image is
     * made INVISIBLE, which keeps its area in the layout.
     */
    private void setProductCover(@NonNull ProductViewHolder holder, @NonNull ProductCore.ProductItem product) {

        if (product.cover == null || !product.cover.containsKey(imageType)) {
            holder.imageView.setVisibility(View.INVISIBLE);
            return;
        }

        ImageCore.Image image = product.cover.get(imageType);

        if (image == null) {
            holder.imageView.setVisibility(View.INVISIBLE);
            return;
        }

        holder.imageView.setVisibility(View.VISIBLE);
        // Loads the cover URL into the image view with the placeholder drawable.
        ImageClass.loadImage(this.activity, image.url, holder.imageView, R.drawable.placeholder);
    }

    /**
     * The separator is hidden when prices are not allowed, or when both the price and the old
     * price are empty.
     */
    private void setProductSeparator(@NonNull ProductViewHolder holder, @NonNull ProductCore.ProductItem product) {
        if (holder.separator == null) return;
        boolean hide = (product.can_display_price == 0 || (ToolsCore.isNullOrEmpty(product.price_display) && ToolsCore.isNullOrEmpty(product.old_price_display)));
        if (hide) holder.separator.setVisibility(View.GONE);
        else holder.separator.setVisibility(View.VISIBLE);
    }

    /**
     * Draws color swatches only in list view. Old swatches are removed first because the holder
     * may be recycled from another product.
     */
    private void processColors(ProductViewHolder holder, ProductCore.ProductItem product) {

        if (!this.isListView || holder.colorsContainer == null) return;

        holder.colorsInnerContainer.removeAllViews();

        if (product.colors == null || product.colors.size() == 0) {
            holder.colorsContainer.setVisibility(View.GONE);
            return;
        }

        // A single LayoutParams object, with a 4dp end margin, is shared by all swatches of this
        // product.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(colorCircleSize, colorCircleSize);
        lp.setMarginEnd(fourDp);

        for (ProductCore.ProductColor color : product.colors) {

            ImageView colorCircle = new ImageView(this.activity);
            holder.colorsInnerContainer.addView(colorCircle);
            colorCircle.setLayoutParams(lp);

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setCornerRadius(colorCircleRadius);
            // oneDp / 2 is integer division, so a 1 px oneDp gives a 0-width stroke and a 3 px
            // oneDp gives 1 px.
            shape.setStroke(oneDp / 2, Color.DKGRAY);
            shape.setColor(ToolsCore.fromHtml(color.color));

            colorCircle.setBackground(shape);

            // Swatches without a pattern show only the filled circle. With a pattern, the image is
            // loaded into the same view and cropped to an oval with a light-gray border.
            if (ToolsCore.isNullOrEmpty(color.pattern)) continue;

            Transformation transform = new RoundedTransformationBuilder()
                    .borderColor(Color.LTGRAY)
                    .borderWidth(oneDp)
                    .cornerRadius(eightDp)
                    .oval(true)
                    .build();

            ImageClass.loadImage(this.activity, color.pattern, colorCircle, transform);
        }

        // Colors info text is shown only when it is non-empty, using the default label styling.
        if (ToolsCore.isNullOrEmpty(product.colors_info)) {
            holder.labelColorsInfo.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(holder.labelColorsInfo, product.colors_info);
            holder.labelColorsInfo.setVisibility(View.VISIBLE);
        }

        holder.colorsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Example: a box value of 1 with a minimal quantity of 3 gives 3, so the cart request never
     * goes below the minimum.
     */
    private int getQuantityBoxValue(ProductCore.ProductItem product) {
        return Math.max(product.quantity_box_value, product.minimal_quantity);
    }

    private void gotoProductPage(int id, int id_attribute, String productName) {
        this.activity.gotoProductPage(id, id_attribute, productName);
    }

    private void addToCart(int id) {
        this.activity.addToCart(id);
    }

    /**
     * Looks up the product at the clicked position and sends its box quantity as "qty" in the
     * extra map; 0 is passed as the second argument of activity.addToCart.
     */
    private void addToCart(int id, int position) {
        if (position == RecyclerView.NO_POSITION) return;
        ProductCore.ProductItem product = this.productList.get(position);
        int quantity = getQuantityBoxValue(product);
        HashMap<String, String> map = new HashMap<>();
        map.put("qty", String.valueOf(quantity));
        this.activity.addToCart(id, 0, map, null);
    }
}
