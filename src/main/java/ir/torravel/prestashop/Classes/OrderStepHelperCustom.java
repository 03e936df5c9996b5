/*
 * Fills in one cart product row from a cart response, using the custom layout's view ids: the
 * cover, the labels, an availability sticker, a price block and a customization panel. The two
 * overridden hooks receive a product and its row from the inherited OrderStepHelper flow.
 * createProductTop writes into views it finds by id in the row, while createProductCustomization
 * builds a new vertical container and returns it for the caller to attach. Colors come from the
 * configuration's custom_colors group, and every sticker shape uses one static corner radius.
 */
package ir.torravel.prestashop.Classes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CustomizationCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

public class OrderStepHelperCustom extends OrderStepHelper{
    /**
     * Static, so the configured radius is read and converted to pixels once, when the class is
     * initialized, and shared by every sticker this class draws.
     */
    private static final int stickerCornerRadius=ToolsCore.dpToPx(G.getConfiguration().sticker_corner_radius);
    /**
     * The price colors are parsed from HTML color strings once per helper, at construction, and
     * reused for every product row it fills.
     */
    private int oldPriceTextColor= ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_old_price_fg);
    private int discountTextColor= ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_discount_fg);
    private int finalPriceTextColor= ToolsCore.fromHtml(G.getConfiguration().custom_colors.cart_final_price_fg);

    OrderStepHelperCustom(OrderStepActivity activity, OrderCore.GetCartResponse response){
        super(activity,response);
    }

    @Override
    void createProductTop(ProductCore.CartProduct product,View cartView){
        // The inherited cover and label initializers get this layout's view ids, so the custom
        // layout reuses the same filling code with its own views.
        initProductCover(product,cartView.findViewById(R.id.cartProductCustomCover));
        initProductLabels(product,
                cartView.findViewById(R.id.cartProductCustomName),
                cartView.findViewById(R.id.cartProductCustomReference),
                cartView.findViewById(R.id.cartProductCustomISBN),
                cartView.findViewById(R.id.cartProductCustomEAN),
                cartView.findViewById(R.id.cartProductCustomUPC),
                cartView.findViewById(R.id.cartProductCustomAttributes));
        //availability
        TextView availabilityDisplay =cartView.findViewById(R.id.cartProductCustomAvailabilityDisplay);
        // This stays false unless the display text is non-empty and the status is one of the three
        // known codes. With any other status the text is still set, but the whole availability
        // container is hidden below.
        boolean hasAvailability = false;
        if(!ToolsCore.isNullOrEmpty(product.availability_display)){
            availabilityDisplay.setText(product.availability_display);
            // Each known status picks a background and foreground pair from custom_colors: "in"
            // uses success, "out" uses danger and "oos" uses prebuy.
            switch (product.availability_status){
                case "in":
                    hasAvailability =true;
                    availabilityDisplay.setBackground(
                            LayoutBuilder.createShape(
                                    G.getConfiguration().custom_colors.success_bg,
                                    stickerCornerRadius));
                    availabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.success_fg));
                    break;
                case "out":
                    hasAvailability =true;
                    availabilityDisplay.setBackground(
                            LayoutBuilder.createShape(
                                    G.getConfiguration().custom_colors.danger_bg,
                                    stickerCornerRadius));
                    availabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.danger_fg));
                    break;
                case "oos":
                    hasAvailability =true;
                    availabilityDisplay.setBackground(
                            LayoutBuilder.createShape(
                                    G.getConfiguration().custom_colors.prebuy_bg,
                                    stickerCornerRadius));
                    availabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().custom_colors.prebuy_fg));
                    break;
            }
        }
        if(hasAvailability){
            LayoutBuilder.initDefaultLabel(cartView.findViewById(R.id.cartProductCustomAvailabilityLabel),Tr.trans("Availability"));
        }else {
            // Hiding the container, not just the text view, also removes the label, so an empty or
            // unrecognized availability leaves no gap in the row.
            cartView.findViewById(R.id.cartProductCustomAvailabilityContainer).setVisibility(View.GONE);
        }
        //prices
        TextView lblPrice=cartView.findViewById(R.id.cartProductCustomPriceLabel);
        TextView valPrice=cartView.findViewById(R.id.cartProductCustomPriceDisplay);
        TextView lblReduction=cartView.findViewById(R.id.cartProductCustomReductionLabel);
        TextView valReduction=cartView.findViewById(R.id.cartProductCustomReductionDisplay);
        TextView lblFinalPrice=cartView.findViewById(R.id.cartProductCustomFinalPriceLabel);
        TextView valFinalPrice=cartView.findViewById(R.id.cartProductCustomFinalPriceDisplay);
        // Only a value of exactly 1 counts as special. In that case the old price and the discount
        // are shown in their own colors; otherwise all four of their views are hidden, so only the
        // final price remains.
        if(product.price_display_is_special==1){
            //special price
            lblPrice.setText(Tr.trans("Price"));
            valPrice.setText(product.old_price_display);
            lblReduction.setText(Tr.trans("Discount"));
            valReduction.setText(product.reduction_display);
            lblPrice.setTextColor(oldPriceTextColor);
            valPrice.setTextColor(oldPriceTextColor);
            lblReduction.setTextColor(discountTextColor);
            valReduction.setTextColor(discountTextColor);
        }else {
            //no special price
            lblPrice.setVisibility(View.GONE);
            valPrice.setVisibility(View.GONE);
            lblReduction.setVisibility(View.GONE);
            valReduction.setVisibility(View.GONE);
        }
        // The final price is set outside the branch, so it is shown for every product with
        // price_display as its value.
        lblFinalPrice.setText(Tr.trans("Final price"));
        valFinalPrice.setText(product.price_display);
        lblFinalPrice.setTextColor(finalPriceTextColor);
        valFinalPrice.setTextColor(finalPriceTextColor);
    }

    @Override
    ViewGroup createProductCustomization(ProductCore.CartProduct product){
        // The panel is built in code. MATCH_PARENT width, WRAP_CONTENT height and zero weight make
        // it span the row and take only the height its children need, with
        // GAP_BEFORE_CUSTOMIZATION as the top margin.
        LinearLayout customizationContainer=new LinearLayout(activity);
        customizationContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,0);
        params.setMargins(0,GAP_BEFORE_CUSTOMIZATION,0,0);
        customizationContainer.setLayoutParams(params);
        customizationContainer.setPadding(eightDp,eightDp,eightDp,eightDp);
        //images
        if(product.picture!=null){
            for (CustomizationCore.CustomizationField field:product.picture){
                ImageView customizationImage=new ImageView(activity);
                customizationImage.setLayoutParams(new LinearLayout.LayoutParams(
                        ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_width),
                        ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_height)));
                ImageClass.loadImage(activity,field.url,customizationImage);
                customizationContainer.addView(customizationImage);
            }
        }
        //texts
        if(product.text!=null){
            for (CustomizationCore.CustomizationField field:product.text){
                TextView customizationText=new TextView(activity);
                LayoutBuilder.initDefaultLabel(customizationText,ToolsCore.buildCustomizationFieldLabel(field.name,field.value));
                customizationText.setTypeface(typeface);
                customizationContainer.addView(customizationText);
            }
        }
        // The container is returned even when both lists are null; it then holds nothing but its
        // padding.
        return customizationContainer;
    }
}
