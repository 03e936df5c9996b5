/*
 * Parses navigation data from a Bundle once, in the constructor, and then either navigates
 * straight away (processCustomData) or copies the same target onto an Intent through a
 * BundleHelper (processExtraData). Both paths check targets in the same priority order and act
 * only on the first match: order history, product, category, manufacturer, tag, in-app URL,
 * browser URL. Each returns false when nothing matches. The first four checks depend on the
 * hosting activity's type through hasItem. processExtraData needs setHelper to have been called
 * first.
 */
package ir.torravel.prestashop.Classes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ir.torravel.prestashop.Activities.LauncherActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;

public class BundleInfo {
    private final Activity activity;
    private final Bundle bundle;
    /**
     * Read from the "success" boolean; hasOrder treats it as the bundle-side signal for order
     * history.
     */
    private boolean success = false;
    /**
     * A value of 0 means no id was given; the has* checks require a value above 0.
     */
    private int id_product = 0;
    private int id_product_attribute = 0;
    private int id_category = 0;
    private int id_manufacturer = 0;
    private String tag = null;
    private String url = null;
    private String url_browser = null;
    private String title = null;
    private String name = null;
    /**
     * Null until setHelper is called, and every set*ExtraData method dereferences it.
     */
    private BundleHelper helper;

    public BundleInfo(Activity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
        // With no bundle, every field keeps its default, all has* checks return false and both
        // process methods return false.
        if (bundle == null)
            return;
        success = bundle.getBoolean("success");
        // getInt yields 0 when the key is missing or holds a non-int value, so the same key is
        // then tried as a string through ToolsCore.safeInt.
        id_product = bundle.getInt("id_product");
        if (id_product == 0) {
            id_product = ToolsCore.safeInt(bundle.getString("id_product"), 0);
        }
        id_product_attribute = bundle.getInt("id_product_attribute");
        if (id_product_attribute == 0) {
            id_product_attribute = ToolsCore.safeInt(bundle.getString("id_product_attribute"), 0);
        }

        id_category = bundle.getInt("id_category");
        if (id_category == 0) {
            id_category = ToolsCore.safeInt(bundle.getString("id_category"), 0);
        }
        id_manufacturer = bundle.getInt("id_manufacturer");
        if (id_manufacturer == 0) {
            id_manufacturer = ToolsCore.safeInt(bundle.getString("id_manufacturer"), 0);
        }

        // "tag" wins; "gotoTag" (the key BundleHelper writes) is used only when "tag" is null or
        // empty. The URL fields below follow the same pattern.
        tag = bundle.getString("tag");
        if (ToolsCore.isNullOrEmpty(tag)) {
            tag = bundle.getString("gotoTag");
        }
        url = bundle.getString("url");
        if (ToolsCore.isNullOrEmpty(url)) {
            url = bundle.getString("gotoUrlApp");
        }
        url_browser = bundle.getString("url_browser");
        if (ToolsCore.isNullOrEmpty(url_browser)) {
            url_browser = bundle.getString("gotoUrlBrowser");
        }
        // title and name have no fallback keys.
        title = bundle.getString("title");
        name = bundle.getString("name");
    }

    public void setHelper(BundleHelper helper) {
        this.helper = helper;
    }

    public boolean processCustomData()
    {
        // The order of these checks is the priority; for example, a bundle with both an order flag
        // and a product id goes to order history.
        if (hasOrder())
            gotoOrders();
        else if (hasProduct())
            gotoProduct();
        else if (hasCategory())
            gotoCategory();
        else if (hasManufacturer())
            gotoManufacturer();
        else if (hasTag())
            gotoTag();
        else if (hasUrl())
            openUrl();
        else if (hasUrlBrowser())
            openUrlBrowser();
        else return false;
        return true;
    }

    public boolean processExtraData()
    {
        // Kept in the same order as processCustomData, so both paths pick the same target for the
        // same bundle.
        if (hasOrder())
            setHistoryExtraData();
        else if (hasProduct())
            setProductExtraData();
        else if (hasCategory())
            setCategoryExtraData();
        else if (hasManufacturer())
            setManufacturerExtraData();
        else if (hasTag())
            setTagExtraData();
        else if (hasUrl())
            setUrlAppExtraData();
        else if (hasUrlBrowser())
            setUrlBrowserExtraData();
        else return false;
        return true;
    }

    /**
     * StarterActivity accepts either source, MainActivity only the "goto…=yes" intent flag, and
     * any other activity only the bundle value. For example, in MainActivity an id_product of 5
     * without gotoProductPage gives false.
     */
    private boolean hasItem(boolean orderFromIntent, boolean orderFromBundle) {
        // The initial true is always overwritten by one of the three branches.
        boolean hasOrderDetailInIntent = true;
        if (activity instanceof StarterActivity)
            hasOrderDetailInIntent = orderFromIntent || orderFromBundle;
        else if (activity instanceof MainActivity)
            hasOrderDetailInIntent = orderFromIntent;
        else hasOrderDetailInIntent = orderFromBundle;
        return hasOrderDetailInIntent;
    }

