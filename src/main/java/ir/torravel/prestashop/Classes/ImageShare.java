package ir.torravel.prestashop.Classes;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.viewpager.widget.ViewPager;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;

import java.io.OutputStream;

/**
 * Saves the image shown on the pager's current page to MediaStore as JPEG, then opens a share
 * chooser.
 */
public class ImageShare {

    private Activity activity;
    private ViewPager viewPager;
    private SharableImageAdapter adapter;
    private String productName;
    private String productLink;
    private Drawable drawable;

    public ImageShare(Activity activity, ViewPager viewPager, SharableImageAdapter adapter, String productName, String productLink) {
        this.activity = activity;
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.productName = productName;
        this.productLink = productLink;
    }


    /**
     * The activity must forward permission results carrying this code to
     * onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 128;

    /**
     * This method needs to be called manually in the Activity.
     * This method is to be called when the permission request has a result
     * If permission was granted, it will call writeImageToDiskAndShareIt right away otherwise show proper message to user
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // Empty grantResults means the request was cancelled, which is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //we will write image on disk and then shareImage it
                    writeImageToDiskAndShareIt();
                } else {
                    ToolsCore.displayInfo(Tr.trans("Permission was not granted."));
                }
        }
    }

    /**
     * Check for write permission and works regarding Android OS compatibility
     */
    private void getPermission() {
        //check for permission starting from android 6.0 because there will be runtime permission

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //then we have permission here, or MediaStore insert needs none (Android 10+)
            writeImageToDiskAndShareIt();
            return;
        }

        //check for permission
        int writeExternalStoragePermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        //check permission
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            //Permission not granted, show a message to user describing why permission is needed
            ToolsCore.showDialogOk(activity, Tr.trans("Before sharing image, in order to save it on storage we need write permission. Please grant required permission."), (dialog, which) ->
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE), null);
            return;
        }

        //this means permission is granted
        writeImageToDiskAndShareIt();
    }

    public void shareImage() {
        int position = viewPager.getCurrentItem();
        // A negative index means the adapter has not yet stored an image for this page. A stored
        // null is rejected below.
        if (adapter.loadedImages.indexOfKey(position) < 0) {
            ToolsCore.displayInfo(Tr.trans("Please wait until the picture is fully loaded."));
            return;
        }
        // Kept in a field because, when permission must be asked, the write happens later from
        // onRequestPermissionsResult.
        drawable = adapter.loadedImages.get(position);
        if (drawable == null) {
            ToolsCore.displayInfo(Tr.trans("Please wait until the picture is fully loaded."));
            return;
        }
        // On API 23 and above this may only show the rationale dialog; the save and share then
        // wait for the permission result.
        getPermission();
    }

    private void writeImageToDiskAndShareIt() {
        //get access to the bitmap data of shown image

        Bitmap bitmap = ((BitmapDrawable) (drawable)).getBitmap();

        if (bitmap == null) {
            //there is a problem with storage to the user
            ToolsCore.operationFailed();
            return;
        }

        //try to write the image on external storage with correct permission
        ContentValues values = new ContentValues();
        // Every share inserts a new MediaStore row with this same fixed title.
        values.put(MediaStore.Images.Media.TITLE, "title");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // insert returns null when the provider cannot create the entry.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            //there is a problem with storage to the user
            ToolsCore.operationFailed();
            return;
        }

        try {
            OutputStream outStream = (activity.getContentResolver().openOutputStream(uri));
            // Quality 100. JPEG matches the MIME type given to both MediaStore and the share
            // intent.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            if (outStream != null) {
                outStream.close();
            }
        } catch (Exception e) {
            //there is a problem with storage to the user
            ToolsCore.operationFailed();
            return;
        }

        //it means the photo has been successfully saved to the disk
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The subject and text are added only when configured. The placeholders {product_name} and
        // {product_link} are filled in, and missing values become empty strings.
        if (!ToolsCore.isNullOrEmpty(G.getConfiguration().share_image_subject))
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, G.getConfiguration().share_image_subject
                    .replace("{product_name}", ToolsCore.isNullOrEmpty(productName) ? "" : productName));

        if (!ToolsCore.isNullOrEmpty(G.getConfiguration().share_image_text))
            shareIntent.putExtra(Intent.EXTRA_TEXT, G.getConfiguration().share_image_text
                    .replace("{product_name}", ToolsCore.isNullOrEmpty(productName) ? "" : productName)
                    .replace("{product_link}", ToolsCore.isNullOrEmpty(productLink) ? "" : productLink));

        // A chooser lets the user pick the target app on every share.
        activity.startActivity(Intent.createChooser(shareIntent, Tr.trans("Share using...")));
    }
}
