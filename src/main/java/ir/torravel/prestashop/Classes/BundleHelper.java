/*
 * Writes navigation targets as extras onto the one Intent passed in at construction, so a later
 * activity can work out where to go. Each setter pairs a marker key, either "goto…" set to "yes"
 * or a "goto…" key holding the value itself, with the ids or text that target needs. These are the
 * same keys BundleInfo reads back. Several setters may be called on the same Intent.
 */
package ir.torravel.prestashop.Classes;

import android.content.Intent;

public class BundleHelper {
    private final Intent intent;

    public BundleHelper(Intent intent) {
        this.intent = intent;
    }

    public void setHistoryExtraData()
    {
        // The exact string "yes" is what BundleInfo compares the "goto…" flags against; any other
        // value counts as absent.
        intent.putExtra("gotoOrderHistory", "yes");
    }
    public void setCategoryExtraData(int id_category)
    {
        intent.putExtra("gotoCategoryPage", "yes");
        intent.putExtra("id_category", id_category);
    }
    public void setManufacturerExtraData(int id_manufacturer)
    {
        intent.putExtra("gotoManufacturerPage", "yes");
        intent.putExtra("id_manufacturer", id_manufacturer);
    }
    public void setProductExtraData(int id_product, int id_product_attribute, String product_name)
    {
        intent.putExtra("gotoProductPage", "yes");
        intent.putExtra("id_product", id_product);
        intent.putExtra("id_product_attribute", id_product_attribute);
        intent.putExtra("name", product_name);
    }

    public void setTagExtraData(String tag)
    {
        // The tag goes under "gotoTag", which BundleInfo reads as the fallback when a "tag" key is
        // empty.
        intent.putExtra("gotoTag", tag);
    }

    public void setUrlAppExtraData(String url, String title)
    {
        intent.putExtra("gotoUrlApp", url);
        intent.putExtra("title", title);
    }
    public void setUrlBrowserExtraData(String urlBrowser, String title)
    {
        intent.putExtra("gotoUrlBrowser", urlBrowser);
        // Both URL setters write the same "title" key, so calling both leaves the later title on
        // the Intent.
        intent.putExtra("title", title);
    }
}
