/*
 * Describes the data model for a configurable screen layout: type-name constants, a Layout block
 * with per-device sizes and styling, banner and slide groups built on a shared padding frame,
 * clickable images, floating buttons and menu entries. Only ImageBase has behavior: it maps its
 * numeric action to a click handler on an ImageView, maps its scale type onto the view, and opens
 * links through ToolsCore. Most nested types are inner rather than static classes, so creating one
 * with new needs an enclosing LayoutCore instance. Fields start null or zero until populated, and
 * the click handlers read them at tap time.
 */
package ir.torravel.prestashop.CoreClasses;

import android.app.Activity;
import android.widget.ImageView;

import ir.torravel.prestashop.Classes.ProductSupportActivity;
import ir.torravel.prestashop.Modules.ProductVideoCore;
import ir.torravel.prestashop.Modules.YbcInstagramCore;
import ir.torravel.prestashop.PrestaShopClasses.BlogPostCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.PrestaShopClasses.ManufacturerCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;

public class LayoutCore {

    /**
     * String names of layout block types, for String equality checks against a layout_type value.
     */
    public static class LayoutTypes{
        public static final String PRODUCT_SLIDER="slider";
        public static final String CATEGORY_SLIDER="category_slider";
        public static final String IMAGE_SLIDER="slide";
        public static final String BANNER_GROUP="banner";
        public static final String MANUFACTURER_SLIDER = "manufacturer_slider";
        public static final String BLOG_SLIDER = "blog_slider";
        public static final String INSTAGRAM_SLIDER = "ybc_instagram";
    }

    public static class ProductSliderTypes {
        public static final String CATEGORY="";
        public static final String NEWS="news";
        public static final String SPECIALS="specials";
        public static final String SPECIAL_OFFER="special_offer";
        public static final String BEST_SELLERS="best_sellers";
    }

    /**
     * One layout block: optional content lists that stay null until filled, per-device counts and
     * heights, plus byte flags and styling values. Byte fields default to 0, so an unset
     * name_position or name_style equals NamePositions.BOTTOM or NameStyles.REGULAR.
     */
    public class Layout{
        public ArrayList<CategoryCore.Category> categories=null;
        public ArrayList<ManufacturerCore.Manufacturer> manufacturers=null;
        public ArrayList<ProductCore.ProductItem> products=null;
        public ArrayList<ProductVideoCore.Video> videos=null;
        public ArrayList<BlogPostCore.BlogPost> posts=null;
        public ArrayList<YbcInstagramCore.Post> ybc_instagram_posts=null;
        public YbcInstagramCore.Settings ybc_instagram_settings=null;
        public int id_category;
        public BannerGroup banner_group;
        public SlideGroup slide_group;
        public MoreButton more;
        public String layout_type;
        public String name=null;
        public String product_slider_type=null;
        public ArrayList<String> button_labels;
        public byte product_display_button=0;
        public byte product_no_stickers=0;
        public byte display_name=0;
        /**
         * Each count comes in three variants, one per device class (mobile, phablet, tablet). The
         * product_slider_, product_grid_ and product_list_ groups repeat that split for each
         * presentation.
         */
        public int items_in_mobile;
        public int items_in_phablet;
        public int items_in_tablet;
        public int product_slider_items_in_mobile;
        public int product_slider_items_in_phablet;
        public int product_slider_items_in_tablet;
        public int product_grid_items_in_mobile;
        public int product_grid_items_in_phablet;
        public int product_grid_items_in_tablet;
        public int product_list_items_in_mobile;
        public int product_list_items_in_phablet;
        public int product_list_items_in_tablet;
        public byte name_position;
        public byte name_style;
        public byte item_size;
        public byte corner_radius;
        public byte button_corner_radius;
        public String color_fg;
        public String color_bg;
        public String color_bg2;
        public byte padding;
        public byte padding_top;
        public byte padding_bottom;
        public byte no_header;
        public byte no_click;
        /**
         * Heights follow the same three-device split as the item counts, again repeated for
         * slider, grid and list.
         */
        public int height_in_mobile;
        public int height_in_phablet;
        public int height_in_tablet;
        public int product_slider_height_in_mobile;
        public int product_slider_height_in_phablet;
        public int product_slider_height_in_tablet;
        public int product_grid_height_in_mobile;
        public int product_grid_height_in_phablet;
        public int product_grid_height_in_tablet;
        public int product_list_height_in_mobile;
        public int product_list_height_in_phablet;
        public int product_list_height_in_tablet;
        public float grid_font_size_name;
        public byte grid_font_style_name;
        public float grid_font_size_price;
        public byte grid_font_style_price;
        public byte display_quantity_box;
        public float list_font_size_name;
        public byte list_font_style_name;
        public float list_font_size_price;
        public byte list_font_style_price;
        public byte stretch_image;
        public byte grid_stretch_image;
        public byte list_stretch_image;
        public byte grid_no_image_margin;
        public byte list_no_image_margin;
        public byte name_lines;
        public ImageCore.Image image_start;
        public ImageCore.Image image_end;
        public byte aligned;
        public int type;
        public String border_color;
        public int click_action;
    }