    public boolean hasOrder()
    {
        if (bundle==null)return false;
        String fromIntent = bundle.getString("gotoOrderHistory");
        boolean orderFromIntent = (fromIntent!=null && fromIntent.equals("yes"));
        // For orders the bundle-side signal is the success flag rather than an id.
        return hasItem(orderFromIntent, success);
    }

    public void setHistoryExtraData()
    {
        helper.setHistoryExtraData();
    }

    public void gotoOrders()
    {
        // MainActivity switches to order history in place; every other activity is handed to
        // ToolsCore.afterPayment.
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).gotoOrderHistory(Tr.trans("Order history"));
        }
        else
            ToolsCore.afterPayment(activity);
    }

    public boolean hasProduct()
    {
        if (bundle==null)return false;
        String fromIntent = bundle.getString("gotoProductPage");
        boolean productFromIntent = fromIntent != null && fromIntent.equals("yes");
        boolean productFromBundle = id_product > 0;
        return hasItem(productFromIntent, productFromBundle);
    }

    public void setProductExtraData()
    {
        helper.setProductExtraData(id_product, id_product_attribute, name);
    }

    public void gotoProduct()
    {
        Log.d("Handle Bundle", "BundleInfo->gotoProduct: activity is " + activity.getLocalClassName());
        // While MainActivity.alive is false, the product page is launched through ToolsCore.
        // Otherwise RequestSupportActivity handles it itself, and any other activity starts
        // ProductPageActivity directly.
        if (!MainActivity.alive)
            ToolsCore.launchProductPage(activity, id_product, id_product_attribute, name);
        else if (activity instanceof RequestSupportActivity){
            ((RequestSupportActivity)activity).gotoProductPage(id_product, id_product_attribute, name);
        }
        else {
            // The extras use the same keys the constructor reads, so a BundleInfo built from this
            // intent's extras recovers the product.
            Intent intent = new Intent(activity, ProductPageActivity.class);
            intent.putExtra("id_product", id_product);
            intent.putExtra("id_product_attribute", id_product_attribute);
            intent.putExtra("name", name);
            activity.startActivity(intent);
        }
    }

    public boolean hasCategory()
    {
        if (bundle==null)return false;
        String fromIntent = bundle.getString("gotoCategoryPage");
        boolean categoryFromIntent = fromIntent != null && fromIntent.equals("yes");
        boolean categoryFromBundle = id_category > 0;
        return hasItem(categoryFromIntent, categoryFromBundle);
    }

    public void setCategoryExtraData()
    {
        helper.setCategoryExtraData(id_category);
    }

    public void gotoCategory()
    {
        // LauncherActivity takes the launch variant; every other activity uses the goto variant
        // with a null third argument.
        if (activity instanceof LauncherActivity) {
            ToolsCore.launchCategoryPage(activity, id_category);
        } else {
            ToolsCore.gotoCategoryPage(activity, id_category, null);
        }
    }

    public boolean hasManufacturer()
    {
        if (bundle==null)return false;
        String fromIntent = bundle.getString("gotoManufacturerPage");
        boolean manufacturerFromIntent = fromIntent != null && fromIntent.equals("yes");
        boolean manufacturerFromBundle = id_manufacturer > 0;
        return hasItem(manufacturerFromIntent, manufacturerFromBundle);
    }

    public void setManufacturerExtraData()
    {
        helper.setManufacturerExtraData(id_manufacturer);
    }

    public void gotoManufacturer()
    {
        if (activity instanceof LauncherActivity) {
            ToolsCore.launchManufacturerPage(activity, id_manufacturer);
        } else {
            ToolsCore.gotoManufacturerPage(activity, id_manufacturer, null, null);
        }
    }

    public boolean hasTag()
    {
        // Tag and URL checks skip hasItem, so they apply in any activity. With a null bundle these
        // fields stay null and the checks return false.
        return !ToolsCore.isNullOrEmpty(tag);
    }

    public void setTagExtraData()
    {
        helper.setTagExtraData(tag);
    }

    public void gotoTag()
    {
        ToolsCore.gotoTagPage(activity, tag);
    }

    public boolean hasUrl()
    {
        return !ToolsCore.isNullOrEmpty(url);
    }

    public void setUrlAppExtraData()
    {
        helper.setUrlAppExtraData(url, title);
    }

    public void openUrl()
    {
        // 1: open inside the app
        ToolsCore.openLink(activity, url, 1, title);
    }

    public boolean hasUrlBrowser()
    {
        return !ToolsCore.isNullOrEmpty(url_browser);
    }

    public void setUrlBrowserExtraData()
    {
        helper.setUrlBrowserExtraData(url_browser, title);
    }

    public void openUrlBrowser()
    {
        // 0: open in the external browser
        ToolsCore.openLink(activity, url_browser, 0, title);
    }

}
