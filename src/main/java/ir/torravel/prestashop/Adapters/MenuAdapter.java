/*
 * Fills the navigation drawer's list with menu entries, each styled from its own colors, bold
 * flag, separator flag and optional image. Each entry gets a click handler chosen by its action
 * string. Clicks open an HTML page in a web view, run one of a fixed set of named in-app actions,
 * open a link in the app or a browser, or launch a text share chooser, and every handled click
 * then closes the drawer. The static helpers take the activity as a parameter, while the instance
 * methods use the activity and drawer given to the constructor.
 */
package ir.torravel.prestashop.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Activities.WebViewActivity;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    /**
     * Used to start activities, load the font and images, and receive predefined-action calls such
     * as gotoCart.
     */
    private RequestSupportActivity activity;
    /**
     * Kept by reference, not copied, so changes the caller makes to this list appear only once the
     * adapter is notified.
     */
    private final ArrayList<LayoutCore.Menu> menus;
    /**
     * Closed after every handled click.
     */
    private DrawerLayout drawer;


    public MenuAdapter(RequestSupportActivity activity, DrawerLayout drawer, ArrayList<LayoutCore.Menu> menus) {
        this.activity = activity;
        this.menus = menus;
        this.drawer = drawer;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false);
        return new MenuViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        LayoutCore.Menu menu = menus.get(position);

        // set action
        if (ToolsCore.isNullOrEmpty(menu.action)) {
            // A null or empty action disables the row instead of attaching a handler.
            holder.container.setEnabled(false);
        } else {
            // Re-enabled explicitly because a recycled holder may still be disabled from an entry
            // bound earlier.
            holder.container.setEnabled(true);
            switch (menu.action) {
                case "content":
                    // The entry's content field holds the raw HTML for the page, shown under the
                    // entry's name.
                    holder.container.setOnClickListener(view -> {
                        openPage(menu.content, menu.name);
                        drawer.closeDrawers();
                    });
                    break;
                case "predefined":
                    // predefined_key selects one of the fixed actions in executePredefinedAction;
                    // a key matching none of them does nothing, but the drawer still closes.
                    holder.container.setOnClickListener(view -> {
                        MenuAdapter.executePredefinedAction(activity, menu.predefined_key, menu.name);
                        drawer.closeDrawers();
                    });
                    break;
                // The second openLink argument picks where the link opens: 1 for url_app here, 0
                // for url_browser below.
                case "url_app":
                    holder.container.setOnClickListener(view -> {
                        openLink(menu, 1);
                        drawer.closeDrawers();
                    });
                    break;
                case "url_browser":
                    holder.container.setOnClickListener(view -> {
                        openLink(menu, 0);
                        drawer.closeDrawers();
                    });
                    break;
                case "url_share":
                    holder.container.setOnClickListener(view -> {
                        // Body and link are joined by CRLF, so a share_body of "Try this" and a
                        // link L produce two lines: "Try this", then L.
                        String shareMessage = menu.share_body + "\r\n" + menu.link;
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, menu.share_subject);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        // The chooser makes the system show its app picker every time, titled with
                        // the translated text.
                        activity.startActivity(Intent.createChooser(sendIntent,  Tr.trans("Share using...")));
                        drawer.closeDrawers();
                    });
                    break;
                default:
                    // Unknown action strings clear any listener left over from a recycled holder
                    // and disable the row.
                    holder.container.setOnClickListener(null);
                    holder.container.setEnabled(false);
                    break;
            }
        }

        // Colors are HTML color strings converted by ToolsCore.fromHtml; they are set on every
        // bind because holders are reused across entries.
        holder.container.setBackgroundColor(ToolsCore.fromHtml(menu.color_bg));

        // Only the value 1 shows the separator; any other value hides it.
        if (menu.separator == 1) {
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            holder.separator.setVisibility(View.GONE);
        }

        holder.title.setText(menu.name);
        // The app font is reused, with bold style only when bold equals 1.
        if (menu.bold == 1) {
            holder.title.setTypeface(LayoutBuilder.getFont(activity), Typeface.BOLD);
        } else {
            holder.title.setTypeface(LayoutBuilder.getFont(activity), Typeface.NORMAL);
        }
        holder.title.setTextColor(ToolsCore.fromHtml(menu.color_fg));

        // The image is shown only when an image object exists and its URL is non-empty, otherwise
        // it is hidden; color_cf is passed to ImageClass.loadImage unchanged.
        if ((menu.image != null) && (!ToolsCore.isNullOrEmpty(menu.image.url))) {
            holder.image.setVisibility(View.VISIBLE);
            ImageClass.loadImage(activity, menu.image.url, holder.image, menu.color_cf);
        } else {
            holder.image.setVisibility(View.GONE);
        }

    }

    /**
     * customer_centric becomes a boolean that is true only when it equals 1, then the call is
     * handed to ToolsCore.openLink.
     */
    private void openLink(LayoutCore.Menu menu, int openIn) {
        ToolsCore.openLink(activity, menu.link, openIn, menu.name, menu.customer_centric == 1);
    }

    /**
     * Copies the installed APK from the application's sourceDir into ExtractedApk/<package>.apk
     * under the external cache directory, then shares it through a chooser. If the folder or file
     * cannot be created it returns without any message, and an IOException while copying is
     * reported through ToolsCore.operationFailed.
     */
    private static void shareApplication(@NonNull final Activity activity) {
        try {
            ApplicationInfo app = activity.getApplicationContext().getApplicationInfo();
            String filePath = app.sourceDir;

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("*/*");

            File originalApk = new File(filePath);

            File tempFile = new File(activity.getExternalCacheDir() + "/ExtractedApk");

            //If in case directory is not created
            if (!tempFile.isDirectory()) {
                if (!tempFile.mkdirs()) {
                    return;
                }
            }

            // The fixed name per package means each share reuses the same file, and
            // FileOutputStream truncates it, so no tail of an older copy remains.
            tempFile = new File(tempFile.getPath() + "/" + app.packageName + ".apk");

            if (!tempFile.exists()) {
                if (!tempFile.createNewFile()) {
                    return;
                }
            }

            //Copy file to new location
            try (InputStream in = new FileInputStream(originalApk);
                 OutputStream out = new FileOutputStream(tempFile)) {

                // Copies in 1024-byte chunks until read signals end of file; both streams close
                // automatically when the try block ends.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            // The authority is the package name plus .fileprovider and has to match a FileProvider
            // registered for this app.
            Uri uri = FileProvider.getUriForFile(activity, app.packageName + ".fileprovider", tempFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(Intent.createChooser(intent, Tr.trans("Share using...")));

        } catch (IOException e) {
            ToolsCore.operationFailed();
        }
    }

    @Override
    public int getItemCount() {
        return menus.size();
    }

    /**
     * Ids equal positions, so an entry's id changes whenever the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the four views of R.layout.menu_item so binding does no repeated lookups.
     */
    static class MenuViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView separator;
        ImageView image;
        View container;

        MenuViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.menuItemTitle);
            separator = itemView.findViewById(R.id.menuItemSeparator);
            image = itemView.findViewById(R.id.menuItemImage);
            container = itemView.findViewById(R.id.menuItemContainer);
        }
    }

    /**
     * Starts WebViewActivity with the page HTML and the title as the html and title extras.
     */
    private void openPage(String pageHtml, String title) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("html", pageHtml);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    /**
     * Maps each fixed key to a navigation or settings call on the activity or ToolsCore. The
     * alerts, orders, wishlist and contact keys pass the menu title on as the screen title, and a
     * key matching no case does nothing.
     */
    private static void executePredefinedAction(@NonNull RequestSupportActivity activity, String predefinedKey, String title) {
        switch (predefinedKey) {
            case "categories":
                ToolsCore.gotoCategories(activity, null);
                break;
            case "new_products":
                ToolsCore.gotoNewProducts(activity);
                break;
            case "best_seller_products":
                ToolsCore.gotoBestSellerProducts(activity);
                break;
            case "special_products":
                ToolsCore.gotoSpecialProducts(activity);
                break;
            case "account":
                activity.gotoUserAccount();
                break;
            case "alerts":
                activity.gotoAlerts(title);
                break;
            case "orders":
                activity.gotoOrderHistory(title);
                break;
            case "wishlist":
                activity.gotoWishProducts(title);
                break;
            case "contact":
                activity.gotoContact(title);
                break;
            case "cart":
                activity.gotoCart();
                break;
            case "currency":
                ToolsCore.changeCurrency(activity);
                break;
            case "language":
                ToolsCore.changeLanguage(activity);
                break;
            case "share_application":
                MenuAdapter.shareApplication(activity);
                break;
            case "version":
                activity.getVersionInfo();
                break;
            case "cafebazaar_review":
                ToolsCore.openCafebazaarReview(activity);
                break;
        }
    }
}
