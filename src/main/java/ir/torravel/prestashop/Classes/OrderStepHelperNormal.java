/*
 * Fills in one cart product row using the normal layout's view ids and the configuration's colors
 * group: cover, labels, availability, price, optional old price and discount, a customization
 * panel, and the quantity and total summary. The three overridden hooks are called from the
 * inherited OrderStepHelper flow. createProductTop and createProductSummaryBox write into views
 * already present in the row, while createProductCustomization builds a new container and returns
 * it. An optional section is hidden by setting its container to GONE, so the row collapses instead
 * of leaving blank space.
 */
package ir.torravel.prestashop.Classes;

import android.graphics.Paint;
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

public class OrderStepHelperNormal extends OrderStepHelper{

    OrderStepHelperNormal(OrderStepActivity activity, OrderCore.GetCartResponse response){
        super(activity,response);
    }

    @Override
    void createProductTop(ProductCore.CartProduct product,View cartView){
        initProductCover(product,cartView.findViewById(R.id.cartProductCover));
        initProductLabels(product,
                cartView.findViewById(R.id.cartProductLabelName),
                cartView.findViewById(R.id.cartProductLabelReference),
                cartView.findViewById(R.id.cartProductLabelISBN),
                cartView.findViewById(R.id.cartProductLabelEAN),
                cartView.findViewById(R.id.cartProductLabelUPC),
                cartView.findViewById(R.id.cartProductLabelAttributes));
        //availability
        TextView availabilityDisplay =cartView.findViewById(R.id.cartProductLabelAvailability);
        // This stays false unless the display text is non-empty and the status is "in", "out" or
        // "oos". Any other status still sets the text, but the availability container is hidden
        // below.
        boolean hasAvailability = false;
        if(!ToolsCore.isNullOrEmpty(product.availability_display)){
            availabilityDisplay.setText(product.availability_display);
            // The status chooses the color pair from the colors group: "in" uses success, "out"
            // uses danger and "oos" uses prebuy. These shapes are created without a radius
            // argument.
            switch (product.availability_status){
                case "in":
                    hasAvailability =true;
                    availabilityDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.success_bg));
                    availabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.success_fg));
                    break;
                case "out":
                    hasAvailability =true;
                    availabilityDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.danger_bg));
                    availabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.danger_fg));
                    break;
                case "oos":
                    hasAvailability =true;
                    availabilityDisplay.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.prebuy_bg));
                    availabilityDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.prebuy_fg));
                    break;
            }
        }
        if(hasAvailability){
            LayoutBuilder.initDefaultLabel(cartView.findViewById(R.id.cartProductLabelAvailabilityLabel),Tr.trans("Availability"));
        }else {
            // Hiding the whole container also removes the "Availability" label, so no empty
            // caption is left behind.
            cartView.findViewById(R.id.cartProductAvailabilityContainer).setVisibility(View.GONE);
        }
        //price
        LayoutBuilder.initDefaultLabel(cartView.findViewById(R.id.cartProductLabelPriceLabel),Tr.trans("Price"));
        TextView valPrice=cartView.findViewById(R.id.cartProductLabelPriceDisplay);
        valPrice.setText(product.price_display);
        // price_display is always shown. The special flag, when exactly 1, only switches its
        // colors from the regular price pair to the reduced-price pair.
        if(product.price_display_is_special==1){
            //special price
            valPrice.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.reduced_price_bg));
            valPrice.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduced_price_fg));
        }else {
            //normal price
            valPrice.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.price_bg));
            valPrice.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
        }
        //old price
        if(ToolsCore.isNullOrEmpty(product.old_price_display)){
            cartView.findViewById(R.id.cartProductOldPriceContainer).setVisibility(View.GONE);
        }else {
            TextView valOldPrice=cartView.findViewById(R.id.cartProductLabelOldPriceDisplay);
            valOldPrice.setText(product.old_price_display);
            valOldPrice.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.old_price_bg));
            valOldPrice.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.old_price_fg));
            // OR-ing keeps the view's existing paint flags and adds strike-through, so the old
            // price appears crossed out next to the current one.
            valOldPrice.setPaintFlags(valOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        //reduction
        if(ToolsCore.isNullOrEmpty(product.reduction_display)){
            cartView.findViewById(R.id.cartProductReductionContainer).setVisibility(View.GONE);
        }else {
            LayoutBuilder.initDefaultLabel(
                    cartView.findViewById(R.id.cartProductLabelReductionLabel),
                    Tr.trans("Discount"));
            TextView valReduction=cartView.findViewById(R.id.cartProductLabelReductionDisplay);
            valReduction.setText(product.reduction_display);
            valReduction.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.reduction_bg));
            valReduction.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduction_fg));
        }
    }

    @Override
    ViewGroup createProductCustomization(ProductCore.CartProduct product){
        LinearLayout customizationContainer=new LinearLayout(activity);
        customizationContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,0);
        params.setMargins(0,GAP_BEFORE_CUSTOMIZATION,0,0);
        customizationContainer.setLayoutParams(params);
        // The panel gets a rounded background from cart_customization_bg with a radius argument of
        // 5.
        customizationContainer.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.cart_customization_bg,5));
        customizationContainer.setPadding(eightDp,eightDp,eightDp,eightDp);
        //images
        if(product.picture!=null){
            for (CustomizationCore.CustomizationField field:product.picture){
                ImageView customizationImage=new ImageView(activity);
                customizationImage.setLayoutParams(new LinearLayout.LayoutParams(
                        ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_width),
                        ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_height)));
                // A null or empty url skips loading, but the blank ImageView is still added, so
                // each picture field keeps its fixed-size slot in the panel.
                if(!ToolsCore.isNullOrEmpty(field.url)){
                    ImageClass.loadImage(activity,field.url,customizationImage);
                }
                customizationContainer.addView(customizationImage);
            }
        }
        //texts
        if(product.text!=null){
            // Text fields come after all the images. Each becomes one label built from the field's
            // name and value and set in the helper's shared typeface.
            for (CustomizationCore.CustomizationField field:product.text){
                TextView customizationText=new TextView(activity);
                LayoutBuilder.initDefaultLabel(customizationText,ToolsCore.buildCustomizationFieldLabel(field.name,field.value));
                customizationText.setTypeface(typeface);
                customizationContainer.addView(customizationText);
            }
        }
        // The container is returned even if both lists are null, and is then empty apart from its
        // padding and background.
        return customizationContainer;
    }

    @Override
    void createProductSummaryBox(View cartView,int quantity,String totalDisplay){
        TextView lblQty=cartView.findViewById(R.id.cartProductLabelQuantityLabel);
        TextView valQty=cartView.findViewById(R.id.cartProductLabelQuantity);
        // Quantity is shown only when it is positive and the response's hide_qty is 0. For
        // example, a quantity of 3 with hide_qty 0 shows the label and the value passed through
        // displayDigits, while a quantity of 0 or hide_qty 1 hides both views.
        if(quantity>0 && response.data.hide_qty==0){
            LayoutBuilder.initDefaultLabel(lblQty,Tr.trans("Quantity"));
            LayoutBuilder.initDefaultLabel(valQty, ToolsCore.displayDigits(String.valueOf(quantity)));
        }else {
            lblQty.setVisibility(View.GONE);
            valQty.setVisibility(View.GONE);
        }
        // The total label and value always use the regular price colors, even when the product has
        // a special price, and show totalDisplay exactly as the caller passes it.
        TextView lblTotal=cartView.findViewById(R.id.cartProductLabelTotalLabel);
        lblTotal.setText(Tr.trans("Total"));
        lblTotal.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.price_bg));
        lblTotal.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
        TextView valTotal=cartView.findViewById(R.id.cartProductLabelTotal);
        valTotal.setText(totalDisplay);
        valTotal.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.price_bg));
        valTotal.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
    }
}
