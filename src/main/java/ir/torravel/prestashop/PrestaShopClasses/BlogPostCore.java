package ir.torravel.prestashop.PrestaShopClasses;

/**
 * Blog posts shown in a slider of the home page.
 */
public class BlogPostCore {
    public static class BlogPost {
        public String name;
        // HTML of the post
        public String content;
        public String image;
        public String url;
    }
}