    /**
     * Clickable image entry: action selects what a tap does, id_object, name, url and tag feed
     * that target, and scale_type picks how the image fills its view. action defaults to 0, which
     * matches none of the Actions codes.
     */
    public class ImageBase{
        public byte action=0;
        int id_object=0;
        public String name=null;
        public String url=null;
        String tag=null;
        public ImageCore.Image image=null;
        public int scale_type;
        public int corner_radius;
        public String color_bg;
        /**
         * Only the value 1 turns customer-centric opening on in openLink; any other byte,
         * including the default 0, passes false.
         */
        private byte customer_centric=0;

        /**
         * Opens url via ToolsCore, passing 1 when action is URL_APP and 0 otherwise, so
         * URL_BROWSER and every other action take the 0 path.
         */
        public void openLink(Activity activity) {
            ToolsCore.openLink(activity, url, this.action == Actions.URL_APP ? 1 : 0, name, customer_centric==1);
        }

        /**
         * FIT_XY (2) and CENTER_CROP (1) set those modes. Anything else, including FIT_CENTER (0)
         * and unknown values, falls back to parent_scaleType. Example: scale_type 0 with a
         * CENTER_INSIDE parent leaves the image CENTER_INSIDE.
         */
        public void setScaleType(ImageView image, ImageView.ScaleType parent_scaleType) {
            switch (scale_type) {
                case ImageScaleTypes.FIT_XY:
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
                case ImageScaleTypes.CENTER_CROP:
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                default:
                    image.setScaleType(parent_scaleType);
                    break;
            }
        }

        /**
         * Installs a click listener chosen by action. Each listener reads id_object, name, tag and
         * image when tapped, not when installed, so later field changes alter the target. An
         * action with no case, such as the default 0, installs nothing and leaves any existing
         * listener on the view.
         */
        public void setOnClick(ProductSupportActivity activity, ImageView view) {
            switch(this.action){
                case Actions.CATEGORY:
                    view.setOnClickListener(view1 -> {
                        ToolsCore.gotoCategoryPage(activity, id_object, name);
                    });
                    break;
                case Actions.PRODUCT:
                    view.setOnClickListener(view1 -> {
                        activity.gotoProductPage(id_object, name);
                    });
                    break;
                // Both URL actions share openLink, which tells them apart by passing 1 only for
                // URL_APP.
                case Actions.URL_APP:
                case Actions.URL_BROWSER:
                    view.setOnClickListener(view1 -> {
                        this.openLink(activity);
                    });
                    break;
                case Actions.MANUFACTURER:
                    view.setOnClickListener(view1 -> {
                        // Passes the image URL along when an image is present, otherwise null.
                        ToolsCore.gotoManufacturerPage(activity, id_object, name, image==null?null:image.url);
                    });
                    break;
                case Actions.SPECIAL_PRODUCTS:
                    view.setOnClickListener(view1 -> {
                        ToolsCore.gotoSpecialProducts(activity);
                    });
                    break;
                case Actions.BEST_SELLER_PRODUCTS:
                    view.setOnClickListener(view1 -> {
                        ToolsCore.gotoBestSellerProducts(activity);
                    });
                    break;
                case Actions.NEW_PRODUCTS:
                    view.setOnClickListener(view1 -> {
                        ToolsCore.gotoNewProducts(activity);
                    });
                    break;
                case Actions.TAG:
                    view.setOnClickListener(view1 -> {
                        ToolsCore.gotoTagPage(activity, tag);
                    });
                    break;

            }
        }

        /**
         * Numeric action codes 1 to 9 matched by setOnClick. They are package-private, so only
         * code in this package can name them.
         */
        public class Actions{
            static final int CATEGORY = 1;
            static final int PRODUCT = 2;
            static final int URL_APP = 3;
            static final int URL_BROWSER = 4;
            static final int MANUFACTURER = 5;
            static final int SPECIAL_PRODUCTS = 6;
            static final int BEST_SELLER_PRODUCTS = 7;
            static final int NEW_PRODUCTS = 8;
            static final int TAG = 9;
        }
    }

    /**
     * Adds per-device width and height to the clickable image fields.
     */
    public class Banner extends ImageBase {
        public int width_in_mobile;
        public int width_in_phablet;
        public int width_in_tablet;
        public int height_in_mobile;
        public int height_in_phablet;
        public int height_in_tablet;
    }

    /**
     * Inherits name and four paddings from FrameBase; banners stays null until filled.
     */
    public class BannerGroup extends FrameBase{
        public ArrayList<Banner> banners=null;
        public int vertical_spacing;
        public int horizontal_spacing;

        public class BannerCell{
            public int height;
            public int widthInPercent;
        }
    }

