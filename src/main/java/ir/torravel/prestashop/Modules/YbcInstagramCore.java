package ir.torravel.prestashop.Modules;

/**
 * Instagram posts of the shop and the colours of their tiles.
 */
public class YbcInstagramCore {
    public static class Post {
        public String name;
        public String image;
        public String url;
        // How the link opens, as ToolsCore.openLink takes it
        public int target;
        public int likes;
        public String likes_display;
        public int comments;
        public String comments_display;
    }

    public static class Settings {
        // Colour of the strip under the image and its opacity
        public String bg;
        public byte bg_opacity;
        public String likes_fg;
        public String likes_icon;
        public String comments_fg;
        public String comments_icon;
    }
}
