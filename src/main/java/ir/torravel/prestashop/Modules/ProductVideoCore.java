package ir.torravel.prestashop.Modules;

/**
 * Videos of a product, shown as tiles in a slider.
 */
public class ProductVideoCore {
    public static class Video {
        public String name;
        // Image of the tile
        public String image;
        // Address of the video
        public String url;
    }
}
