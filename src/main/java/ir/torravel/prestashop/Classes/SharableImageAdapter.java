/*
 * Base ViewPager adapter over a list of image URLs; the page count is the list size, or 0 while
 * the list is null, and each page's view serves as its own key object.
 */
package ir.torravel.prestashop.Classes;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class SharableImageAdapter
    extends PagerAdapter
{
    /**
     * Drawables keyed by int; the field is final, but its contents can be changed.
     */
    public final SparseArray<Drawable> loadedImages = new SparseArray<>();

    protected ArrayList<String> imageURLs;

    @Override
    public int getCount()
    {
        return imageURLs == null ? 0 : imageURLs.size();
    }

    @Override
    public void destroyItem(
        ViewGroup container,
        int position,
        Object object
    )
    {
        // The page object is cast to a View and removed, which holds only when pages use their
        // view as the object, as isViewFromObject also assumes.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}
