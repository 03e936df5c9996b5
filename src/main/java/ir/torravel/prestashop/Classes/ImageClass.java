/*
 * Loads images into ImageViews through the shared Picasso instance, optionally with rounded
 * borders, tint or placeholders. Most overloads pass the URL through correctUrl, which rewrites
 * its scheme and www prefix according to G.urlIndex; loadExternalImage keeps the URL as given.
 * Exceptions thrown while building a request are caught, so the view keeps whatever it showed
 * before. loadCustomIcon looks up configured icons by key and delegates to these loaders.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class ImageClass {

    private static String correctUrl(String _link) {
        if (_link != null && G.urlIndex > 0) {
            String _http = _link.replace("https://", "http://").replace("://www.", "://");
            String _https = _http.replace("http://", "https://");
            String _wwwhttp = _http.replace("http://", "http://www.");
            String _wwwhttps = _http.replace("http://", "https://www.");

            switch (G.urlIndex) {
                case 1:
                    return _http;

                case 2:
                    return _https;

                case 3:
                    return _wwwhttp;

                case 4:
                    return _wwwhttps;
            }
        }
        return _link;
    }

    /**
     * Downloads into Picasso's cache with no target, so a later load of the same URL can be served
     * from the cache.
     */
    public static void fetchImage(String url) {
        if (!ToolsCore.isNullOrEmpty(url)) {
            Picasso.get().load(correctUrl(url)).fetch();
        }
    }

    public static void loadImage(String img_src, ImageView imgView, Callback _callback) {
        Picasso.get().load(correctUrl(img_src)).into(imgView, _callback);
    }

    /**
     * The border colour is parsed from an HTML-style string; width and radius are in dp. The
     * placeholder shows while loading.
     */
    public static void loadImage(String img_src, ImageView imgView, int borderThickness, String borderColor, int cornerRadius, ImageView.ScaleType _scaleType) {
        Transformation transformation = new RoundedTransformationBuilder()
                .borderColor(ToolsCore.fromHtml(borderColor))
                .borderWidthDp(borderThickness)
                .cornerRadiusDp(cornerRadius)
                .scaleType(_scaleType)
                .build();

        try {
            Picasso.get()
                    .load(correctUrl(img_src))
                    .placeholder(R.drawable.placeholder)
                    .transform(transformation)
                    .into(imgView);
        } catch (Exception e) {
        }
    }

    public static void loadImage(String img_src, ImageView imgView, float borderThickness, String borderColor, int cornerRadius) {
        Transformation transformation = new RoundedTransformationBuilder()
                .borderColor(ToolsCore.fromHtml(borderColor))
                .borderWidthDp(borderThickness)
                .cornerRadiusDp(cornerRadius)
                .scaleType(ImageView.ScaleType.CENTER_CROP)
                .build();
        try {
            // An empty source still gets the rounded border, drawn around the local placeholder
            // scaled to fit the view.
            if (ToolsCore.isNullOrEmpty(img_src))
                Picasso.get().load(R.drawable.placeholder).transform(transformation).fit().into(imgView);
            else
                Picasso.get()
                        .load(correctUrl(img_src))
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .transform(transformation)
                        .into(imgView);
        } catch (Exception e) {
        }
    }

    /**
     * Returns false when the configuration has no icon for this key, so the caller can fall back
     * to its own image. Returns true once a load has started, before it finishes.
     */
    public static boolean loadCustomIcon(final String description, final ImageView view, final String color) {
        if (G.getConfiguration().custom_icons == null
                || !G.getConfiguration().custom_icons.containsKey(description))
            return false;

        final ImageCore.Image icon = G.getConfiguration().custom_icons.get(description);
        if (icon == null)
            return false;

        if(ToolsCore.isNullOrEmpty(color))
            loadImage(null, icon.url, view);
        else
            loadImage(icon.url, view, new Callback() {
                @Override
                public void onSuccess() {
                    // The tint is applied only after a successful load, on top of the loaded
                    // image.
                    view.setColorFilter(ToolsCore.fromHtml(color));
                }

                @Override
                public void onError(Exception e) {
                }
            });
        return true;
    }

    /**
     * An empty source returns at once and leaves the view unchanged.
     */
    public static void loadImage(final Context context, String img_src, ImageView imgView) {
        if (ToolsCore.isNullOrEmpty(img_src))
            return;
        try {
            Picasso.get()
                    .load(correctUrl(img_src))
                    .into(imgView);
        } catch (Exception e) {
        }
    }

    public static void loadImage(final Context context, String img_src, final ImageView imgView, final String color) {
        final int colorFilter = ToolsCore.fromHtml(color);
        // A colour that parses to 0 is treated as no tint.
        if (colorFilter == 0) {
            loadImage(context, img_src, imgView);
        } else {
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                    imgView.setColorFilter(colorFilter);
                }

                @Override
                public void onError(Exception e) {
                }
            };
            // An empty source shows the placeholder fitted to the view, still tinted through the
            // callback.
            if (ToolsCore.isNullOrEmpty(img_src))
                Picasso.get().load(R.drawable.placeholder).fit().into(imgView, callback);
            else try {
                Picasso.get().load(correctUrl(img_src)).into(imgView, callback);
            } catch (Exception e) {
            }
        }

    }

    /**
     * An empty source shows the built-in placeholder. Otherwise emptyPlaceholder shows while
     * loading, and failures are logged with the URL.
     */
    public static void loadImage(Context context, final String img_src, final ImageView imgView, final int emptyPlaceholder) {
        if (ToolsCore.isNullOrEmpty(img_src))
            Picasso.get().load(R.drawable.placeholder).fit().into(imgView);
        else try {
            Picasso.get()
                    .load(correctUrl(img_src))
                    .placeholder(emptyPlaceholder)
                    .into(imgView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            Log.d("Picasso", "ImageClass " + img_src + " " + e.getMessage());
                        }
                    });
        } catch (Exception e) {
            Log.d("Picasso", "ImageClass " + e.getMessage());
        }
    }


    /**
     * Empty sources are skipped. emptyPlaceholder shows while loading and errorResource replaces
     * it if the load fails.
     */
    public static void loadImage(Context context, String img_src, ImageView imgView, int emptyPlaceholder, int errorResource) {
        if (ToolsCore.isNullOrEmpty(img_src))
            return;
        try {
            Picasso.get()
                    .load(correctUrl(img_src))
                    .placeholder(emptyPlaceholder)
                    .error(errorResource)
                    .into(imgView);
        } catch (Exception e) {

        }
    }

    public static void loadImage(Context context, final String img_src, ImageView imgView, Transformation transformation) {
        try {
            Picasso.get()
                    .load(correctUrl(img_src))
                    .transform(transformation)
                    .into(imgView);
        } catch (Exception e) {

        }
    }

    /**
     * Same as the emptyPlaceholder overload, but without the correctUrl rewrite, so the URL is
     * used exactly as given.
     */
    public static void loadExternalImage(final String img_src, final ImageView imgView, final int emptyPlaceholder) {
        if (ToolsCore.isNullOrEmpty(img_src))
            Picasso.get().load(R.drawable.placeholder).fit().into(imgView);
        else try {
            Picasso.get()
                    .load(img_src)
                    .placeholder(emptyPlaceholder)
                    .into(imgView);
        } catch (Exception e) {
        }
    }
}
