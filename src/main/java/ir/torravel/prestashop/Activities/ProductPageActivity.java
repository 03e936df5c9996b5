/*
 * Shows one shop product in an Android screen: it reads the product and combination ids from the
 * launching intent, posts a "get_product_by_id" request and, once the decoded reply passes its
 * error checks, fills labels, prices, image pager, attribute pickers, customization inputs and
 * extra sliders from it. Control runs onCreate → requestResponse → requestCompleted →
 * requestCompletedGetProductById → processResponse, which defers processProduct until the
 * container has been measured. After that, every attribute pick goes through attributeChanged. It
 * matches the picks against the product's combinations and refreshes stock, price, images,
 * discounts and the wish and alert buttons. The add-to-cart, wish and alert actions send further
 * requests whose replies come back through the callback overrides near the end.
 */
package ir.torravel.prestashop.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.card.MaterialCardView;

import ir.torravel.prestashop.Adapters.AttributesAdapter;
import ir.torravel.prestashop.Adapters.PathListAdapter;
import ir.torravel.prestashop.Adapters.PathListAdapterCustom;
import ir.torravel.prestashop.Adapters.ProductImageAdapter;
import ir.torravel.prestashop.Adapters.ProductVideoAdapter;
import ir.torravel.prestashop.Adapters.TagListAdapter;
import ir.torravel.prestashop.Adapters.TagListAdapterCustom;
import ir.torravel.prestashop.Adapters.ThumbnailAdapter;
import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.CircleIndicator;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.FabBuilderClass;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.ImageData;
import ir.torravel.prestashop.Classes.ImageShare;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.MenuBuilderClass;
import ir.torravel.prestashop.Classes.MyItemDecoration;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.ProductPageCountdownHandler;
import ir.torravel.prestashop.Classes.ProductSupportActivity;
import ir.torravel.prestashop.Classes.SimpleAttribute;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.CoreClasses.BottomRibbonCore;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ProductCustomButtonCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.EnumClasses.ScreenSizes;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Interfaces.IThumbnailActivity;
import ir.torravel.prestashop.Modules.ProductAlert;
import ir.torravel.prestashop.Modules.WishProduct;
import ir.torravel.prestashop.PrestaShopClasses.CombinationCore;
import ir.torravel.prestashop.PrestaShopClasses.CustomizationCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductionCore;
import ir.torravel.prestashop.PrestaShopClasses.SpecificPriceCore;
import ir.torravel.prestashop.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Product detail screen. Most state lives in fields filled step by step: views are found in
 * initViews or initViewsCustom, the decoded product is stored in processProduct, and the attribute
 * maps are built in createCombinations. Methods that read these fields assume the earlier steps
 * have run.
 */
public class ProductPageActivity extends ProductSupportActivity implements IThumbnailActivity {

    // region Constants
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    /**
     * Request code for the image picker result. Activity results and permission results arrive in
     * separate callbacks, so this can share the value 1 with the permission request code above.
     */
    private static final int OPEN_GALLERY = 1;
    /**
     * Request code for ProductCommentsActivity; its result may carry a new average rating.
     */
    private static final int OPEN_COMMENTS = 2;

    /**
     * Icon strings for the description toggle button, used only when
     * use_icon_for_description_switch is nonzero; otherwise translated text is shown instead.
     */
    private static final String MORE_ICON = "\ue80a",
            LESS_ICON = "\ue809";
    // endregion

    // region Fields
    private int id_product;

    /**
     * Combination id from the intent, sent with the product request and then overwritten by the
     * copy on the product in processProduct. 0 means no preselected combination, and
     * selectCombination skips that case.
     */
    private int id_product_attribute;
    /**
     * Name passed in the intent; used as the toolbar title until the server reply supplies the
     * real name.
     */
    private String title;
    /**
     * Whole decoded server reply; kept so processResponse can read data.name and show_fabs after
     * the request returns.
     */
    private ProductCore.FullyLoadedProductResponse response;
    /**
     * Product being shown, stored at the start of processProduct. Handlers that run before that,
     * such as gotoFullScreenImageActivity, must check it for null.
     */
    private ProductCore.FullyLoadedProduct product;
    private LinearLayout primaryButtonsContainer, coverContainer, viewsBlock,
            combinationsContainer, bottomContainer, descriptionContainer;
    private CustomButton buttonAddToCart, buttonCall, buttonLiked, buttonAlerted, buttonShare,
            buttonFeatures, buttonReviews, buttonResetImages, buttonSwitchDescription;
    /**
     * Separators are found only in the custom layout (initSeparators), so code touching them
     * checks for null.
     */
    private View productCountDown, separatorBeforeCountDown, separatorBeforePrice;
    private ViewGroup productPageContainer, quantityAndAvailabilityContainer;
    /**
     * Measured width of productPageContainer in pixels, read inside a post() runnable so layout
     * has already run. Banner height and video column width are derived from it.
     */
    private int containerWidth;
    /**
     * busy is raised by selectCombination so that attributeChanged ignores calls made while it
     * sets the pickers. descriptionInitialized makes showDescription build the long description
     * only once.
     */
    private boolean busy = false,
            descriptionInitialized = false;
    /**
     * Created at the end of processProduct from the pager and adapter. It also receives the
     * write-permission result forwarded by onRequestPermissionsResult.
     */
    private ImageShare imageShare;

    private ScreenSizes screenSize = null;
    private Typeface typeface = null;
    /**
     * Pixel value of 8dp, computed once and reused for paddings and margins throughout the class.
     */
    private final int eightDp = ToolsCore.dpToPx(8);

    /**
     * Image id (not a position) of the image the user last viewed. prepareImages tries to keep it
     * selected when the image list is filtered again.
     */
    private int activeImage = 0;
    /**
     * Image ids in the same order as the pager pages, including the RTL reversal, so a pager
     * position maps straight to an image id. It is rebuilt by each prepareImages call.
     */
    private ArrayList<Integer> activeImageList = new ArrayList<>();

    /**
     * All three maps are keyed by id_attribute_group. Spinners exist only for "select" groups and
     * adapters only for "radio" and "color" groups. Positions map id_attribute to its index in
     * that group's list, for every group type.
     */
    private final SparseArray<Spinner> mapAttributeSpinners = new SparseArray<>();
    private final SparseArray<AttributesAdapter> mapAttributeAdapters = new SparseArray<>();
    private final SparseArray<SparseIntArray> mapAttributePositions = new SparseArray<>();

    private TableLayout tableDiscounts;
    /**
     * Set when descriptions are rendered as HTML; onDestroy tears down any non-null one.
     */
    private WebView descriptionShortWebView = null,
            descriptionWebView = null;
    /**
     * Parent of the customization inputs, found only when the product has customization fields.
     */
    private LinearLayout customizationContainer = null;

    private TextView labelName,
            labelReference,
            labelISBN,
            labelEAN,
            labelUPC,
            labelQuantity,
            labelLastQuantities,
            labelAvailabilityDate,
            labelAvailability,
            labelPrice,
            labelOldPrice,
            labelReduction,
            labelOldPriceLinear,
            labelReductionLinear,
            labelEcoTaxPrice,
            labelUnitPrice,
            labelPackPrice,
            labelLoyalty,
            labelDescriptionShort,
            labelDescription,
            labelDescriptionPreview;

    private CardView loyaltyCardView = null,
            discountsCardView = null;

    /**
     * Button that started the latest gallery pick. The chosen file name is written to its text,
     * and the full path to its tag, for getCustomization to read.
     */
    private View openGalleryRequestSender = null;
    private SimpleRatingBar ratingBarAverage = null;
    private ViewPager largeImageViewPager = null;
    private ProductImageAdapter largeImageAdapter = null;
    private ThumbnailAdapter smallImageAdapter;
    private RecyclerView smallImageRecyclerView;
    private CircleIndicator circleIndicator = null;

    /**
     * Helper bound to this activity, used to style buttons, stickers and big buttons.
     */
    private final LayoutHelper layoutHelper = new LayoutHelper(this);
    /**
     * Read once when the activity object is constructed, so it reflects the configuration held by
     * G at that moment.
     */
    private final int cardBorderColor = ToolsCore.fromHtml(G.getConfiguration().custom_colors.cards_border);
    // endregion

    // region Startup
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Picks one of three layouts: custom app, drawer menu or plain. initExtras runs before the
        // views are set up because the toolbar title and initViewsCustom both use the title from
        // the intent. requestResponse comes last because it needs productPageContainer, which
        // findContainers locates.
        super.onCreate(savedInstanceState);

