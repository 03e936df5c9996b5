package ir.torravel.prestashop.Interfaces;

import android.app.Activity;

/**
 * Interface for thumbnail activity
 *
 */

public interface IThumbnailActivity {

    // Get the activity instance
    Activity getActivity();

    // Open the image at the given position
    void gotoImage(int position);
}
