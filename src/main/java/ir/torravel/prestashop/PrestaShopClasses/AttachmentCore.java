package ir.torravel.prestashop.PrestaShopClasses;

/**
 * Files attached to a product.
 */
public class AttachmentCore {
    public static class Attachment {
        public String name;
        public String description;
        public String file_size_display;
        // Address of the file and how it opens, as ToolsCore.openLink takes them
        public String url;
        public int target;
    }
}
