/*
 * Shows product images full screen in a paging view, with an optional thumbnail strip that follows
 * the current page. The images, start position, product name, link and share flag are static
 * fields set before launch; without image data the activity finishes. Paging scrolls the strip,
 * and gotoImage, from the thumbnail interface, moves the pager. switchThumbnails toggles the
 * buttons and the strip together. Sharing is handed to ImageShare, which also receives permission
 * results.
 */
package ir.torravel.prestashop.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ir.torravel.prestashop.Adapters.FullScreenImageAdapter;
import ir.torravel.prestashop.Adapters.ThumbnailAdapter;
import ir.torravel.prestashop.Classes.HackyViewPager;
import ir.torravel.prestashop.Classes.ImageData;
import ir.torravel.prestashop.Classes.ImageShare;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.ZoomOutPageTransformer;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Interfaces.IThumbnailActivity;
import ir.torravel.prestashop.R;

import java.util.Collections;

public class FullScreenImageActivity extends AppCompatActivity implements IThumbnailActivity {
    static ImageData imageData;
    static int position;
    static String productName;
    static String productLink;
    static boolean canShare;

    private HackyViewPager largeImageViewPager;
    private RecyclerView smallImageRecyclerView;
    private LinearLayout recyclerViewContainer;
    private FullScreenImageAdapter largeImageAdapter;
    private Button buttonShare;
    private Button buttonClose;
    private ImageShare imageShare;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (imageData == null) {
            finish();
            return;
        }

        // Window flags must be set before setContentView. Any failure here is swallowed, so the
        // viewer still opens.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            // ignored
        }
        setContentView(R.layout.activity_full_screen_image);
        LayoutBuilder.setThemeColors(this);

        // Reversed only on a fresh start in right-to-left locales. On recreation the static lists
        // are already reversed, and reversing them again would undo it.
        if (savedInstanceState == null && G.getLocalization().is_rtl == 1) reverse();

        initViews();
        processImages();
        processSharing();
    }

    private void reverse() {
        Collections.reverse(imageData.small);
        Collections.reverse(imageData.large);

        // Mirrors the index so the same image stays selected. With 5 images, position 1 becomes (5
        // - 1) - 1 = 3.
        position = (imageData.small.size() - 1) - position;
    }

    private void initViews() {
        largeImageViewPager = findViewById(R.id.activityFullScreenImageViewPager);
        // Keeps the thumbnail strip scrolled to whichever page the user swipes to.
        largeImageViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                smallImageRecyclerView.scrollToPosition(position);
            }
        });

        smallImageRecyclerView = findViewById(R.id.activityFullScreenImageRecyclerView);
        recyclerViewContainer = findViewById(R.id.activityFullScreenImageRecyclerViewContainer);

        buttonShare = findViewById(R.id.activityFullScreenImageButtonShare);
        // Without sharing, no click listener is attached; processSharing hides the button as well.
        if (canShare) {
            buttonShare.setOnClickListener(view -> shareImage());
        }

        buttonClose = findViewById(R.id.activityFullScreenImageButtonClose);
        buttonClose.setOnClickListener(view -> finish());
    }

    private void processImages() {
        largeImageAdapter = new FullScreenImageAdapter(this, imageData.large);
        largeImageViewPager.setAdapter(largeImageAdapter);
        largeImageViewPager.setCurrentItem(position);
        largeImageViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        // A single image gets no thumbnail strip; its container is hidden instead.
        if (imageData.small.size() > 1) {
            ThumbnailAdapter thumbnailAdapter = new ThumbnailAdapter(this, imageData.small);
            smallImageRecyclerView.setAdapter(thumbnailAdapter);
            smallImageRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            smallImageRecyclerView.setHasFixedSize(true);
            smallImageRecyclerView.scrollToPosition(position);
        } else {
            recyclerViewContainer.setVisibility(View.GONE);
        }
    }
    private void processSharing() {
        if (canShare) {
            buttonShare.setVisibility(View.VISIBLE);
        } else {
            buttonShare.setVisibility(View.GONE);
        }

        // Created after processImages, so the pager already has its adapter when ImageShare
        // receives it.
        imageShare = new ImageShare(this, largeImageViewPager, largeImageAdapter, productName, productLink);
    }
    private void shareImage() {
        imageShare.shareImage();
    }

    /**
     * The close button's visibility decides the direction. When it is visible, everything is
     * hidden. Otherwise everything comes back, with the share button shown only if canShare.
     */
    public void switchThumbnails() {
        boolean hide = buttonClose.getVisibility() == View.VISIBLE;

        if (hide) {
            buttonClose.setVisibility(View.GONE);
            buttonShare.setVisibility(View.GONE);
        } else {
            buttonClose.setVisibility(View.VISIBLE);
            if (canShare) {
                buttonShare.setVisibility(View.VISIBLE);
            }
        }

        // With fewer than two images, the strip was hidden in processImages and must stay hidden,
        // so only the buttons toggle.
        if (imageData.small.size() < 2) return;

        if (hide) {
            recyclerViewContainer.setVisibility(View.GONE);
        } else {
            recyclerViewContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void gotoImage(int index) {
        // Moves the pager only when the index differs from the current page.
        if (largeImageViewPager.getCurrentItem() != index) {
            largeImageViewPager.setCurrentItem(index);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // imageShare stays null when onCreate finished early, so the forward is guarded.
        if (imageShare != null) imageShare.onRequestPermissionsResult(requestCode, grantResults);
    }

    // for interface
    @Override
    public Activity getActivity() {
        return this;
    }
}