        LayoutBuilder.setLayoutDirection(this);
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_product_page_custom);
            initExtras();
            initViewsCustom(BaseActivity.CustomActivityType.Product);
        } else {
            if (G.getConfiguration().drawer_menu_in_product_page == ConfigurationCore.Configuration.DRAWER_MENU_ACTIVE) {
                setContentView(R.layout.activity_product_page_drawer);
                MenuBuilderClass.buildMenu(this, false);
            } else {
                setContentView(R.layout.activity_product_page);
            }
            initExtras();
            LayoutBuilder.setToolbarTitle(this, title);
            initViews();
            BottomRibbonCore.initBottomRibbon(this, "product");
        }
        screenSize = ToolsCore.detectScreenSize(this);
        typeface = LayoutBuilder.getFont(this);
        requestResponse();
    }

    @Override
    protected void onResume() {
        // Layout direction is applied again on resume, presumably so a localization change made
        // while paused takes effect.
        super.onResume();
        LayoutBuilder.setLayoutDirection(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both handled results need RESULT_OK and a data intent; a cancelled pick or closed
        // comments screen changes nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == OPEN_COMMENTS) {
            // The rating bar is found only when can_display_rating is 1, so the returned average
            // is ignored otherwise.
            if (product.can_display_rating == 0) return;
            try {
                String averageTotalString = data.getStringExtra("averageTotal");
                if (averageTotalString != null) {
                    // averageTotal arrives as a string. A value that does not parse as an integer
                    // is dropped by the empty catch and leaves the rating as it was.
                    int averageTotal = Integer.parseInt(averageTotalString);
                    ratingBarAverage.setRating(averageTotal);
                }
            } catch (NumberFormatException ignored) {
            }
        } else if (requestCode == OPEN_GALLERY) {
            // The picker can only return here after requestOpenGallery stored the sender, so a
            // null sender means there is no button to update.
            if (openGalleryRequestSender == null) return;
            Uri uri = data.getData();
            if (uri == null) {
                ToolsCore.operationFailed();
                return;
            }

            // The picked content Uri is resolved to a file path through the MediaStore DATA
            // column. getCustomization later checks that path with java.io.File.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor == null) {
                ToolsCore.operationFailed();
                return;
            }
            String picturePath = null;
            // An empty cursor or a missing column leaves picturePath null, and the pick is then
            // reported as failed.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex != -1) picturePath = cursor.getString(columnIndex);
            }
            cursor.close();
            if (picturePath == null) {
                ToolsCore.operationFailed();
                return;
            }

            // The button shows only the part after the last slash. For example
            // "/sdcard/DCIM/a.jpg" gives "a.jpg", while the full path goes into the tag.
            int lastSlashIndex = picturePath.lastIndexOf("/");
            String fileName = picturePath.substring(lastSlashIndex + 1);
            ((Button) openGalleryRequestSender).setText(fileName);
            openGalleryRequestSender.setTag(picturePath);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Write-permission results belong to image sharing and are passed to the ImageShare
        // instance when it exists. Read-permission results continue the gallery flow.
        if (requestCode == ImageShare.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (imageShare != null) imageShare.onRequestPermissionsResult(requestCode, grantResults);
        } else if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // An empty grantResults array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                ToolsCore.displayInfo(Tr.trans("Permission was not granted."));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both WebViews are torn down after super.onDestroy. Any exception during teardown is
        // swallowed so it cannot break the destroy path.
        super.onDestroy();
        try {
            if (descriptionShortWebView != null) {
                destroyWebView(descriptionShortWebView);
                descriptionShortWebView = null;
            }
            if (descriptionWebView != null) {
                destroyWebView(descriptionWebView);
                descriptionWebView = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Detaches the WebView from its parent before destroying it. The cast requires the view to
     * still have a ViewGroup parent; if it does not, the exception reaches the catch in onDestroy.
     */
    private void destroyWebView(WebView wv) {
        ((ViewGroup) wv.getParent()).removeView(wv);
        wv.clearHistory();
        wv.clearCache(false);
        // Loading about:blank and pausing stop any running page content before destroy() is
        // called.
        wv.loadUrl("about:blank");
        wv.onPause();
        wv.removeAllViews();
        wv.destroy();
    }

    /**
     * Reads the launch extras. Missing ints default to 0 and a missing name leaves title null.
     */
    private void initExtras() {
        Intent extras = getIntent();
        if (extras == null) return;
        id_product = extras.getIntExtra("id_product", 0);
        id_product_attribute = extras.getIntExtra("id_product_attribute", 0);
        title = extras.getStringExtra("name");
    }
    // endregion

    // region Request and process response
    private void requestResponse() {
        // The container stays invisible until processResponse finishes, so a partly filled page is
        // never shown. It also stays hidden after a retry or empty-mode switch.
        productPageContainer.setVisibility(View.INVISIBLE);
        // With no connection, no request is sent; retry mode's button calls requestResponse again.
        if (NetworkClass.disconnected(this)) {
            switchToRetryMode(Tr.trans("Please check your internet connection."));
            return;
        }

        hideCallToActionView();
        showProgressBar();
        HashMap<String, String> postData = new HashMap<>();
        postData.put("id_product", String.valueOf(id_product));
        postData.put("id_product_attribute", String.valueOf(id_product_attribute));
        // activeToken stores the request token returned by NetworkClass; the base class presumably
        // uses it to match the reply passed to requestCompleted.
        activeToken = NetworkClass.sendRequestSimpleNoDialog(this,
                "get_product_by_id", postData);
    }

    /**
     * Runs only after requestCompletedGetProductById has validated the reply and stored it in
     * response. It attaches the handlers that need product data and schedules the rest.
     */
    private void processResponse() {
        LayoutBuilder.setToolbarTitle(this, response.data.name);

        // getCustomization is called first only to validate required fields. A null result means
        // errors were already shown, so no dialog opens. Quantity entry takes priority over the
        // stock warning dialog, because the quantity dialog shows that warning itself.
        buttonAddToCart.setOnClickListener(v -> {
            if (getCustomization() == null) return;
            if (product.quantity_wanted_enabled == 1) {
                initQuantityWantedDialog();
            } else {
                if (!ToolsCore.isNullOrEmpty(product.dmt_stock_warning)) {
                    initAddToCartWarningDialog();
                } else {
                    addToCart(null);
                }
            }
        });

        // The feature groups are handed over through a static field of FeaturesActivity instead of
        // the intent.
        buttonFeatures.setOnClickListener(v -> {
            FeaturesActivity.featureGroups = product.feature_groups;
            Intent intent = new Intent(this, FeaturesActivity.class);
            intent.putExtra("title", product.features_text);
            startActivity(intent);
        });

        // post() defers the build until after the next layout pass, so getWidth returns the
        // measured width that processBanners and processVideos use. processProduct is also where
        // the product field is first set, so the click handlers above rely on it having run before
        // they are tapped.
        productPageContainer.post(() -> {
            containerWidth = productPageContainer.getWidth();
            processProduct(response.data);
        });

        if (response.data.show_fabs == 1) {
            (new FabBuilderClass(this)).BuildFabs();
        }

        // Made visible right away, while processProduct is still pending in the posted runnable.
        productPageContainer.setVisibility(View.VISIBLE);
    }
    // endregion

    // region Label and button initializers
    private void findLabels() {
        // Finds the label views shared by both layouts. Availability date, last-quantities, unit,
        // pack, eco-tax and loyalty labels are found later, only when they are needed.
        labelName = findViewById(R.id.productPageLabelName);
        labelReference = findViewById(R.id.productPageLabelReference);
        labelISBN = findViewById(R.id.productPageLabelISBN);
        labelEAN = findViewById(R.id.productPageLabelEAN);
        labelUPC = findViewById(R.id.productPageLabelUPC);
        labelQuantity = findViewById(R.id.productPageLabelQuantity);
        labelAvailability = findViewById(R.id.productPageLabelAvailability);
        labelPrice = findViewById(R.id.productPageLabelPrice);
        labelOldPriceLinear = findViewById(R.id.productPageLabelOldPriceLinear);
        labelReductionLinear = findViewById(R.id.productPageLabelReductionLinear);
        labelOldPrice = findViewById(R.id.productPageLabelOldPrice);
        labelReduction = findViewById(R.id.productPageLabelReduction);
        labelDescriptionShort = findViewById(R.id.productPageLabelDescriptionShort);
        labelDescription = findViewById(R.id.productPageLabelDescription);
        labelDescriptionPreview = findViewById(R.id.productPageLabelDescriptionPreview);

        // Old prices are drawn struck through. The "Linear" old-price and reduction labels are
        // only touched outside the custom app here and everywhere else in this class.
        if (!G.isCustomApp())  labelOldPriceLinear.setPaintFlags(labelOldPriceLinear.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        labelOldPrice.setPaintFlags(labelOldPrice.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Share is only found here; its click handler depends on product flags and is attached in
     * setProductButtons.
     */
    private void initIconButtons() {
        buttonLiked = findViewById(R.id.productPageButtonLiked);
        buttonAlerted = findViewById(R.id.productPageButtonAlerted);
        buttonShare = findViewById(R.id.productPageButtonShare);
        buttonResetImages = findViewById(R.id.productPageButtonResetImages);

        buttonLiked.setOnClickListener(v -> switchLike());
        buttonAlerted.setOnClickListener(v -> switchAlert());
        buttonResetImages.setOnClickListener(v -> displayAllImages());
    }

    private void findBigButtons() {
        buttonAddToCart = findViewById(R.id.productPageButtonAddToCart);
        buttonCall = findViewById(R.id.productPageButtonCall);
        buttonFeatures = findViewById(R.id.productPageButtonFeatures);
        buttonReviews = findViewById(R.id.productPageButtonReviews);
        buttonSwitchDescription = findViewById(R.id.productPageButtonSwitchDescription);

        // The toggle button gets 8dp padding on all sides in code.
        buttonSwitchDescription.setPadding(eightDp, eightDp, eightDp, eightDp);
    }

    /**
     * productPageContainer must be found here before requestResponse hides it in onCreate.
     */
    private void findContainers() {
        primaryButtonsContainer = findViewById(R.id.productPagePrimaryButtonsContainer);
        coverContainer = findViewById(R.id.productPageViewFullSizeContainer);
        viewsBlock = findViewById(R.id.productPageViewsBlock);
        productPageContainer = findViewById(R.id.productPageContainer);
        quantityAndAvailabilityContainer = findViewById(R.id.productPageQuantityAndAvailabilityContainer);
        descriptionContainer = findViewById(R.id.productPageLabelDescriptionContainer);
        productCountDown = findViewById(R.id.productPageCountDown);
        combinationsContainer = findViewById(R.id.productPageCombinationsContainer);
        bottomContainer = findViewById(R.id.productPageBottomContainer);
        loyaltyCardView = findViewById(R.id.loyaltyCardView);
    }

    /**
     * Only the custom layout calls this, so the separator fields stay null in the plain layout.
     */
    private void initSeparators() {
        separatorBeforeCountDown = findViewById(R.id.activityProductPageCustomSeparatorBeforeCountDown);
        View separatorBeforeName = findViewById(R.id.activityProductPageCustomSeparatorBeforeName);
        separatorBeforePrice = findViewById(R.id.activityProductPageCustomSeparatorBeforePrice);
        separatorBeforeCountDown.setBackgroundColor(cardBorderColor);
        separatorBeforeName.setBackgroundColor(cardBorderColor);
        separatorBeforePrice.setBackgroundColor(cardBorderColor);
    }
    // endregion

    // region initViews
    @Override
    protected void initCallToActionViews() {
        // One button serves both modes: in empty mode (a server error) it closes the screen, and
        // in retry mode it sends the product request again. Other modes do nothing.
        super.initCallToActionViews();
        callToActionButton.setOnClickListener(v -> {
            if (callToActionMode == CALL_TO_ACTION_MODE_EMPTY) finish();
            else if (callToActionMode == CALL_TO_ACTION_MODE_RETRY) requestResponse();
        });
    }

    /**
     * View setup for the plain and drawer layouts. Unlike initViewsCustom, it skips the separators
     * and also sets up the cart icon in the header.
     */
    private void initViews() {
        initCallToActionViews();
        findLabels();
        initIconButtons();
        findBigButtons();
        findContainers();
        initCartIconInHeader();
    }

    @Override
    protected void initViewsCustom(BaseActivity.CustomActivityType activityType) {
        // Passes the intent title to the base setup, so initExtras must run before this.
        super.initViewsCustom(activityType, title);
        initCallToActionViews();
        findLabels();
        initIconButtons();
        findBigButtons();
        findContainers();
        initSeparators();

        //product page only
        MaterialCardView cardViewBackground = findViewById(R.id.activityProductPageCustomCardViewTop);
        LayoutHelper.layoutCardViewStatic(cardViewBackground);
    }
    // endregion

    // region Permission and openGallery
    private void requestOpenGallery(View sender) {
        // Remembers which customization button asked, so onActivityResult knows where to put the
        // chosen file.
        openGalleryRequestSender = sender;
        getPermission();
    }

    private void getPermission() {
        // Runtime permissions exist from API 23. Below that the read permission is granted at
        // install, and the picker opens directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String message = Tr.trans("File read permission required in order to upload an image. Please grant required permission.");
                // Shows an explanation first; the system permission prompt appears only after the
                // user confirms the dialog. The result comes back in onRequestPermissionsResult.
                ToolsCore.showDialogOk(this, message,
                        (dialog, which) -> requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE),
                        null);
            } else {
                openGallery();
            }
        } else {
            openGallery();
        }
    }

    private void openGallery() {
        // ACTION_PICK on the external images collection returns a content Uri, which
        // onActivityResult resolves to a file path.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, OPEN_GALLERY);
    }
    // endregion

    // region Share
    private void shareImage() {
        // Requires imageShare, which is created at the end of processProduct; the share button is
        // wired before that, but its click can only come after the page is shown.
        imageShare.shareImage();
    }
    // endregion

    // region QuantityWanted and AddToCartWarning dialogs
    private void initQuantityWantedDialog() {
        // Builds the quantity dialog. The field is prefilled with the minimal quantity of the
        // selected combination, or of the product when there is none. Pressing Done or the dialog
        // button sends the typed amount.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.quantity_wanted, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // The stock warning, when present, is shown inside this dialog, so processResponse never
        // opens the separate warning dialog for products with quantity entry.
        if (!ToolsCore.isNullOrEmpty(product.dmt_stock_warning)) {
            TextView labelWarningSymbol = dialogView.findViewById(R.id.quantityWantedWarningSymbol);
            TextView labelWarningMessage = dialogView.findViewById(R.id.quantityWantedWarningLabel);
            labelWarningSymbol.setTextColor(ToolsCore.fromHtml(product.dmt_stock_color_warning));
            labelWarningMessage.setTextColor(ToolsCore.fromHtml(product.dmt_stock_color_warning));
            labelWarningMessage.setText(product.dmt_stock_warning);
            labelWarningSymbol.setVisibility(View.VISIBLE);
            labelWarningMessage.setVisibility(View.VISIBLE);
        }

        // Arguments (true, true) make attributeChanged return the matching combination without
        // refreshing the page; null means the picks match no combination or the product has no
        // attribute groups.
        CombinationCore.Combination selectedCombination = attributeChanged(true, true);
        int minimalQuantity = selectedCombination == null ? product.minimal_quantity : selectedCombination.minimal_quantity;

        // labelQuantity
        TextView labelQuantity = dialogView.findViewById(R.id.quantityWantedLabelQuantity);

        // For example a minimal quantity of 3 gives "Quantity (At least 3 items):"; for 1 or less
        // the hint is just "Quantity:". The combination's designation, if any, goes on a line
        // above.
        String quantityHint = minimalQuantity > 1 ? String.format(Tr.trans("Quantity (At least %s items)"), ToolsCore.displayDigits(String.valueOf(minimalQuantity))) : Tr.trans("Quantity");
        quantityHint += ":";

        if (selectedCombination != null && !ToolsCore.isNullOrEmpty(selectedCombination.attribute_designation)) {
            quantityHint = selectedCombination.attribute_designation + "\n" + quantityHint;
        }

        LayoutBuilder.initDefaultLabel(labelQuantity, quantityHint);

        //labelQuantity END

        // editTextBoxQuantity
        EditText editTextBoxQuantity = dialogView.findViewById(R.id.quantityWantedTextBoxQuantity);
        // Prefilled with the minimum and fully selected, so typing replaces it.
        editTextBoxQuantity.setText(String.valueOf(minimalQuantity));
        editTextBoxQuantity.requestFocus();
        editTextBoxQuantity.selectAll();
        // The keyboard's Done action submits like the button; other actions return false and keep
        // their default handling.
        editTextBoxQuantity.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addQuantityWantedToCart(dialog, editTextBoxQuantity);
                return true;
            }
            return false;
        });
        // editTextBoxQuantity END

        CustomButton buttonAddToCart = dialogView.findViewById(R.id.quantityWantedButtonAddToCart);
        buttonAddToCart.setText(product.add_to_cart_text, "\uf217");
        buttonAddToCart.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.add_to_cart_bg));
        buttonAddToCart.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_fg));
        buttonAddToCart.setFontBold();
        buttonAddToCart.setOnClickListener(v -> addQuantityWantedToCart(dialog, editTextBoxQuantity));

        // The second argument differs from initAddToCartWarningDialog, which passes false; its
        // meaning is inside LayoutBuilder.
        LayoutBuilder.prepareDialogWindow(dialog, true);
    }

    /**
     * Reuses the quantity_wanted layout but hides the quantity label and box, leaving only the
     * stock warning and the add-to-cart button.
     */
    private void initAddToCartWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.quantity_wanted, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        TextView labelWarningSymbol = dialogView.findViewById(R.id.quantityWantedWarningSymbol);
        TextView labelWarningMessage = dialogView.findViewById(R.id.quantityWantedWarningLabel);
        labelWarningSymbol.setTextColor(ToolsCore.fromHtml(product.dmt_stock_color_warning));
        labelWarningMessage.setTextColor(ToolsCore.fromHtml(product.dmt_stock_color_warning));
        labelWarningMessage.setText(product.dmt_stock_warning);
        labelWarningSymbol.setVisibility(View.VISIBLE);
        labelWarningMessage.setVisibility(View.VISIBLE);

        dialogView.findViewById(R.id.quantityWantedLabelQuantity).setVisibility(View.GONE);
        dialogView.findViewById(R.id.quantityWantedTextBoxQuantity).setVisibility(View.GONE);

        CustomButton btn = dialogView.findViewById(R.id.quantityWantedButtonAddToCart);
        btn.setText(product.add_to_cart_text, "\uf217");
        btn.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.add_to_cart_bg));
        btn.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_fg));
        btn.setFontBold();
        // Adds with a null quantity, which makes addToCart send force_minimal_quantity instead of
        // qty.
        btn.setOnClickListener(v -> {
            dialog.dismiss();
            addToCart(null);
        });

        LayoutBuilder.prepareDialogWindow(dialog, false);
    }

    /**
     * The dialog closes first, whatever the input. Text that is not an integer, and values of 0 or
     * less, are dropped without a message. For example "5" sends qty "5", while "" or "-2" sends
     * nothing.
     */
    private void addQuantityWantedToCart(AlertDialog dialog, EditText editTextBoxQuantity) {
        dialog.dismiss();
        String quantityString = editTextBoxQuantity.getText().toString();
        int quantityWanted;
        try {
            quantityWanted = Integer.parseInt(quantityString);
            if (quantityWanted > 0) addToCart(String.valueOf(quantityWanted));
        } catch (NumberFormatException ignored) {
        }
    }
    // endregion

    private void processProduct(ProductCore.FullyLoadedProduct selectedProduct) {
        // Builds the whole page from the product. The order matters: createThumbsList creates the
        // pager and adapters that attributeChanged and filterImages use. The discount table must
        // exist before filterDiscounts hides its rows. createCombinations fills the maps that
        // selectCombination and attributeChanged read.
        product = selectedProduct;
        if (G.isCustomApp()) {
            // Custom apps show the cart-sized cover image (argument 0, no combination) as the
            // breadcrumb image.
            String bcImage = product.getProductImage(0, G.getConfiguration().image_types.get("cart")).url;
            setBreadCrumbImage(bcImage, false, false);
        }
        setProductButtons();
        displayProductLabels();
        displayProductDescriptions();
        processBanners();
        createThumbsList();
        setProductCountdown();
        if (product.hasQuantityDiscount()) createQuantityDiscountsTable();
        // With attribute groups, stock, price, loyalty, wish and alert state come from the matched
        // combination through attributeChanged; without them they come straight from the product.
        boolean hasCombinations = product.attribute_groups != null && product.attribute_groups.size() > 0;
        if (hasCombinations) {
            createCombinations();
            selectCombination(product.id_product_attribute);
            // With display_all_images set, attributeChanged is told not to filter images, and the
            // full set is then shown explicitly.
            if (product.display_all_images == 1) {
                attributeChanged(false, false);
                displayAllImages();
            } else {
                attributeChanged(false, true);
            }
        } else {
            displayQuantityAndAvailability(
                    product.quantity_display,
                    product.quantity,
                    product.minimal_quantity
            );
            displayAvailabilityDate(product);
            showLoyalty(product.loyalty);
            // wish_type 0 hides the wish button. Any other value here shows it, based on whether
            // the product itself (attribute 0) is liked.
            if (product.wish_type == 0) {
                switchLiked(false, false);
            } else {
                switchLiked(product.isLiked(0), true);
            }
            // alert_type 0 hides the alert button, and alert_type 1 hides it for guests. Otherwise
            // it is shown only when the product is out of stock, out-of-stock orders are not
            // allowed, and it is available for order.
            if (product.alert_type == 0 ||
                    (product.alert_type == 1 && !G.isLogged())) {
                switchAlerted(false, false);
            } else {
                switchAlerted(
                        product.isAlerted(0),
                        product.quantity < 1 && product.allow_oosp == 0 && product.available_for_order == 1
                );
            }
        }

        // Inputs are built only when customizable is positive and at least one field exists;
        // otherwise customizationContainer stays null.
        boolean hasCustomization = product.customizable > 0 && product.customization_fields != null && product.customization_fields.size() > 0;
        if (hasCustomization) {
            customizationContainer = findViewById(R.id.productPageCustomizationContainer);
            createCustomizationFields();
            CardView customizationCardView = findViewById(R.id.productPageCustomizationCardView);
            LayoutHelper.layoutCardViewStatic(customizationCardView);
            customizationCardView.setVisibility(View.VISIBLE);
        }

        processRating();
        processDmtStock();
        processLayouts();

        // Swiping the pager keeps the thumbnail strip in view and records the shown image id, so
        // later re-filtering can keep that image selected.
        largeImageViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (smallImageRecyclerView != null) smallImageRecyclerView.scrollToPosition(position);
                setActiveImageByPosition(position);
            }
        });

        // Captures the pager and adapter created by createThumbsList above.
        imageShare = new ImageShare(this, largeImageViewPager, largeImageAdapter, product.name, product.link);
    }

    /**
     * Sets the visibility and handlers of the share, add-to-cart, call, features, reviews,
     * attachments and custom buttons from product flags and configuration colors.
     */
    private void setProductButtons() {
        if (product.can_share != 0 || product.can_share_image != 0) {
            buttonShare.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.icon_share_f));
            // The share choice depends on two flags: only image sharing allowed shares the image,
            // only link sharing allowed shares the link, and both allowed opens a menu to choose.
            if (product.can_share == 0) buttonShare.setOnClickListener(v -> shareImage());
            else if (product.can_share_image == 0) buttonShare.setOnClickListener(v -> shareProductLink());
            else buttonShare.setOnClickListener(v -> displaySharingMenu());
            buttonShare.setVisibility(View.VISIBLE);
        } else {
            buttonShare.setVisibility(View.GONE);
        }

        // The row is kept when either button can be shown. The call button takes shop_phone_width
        // percent and add to cart the rest; a width below 1 becomes 30, giving add to cart weight
        // 70 and call weight 30.
        if (product.can_add_to_cart != 0 || !ToolsCore.isNullOrWhiteSpace(product.shop_phone)) {
            int wa = G.getConfiguration().shop_phone_width;
            if (wa < 1) wa = 30;
            if (product.can_add_to_cart == 0) {
                buttonAddToCart.setVisibility(View.GONE);
            } else {
                ((LinearLayout.LayoutParams) buttonAddToCart.getLayoutParams()).weight = 100 - wa;

                String addToCartTextFinal = product.add_to_cart_text;
                // For example a minimal quantity of 2 turns the label into "Add to cart (2)",
                // using the default locale's digits.
                if (product.minimal_quantity > 1) {
                    addToCartTextFinal = String.format(Locale.getDefault(), "%s (%d)", addToCartTextFinal, product.minimal_quantity);
                }
                buttonAddToCart.setText(addToCartTextFinal, "\uf217");
                layoutHelper.layoutAddToCartButton(buttonAddToCart, true);
                buttonAddToCart.setFontBold();
            }

            if (ToolsCore.isNullOrWhiteSpace(product.shop_phone)) {
                buttonCall.setVisibility(View.GONE);
            } else {
                ((LinearLayout.LayoutParams) buttonCall.getLayoutParams()).weight = wa;
                buttonCall.setOnClickListener(v -> ToolsCore.makePhoneCall(this, product.shop_phone));
                if (ToolsCore.isNullOrWhiteSpace(product.shop_phone_text)) {
                    // Without phone text the call button shows only its icon.
                    buttonCall.setText(null, "\ue80c");
                } else {
                    buttonCall.setText(product.shop_phone_text, "\ue80c");
                }
                if (!ToolsCore.isNullOrEmpty(G.getConfiguration().colors.shop_phone_bg)) {
                    // Custom apps use a shaped background with an image; other apps just get a
                    // flat background color. Both paths apply only when shop_phone_bg is set.
                    if (G.isCustomApp()) {
                        buttonCall.removeRipple();
                        buttonCall.setBackground(
                                G.getConfiguration().colors.shop_phone_bg,
                                null,
                                -1,
                                "#000000",
                                null,
                                true);
                        buttonCall.setImage("product_page_call", G.getConfiguration().colors.shop_phone_cf);
                    } else {
                        buttonCall.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.shop_phone_bg));
                    }
                }
                if (!ToolsCore.isNullOrEmpty(G.getConfiguration().colors.shop_phone_fg))
                    buttonCall.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.shop_phone_fg));
            }
        } else {
            primaryButtonsContainer.setVisibility(View.GONE);
        }

        boolean emptyFeatures = product.feature_groups == null || product.feature_groups.size() == 0,
                emptyReviews = product.reviews_enabled == 0,
                emptyAttachments = product.attachments == null || product.attachments.size() == 0;

        // Both big buttons are hidden only when neither features nor reviews exist. Otherwise both
        // stay and layoutBigButton gets each one's availability flag. Only reviews gets a click
        // handler here; features was wired in processResponse.
        if (emptyFeatures && emptyReviews) {
            findViewById(R.id.productPageButtonFeatures).setVisibility(View.GONE);
            findViewById(R.id.productPageButtonReviews).setVisibility(View.GONE);
        } else {
            buttonFeatures.setText(product.features_text, "\uf274");
            layoutHelper.layoutBigButton(buttonFeatures, !emptyFeatures, -1, "product_page_features", "\uf274");

            buttonReviews.setText(product.reviews_text, "\uf0e6");
            layoutHelper.layoutBigButton(buttonReviews, !emptyReviews, -1, "product_page_comments", "\uf0e6");
            if (!emptyReviews) buttonReviews.setOnClickListener(v -> gotoProductCommentsActivity());
        }

        if (!emptyAttachments) {
            CustomButton buttonAttachments = findViewById(R.id.productPageButtonAttachments);
            // Title shows the attachment count, for example "Attachments (3)".
            String title = String.format(Locale.getDefault(), "%s (%s)", product.attachments_text, ToolsCore.displayDigits(String.valueOf(product.attachments.size())));
            buttonAttachments.setText(title, "\ue805");
            layoutHelper.layoutBigButton(buttonAttachments, true, -1, "product_page_attachments", "\ue805");
            buttonAttachments.setOnClickListener(v -> gotoAttachmentsActivity());
            buttonAttachments.setVisibility(View.VISIBLE);
        }

        if (product.custom_buttons != null) {
            // Only keys 1 and 2 map to layout buttons, and other keys are skipped. The action
            // "url_app" passes 1 to openLink, and anything else passes 0.
            for (Map.Entry<Integer, ProductCustomButtonCore.Button> customButton : product.custom_buttons.entrySet()) {
                int id;
                ProductCustomButtonCore.Button button = customButton.getValue();
                switch (customButton.getKey()) {
                    case 1:
                        id = R.id.productPageCustomButton1;
                        break;
                    case 2:
                        id = R.id.productPageCustomButton2;
                        break;
                    default:
                        continue;
                }
                CustomButton btn = findViewById(id);
                btn.setText(button.text, button.icon);
                layoutHelper.layoutBigButton(btn, true, ToolsCore.dpToPx(button.corner_radius), null, button.icon);
                btn.setOnClickListener(v -> {
                    if (button.action.equals("url_app"))
                        ToolsCore.openLink(this, button.url, 1, button.text, button.customer_centric == 1);
                    else
                        ToolsCore.openLink(this, button.url, 0, button.text, button.customer_centric == 1);
                });
                btn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks the banner for the detected screen size. Any size other than Phablet or Tablet uses
     * the mobile banner.
     */
    private void processBanners() {
        if (product.banners == null) return;
        ImageCore.Image i = null;
        switch (ToolsCore.detectScreenSize(this)) {
            default:
                i = product.banners.get("mobile");
                break;
            case Phablet:
                i = product.banners.get("phablet");
                break;
            case Tablet:
                i = product.banners.get("tablet");
                break;
        }
        // A zero width is rejected before it is used as a divisor below.
        if (i == null || i.width == 0) return;
        ImageView iv = findViewById(R.id.productPageBanner);
        ImageClass.loadImage(this, i.url, iv);
        // Keeps the banner's aspect ratio at the container width. For example a 1200x400 banner in
        // a 1080px container gets 1080 * 400 / 1200 = 360px. The int multiplication comes before
        // the division, so the result is truncated only once.
        iv.getLayoutParams().height = containerWidth * i.height / i.width;
        iv.setVisibility(View.VISIBLE);
    }

    /**
     * Shown only when both link and image sharing are allowed. Item 0 shares the link and item 1
     * shares the image.
     */
    private void displaySharingMenu() {
        String[] options = {
                Tr.trans("Share product link"),
                Tr.trans("Share product image")
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(options, (dialog, which) -> {
            if (which == 0) {
                shareProductLink();
            } else {
                shareImage();
            }
        });
        builder.create().show();
    }

    private void gotoProductCommentsActivity() {
        // A non-empty reviews_warning is shown instead of opening the comments screen.
        if (!ToolsCore.isNullOrEmpty(product.reviews_warning)) {
            ToolsCore.displayWarning(product.reviews_warning);
            return;
        }
        Intent intent = new Intent(this, ProductCommentsActivity.class);
        intent.putExtra("title", product.reviews_text);
        intent.putExtra("id_product", product.id_product);
        // Started for a result so that onActivityResult can refresh the average rating from the
        // returned "averageTotal".
        startActivityForResult(intent, OPEN_COMMENTS);
    }

    private void gotoAttachmentsActivity() {
        // Title and attachments are passed through static fields of AttachmentsActivity, not
        // through the intent.
        AttachmentsActivity.title = product.attachments_text;
        AttachmentsActivity.attachments = product.attachments;
        startActivity(new Intent(this, AttachmentsActivity.class));
    }

    /**
     * Applies configured font sizes and colors to the name, prices, codes and stickers, then fills
     * the price labels. A font size of 0 or less, or null font_sizes, keeps the layout's size.
     */
    private void displayProductLabels() {
        if (G.getConfiguration().font_sizes != null && G.getConfiguration().font_sizes.name > 0) {
            labelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.name);
        }
        labelName.setText(product.name);
        labelName.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.name_bg));
        labelName.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.name_fg));

        if (product.can_display_price == 1) {
            if (G.getConfiguration().font_sizes != null) {
                if (G.getConfiguration().font_sizes.price > 0)
                    labelPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.price);
                if (G.getConfiguration().font_sizes.old_price > 0) {
                    if (!G.isCustomApp())
                        labelOldPriceLinear.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.old_price);
                    labelOldPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.old_price);
                }
                if (G.getConfiguration().font_sizes.reduction > 0) {
                    if (!G.isCustomApp())
                        labelReductionLinear.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.reduction);
                    labelReduction.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.reduction);
                }
            }
            // product_price_direction 1 aligns both price rows to the end.
            if (G.getConfiguration().product_price_direction == 1) {
                ((LinearLayout) findViewById(R.id.productPagePriceContainer)).setGravity(Gravity.END);
                ((LinearLayout) findViewById(R.id.productPageLinearPriceContainer)).setGravity(Gravity.END);
            }
            labelPrice.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.price_bg));
            labelPrice.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
            if (!G.isCustomApp()) {
                labelOldPriceLinear.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.old_price_bg));
                labelOldPriceLinear.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.old_price_fg));
                labelReductionLinear.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.reduction_bg));
                labelReductionLinear.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduction_fg));
            }
            labelOldPrice.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.old_price_bg));
            labelOldPrice.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.old_price_fg));
            labelReduction.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.reduction_bg));
            labelReduction.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduction_fg));
        }

        labelReference.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.reference_bg));
        labelReference.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reference_fg));
        displayProductReference(product.reference);

        labelISBN.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.isbn_bg));
        labelISBN.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.isbn_fg));
        displayProductISBN(product.isbn);

        labelEAN.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.ean13_bg));
        labelEAN.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.ean13_fg));
        displayProductEAN13(product.ean13);

        labelUPC.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.upc_bg));
        labelUPC.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.upc_fg));
        displayProductUPC(product.upc);

        // The on-sale sticker and the reduced-price sticker share one view; on-sale wins when both
        // apply.
        if (product.is_new == 1 && !ToolsCore.isNullOrEmpty(product.new_label)) {
            TextView labelIsNew = findViewById(R.id.productPageLabelIsNew);
            labelIsNew.setText(product.new_label);
            layoutHelper.layoutSticker(labelIsNew, G.getConfiguration().colors.new_bg, G.getConfiguration().colors.new_fg);
            labelIsNew.setVisibility(View.VISIBLE);
        }
        if (product.on_sale == 1 && !ToolsCore.isNullOrEmpty(product.on_sale_label)) {
            TextView labelOnSale = findViewById(R.id.productPageLabelOnSaleOrReducedPrice);
            labelOnSale.setText(product.on_sale_label);
            layoutHelper.layoutSticker(labelOnSale, G.getConfiguration().colors.on_sale_bg, G.getConfiguration().colors.on_sale_fg);
            labelOnSale.setVisibility(View.VISIBLE);
        } else {
            if (!ToolsCore.isNullOrEmpty(product.reduced_price_label)) {
                TextView labelReducedPrice = findViewById(R.id.productPageLabelOnSaleOrReducedPrice);
                labelReducedPrice.setText(product.reduced_price_label);
                layoutHelper.layoutSticker(labelReducedPrice, G.getConfiguration().colors.on_sale_bg, G.getConfiguration().colors.on_sale_fg);
                labelReducedPrice.setVisibility(View.VISIBLE);
            }
        }
        if (product.online_only == 1 && !ToolsCore.isNullOrEmpty(product.online_only_label)) {
            TextView labelOnlineOnly = findViewById(R.id.productPageLabelOnlineOnly);
            labelOnlineOnly.setText(product.online_only_label);
            layoutHelper.layoutSticker(labelOnlineOnly, G.getConfiguration().colors.online_only_bg, G.getConfiguration().colors.online_only_fg);
            labelOnlineOnly.setVisibility(View.VISIBLE);
        }

        // Condition is shown only for non-virtual products with show_condition set and a display
        // text. An empty condition_label hides the caption but keeps the value.
        if (product.is_virtual == 0 && product.show_condition == 1 && !ToolsCore.isNullOrEmpty(product.condition_display)) {
            ViewGroup g = findViewById(R.id.productPageConditionContainer);
            TextView labelCondition = g.findViewById(R.id.productPageConditionLabel);
            TextView labelConditionNew = g.findViewById(R.id.productPageConditionDisplay);
            if (ToolsCore.isNullOrEmpty(product.condition_label))
                labelCondition.setVisibility(View.GONE);
            else
                LayoutBuilder.initDefaultLabel(labelCondition, product.condition_label);

            labelConditionNew.setText(product.condition_display);
            layoutHelper.layoutSticker(labelConditionNew, G.getConfiguration().colors.condition_bg, G.getConfiguration().colors.condition_fg);
            g.setVisibility(View.VISIBLE);
        }

        if (product.can_display_quantity == 0) {
            labelQuantity.setVisibility(View.GONE);
        } else {
            labelQuantity.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.quantity_bg));
            labelQuantity.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.quantity_fg));
        }
        // labelAvailabilityDate is found only here. displayAvailabilityDate and
        // combinationNotExists depend on it.
        if (product.can_display_availability_date == 1) {
            labelAvailabilityDate = findViewById(R.id.productPageLabelAvailabilityDate);
            labelAvailabilityDate.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.availability_date_bg));
            labelAvailabilityDate.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.availability_date_fg));
        }
        // labelLastQuantities stays null unless the product has a positive threshold and a label,
        // and displayQuantityAndAvailability checks that.
        if (product.last_quantities > 0 && !ToolsCore.isNullOrEmpty(product.last_quantities_label)) {
            labelLastQuantities = findViewById(R.id.productPageLabelLastQuantities);
            labelLastQuantities.setText(product.last_quantities_label);
            labelLastQuantities.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.last_quantities_bg));
            labelLastQuantities.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.last_quantities_fg));
        }

        // Must run before setPriceLabelsDirection, which only styles price labels that
        // displayPriceLabels has already looked up.
        displayPriceLabels(product);
        setPriceLabelsDirection();
    }

    /**
     * Three fields decide the card: short description, full description and preview. If all are
     * blank the card is hidden. The full description is built lazily by showDescription, and the
     * preview stands in for it while it is collapsed.
     */
    private void displayProductDescriptions() {
        boolean descriptionShortIsEmpty = ToolsCore.isNullOrWhiteSpace(product.description_short);
        boolean descriptionIsEmpty = ToolsCore.isNullOrWhiteSpace(product.description);
        boolean descriptionPreviewIsEmpty = ToolsCore.isNullOrWhiteSpace(product.description_preview);
        boolean allDescriptionFieldsEmpty = descriptionShortIsEmpty && descriptionIsEmpty && descriptionPreviewIsEmpty;
        CardView cardView = findViewById(R.id.productPageDescriptionsContainer);
        if (allDescriptionFieldsEmpty) {
            cardView.setVisibility(View.GONE);
            return;
        }
        LayoutHelper.layoutCardViewStatic(cardView);
        if (descriptionShortIsEmpty) {
            labelDescriptionShort.setVisibility(View.GONE);
        } else {
            // description_short_allow_html 1 renders through a WebView kept in
            // descriptionShortWebView for cleanup; otherwise plain text with the configured size,
            // color and RTL direction.
            if (product.description_short_allow_html == 1) {
                descriptionShortWebView = LayoutBuilder.initStaticLabel(this, labelDescriptionShort, product.description_short, product.description_short_css);
            } else {
                if (G.getConfiguration().font_sizes != null && G.getConfiguration().font_sizes.description_short > 0) {
                    labelDescriptionShort.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.description_short);
                }
                labelDescriptionShort.setText(product.description_short);
                labelDescriptionShort.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.description_short_fg));
                if (G.getLocalization().is_rtl == 1)
                    labelDescriptionShort.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
        // The full description starts collapsed.
        descriptionContainer.setVisibility(View.GONE);
        if (descriptionIsEmpty && descriptionPreviewIsEmpty) {
            labelDescriptionPreview.setVisibility(View.GONE);
            buttonSwitchDescription.setVisibility(View.GONE);
        } else {
            if (descriptionPreviewIsEmpty) {
                labelDescriptionPreview.setVisibility(View.GONE);
            } else {
                if (G.getConfiguration().font_sizes != null && G.getConfiguration().font_sizes.description > 0) {
                    labelDescriptionPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.description);
                }
                labelDescriptionPreview.setText(product.description_preview);
                labelDescriptionPreview.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.description_fg));
                labelDescriptionPreview.setVisibility(View.VISIBLE);
                if (G.getLocalization().is_rtl == 1)
                    labelDescriptionPreview.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            // Without a full description there is nothing to expand, so the toggle is hidden and
            // only the preview (if any) shows.
            if (descriptionIsEmpty) {
                buttonSwitchDescription.setVisibility(View.GONE);
            } else {
                if (G.getConfiguration().use_icon_for_description_switch == 0) {
                    buttonSwitchDescription.setText(Tr.trans("Show more"));
                } else {
                    buttonSwitchDescription.setIconSize(12);
                    buttonSwitchDescription.setText(null, MORE_ICON);
                }
                // Visibility of descriptionContainer is the toggle state: GONE means collapsed.
                buttonSwitchDescription.setOnClickListener(v -> {
                    if (descriptionContainer.getVisibility() == View.GONE) {
                        showDescription();
                    } else {
                        hideDescription();
                    }
                });
                // show_description_immediately opens the description once at load time; the user
                // can still collapse it.
                if (product.show_description_immediately == 1) showDescription();
            }
        }
    }

    /**
     * Expands the full description, building its content on first use only; later calls just
     * switch visibility and the toggle text or icon.
     */
    private void showDescription() {
        if (!descriptionInitialized) {
            descriptionInitialized = true;
            // HTML descriptions go through the video-capable WebView helper and are destroyed in
            // onDestroy.
            if (product.description_allow_html == 1) {
                descriptionWebView = LayoutBuilder.initStaticLabelVideoSupport(this, labelDescription, product.description, product.description_css);
            } else {
                if (G.getConfiguration().font_sizes != null && G.getConfiguration().font_sizes.description > 0) {
                    labelDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.description);
                }
                labelDescription.setText(product.description);
                labelDescription.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.description_fg));
            }
        }
        labelDescriptionPreview.setVisibility(View.GONE);
        descriptionContainer.setVisibility(View.VISIBLE);
        if (G.getConfiguration().use_icon_for_description_switch == 0) {
            buttonSwitchDescription.setText(Tr.trans("Show less"));
        } else {
            buttonSwitchDescription.setText(null, LESS_ICON);
        }
    }

    /**
     * Mirror of showDescription: brings back the preview and collapses the full text without
     * discarding it.
     */
    private void hideDescription() {
        labelDescriptionPreview.setVisibility(View.VISIBLE);
        descriptionContainer.setVisibility(View.GONE);
        if (G.getConfiguration().use_icon_for_description_switch == 0) {
            buttonSwitchDescription.setText(Tr.trans("Show more"));
        } else {
            buttonSwitchDescription.setText(null, MORE_ICON);
        }
    }

    /**
     * Shows "title: value" when canDisplay is nonzero and value is not empty; for example title
     * "Reference" and value "AB-1" give "Reference: AB-1". With an empty title only the value is
     * shown. A zero flag or empty value hides the label.
     */
    private void displayLabelAndValue(TextView label, String labelTitle, String value, byte canDisplay) {
        if (canDisplay == 0 || ToolsCore.isNullOrEmpty(value)) {
            label.setVisibility(View.GONE);
        } else {
            if (ToolsCore.isNullOrEmpty(labelTitle)) {
                label.setText(value);
            } else {
                label.setText(String.format("%s: %s", labelTitle, value));
            }
            label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These four wrappers take the value as an argument, so attributeChanged can pass a
     * combination's own code, falling back to the product's.
     */
    private void displayProductReference(String value) {
        displayLabelAndValue(labelReference, product.reference_label, value, product.can_display_reference);
    }

    private void displayProductISBN(String value) {
        displayLabelAndValue(labelISBN, product.isbn_label, value, product.can_display_isbn);
    }

    private void displayProductEAN13(String value) {
        displayLabelAndValue(labelEAN, product.ean_label, value, product.can_display_ean13);
    }

    private void displayProductUPC(String value) {
        displayLabelAndValue(labelUPC, product.upc_label, value, product.can_display_upc);
    }

    /**
     * Accepts the product or a combination, since both are ProductionCore. The price, unit, old,
     * reduction and eco-tax texts come from the argument. The pack price and the linear_price
     * layout flag always come from the product. can_display_price 0 hides everything.
     */
    private void displayPriceLabels(ProductionCore selectedProduct) {
        if (product.can_display_price == 0) {
            hidePriceLabels();
            return;
        }
        if (separatorBeforePrice != null) separatorBeforePrice.setVisibility(View.VISIBLE);
        if (ToolsCore.isNullOrEmpty(selectedProduct.price_display)) {
            labelPrice.setVisibility(View.GONE);
        } else {
            labelPrice.setText(selectedProduct.price_display);
            labelPrice.setVisibility(View.VISIBLE);
        }
        if (ToolsCore.isNullOrEmpty(selectedProduct.unit_price_display)) {
            if (labelUnitPrice != null) labelUnitPrice.setVisibility(View.GONE);
        } else {
            // Unit, pack and eco-tax labels are looked up the first time they have text, then
            // reused.
            if (labelUnitPrice == null) {
                labelUnitPrice = findViewById(R.id.productPageLabelUnitPrice);
            }
            LayoutBuilder.initDefaultLabel(labelUnitPrice, selectedProduct.unit_price_display);
            labelUnitPrice.setVisibility(View.VISIBLE);
        }
        if (ToolsCore.isNullOrEmpty(product.pack_price_display)) {
            if (labelPackPrice != null) labelPackPrice.setVisibility(View.GONE);
        } else {
            if (labelPackPrice == null) {
                labelPackPrice = findViewById(R.id.productPageLabelPackPrice);
            }
            labelPackPrice.setPaintFlags(labelPackPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            LayoutBuilder.initDefaultLabel(labelPackPrice, product.pack_price_display);
            labelPackPrice.setVisibility(View.VISIBLE);
        }
        if (ToolsCore.isNullOrEmpty(selectedProduct.old_price_display)) {
            if (!G.isCustomApp()) labelOldPriceLinear.setVisibility(View.GONE);
            labelOldPrice.setVisibility(View.GONE);
        } else {
            // linear_price 1 shows the old price in the linear row (plain layout only); otherwise
            // the stacked label is used and the linear one hidden.
            if (product.linear_price == 1 && !G.isCustomApp()) {
                labelOldPriceLinear.setText(selectedProduct.old_price_display);
                labelOldPriceLinear.setVisibility(View.VISIBLE);
                labelOldPrice.setVisibility(View.GONE);
            } else {
                labelOldPrice.setText(selectedProduct.old_price_display);
                labelOldPrice.setVisibility(View.VISIBLE);
                if (!G.isCustomApp()) labelOldPriceLinear.setVisibility(View.GONE);
            }
        }
        if (ToolsCore.isNullOrEmpty(selectedProduct.reduction_display)) {
            if (!G.isCustomApp()) labelReductionLinear.setVisibility(View.GONE);
            labelReduction.setVisibility(View.GONE);
        } else {
            if (product.linear_price == 1 && !G.isCustomApp()) {
                labelReductionLinear.setText(selectedProduct.reduction_display);
                labelReductionLinear.setVisibility(View.VISIBLE);
                labelReduction.setVisibility(View.GONE);
            } else {
                labelReduction.setText(selectedProduct.reduction_display);
                labelReduction.setVisibility(View.VISIBLE);
                if (!G.isCustomApp()) labelReductionLinear.setVisibility(View.GONE);
            }
        }
        if (ToolsCore.isNullOrEmpty(selectedProduct.ecotax_price_display)) {
            if (labelEcoTaxPrice != null) labelEcoTaxPrice.setVisibility(View.GONE);
        } else {
            if (labelEcoTaxPrice == null) {
                labelEcoTaxPrice = findViewById(R.id.productPageLabelEcoTaxPrice);
            }
            LayoutBuilder.initDefaultLabel(labelEcoTaxPrice, selectedProduct.ecotax_price_display);
            labelEcoTaxPrice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides every price label, including lazily found ones when they exist; used when prices are
     * not displayable or no combination matches.
     */
    private void hidePriceLabels() {
        if (separatorBeforePrice != null) separatorBeforePrice.setVisibility(View.GONE);
        labelPrice.setVisibility(View.GONE);
        if (!G.isCustomApp()) {
            labelOldPriceLinear.setVisibility(View.GONE);
            labelReductionLinear.setVisibility(View.GONE);
        }
        labelOldPrice.setVisibility(View.GONE);
        labelReduction.setVisibility(View.GONE);
        if (labelPackPrice != null) labelPackPrice.setVisibility(View.GONE);
        if (labelEcoTaxPrice != null) labelEcoTaxPrice.setVisibility(View.GONE);
        if (labelUnitPrice != null) labelUnitPrice.setVisibility(View.GONE);
    }

    /**
     * Applies only under RTL localization. Lazily found labels are styled only if
     * displayPriceLabels already looked them up.
     */
    private void setPriceLabelsDirection() {
        if (G.getLocalization().is_rtl != 1) return;
        labelPrice.setTextDirection(View.TEXT_DIRECTION_RTL);
        if (!G.isCustomApp()) {
            labelOldPriceLinear.setTextDirection(View.TEXT_DIRECTION_RTL);
            labelReductionLinear.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        labelOldPrice.setTextDirection(View.TEXT_DIRECTION_RTL);
        labelReduction.setTextDirection(View.TEXT_DIRECTION_RTL);
        if (labelPackPrice != null) labelPackPrice.setTextDirection(View.TEXT_DIRECTION_RTL);
        if (labelEcoTaxPrice != null) labelEcoTaxPrice.setTextDirection(View.TEXT_DIRECTION_RTL);
        if (labelUnitPrice != null) labelUnitPrice.setTextDirection(View.TEXT_DIRECTION_RTL);
    }

    private void setProductCountdown() {
        // The countdown needs the display flag, a specific price, and an active countdown on it;
        // the handler receives the view and the end value from getTo().
        if (product.can_display_countdown == 1 && product.specificPrice != null && product.specificPrice.hasActiveCountDown()) {
            new ProductPageCountdownHandler(productCountDown, product.specificPrice.getTo());
            productCountDown.setVisibility(View.VISIBLE);
        } else {
            productCountDown.setVisibility(View.GONE);
        }
        // The custom layout's separator follows the countdown's visibility so no orphan separator
        // remains.
        if (separatorBeforeCountDown != null) separatorBeforeCountDown.setVisibility(productCountDown.getVisibility());
    }

    /**
     * Opens the full-screen gallery with only the images in the current filtered list that exist
     * in both thickbox and cart sizes. The start position is the index of activeImage among them,
     * counted in image_orders order. Data goes through static fields of FullScreenImageActivity.
     */
    public void gotoFullScreenImageActivity() {
        if (product == null || product.hasNotImage()) return;
        // Stops when the only entry in image_orders is -1.
        if (product.image_orders.size() == 1 && product.image_orders.get(0) == -1) return;
        String thickbox_type = G.getConfiguration().image_types.get("thickbox");
        String cart_type = G.getConfiguration().image_types.get("cart");
        ImageData data = new ImageData();
        int position = 0, i = 0;
        for (int imageId : product.image_orders) {
            HashMap<String, ImageCore.Image> image = product.images.get(imageId);
            if ((activeImageList != null && !activeImageList.contains(imageId)) ||
                    image == null ||
                    !image.containsKey(thickbox_type) ||
                    !image.containsKey(cart_type)) {
                continue;
            }
            ImageCore.Image img = image.get(cart_type);
            ImageCore.Image thumb = image.get(thickbox_type);
            if (img == null || thumb == null) continue;
            data.small.add(img.url);
            data.large.add(thumb.url);
            // position counts only included images. For example, if images 10, 11 and 12 are
            // included and activeImage is 12, position is 2.
            if (imageId == activeImage) position = i;
            i++;
        }
        // Nothing opens if no image passed the filters.
        if (data.small.size() == 0) return;
        FullScreenImageActivity.canShare = product.can_share_image_fs == 1;
        FullScreenImageActivity.productName = product.name;
        FullScreenImageActivity.productLink = product.link;
        FullScreenImageActivity.position = position;
        FullScreenImageActivity.imageData = data;
        startActivity(new Intent(this, FullScreenImageActivity.class));
    }

    /**
     * Builds one vertical block per attribute group: a heading plus a spinner ("select") or a
     * horizontal list ("radio" or "color"). Groups of other types add nothing.
     * hide_attribute_groups hides the container, but the pickers are still built because
     * attributeChanged reads them.
     */
    private void createCombinations() {
        if (product.hide_attribute_groups == 1) combinationsContainer.setVisibility(View.GONE);
        for (CombinationCore.AttributeGroup group : product.attribute_groups) {
            LinearLayout attributeGroupContainer = new LinearLayout(this);
            attributeGroupContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            attributeGroupContainer.setOrientation(LinearLayout.VERTICAL);
            View viewInContainer = null;
            switch (group.group_type) {
                case "select":
                    viewInContainer = createSelect(group);
                    break;
                case "radio":
                    viewInContainer = createRadio(group, false);
                    break;
                case "color":
                    viewInContainer = createRadio(group, true);
                    break;
            }
            if (viewInContainer == null) continue;
            attributeGroupContainer.addView(createAttributeGroupHeading(attributeGroupContainer, group));
            attributeGroupContainer.addView(viewInContainer);
            combinationsContainer.addView(attributeGroupContainer);
        }
    }

    /**
     * Inflated with attachToRoot false; the caller adds it to the group block. An empty
     * attributes_count hides the count label.
     */
    private View createAttributeGroupHeading(ViewGroup group, CombinationCore.AttributeGroup attributeGroup) {
        View heading = getLayoutInflater().inflate(R.layout.attribute_group, group, false);
        TextView labelName = heading.findViewById(R.id.attributeGroupLabelName);
        TextView labelCount = heading.findViewById(R.id.attributeGroupLabelCount);

        LayoutBuilder.initDefaultLabel(labelName, attributeGroup.public_name);

        if (!ToolsCore.isNullOrEmpty(attributeGroup.attributes_count)) {
            LayoutBuilder.initDefaultLabel(labelCount, attributeGroup.attributes_count);
        } else {
            labelCount.setVisibility(View.GONE);
        }

        return heading;
    }

    /**
     * Builds a spinner of attribute names. It records each id_attribute's position so
     * attributeChanged can map the selected position back to an id. The item with default_on "1"
     * starts selected, or the first item when none has it.
     */
    private View createSelect(CombinationCore.AttributeGroup attributeGroup) {
        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(layoutParams);
        ll.setBackgroundResource(R.drawable.spinner_container_bg);

        Spinner spinner = new Spinner(this);
        spinner.setLayoutParams(layoutParams);
        mapAttributeSpinners.put(attributeGroup.id_attribute_group, spinner);

        ArrayAdapter<String> adapter = LayoutBuilder.getStringArrayAdapter(this);

        int selectedIndex = 0,
                index = 0;

        SparseIntArray attributePositions = new SparseIntArray();
        // For example attributes 12 (default) and 15 give positions {12→0, 15→1} and selectedIndex
        // 0.
        for (CombinationCore.Attribute attribute : attributeGroup.attributes) {
            if (attribute.default_on != null && attribute.default_on.equals("1"))
                selectedIndex = index;
            attributePositions.put(attribute.id_attribute, index);
            adapter.add(attribute.name);
            index++;
        }

        mapAttributePositions.put(attributeGroup.id_attribute_group, attributePositions);
        spinner.setAdapter(adapter);
        // setSelection(..., false) selects without animating, and is set before the listener is
        // attached.
        spinner.setSelection(selectedIndex, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any change, including losing the selection, re-runs the full combination match
                // with image filtering.
                attributeChanged(false, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                attributeChanged(false, true);
            }
        });
        if (G.getLocalization().is_rtl == 1) {
            spinner.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        ll.addView(spinner);
        return ll;
    }

    /**
     * Builds a horizontal RecyclerView of SimpleAttribute items, drawn as color swatches when
     * asColorAttribute is true. The default_on item is marked selected and scrolled into view.
     * Selection changes are reported from inside AttributesAdapter.
     */
    private View createRadio(CombinationCore.AttributeGroup attributeGroup, boolean asColorAttribute) {
        ArrayList<SimpleAttribute> attributeList = new ArrayList<>();
        SparseIntArray attributePositions = new SparseIntArray();
        int selectedIndex = 0,
                index = 0;

        for (CombinationCore.Attribute attribute : attributeGroup.attributes) {
            SimpleAttribute simpleAttribute = new SimpleAttribute();
            simpleAttribute.id_attribute = attribute.id_attribute;
            simpleAttribute.name = attribute.name;
            simpleAttribute.color = attribute.color;
            simpleAttribute.pattern = attribute.pattern;
            if (attribute.default_on != null && attribute.default_on.equals("1")) {
                simpleAttribute.isSelected = true;
                selectedIndex = index;
            } else {
                simpleAttribute.isSelected = false;
            }
            attributeList.add(simpleAttribute);
            attributePositions.put(attribute.id_attribute, index);
            index++;
        }
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        AttributesAdapter adapter = new AttributesAdapter(this, attributeList, asColorAttribute);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.scrollToPosition(selectedIndex);
        mapAttributeAdapters.put(attributeGroup.id_attribute_group, adapter);
        mapAttributePositions.put(attributeGroup.id_attribute_group, attributePositions);
        return recyclerView;
    }

    /**
     * Sets the pickers to the attributes of one combination, using combinations_detail rows with
     * that id. busy is raised for the whole loop so attributeChanged returns immediately if a
     * picker change triggers it. Ids that are 0 or have no positions entry are skipped.
     */
    private void selectCombination(int id_product_attribute) {
        if (id_product_attribute == 0 || product.combinations == null) return;
        busy = true;
        for (CombinationCore.CombinationDetail combinationDetail : product.combinations_detail) {
            if (combinationDetail.id_product_attribute != id_product_attribute) continue;
            SparseIntArray array = mapAttributePositions.get(combinationDetail.id_attribute_group);
            // -1 means the attribute is not in that group's picker, so that row is skipped.
            int index = array.get(combinationDetail.id_attribute, -1);
            if (index == -1) continue;
            switch (combinationDetail.group_type) {
                case "select":
                    mapAttributeSpinners.get(combinationDetail.id_attribute_group).setSelection(index, false);
                    break;
                case "color":
                case "radio":
                    mapAttributeAdapters.get(combinationDetail.id_attribute_group).setSelected(index);
                    break;
            }
        }
        busy = false;
    }

    /**
     * Matches the current picks against the product's combinations. First it groups
     * combinations_detail by combination, reads each group's pick, then finds a combination whose
     * map has exactly the same groups and values. With returnSelectedCombination it only returns
     * the match; otherwise it refreshes stock, prices, loyalty, date, discounts, codes, wish and
     * alert for it, or shows the not-exists state. displayRelatedImages controls image filtering.
     */
    public CombinationCore.Combination attributeChanged(boolean returnSelectedCombination, boolean displayRelatedImages) {
        if (busy || product == null || product.attribute_groups == null || product.attribute_groups.size() == 0) return null;
        // combinationIdMap { key: id_product_attribute, value: { key: id_attribute_group, value: id_attribute } }
        SparseArray<SparseIntArray> combinationIdMap = new SparseArray<>();
        // For example details (id 7, group 1, attr 12) and (id 7, group 2, attr 20) build {7:
        // {1→12, 2→20}}.
        for (CombinationCore.CombinationDetail customCombination : product.combinations_detail) {
            if (combinationIdMap.get(customCombination.id_product_attribute, null) == null)
                combinationIdMap.put(customCombination.id_product_attribute, new SparseIntArray());
            combinationIdMap.get(customCombination.id_product_attribute).put(customCombination.id_attribute_group, customCombination.id_attribute);
        }

        // selectedAttributes { key: id_attribute_group, value: id_attribute }
        SparseIntArray selectedAttributes = new SparseIntArray();
        for (CombinationCore.AttributeGroup attributeGroup : product.attribute_groups) {
            int selectedId_attribute = 0;
            switch (attributeGroup.group_type) {
                case "color":
                case "radio":
                    // A radio or color group with nothing selected keeps id 0, which then matches
                    // no combination.
                    SimpleAttribute simpleAttribute = mapAttributeAdapters.get(attributeGroup.id_attribute_group).getSelected();
                    if (simpleAttribute != null) selectedId_attribute = simpleAttribute.id_attribute;
                    break;
                case "select":
                    // The spinner gives a position, not an id, so the position is looked up among
                    // the stored values and converted back to its key. With positions {12→0,
                    // 15→1}, position 1 finds index 1 and id 15. If no value matches, the group's
                    // pick becomes 0.
                    selectedId_attribute = mapAttributeSpinners.get(attributeGroup.id_attribute_group).getSelectedItemPosition();
                    int i = mapAttributePositions.get(attributeGroup.id_attribute_group).indexOfValue(selectedId_attribute);
                    if (i > -1) {
                        selectedId_attribute = mapAttributePositions.get(attributeGroup.id_attribute_group).keyAt(i);
                    } else {
                        selectedId_attribute = 0;
                    }
                    break;
            }
            selectedAttributes.put(attributeGroup.id_attribute_group, selectedId_attribute);
        }

        // find the combination whose attributes match all selected attributes
        int id_product_attribute = 0;
        for (int i = 0; i < combinationIdMap.size(); i++) {
            SparseIntArray combinationMap = combinationIdMap.valueAt(i);
            // A combination with a different number of groups can never be the selection, so it is
            // skipped before comparing values.
            if (combinationMap.size() != selectedAttributes.size()) continue;
            boolean isSelectedCombination = true;
            for (int j = 0; j < selectedAttributes.size(); j++) {
                int selectedId_attribute_group = selectedAttributes.keyAt(j);
                int selectedId_attribute = selectedAttributes.valueAt(j);
                // -1 as default means a group missing from the combination fails the match.
                if (combinationMap.get(selectedId_attribute_group, -1) != selectedId_attribute) {
                    isSelectedCombination = false;
                    break;
                }
            }
            if (isSelectedCombination) {
                id_product_attribute = combinationIdMap.keyAt(i);
                break;
            }
        }

        // selectedCombination is the combination that id_product_attribute is its Id
        CombinationCore.Combination selectedCombination = null;
        // id_product_attribute stays 0 when nothing matched; the lookup then leaves
        // selectedCombination null unless some combination has id 0.
        for (int i = 0; i < product.combinations.size(); i++) {
            if (product.combinations.get(i).id_product_attribute == id_product_attribute) {
                selectedCombination = product.combinations.get(i);
                break;
            }
        }

        if (returnSelectedCombination) return selectedCombination;
        if (selectedCombination == null) {
            // No match hides the wish button for wish_type 0 or 1, hides the alert button, and
            // switches the page to the "does not exist" state.
            if (product.wish_type == 0 ||
                    product.wish_type == 1) {
                switchLiked(false, false);
            }
            switchAlerted(false, false);
            combinationNotExists();
            return null;
        }

        displayQuantityAndAvailability(selectedCombination.quantity_display, selectedCombination.quantity, selectedCombination.minimal_quantity);
        displayPriceLabels(selectedCombination);
        showLoyalty(selectedCombination.loyalty);
        displayAvailabilityDate(selectedCombination);
        filterDiscounts(selectedCombination);
        if (displayRelatedImages) filterImages(selectedCombination.id_product_attribute);
        // Each code falls back to the product's own value when the combination leaves it empty.
        displayProductReference(ToolsCore.isNullOrEmpty(selectedCombination.reference) ? product.reference : selectedCombination.reference);
        displayProductISBN(ToolsCore.isNullOrEmpty(selectedCombination.isbn) ? product.isbn : selectedCombination.isbn);
        displayProductEAN13(ToolsCore.isNullOrEmpty(selectedCombination.ean13) ? product.ean13 : selectedCombination.ean13);
        displayProductUPC(ToolsCore.isNullOrEmpty(selectedCombination.upc) ? product.upc : selectedCombination.upc);
        // wish_type 2 tracks likes per combination, 1 per product (attribute 0), and any other
        // value hides the button.
        if (product.wish_type == 2) {
            switchLiked(product.isLiked(selectedCombination.id_product_attribute), true);
        } else if (product.wish_type == 1) {
            switchLiked(product.isLiked(0), true);
        } else {
            switchLiked(false, false);
        }
        // Same alert rule as for products without combinations, but with this combination's stock
        // and id.
        if (product.alert_type == 0 || (product.alert_type == 1 && !G.isLogged())) {
            switchAlerted(false, false);
        } else {
            switchAlerted(
                    product.isAlerted(selectedCombination.id_product_attribute),
                    selectedCombination.quantity < 1 && product.allow_oosp == 0 && product.available_for_order == 1
            );
        }
        return selectedCombination;
    }

    /**
     * Shown when the picks match no combination. It hides codes, stock, date and discounts, shows
     * a warning in the availability label, disables add to cart, and resets images and prices.
     */
    private void combinationNotExists() {
        labelReference.setVisibility(View.GONE);
        labelISBN.setVisibility(View.GONE);
        labelEAN.setVisibility(View.GONE);
        labelUPC.setVisibility(View.GONE);
        labelQuantity.setVisibility(View.GONE);
        if (labelLastQuantities != null) labelLastQuantities.setVisibility(View.GONE);
        if (labelAvailabilityDate != null) labelAvailabilityDate.setVisibility(View.GONE);
        if (discountsCardView != null) discountsCardView.setVisibility(View.GONE);
        labelAvailability.setText(Tr.trans("Product does not exist with the selected options."));
        layoutHelper.layoutSticker(labelAvailability, G.getConfiguration().colors.warning_bg, G.getConfiguration().colors.warning_fg);
        labelAvailability.setVisibility(View.VISIBLE);
        layoutHelper.layoutAddToCartButton(buttonAddToCart, false);
        buttonAddToCart.setText(product.add_to_cart_text, "\uf217");
        displayAllImages();
        hidePriceLabels();
        hideLoyalty();
    }

    /**
     * Fills the stock label and the availability sticker, and enables add to cart only for "in" or
     * "oos" states. The minimal quantity is added to the button text only when adding is possible.
     */
    private void displayQuantityAndAvailability(String quantity_display, int quantity, int minimal_quantity) {
        boolean hideQuantity = true,
                hideAvailability = true;

        boolean canAddToCart = false;

        // Quantity shows only when allowed and positive. 1 reads "one item", and other counts use
        // quantity_display, for example "5 items", prefixed by quantity_available_label when set.
        if (product.can_display_quantity != 1 || quantity <= 0) {
            labelQuantity.setVisibility(View.GONE);
        } else {
            hideQuantity = false;
            String strQuantity;
            if (quantity == 1) strQuantity = Tr.trans("one item");
            else strQuantity = String.format(Tr.trans("%s items"), quantity_display);
            if (ToolsCore.isNullOrWhiteSpace(product.quantity_available_label))
                labelQuantity.setText(strQuantity);
            else
                labelQuantity.setText(String.format("%s: %s", product.quantity_available_label, strQuantity));
            labelQuantity.setVisibility(View.VISIBLE);
        }

        if (labelLastQuantities != null) {
            // For example a threshold of 3 shows the last-quantities label for quantities 1 to 3
            // and hides it for 0 or 4.
            if (product.can_display_last_quantities == 1 &&
                    quantity > 0 &&
                    quantity <= product.last_quantities &&
                    !ToolsCore.isNullOrEmpty(product.last_quantities_label)) {
                labelLastQuantities.setVisibility(View.VISIBLE);
            } else {
                labelLastQuantities.setVisibility(View.GONE);
            }
        }

        // Element 0 is the message and element 1 a color key. An empty or unknown key leaves the
        // sticker unstyled and canAddToCart false.
        String[] availability = ProductCore.detectAvailabilityStatus(product, quantity);
        String messageToShow = availability[0];
        String colors = availability[1];
        if (!ToolsCore.isNullOrEmpty(colors)) {
            switch (colors) {
                case "in":
                    layoutHelper.layoutSticker(labelAvailability, G.getConfiguration().colors.success_bg, G.getConfiguration().colors.success_fg);
                    canAddToCart = true;
                    break;
                case "oos":
                    layoutHelper.layoutSticker(labelAvailability, G.getConfiguration().colors.prebuy_bg, G.getConfiguration().colors.prebuy_fg);
                    canAddToCart = true;
                    break;
                case "out":
                    layoutHelper.layoutSticker(labelAvailability, G.getConfiguration().colors.danger_bg, G.getConfiguration().colors.danger_fg);
                    canAddToCart = false;
                    break;
                case "other":
                    layoutHelper.layoutSticker(labelAvailability, G.getConfiguration().colors.warning_bg, G.getConfiguration().colors.warning_fg);
                    canAddToCart = false;
                    break;
            }
        }
        if (product.can_display_availability == 0 || ToolsCore.isNullOrEmpty(messageToShow)) {
            labelAvailability.setVisibility(View.GONE);
        } else {
            hideAvailability = false;
            labelAvailability.setText(messageToShow);
            labelAvailability.setVisibility(View.VISIBLE);
        }

        // The container hides only when both parts are hidden, so it never shows empty.
        if (hideQuantity && hideAvailability) {
            quantityAndAvailabilityContainer.setVisibility(View.GONE);
        } else {
            quantityAndAvailabilityContainer.setVisibility(View.VISIBLE);
        }

        layoutHelper.layoutAddToCartButton(buttonAddToCart, canAddToCart);
        if (minimal_quantity > 1 && canAddToCart) {
            buttonAddToCart.setText(
                    String.format(Locale.getDefault(),
                            "%s (%s)",
                            product.add_to_cart_text,
                            ToolsCore.displayDigits(String.valueOf(minimal_quantity))
                    ),
                    "\uf217");
        } else {
            buttonAddToCart.setText(product.add_to_cart_text, "\uf217");
        }
    }

    /**
     * The parameter shadows the product field, so "product" here is the product or combination
     * passed in, while this.product supplies the label. It requires labelAvailabilityDate, which
     * displayProductLabels finds only when the product allows the date. Otherwise the date shows
     * only for coming-soon items.
     */
    private void displayAvailabilityDate(ProductionCore product) {
        if (product.can_display_availability_date == 0) return;
        if (product.isComingSoon()) {
            if (!ToolsCore.isNullOrEmpty(this.product.availability_date_label))
                labelAvailabilityDate.setText(String.format("%s %s", this.product.availability_date_label, product.availability_date_display));
            else
                labelAvailabilityDate.setText(product.availability_date_display);

            labelAvailabilityDate.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            labelAvailabilityDate.setVisibility(View.VISIBLE);
        } else {
            labelAvailabilityDate.setVisibility(View.GONE);
        }
    }

    /**
     * Shows only the discount rows whose index is listed in the combination's quantity_discounts,
     * and hides the card when none match.
     */
    private void filterDiscounts(CombinationCore.Combination selectedCombination) {
        if (!product.hasQuantityDiscount()) return;
        int count = 0;
        for (int i = 0; i < product.quantity_discounts.size(); i++) {
            boolean canDisplay = selectedCombination.quantity_discounts != null && selectedCombination.quantity_discounts.contains(i);
            if (canDisplay) count++;
            // Row for discount i is child i + 2, skipping the first two children of the table. A
            // missing child is ignored.
            View row = tableDiscounts.getChildAt(i + 2);
            if (row != null) {
                row.setVisibility(canDisplay ? View.VISIBLE : View.GONE);
            }
        }
        discountsCardView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Creates the large image pager, then either a thumbnail strip (album_type 2) or a dot
     * indicator. Both are added to viewsBlock, which is forced to LTR because RTL ordering is
     * handled by reversing the lists in prepareImages.
     */
    private void createThumbsList() {
        largeImageAdapter = new ProductImageAdapter(this, null);
        largeImageViewPager = new ViewPager(this);
        largeImageViewPager.setAdapter(largeImageAdapter);
        coverContainer.addView(largeImageViewPager);
        if (product.album_type == 2) {
            smallImageRecyclerView = new RecyclerView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    ToolsCore.dpToPx(80));
            layoutParams.gravity = Gravity.CENTER;
            smallImageRecyclerView.setLayoutParams(layoutParams);
            viewsBlock.addView(smallImageRecyclerView);
            viewsBlock.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
            smallImageAdapter = new ThumbnailAdapter(this, null);
            smallImageRecyclerView.setAdapter(smallImageAdapter);
            smallImageRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayout.HORIZONTAL, false));
            smallImageRecyclerView.setHasFixedSize(true);
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            // Semi-transparent black, with alpha value 50 as passed to fromAHtml, used for both
            // indicator states.
            int color = ToolsCore.fromAHtml("#000000", (byte) 50);
            circleIndicator = new CircleIndicator(this, false, color, color);
            circleIndicator.setLayoutParams(layoutParams);
            circleIndicator.configureIndicator(ToolsCore.dpToPx(6), ToolsCore.dpToPx(6), ToolsCore.dpToPx(4));
            circleIndicator.setLayoutDirection(G.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            viewsBlock.addView(circleIndicator);
            viewsBlock.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        }
        displayAllImages();
    }

    /**
     * A null id list with combination 0 makes prepareImages include every image and use the
     * product's default cover.
     */
    private void displayAllImages() {
        prepareImages(null, 0);
    }

    /**
     * Shows only the images linked to the combination. It falls back to all images when the
     * product has none or only one, when there is no mapping for the combination, or when the
     * mapped list is empty.
     */
    private void filterImages(int id_product_attribute) {
        if (product.hasNotImage() || product.isSingleImage() || product.combination_images == null || !product.combination_images.containsKey(id_product_attribute)) {
            displayAllImages();
            return;
        }
        ArrayList<Integer> list = product.combination_images.get(id_product_attribute);
        if (list == null || list.size() == 0) {
            displayAllImages();
            return;
        }
        prepareImages(list, id_product_attribute);
    }

    /**
     * Rebuilds the image lists from image_orders. Images missing the cart or large size are
     * skipped, and images outside idImages are marked as filtered. It chooses the start page: the
     * current image if it is still included, otherwise the combination's cover, otherwise the
     * first page.
     */
    private void prepareImages(ArrayList<Integer> idImages, int id_product_attribute) {
        int selectedIndex = -1,
                coverIndex = -1,
                id_default_image;
        activeImageList = new ArrayList<>();

        ArrayList<String> smallThumbnails = new ArrayList<>();
        ArrayList<String> largeThumbnails = new ArrayList<>();

        String thumbnailSizeName = G.getConfiguration().image_types.get("cart");
        String bigSizeName = G.getConfiguration().image_types.get("large");
        ImageCore.Image cover = product.getProductImage(id_product_attribute, thumbnailSizeName);
        id_default_image = cover == null ? 0 : cover.id_image;
        boolean filtered = false;
        for (int idImage : product.image_orders) {
            HashMap<String, ImageCore.Image> imagesMap = product.images.get(idImage);
            // Both sizes are required so the pager and thumbnails stay the same length and aligned
            // with activeImageList.
            if (imagesMap == null || !imagesMap.containsKey(thumbnailSizeName) || !imagesMap.containsKey(bigSizeName)) {
                continue;
            }
            ImageCore.Image small = imagesMap.get(thumbnailSizeName);
            ImageCore.Image big = imagesMap.get(bigSizeName);
            if (small == null || big == null) continue;

            // A null or empty idImages means no filtering.
            if (idImages == null || idImages.size() == 0 || idImages.contains(idImage)) {
                smallThumbnails.add(small.url);
                largeThumbnails.add(big.url);
                activeImageList.add(idImage);
            } else {
                filtered = true;
            }

            if (activeImageList.contains(activeImage) && idImage == activeImage)
                selectedIndex = activeImageList.size() - 1;
            if (id_default_image > 0 && idImage == id_default_image)
                coverIndex = activeImageList.size() - 1;
        }
        if (selectedIndex > -1) {
            // keep the currently active image
        } else if (coverIndex > -1) {
            // set cover image as default
            selectedIndex = coverIndex;
            // Only the cover fallback updates activeImage; keeping the current image needs no
            // update, and the first-page fallback leaves it unchanged.
            setActiveImageByPosition(selectedIndex);
        } else {
            selectedIndex = 0;
        }

        // mirror rtl lists
        if (G.getLocalization().is_rtl == 1) {
            Collections.reverse(smallThumbnails);
            Collections.reverse(largeThumbnails);
            Collections.reverse(activeImageList);
            // Reversing puts the first image at the right, and the index is mirrored to match. For
            // example, with 5 images, index 1 becomes 5 - 1 - 1 = 3.
            selectedIndex = activeImageList.size() - 1 - selectedIndex;
        }

        largeImageAdapter.update(largeThumbnails);
        // Setting the adapter again makes the pager rebuild its pages from the updated list before
        // jumping without animation.
        largeImageViewPager.setAdapter(largeImageAdapter);
        largeImageViewPager.setCurrentItem(selectedIndex, false);

        if (product.album_type == 2) {
            smallImageAdapter.update(smallThumbnails);
            smallImageRecyclerView.scrollToPosition(selectedIndex);
        } else {
            circleIndicator.setViewPager(largeImageViewPager);
        }

        // Single-image products drop the block. When filtering leaves fewer than two images the
        // block turns INVISIBLE, so it keeps its space.
        if (product.isSingleImage())
            viewsBlock.setVisibility(View.GONE);
        else if (largeThumbnails.size() < 2)
            viewsBlock.setVisibility(View.INVISIBLE);
        else
            viewsBlock.setVisibility(View.VISIBLE);

        // The reset button appears only when some image was left out, and tapping it calls
        // displayAllImages.
        buttonResetImages.setVisibility(filtered ? View.VISIBLE : View.GONE);
    }

    /**
     * Converts a pager position into an image id through activeImageList. Ids of 0 or less leave
     * activeImage unchanged.
     */
    private void setActiveImageByPosition(int item) {
        int id = activeImageList.get(item);
        if (id > 0) activeImage = id;
    }

    /**
     * Fills the discount table from the layout's heading and three column titles (indexes 0 to 2
     * must exist), then adds one inflated row per quantity discount. filterDiscounts later hides
     * rows per combination.
     */
    private void createQuantityDiscountsTable() {
        discountsCardView = findViewById(R.id.productPageDiscountsCardView);
        tableDiscounts = findViewById(R.id.productPageTableDiscounts);

        TextView labelTitle = findViewById(R.id.productPageLabelDiscountsHeading);
        TextView labelColumn0 = findViewById(R.id.productPageLabelDiscountTableColumn0);
        TextView labelColumn1 = findViewById(R.id.productPageLabelDiscountTableColumn1);
        TextView labelColumn2 = findViewById(R.id.productPageLabelDiscountTableColumn2);

        labelTitle.setText(product.discounts_heading_text);
        labelColumn0.setText(product.discount_table_columns.get(0));
        labelColumn1.setText(product.discount_table_columns.get(1));
        labelColumn2.setText(product.discount_table_columns.get(2));

        for (SpecificPriceCore.QuantityDiscount discount : product.quantity_discounts) {
            // Inflated without attaching so the row can be filled before addView; the row layout
            // must have three TextView children.
            TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.quantity_discount_row, tableDiscounts, false);
            TextView column0 = (TextView) row.getChildAt(0);
            TextView column1 = (TextView) row.getChildAt(1);
            TextView column2 = (TextView) row.getChildAt(2);
            column0.setText(discount.quantity_display);
            column1.setText(discount.display);
            column2.setText(discount.save);
            tableDiscounts.addView(row);
        }
        LayoutHelper.layoutCardViewStatic(discountsCardView);
        discountsCardView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates one labelled input per field: a picker button for file fields, a single-line text
     * box for text fields, and nothing for other types. Each input is stored on its field so
     * getCustomization and afterAddToCart can read and reset it.
     */
    private void createCustomizationFields() {
        boolean firstField = true;
        for (CustomizationCore.CustomizationField field : product.customization_fields) {
            View input = null;
            // type 0: picture upload, type 1: text
            if (field.type == ProductCore.Product.CUSTOMIZE_FILE) {
                Button button = new Button(this);
                button.setText(Tr.trans("Choose picture..."));
                button.setTypeface(typeface);
                TypedValue selected = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selected, true);
                button.setBackgroundResource(selected.resourceId);
                button.setOnClickListener(this::requestOpenGallery);
                input = button;
            } else if (field.type == ProductCore.Product.CUSTOMIZE_TEXT) {
                EditText editText = new EditText(this);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                editText.setMaxLines(1);
                editText.setTypeface(typeface);
                input = editText;
            }

            if (input == null) continue;
            field.input = input;

            TextView label = new TextView(this);
            label.setTypeface(typeface);
            // Field names have tags stripped; required fields get a trailing asterisk, for example
            // "Engraving*".
            LayoutBuilder.initDefaultLabel(label, ToolsCore.stripTags(field.name) + (field.required == 1 ? "*" : ""));

            customizationContainer.addView(label);
            customizationContainer.addView(input);
            // Every label after the first gets an 8dp top margin to separate it from the input
            // above.
            if (!firstField) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, eightDp, 0, 0);
                label.setLayoutParams(params);
            }
            firstField = false;
        }
    }

    /**
     * Adds a bold heading and a product slider for one layout to the bottom container. The slider
     * is sized with the measured containerWidth and the detected screenSize.
     */
    private void addProductSlider(LayoutCore.Layout layout) {
        TextView labelHeading = new TextView(this);
        LayoutBuilder.initHeadingLabel(labelHeading, layout.name);
        labelHeading.setTypeface(LayoutBuilder.getFont(this), Typeface.BOLD);
        labelHeading.setPadding(eightDp, eightDp, eightDp, 0);
        bottomContainer.addView(labelHeading);
        LayoutBuilder.createProductSliderBodyStatic(
                this,
                bottomContainer,
                layout,
                screenSize,
                containerWidth,
                0,
                0,
                null);
    }

    /**
     * The order of product.layouts is the order of sections in bottomContainer. Unknown type names
     * are ignored, and each handler skips empty data itself.
     */
    private void processLayouts() {
        if (product.layouts == null || product.layouts.size() == 0) return;
        for (String layoutType : product.layouts) {
            switch (layoutType) {
                case "ppb_sliders":
                    processPPBSliders();
                    break;
                case "cross_selling":
                    processCrossSelling();
                    break;
                case "accessories":
                    processAccessories();
                    break;
                case "videos":
                    processVideos();
                    break;
                case "tags":
                    processTags();
                    break;
                case "path":
                    processPath();
                    break;
                case "products_category":
                    processProductsCategory();
                    break;
                case "pack":
                    processPack();
                    break;
            }
        }
    }

    private void processPack() {
        if (product.pack_items != null && product.pack_items.products != null && product.pack_items.products.size() != 0)
            addProductSlider(product.pack_items);
    }

    /**
     * Horizontal list of path entries with fading edges and 8dp item spacing. Clipping is turned
     * off so decorations and shadows can draw outside the item bounds. The custom app uses its own
     * adapter.
     */
    private void processPath() {
        if (product.path == null || product.path.size() == 0) return;

        String backgroundColor = G.getConfiguration().colors.path_bg,
                foregroundColor = G.getConfiguration().colors.path_fg;
        int fadingEdgeLength = ToolsCore.dpToPx(24),
                itemSpace = eightDp;
        RecyclerView pathRecyclerView = new RecyclerView(this);
        pathRecyclerView.setClipToPadding(false);
        pathRecyclerView.setClipChildren(false);
        pathRecyclerView.setHorizontalFadingEdgeEnabled(true);
        pathRecyclerView.setFadingEdgeLength(fadingEdgeLength);
        pathRecyclerView.addItemDecoration(new MyItemDecoration(itemSpace));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, eightDp, 0, eightDp);
        pathRecyclerView.setLayoutParams(params);
        pathRecyclerView.setAdapter(G.isCustomApp() ?
                new PathListAdapterCustom(this, product.path, true, backgroundColor, foregroundColor, foregroundColor) :
                new PathListAdapter(this, product.path, true, backgroundColor, foregroundColor, false));
        pathRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bottomContainer.addView(pathRecyclerView);
    }

    /**
     * Same horizontal setup as processPath, but for tags. The custom adapter also gets the
     * configured tag shadow color.
     */
    private void processTags() {
        if (product.tags == null || product.tags.size() == 0) return;
        int fadingEdgeLength = ToolsCore.dpToPx(24),
                itemSpace = eightDp;
        RecyclerView tagsRecyclerView = new RecyclerView(this);
        tagsRecyclerView.setClipToPadding(false);
        tagsRecyclerView.setClipChildren(false);
        tagsRecyclerView.setHorizontalFadingEdgeEnabled(true);
        tagsRecyclerView.setFadingEdgeLength(fadingEdgeLength);
        tagsRecyclerView.addItemDecoration(new MyItemDecoration(itemSpace));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, eightDp, 0, eightDp);
        tagsRecyclerView.setLayoutParams(params);
        tagsRecyclerView.setAdapter(G.isCustomApp() ?
                new TagListAdapterCustom(
                        this,
                        product.tags,
                        "product_page_tag",
                        G.getConfiguration().custom_colors.product_page_tag_shadow) :
                new TagListAdapter(this, product.tags, true));
        tagsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bottomContainer.addView(tagsRecyclerView);
    }

    private void processAccessories() {
        if (product.accessories != null && product.accessories.products != null && product.accessories.products.size() != 0) {
            addProductSlider(product.accessories);
        }
    }

    private void processProductsCategory() {
        if (product.products_category != null && product.products_category.products != null && product.products_category.products.size() != 0) {
            addProductSlider(product.products_category);
        }
    }

    private void processCrossSelling() {
        if (product.cross_selling != null && product.cross_selling.products != null && product.cross_selling.products.size() != 0) {
            addProductSlider(product.cross_selling);
        }
    }

    /**
     * Each configured slider with at least one product gets its own heading and slider; empty ones
     * are skipped.
     */
    private void processPPBSliders() {
        if (product.ppb_sliders == null || product.ppb_sliders.size() == 0) return;
        for (LayoutCore.Layout slider : product.ppb_sliders) {
            if (slider.products == null || slider.products.size() <= 0) continue;
            addProductSlider(slider);
        }
    }

    /**
     * Builds a horizontal video list whose item count and height per screen size come from the
     * layout. The column width splits the container minus a 4dp margin on each side. For example,
     * if 4dp is 12px, a 1080px container with 3 items gives (1080 - 24) / 3 = 352px.
     */
    private void processVideos() {
        if (product.videos == null || product.videos.videos == null || product.videos.videos.size() == 0) return;
        TextView labelHeading = new TextView(this);
        LayoutBuilder.initHeadingLabel(labelHeading, Tr.trans("Related videos"));
        labelHeading.setTypeface(LayoutBuilder.getFont(this), Typeface.BOLD);
        labelHeading.setPadding(eightDp, eightDp, eightDp, 0);
        bottomContainer.addView(labelHeading);
        LayoutCore.Layout layout = product.videos;
        int items, height;
        switch (screenSize) {
            case Mobile:
                items = layout.items_in_mobile;
                height = layout.height_in_mobile;
                break;
            case Phablet:
                items = layout.items_in_phablet;
                height = layout.height_in_phablet;
                break;
            default:
                items = layout.items_in_tablet;
                height = layout.height_in_tablet;
                break;
        }
        int containerOuterWidth = ToolsCore.dpToPx(4);
        // Math.max guards against 0 items; a height of 0 or less falls back to 100dp.
        int colWidth = (containerWidth - containerOuterWidth - containerOuterWidth) / Math.max(items, 1);
        int containerHeight = ToolsCore.dpToPx(height <= 0 ? 100 : height);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setHasFixedSize(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, containerHeight);
        layoutParams.setMargins(containerOuterWidth, eightDp, containerOuterWidth, eightDp);
        recyclerView.setLayoutParams(layoutParams);
        ProductVideoAdapter videoAdapter;
        videoAdapter = new ProductVideoAdapter(this,
                layout.videos,
                colWidth,
                layout.stretch_image == 1,
                layout.display_name == 1);
        recyclerView.setAdapter(videoAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bottomContainer.addView(recyclerView);
    }

    /**
     * The rating bar is looked up only when ratings are shown; onActivityResult uses the same flag
     * before touching it.
     */
    private void processRating() {
        if (product.can_display_rating == 1) {
            ratingBarAverage = findViewById(R.id.productPageRatingAverage);
            LayoutHelper.layoutStarRating(ratingBarAverage, product);
            ratingBarAverage.setVisibility(View.VISIBLE);
        }
    }

    // region Stock warnings
    private void processDmtStock() {
        // Shows up to two stock state rows. Each row's text and symbol use the checked or
        // unchecked color and symbol depending on its flag, and a row with empty text stays
        // hidden.
        if (ToolsCore.isNullOrEmpty(product.dmt_stock_state1) && ToolsCore.isNullOrEmpty(product.dmt_stock_state2))
            return;
        ViewGroup containerDmtStock1 = findViewById(R.id.productPageLabelDmtStock1Container),
                containerDmtStock2 = findViewById(R.id.productPageLabelDmtStock2Container);
        TextView labelDmtStockState1 = findViewById(R.id.productPageLabelDmtStockState1),
                labelDmtStockSymbol1 = findViewById(R.id.productPageLabelDmtStockSymbol1),
                labelDmtStockState2 = findViewById(R.id.productPageLabelDmtStockState2),
                labelDmtStockSymbol2 = findViewById(R.id.productPageLabelDmtStockSymbol2);
        Integer colorChecked = ToolsCore.fromHtml(product.dmt_stock_color_checked),
                colorUnchecked = ToolsCore.fromHtml(product.dmt_stock_color_unchecked);
        String uncheckedSymbol = "\uf096",
                checkedSymbol = "\ue826";
        if (!ToolsCore.isNullOrEmpty(product.dmt_stock_state1)) {
            labelDmtStockState1.setText(product.dmt_stock_state1);
            if (product.dmt_stock_checked1 == 0) {
                labelDmtStockState1.setTextColor(colorUnchecked);
                labelDmtStockSymbol1.setTextColor(colorUnchecked);
                labelDmtStockSymbol1.setText(uncheckedSymbol);
            } else {
                labelDmtStockState1.setTextColor(colorChecked);
                labelDmtStockSymbol1.setTextColor(colorChecked);
                labelDmtStockSymbol1.setText(checkedSymbol);
            }
            containerDmtStock1.setVisibility(View.VISIBLE);
        }
        if (!ToolsCore.isNullOrEmpty(product.dmt_stock_state2)) {
            labelDmtStockState2.setText(product.dmt_stock_state2);
            if (product.dmt_stock_checked2 == 0) {
                labelDmtStockState2.setTextColor(colorUnchecked);
                labelDmtStockSymbol2.setTextColor(colorUnchecked);
                labelDmtStockSymbol2.setText(uncheckedSymbol);
            } else {
                labelDmtStockState2.setTextColor(colorChecked);
                labelDmtStockSymbol2.setTextColor(colorChecked);
                labelDmtStockSymbol2.setText(checkedSymbol);
            }
            containerDmtStock2.setVisibility(View.VISIBLE);
        }
    }
    // endregion

    // region Share, wish, alert
    private void switchLiked(boolean liked, boolean show) {
        // With show false the button is hidden and liked is ignored. The icon shown for the
        // not-liked state is the one switchLike compares against to choose add or remove.
        if (show) {
            if (liked) {
                buttonLiked.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.icon_wish_fill_f));
                buttonLiked.setText(null, "\ue812");
            } else {
                buttonLiked.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.icon_wish_empty_f));
                buttonLiked.setText(null, "\ue813");
            }
            buttonLiked.setVisibility(View.VISIBLE);
        } else {
            buttonLiked.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the alert button. Its not-alerted and alerted icons decide the request
     * action in sendAlertRequest and the guest check in switchAlert.
     */
    private void switchAlerted(boolean alerted, boolean show) {
        if (show) {
            if (alerted) {
                buttonAlerted.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.icon_alert_fill_f));
                buttonAlerted.setText(null, "\uf0f3");
            } else {
                buttonAlerted.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.icon_alert_empty_f));
                buttonAlerted.setText(null, "\ue815");
            }
            buttonAlerted.setVisibility(View.VISIBLE);
        } else {
            buttonAlerted.setVisibility(View.GONE);
        }
    }
    // endregion

    // region Loyalty
    private void hideLoyalty() {
        // Requires loyaltyCardView, which findContainers looks up.
        loyaltyCardView.setVisibility(View.GONE);
    }

    /**
     * Blank text hides the card. The text label and its symbol colors are set up once, on first
     * use.
     */
    private void showLoyalty(String text) {
        if (ToolsCore.isNullOrWhiteSpace(text)) {
            hideLoyalty();
        } else {
            if (labelLoyalty == null) {
                labelLoyalty = findViewById(R.id.loyaltyText);
                labelLoyalty.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.product_loyalty_text_fg));
                TextView labelLoyaltySymbol = findViewById(R.id.loyaltySymbol);
                labelLoyaltySymbol.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.product_loyalty_symbol_fg));
            }
            LayoutHelper.layoutCardViewStatic(loyaltyCardView);
            labelLoyalty.setText(text);
            loyaltyCardView.setVisibility(View.VISIBLE);
        }
    }
    // endregion

    // region WishList
    private void switchLike() {
        // Sends an add or remove wish request. wish_type 2 uses the selected combination's id (and
        // does nothing if the picks match none), wish_type 1 uses 0, and other types send nothing.
        // The action comes from the icon currently shown.
        int idProductAttribute = 0;
        if (product.wish_type == 2) {
            if (product.combinations == null || product.combinations.size() <= 0) {
                // do nothing
            } else {
                CombinationCore.Combination selectedCombination = attributeChanged(true, false);
                if (selectedCombination == null) return;
                idProductAttribute = selectedCombination.id_product_attribute;
            }
        } else if (product.wish_type == 1) {
            // do nothing
        } else {
            return;
        }
        HashMap<String, String> postData = new HashMap<>();
        postData.put("id_product", String.valueOf(product.id_product));
        postData.put("id_product_attribute", String.valueOf(idProductAttribute));
        // Uses the dialog variant of sendRequestSimple, unlike the page load. The reply arrives in
        // requestCompletedWishProduct.
        activeToken = NetworkClass.sendRequestSimple(
                this,
                buttonLiked.getIcon().equals("\ue813") ? "add_wish_product" : "remove_wish_product",
                postData);
    }
    // endregion

    // region Alert
    private void switchAlert() {
        // A guest turning an alert on needs an email or mobile. alert_type 1 stops guests
        // outright, and other types ask for the contact in a dialog. Logged-in users, and guests
        // turning an alert off, send directly.
        if (!G.isLogged() && !buttonAlerted.getIcon().equals("\uf0f3")) {
            if (product.alert_type == 1) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.get_identity, null);
            String message = G.getConfiguration().registration_settings.email_or_mobile_label;
            LayoutBuilder.initDefaultLabel((TextView) view.findViewById(R.id.getIdentityLabel), message);
            EditText editText = view.findViewById(R.id.getIdentityEditText);
            builder.setView(view);
            builder.setPositiveButton(Tr.trans("OK"), (dialog, which) -> {
                String emailOrMobile = editText.getText().toString();
                // A blank entry closes the dialog without sending anything.
                if (!ToolsCore.isNullOrWhiteSpace(emailOrMobile)) {
                    sendAlertRequest(emailOrMobile);
                }
            });
            builder.setNegativeButton(Tr.trans("Cancel"), (dialog, id1) -> dialog.cancel());
            LayoutBuilder.prepareDialogWindow(builder.create(), true);
        } else {
            sendAlertRequest(null);
        }
    }

    /**
     * Uses the selected combination's id when the product has combinations, or 0 when the picks
     * match none. The action is chosen from the icon: the not-alerted icon sends add_alert, any
     * other sends remove_alert. The reply is handled in requestCompletedProductAlert.
     */
    private void sendAlertRequest(String emailOrMobile) {
        int idProductAttribute = 0;
        if (product.combinations == null || product.combinations.size() <= 0) {
            // do nothing
        } else {
            CombinationCore.Combination selectedCombination = attributeChanged(true, true);
            if (selectedCombination != null) idProductAttribute = selectedCombination.id_product_attribute;
        }
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("firebase_id", G.readFirebaseId());
        parameters.put("id_product", String.valueOf(product.id_product));
        parameters.put("id_product_attribute", String.valueOf(idProductAttribute));
        if (!ToolsCore.isNullOrEmpty(emailOrMobile))
            parameters.put("email_or_mobile", emailOrMobile);
        activeToken = NetworkClass.sendRequestSimple(this,
                buttonAlerted.getIcon().equals("\ue815") ? "add_alert" : "remove_alert", parameters);
    }
    // endregion

    // region Share Link
    private void shareProductLink() {
        // Fills configured subject and text templates: {product_name} and {product_link} are
        // replaced, with empty strings for missing values. For example "See {product_name}"
        // becomes "See Blue Mug". Empty templates leave those extras out.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        if (!ToolsCore.isNullOrEmpty(G.getConfiguration().share_link_subject))
            intent.putExtra(Intent.EXTRA_SUBJECT, G.getConfiguration().share_link_subject.replace(
                    "{product_name}",
                    ToolsCore.isNullOrEmpty(product.name) ? "" : product.name
            ));

        if (!ToolsCore.isNullOrEmpty(G.getConfiguration().share_link_text))
            intent.putExtra(Intent.EXTRA_TEXT, G.getConfiguration().share_link_text.replace(
                    "{product_name}",
                    ToolsCore.isNullOrEmpty(product.name) ? "" : product.name
            ).replace(
                    "{product_link}",
                    ToolsCore.isNullOrEmpty(product.link) ? "" : product.link
            ));

        startActivity(Intent.createChooser(intent, Tr.trans("Share using...")));
    }
    // endregion

    // region AddToCart
    private void addToCart(String quantity) {
        // Collects the combination id, customization values and quantity, then hands them to the
        // base class. Products with combinations need a matching selection, or a warning is shown.
        // Text values and control flags share one map; picture paths go in the other.
        int id_product_attribute = 0;
        if (product.combinations != null && product.combinations.size() > 0) {
            CombinationCore.Combination selectedCombination = attributeChanged(true, true);
            if (selectedCombination == null) {
                ToolsCore.displayWarning(Tr.trans("Attributes not selected!"));
                return;
            }
            id_product_attribute = selectedCombination.id_product_attribute;
        }

        // Validated again here, because the dialogs call addToCart after the first check in the
        // click handler.
        CustomizationCore.CartCustomization cartCustomization = getCustomization();
        if (cartCustomization == null) return;

        HashMap<String, String> textCustomization = new HashMap<>();
        HashMap<String, String> pictureCustomization = new HashMap<>();
        if (cartCustomization.HasText()) {
            for (CustomizationCore.CustomizationField field : cartCustomization.text) {
                if (ToolsCore.isNullOrEmpty(field.value)) continue;
                textCustomization.put(createCustomFieldId(field.id_customization_field, ProductCore.Product.CUSTOMIZE_TEXT), field.value);
            }
        }

        if (cartCustomization.HasPicture()) {
            for (CustomizationCore.CustomizationField field : cartCustomization.picture) {
                if (ToolsCore.isNullOrEmpty(field.value)) continue;
                pictureCustomization.put(createCustomFieldId(field.id_customization_field, ProductCore.Product.CUSTOMIZE_FILE), field.value);
            }
        }
        // submitCustomizedDatas is added whenever any customization value exists.
        if (cartCustomization.HasText() || cartCustomization.HasPicture()) {
            textCustomization.put("submitCustomizedDatas", "1");
        }
        // A null quantity (no quantity dialog) asks for the minimal quantity via
        // force_minimal_quantity; otherwise qty carries the typed amount.
        if (quantity == null) {
            textCustomization.put("force_minimal_quantity", "1");
        } else {
            textCustomization.put("qty", quantity);
        }

        super.addToCart(product.id_product, id_product_attribute, textCustomization, pictureCustomization);
    }

    /**
     * Reads the current input values into a CartCustomization with non-null text and picture
     * lists. Text fields count when non-empty; picture fields count when the button's tag path is
     * an existing file. Any required field without a value adds an error, and errors make it show
     * them and return null.
     */
    private CustomizationCore.CartCustomization getCustomization() {
        CustomizationCore cc = new CustomizationCore();
        CustomizationCore.CartCustomization cartCustomization = cc.new CartCustomization();
        cartCustomization.text = new ArrayList<>();
        cartCustomization.picture = new ArrayList<>();

        // Products without fields yield empty lists, so callers can go on without checks.
        if (product.customization_fields == null) return cartCustomization;

        ArrayList<String> errors = new ArrayList<>();

        for (CustomizationCore.CustomizationField field : product.customization_fields) {
            String value = null;

            if (field.type == ProductCore.Product.CUSTOMIZE_TEXT) {
                value = ((TextView) field.input).getText().toString();
                if (!ToolsCore.isNullOrEmpty(value)) {
                    CustomizationCore.CustomizationField f = cc.new CustomizationField();
                    f.id_customization_field = field.id_customization_field;
                    f.name = field.name;
                    f.value = value;
                    cartCustomization.text.add(f);
                }
            } else {
                // The tag holds the path from onActivityResult. A tag whose file no longer exists
                // is not added, but the non-empty path still satisfies the required check.
                Object tag = ((Button) field.input).getTag();
                if (tag != null && tag.toString().length() > 0) {
                    value = tag.toString();
                    File file = new File(value);
                    if (file.isFile() && file.exists()) {
                        CustomizationCore.CustomizationField f = cc.new CustomizationField();
                        f.id_customization_field = field.id_customization_field;
                        f.name = field.name;
                        f.value = file.getAbsolutePath();
                        cartCustomization.picture.add(f);
                    }
                }
            }

            if (field.required == 1 && ToolsCore.isNullOrWhiteSpace(value)) {
                errors.add(String.format(Tr.trans("Field \"%s\" is required."), ToolsCore.stripTags(field.name)));
            }
        }

        if (errors.size() > 0) {
            ToolsCore.displayErrors(this, errors);
            return null;
        }

        return cartCustomization;
    }

    /**
     * Builds the post key for a customization value, for example text field 7 gives "textField7"
     * and file field 7 gives "file7". Other types give null.
     */
    private String createCustomFieldId(int id, byte type) {
        switch (type) {
            case ProductCore.Product.CUSTOMIZE_TEXT:
                return "textField" + id;
            case ProductCore.Product.CUSTOMIZE_FILE:
                return "file" + id;
            default:
                return null;
        }
    }

    /**
     * After a successful add, inputs are cleared so the next add starts empty. Picture buttons
     * lose their stored path and get their original caption back.
     */
    @Override
    public void afterAddToCart() {
        super.afterAddToCart();
        if (product.customization_fields == null) return;
        for (CustomizationCore.CustomizationField field : product.customization_fields) {
            if (field.type == ProductCore.Product.CUSTOMIZE_TEXT) {
                ((TextView) field.input).setText("");
            } else {
                ((Button) field.input).setTag(null);
                ((Button) field.input).setText(Tr.trans("Choose picture..."));
            }
        }
    }
    // endregion

    // region Request callbacks
    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // When the base class rejects the reply, only a failed product load switches to retry
        // mode; other actions rely on the base handling.
        if (!super.requestCompleted(success, token, action, response)) {
            if (action.equals("get_product_by_id")) {
                switchToRetryMode(Tr.trans("Operation failed."));
            }
            return false;
        }
        if ("get_product_by_id".equals(action)) {
            requestCompletedGetProductById(response);
            return true;
        }
        return true;
    }

    /**
     * Validation order: an undecodable reply means retry, a top-level error means empty mode with
     * a Back button, missing data means retry, a data-level error means empty mode. Only a fully
     * valid reply is stored and processed.
     */
    private void requestCompletedGetProductById(String responseFromServer) {
        hideProgressBar();
        ProductCore.FullyLoadedProductResponse localResponse = ToolsCore.jsonDecode(responseFromServer, ProductCore.FullyLoadedProductResponse.class);
        if (localResponse == null) {
            switchToRetryMode(Tr.trans("Operation failed."));
            return;
        }

        if (localResponse.hasError) {
            switchToEmptyMode(ToolsCore.joinLines(localResponse.errors), Tr.trans("Back"), null);
            return;
        }

        if (localResponse.data == null) {
            switchToRetryMode(Tr.trans("Retry"));
            return;
        }

        if (localResponse.data.hasError) {
            switchToEmptyMode(ToolsCore.joinLines(localResponse.data.errors), Tr.trans("Back"), null);
            return;
        }

        response = localResponse;
        processResponse();
    }
    // endregion

    // region Wish and alert callbacks
    @Override
    public void requestCompletedWishProduct(String responseFromServer, String action) {
        // Same four-step validation as the product reply. On success the liked set is updated with
        // the attribute id the server returns, the icon switched, and the server message shown.
        WishProduct.SwitchWishProductResponse response = ToolsCore.jsonDecode(responseFromServer, WishProduct.SwitchWishProductResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }

        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }

        if (response.data == null) {
            ToolsCore.operationFailed();
            return;
        }

        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }

        if (action.equals("add_wish_product")) {
            product.addLiked(response.data.id_product_attribute);
            switchLiked(true, true);
        } else {
            product.removeLiked(response.data.id_product_attribute);
            switchLiked(false, true);
        }
        ToolsCore.displayInfo(response.data.message);
    }

    @Override
    public void requestCompletedProductAlert(String responseFromServer, String action) {
        // Mirror of the wish callback for alerts: it validates, updates the local alerted set by
        // the returned attribute id, then switches the icon.
        ProductAlert.SwitchAlertResponse response = ToolsCore.jsonDecode(responseFromServer, ProductAlert.SwitchAlertResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }

        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }

        if (response.data == null) {
            ToolsCore.operationFailed();
            return;
        }

        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }

        if (action.equals("add_alert")) {
            product.addAlerted(response.data.id_product_attribute);
            switchAlerted(true, true);
        } else {
            product.removeAlerted(response.data.id_product_attribute);
            switchAlerted(false, true);
        }
        ToolsCore.displayInfo(response.data.message);
    }
    // endregion

    @Override
    public void gotoImage(int position) {
        // Called when a thumbnail is tapped. The pager moves only when the position differs, and
        // the active image id is recorded either way.
        if (largeImageViewPager.getCurrentItem() != position)
            largeImageViewPager.setCurrentItem(position);
        setActiveImageByPosition(position);
    }

    /**
     * Gives the thumbnail interface access to this activity.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}