    /**
     * Slides reuse ImageBase, so each slide gets the same click and scale handling as any image.
     * indicator_v_align and indicator_h_align default to 0, which is VerticalAlignment.BELOW and
     * HorizontalAlignment.CENTER.
     */
    public class SlideGroup extends FrameBase {
        public ArrayList<ImageBase> slides=null;
        public int height_in_mobile;
        public int height_in_phablet;
        public int height_in_tablet;
        public int gap;
        public int preview_start;
        public int preview_end;
        public int paging=0;
        public int delay;
        public int animation_time;
        public int show_indicator=0;
        public String indicator_fg1;
        public String indicator_fg2;
        public String indicator_bg;
        /**
         * Opacities are signed bytes, so they hold values from -128 to 127.
         */
        public byte indicator_fg1_opacity;
        public byte indicator_fg2_opacity;
        public byte indicator_bg_opacity;
        public int indicator_v_align=0;
        public int indicator_h_align=0;
        public int show_indicator_background=0;

        public class VerticalAlignment{
            public static final int BELOW=0;
            public static final int BOTTOM=1;
            public static final int TOP=2;
        }

        public class HorizontalAlignment {
            public static final int CENTER=0;
            public static final int START=1;
            public static final int END=2;
        }
    }

    /**
     * Shared base for banner and slide groups: an optional name and four paddings that all default
     * to 0.
     */
    public class FrameBase {
        public String name=null;
        public int padding_start=0;
        public int padding_end=0;
        public int padding_top=0;
        public int padding_bottom=0;
    }

    /**
     * FIT_CENTER has no case in ImageBase.setScaleType, so it behaves like any unknown value
     * there.
     */
    public static class ImageScaleTypes {
        public static final int FIT_CENTER=0;
        public static final int CENTER_CROP=1;
        public static final int FIT_XY=2;
    }

    /**
     * Category slider styles numbered 0 to 4.
     */
    public static class CategorySliderTypes {
        public static final int BUTTON=0;
        public static final int SLIDER_SMALL=1;
        public static final int SLIDER_LARGE=2;
        public static final int SLIDER_RIBBON=3;
        public static final int BUTTON_CUSTOM=4;
    }

    public static class NamePositions {
        public static final byte BOTTOM=0;
        public static final byte TOP=1;
    }

    public static class NameStyles {
        public static final byte REGULAR=0;
        public static final byte BOLD=1;
    }

    /**
     * Static, unlike most of this file's nested types, so it can be created without a LayoutCore
     * instance; action and arrow are bytes defaulting to 0.
     */
    public static class MoreButton {
        public String text=null;
        public String url=null;
        public String bg=null;
        public String fg=null;
        public String icon=null;
        public byte action;
        public byte arrow;
    }

    /**
     * Floating button settings whose action is a String in the same form as the Fab.Actions
     * values, unlike the numeric codes used by ImageBase.
     */
    public class Fab {
        public ImageCore.Image image=null;
        public String action=null;
        public String icon=null;
        public String link=null;
        public String name=null;
        public String share_subject=null;
        public String share_body=null;
        public String content=null;
        public String color_fg=null;
        public String color_bg=null;
        public int size=0;
        public byte customer_centric=0;

        /**
         * URL_APP and URL_BROWSER share their literal values with the Menu.Actions constants of
         * the same name.
         */
        public class Actions {
            public static final String CALL="call";
            public static final String CONTACT="contact";
            public static final String URL_APP="url_app";
            public static final String URL_BROWSER="url_browser";
            public static final String URL_SHARE="url_share";
        }
    }

    /**
     * Menu entry with a String action and predefined_key, in the forms of Menu.Actions and
     * Menu.PredefinedKeys, plus byte flags separator, bold and customer_centric that default to 0.
     */
    public class Menu {
        public ImageCore.Image image=null;
        public String action=null;
        public String predefined_key=null;
        public String link=null;
        public String name=null;
        public String share_subject=null;
        public String share_body=null;
        public String content=null;
        public String color_cf=null;
        public String color_fg=null;
        public String color_bg=null;
        public byte separator=0;
        public byte bold=0;
        public byte customer_centric=0;


        public class Actions {
            public static final String PREDEFINED="predefined";
            public static final String URL_APP="url_app";
            public static final String URL_BROWSER="url_browser";
            public static final String URL_SHARE="url_share";
            public static final String CONTENT="content";
        }

        public class PredefinedKeys {
            public static final String LANGUAGE="language";
            public static final String CURRENCY="currency";
            public static final String CATEGORIES="categories";
            public static final String BEST_SELLER_PRODUCTS="best_seller_products";
            public static final String SPECIAL_PRODUCTS="special_products";
            public static final String NEW_PRODUCTS="new_products";
            public static final String CART="cart";
            public static final String CONTACT="contact";
            public static final String ACCOUNT="account";
            public static final String VERSION="version";
            public static final String SHARE_APPLICATION="share_application";
            public static final String ALERTS = "alerts";
            public static final String WISH_LIST = "wishlist";
            public static final String ORDERS = "orders";
            public static final String CAFEBAZAAR_REVIEW="cafebazaar_review";
        }
    }
}
