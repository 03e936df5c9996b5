/*
 * Holds the product data the app receives: a base Product with image maps and flags, extended by
 * ProductItem for list entries and by FullyLoadedProduct for the detail view, plus response and
 * data wrappers and a CartProduct. Byte fields marked bool use 1 for true.
 * detectAvailabilityStatus turns a FullyLoadedProduct's order flags and a quantity into a text and
 * status pair whose codes match Product.AvailabilityStatuses. FullyLoadedProduct picks the image
 * to show for a combination from images, image_orders and combination_images. It also keeps local
 * wish and alert attribute lists, which its add and remove methods keep free of duplicates.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ProductCustomButtonCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.Blocklayered;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List of All Product classes
 * Product Core
 * Product
 * Product Item
 * Fully Loaded Product
 * Get Product List Response
 * Get Product List Data
 * Cart Product
 */
public class ProductCore {
	/**
	 * For Add to Cart Button
	 * array(string, string)
	 * a[0] is displayable text of product status
	 * a[1] is status code, if a[0] is null check a[1] for appropriate text.
	 * a[1] is out when user can't add product to cart and if product was out of stock.
	 * a[1] is oos when the product is not available in current quantity but user allowed to order it.
	 * a[1] is in when product is available and user can add to cart.
	 * a[1] is other when current combination is not available but other combinations are available for ordering.
	 */
	public static String[] detectAvailabilityStatus(FullyLoadedProduct product, int quantity) {
		// Both values stay null when available_for_order is not 1, so the caller then gets {null,
		// null} and has no status to map.
		String text = null;
		String status = null;
		if (product.available_for_order == 1)
		{
			// if out of stock
			if ((product.allow_oosp != 1) && quantity <= 0)
			{
				if (product.quantity > 0) {
					text = Tr.trans("Product available with different options");
					status = "other";
				} else {
					text = Tr.trans("Out of stock");
					status = "out";
				}
			}
			// if quantity is not enough
			else if (quantity <= 0) {
				if (!ToolsCore.isNullOrEmpty(product.available_later)) {
					text = product.available_later;
				}
				status = "oos";
			}
			// if all is ok
			else {
				if (!ToolsCore.isNullOrEmpty(product.available_now)) {
					text = product.available_now;
				}
				status = "in";
			}
		}
		return new String[]{text, status};
	}
	/**
	 * Payload of a product list request. It holds the category path, the list layout, the optional
	 * layered filter block and the total count; no_sort is 1 when sorting should not be offered.
	 */
	public static class GetProductListData extends DataCore {
		public ArrayList<CategoryCore.Category> path = null;
		public LayoutCore.Layout layout = null;
		public Blocklayered.FilterBlock filter_block = null;
		public String name = null;
		public String description = null;
		public LayoutCore.Layout subcategories = null;
		public int total = 0;
		public byte no_sort = 0; // bool
	}
	
	public static class GetProductListResponse extends ResponseCore {
		public GetProductListData data = null;
	}
	public static class FullyLoadedProductResponse extends ResponseCore {
		public FullyLoadedProduct data = null;
	}
	
	/**
	 * Detail-view product. It adds combinations, discounts, features, related-product layouts and
	 * many display flags and labels to the base Product fields.
	 */
	public static class FullyLoadedProduct extends Product {
		public boolean hasError = false;
		public ArrayList<String> errors = null;
		public ArrayList<String> layouts = null;
		/**
		 * Package-private lists of product attribute ids. They are changed in the shown code only
		 * through isLiked/addLiked/removeLiked and isAlerted/addAlerted/removeAlerted.
		 */
		ArrayList<Integer> wish_attributes = null;
		ArrayList<Integer> alert_attributes = null;
		public ArrayList<CustomizationCore.CustomizationField> customization_fields = null;
		public ArrayList<CombinationCore.Combination> combinations = null;
		public ArrayList<CombinationCore.CombinationDetail> combinations_detail = null;
		public ArrayList<CombinationCore.AttributeGroup> attribute_groups = null;
		public ArrayList<SpecificPriceCore.QuantityDiscount> quantity_discounts = null;
		public ArrayList<FeatureCore.FeatureGroup> feature_groups = null;
		public ArrayList<AttachmentCore.Attachment> attachments = null;
		public ArrayList<CategoryCore.Category> path = null;
		public ArrayList<String> tags = null;
		public ArrayList<String> discount_table_columns = null;
		public LayoutCore.Layout pack_items = null;
		public LayoutCore.Layout accessories = null;
		public LayoutCore.Layout products_category = null;
		public LayoutCore.Layout cross_selling = null;
		public LayoutCore.Layout videos = null;
		public ArrayList<LayoutCore.Layout> ppb_sliders = null;
		public SpecificPriceCore.SpecificPrice specificPrice = null;
		public HashMap<String, ImageCore.Image> banners = null;
		public byte wish_type = 0;
		public byte alert_type = 0;
		public byte can_share = 0;
		public byte can_share_image = 0;
		public byte can_share_image_fs = 0;
		public byte display_all_images = 0;
		public byte album_type = 0;
		public byte quantity_wanted_enabled = 0;
		public byte show_fabs = 0;
		public byte hide_attribute_groups = 0;
		public int id_product_attribute = 0;
		public int last_quantities = 0;
		public String last_quantities_label = null;
		public byte can_display_last_quantities = 0;
		public byte can_display_availability = 0;
		public byte can_display_quantity = 0;
		public byte is_virtual = 0; // bool
		public byte customizable = 0; // bool
		public byte allow_oosp = 0; // bool
		public byte available_for_order = 0; // bool
		public byte can_add_to_cart = 0;
		/**
		 * Package-private, read by detectAvailabilityStatus as the label for the "oos" and "in"
		 * cases.
		 */
		String available_later = null;
		String available_now = null;
		public String pack_price_display = null;

		public byte show_condition = 0;
		public String quantity_available_label = null;
		public String availability_date_label = null;
		public String condition_label = null;
		public String condition_display = null;
		public String reference = null;
		public String isbn = null;
		public String ean13 = null;
		public String upc = null;
		public String reference_label = null;
		public String isbn_label = null;
		public String ean_label = null;
		public String upc_label = null;
		public byte can_display_reference = 0;
		public byte can_display_isbn = 0;
		public byte can_display_ean13 = 0;
		public byte can_display_upc = 0;

		public byte can_display_countdown = 0;

		public String discounts_heading_text = null;
		public String add_to_cart_text = null;
		public String shop_phone = null;
		public String shop_phone_text = null;
		public String features_text = null;
		public String reviews_text = null;
		public String attachments_text = null;
		public byte reviews_enabled = 0;
		public String reviews_warning = null;
		public String description = null;
		public String description_preview = null;
		public String link = null;

		public byte description_short_allow_html = 0;
		public String description_short_css = null;

		public byte description_allow_html = 0;
		public String description_css = null;

		public byte show_description_immediately = 0;
		public byte can_display_rating = 0;
		public float rating_average = 0.f;

		public String rating_border_color;
		public String rating_empty_color;
		public String rating_fill_color;
		public HashMap<Integer, ProductCustomButtonCore.Button> custom_buttons;

		public String dmt_stock_state1 = null;

		public String dmt_stock_state2 = null;

		public String dmt_stock_warning = null;

		public String dmt_stock_color_checked = null;

		public String dmt_stock_color_unchecked = null;

		public String dmt_stock_color_warning = null;
		public byte dmt_stock_checked1 = 0;
		/**
		 * Defaults to 1, unlike every other flag in this class, which defaults to 0.
		 */
		public byte dmt_stock_checked2 = 1;
		
		// For a combination, picks its image in gallery order (or its first image);
		// otherwise the cover image, or the first image of the given type.
		public ImageCore.Image getProductImage(int id_attribute, String type) {
			ImageCore.Image first = null;
			// An id_attribute of 0 or less skips the combination lookup and goes straight to the
			// cover search below.
			if (id_attribute > 0) {
				if (combinations != null && combinations.size() > 0) {
					CombinationCore.Combination combination = null;
					for (int i=0; i<combinations.size(); i++) {
						if (combinations.get(i).id_product_attribute == id_attribute) {
							combination = combinations.get(i);
							break;
						}
					}
					// An id that is not in a non-empty combinations list returns null at once,
					// with no fallback to the cover. If combinations is null or empty, the code
					// falls through to the cover search instead.
					if (combination == null) { return null; }
					if (combination_images!=null && combination_images.containsKey(id_attribute)) {
						ArrayList<Integer> combination_image_ids = combination_images.get(id_attribute);
						if (combination_image_ids != null && combination_image_ids.size()>0) {
							int id_image = 0;
							// image_orders gives the gallery order; the first id in that order
							// that belongs to the combination wins. For example, image_orders [7,
							// 3, 9] with combination ids [9, 3] picks 3.
							if (image_orders!=null && image_orders.size()>0) {
								for (int i=0; i<image_orders.size(); i++) {
									if (combination_image_ids.contains(image_orders.get(i))) {
										id_image = image_orders.get(i);
										break;
									}
								}
							}
							// No ordered match, or no order list, so the combination's first
							// listed image id is used.
							if (id_image==0) {
								id_image = combination_image_ids.get(0);
							}
							// If that image has no entry for the requested type, control falls out
							// of these blocks into the cover search rather than returning null.
							if (images!=null && images.containsKey(id_image)) {
								HashMap<String, ImageCore.Image> imgs = images.get(id_image);
								if (imgs!=null && imgs.containsKey(type)) {
									ImageCore.Image img = imgs.get(type);
									if (img != null) {
										return img;
									}
								}
							}
						}
					}
				}
			}
			// Walks the HashMap values in whatever order the map yields them. An image whose cover
			// is 1 returns at once; otherwise the first image met with the type is kept as the
			// fallback.
			if (hasImage()) {
				for (HashMap<String, ImageCore.Image> img_data: images.values()) {
					if (img_data.containsKey(type)) {
						ImageCore.Image img = img_data.get(type);
						if (img != null) {
							if (img.cover == 1) {
								return img;
							}
							if (first==null) {
								first = img;
							}
						}
					}
				}
			}
			// Null when no image has an entry for the type.
			return first;
		}
		public boolean hasQuantityDiscount() {
			return quantity_discounts!=null && quantity_discounts.size()>0;
		}
		/**
		 * An id of 0 means "any attribute", so it is true whenever the list has at least one
		 * entry.
		 */
		public boolean isLiked(int idProductAttribute) {
			if (wish_attributes ==null || wish_attributes.size()==0) {
				return false;
			}
			if (idProductAttribute==0) {
				return true;
			}
			for (int i=0; i<wish_attributes.size(); i++) {
				// Integer compared with int unboxes, so this compares values, not references.
				if (wish_attributes.get(i) == idProductAttribute) {
					return true;
				}
			}
			return false;
		}
		/**
		 * Creates the list on first use and skips ids that are already present, so each id is
		 * stored at most once.
		 */
		public void addLiked(int idProductAttribute) {
			if (wish_attributes==null) {
				wish_attributes = new ArrayList<>();
			}
			for (int i=0; i<wish_attributes.size(); i++) {
				if (wish_attributes.get(i) == idProductAttribute)
					return;
			}
			wish_attributes.add(idProductAttribute);
		}
		public void removeLiked(int idProductAttribute) {
			if (wish_attributes==null || wish_attributes.size()==0) {
				return;
			}
			for (int i=0; i<wish_attributes.size(); i++) {
				// remove(i) takes an int index, so this removes by position. Only the first match
				// is removed, which is enough because addLiked never stores duplicates.
				if (wish_attributes.get(i) == idProductAttribute) {
					wish_attributes.remove(i);
					return;
				}
			}
		}
		/**
		 * Same rules as isLiked, applied to alert_attributes: 0 matches any stored id, and an
		 * empty or null list is false.
		 */
		public boolean isAlerted(int idProductAttribute) {
			if (alert_attributes ==null || alert_attributes.size()==0) {
				return false;
			}
			if (idProductAttribute==0) {
				return true;
			}
			for (int i=0; i<alert_attributes.size(); i++) {
				if (alert_attributes.get(i) == idProductAttribute) {
					return true;
				}
			}
			return false;
		}
		public void addAlerted(int idProductAttribute) {
			if (alert_attributes==null) {
				alert_attributes = new ArrayList<>();
			}
			for (int i=0; i<alert_attributes.size(); i++) {
				if (alert_attributes.get(i) == idProductAttribute)
					return;
			}
			alert_attributes.add(idProductAttribute);
		}
		public void removeAlerted(int idProductAttribute) {
			if (alert_attributes==null || alert_attributes.size()==0) {
				return;
			}
			for (int i=0; i<alert_attributes.size(); i++) {
				if (alert_attributes.get(i) == idProductAttribute) {
					alert_attributes.remove(i);
					return;
				}
			}
		}
	}
	/**
	 * For product items returning for search result, recently viewed or other lists.
	 */
	public static class ProductItem extends Product {
		/**
		 * Map from image type name to image, the same shape as one value of Product.images.
		 */
		public HashMap<String, ImageCore.Image> cover = null;
		public String colors_info = null;
		public SpecificPriceCore.SpecificPrice specific_price = null;
		public int id_product_attribute = 0;
		public static class Buttons {
			public static final String MORE = "more";
			public static final String ADD_TO_CART = "add_to_cart";
			public static final String CUSTOMIZE = "customize";
		}
		/**
		 * Expected to hold one of the Buttons constants.
		 */
		public String button = null; // Buttons
		public String button_label = null;
		public String button_icon = null;
		public String pack_info = null;
		public int quantity_box_value = 0;
		public ArrayList<ProductColor> colors = null;
		public String button_color_bg;
		public String button_color_fg;
	}
	/**
	 * Color info for product items
	 */
	public static class ProductColor {
		
		public String color;
		public String pattern;
	}
	/**
	 * every product basic info,
	 * for product list, recently viewed and other product list items
	 */
	public static class Product extends ProductionCore {
		public int id_product = 0;
		/**
		 * Keyed by image id, then by image type name. getProductImage looks images up by both
		 * keys.
		 */
		public HashMap<Integer, HashMap<String, ImageCore.Image>> images = null;
		/**
		 * Image ids in gallery order, used by getProductImage to choose a combination's image.
		 */
		public ArrayList<Integer> image_orders = null;
		/**
		 * Maps a product attribute id to the ids of the images assigned to that combination.
		 */
		public HashMap<Integer, ArrayList<Integer>> combination_images = null;
		public byte on_sale = 0; // bool
		public String on_sale_label = null;
		public String reduced_price_label = null;
		public byte online_only = 0; // bool
		public String online_only_label = null;
		public byte is_new = 0; // bool
		public String new_label = null;
		public byte can_display_price = 0; // bool
		public byte linear_price= 0;
		
		public String name = null;
		public String description_short = null;
		public String availability_status = null;
		public String availability_display = null;
		/**
		 * Package-private; getProductImage calls it before scanning for a cover image.
		 */
		boolean hasImage() { return images!=null && images.size()>0; }
		public boolean hasNotImage() { return images==null || images.size()==0; }
		public boolean isSingleImage() { return images!=null && images.size()==1; }
		/**
		 * Codes for the two customization field kinds, file upload and text.
		 */
		public static final byte CUSTOMIZE_FILE = 0;
		public static final byte CUSTOMIZE_TEXT = 1;
		/**
		 * The same status codes that detectAvailabilityStatus returns in its second element.
		 */
		public static class AvailabilityStatuses {
			public static final String OUT_OF_STOCK = "out";
			public static final String ALLOW_OUT_OF_STOCK_ORDER = "oos";
			public static final String IN_STOCK = "in";
			public static final String OTHER_COMBINATIONS_IN_STOCK = "other";
		}
	}
	/**
	 * A cart line. It is identified by product, attribute, customization and delivery address ids,
	 * and carries preformatted price and total strings.
	 */
	public static class CartProduct {
		public int id_product = 0;
		public int id_product_attribute = 0;
		public int id_customization = 0;
		public int id_address_delivery = 0;
		public String name = null;
		
		public String reference = null;
		public String isbn = null;
		public String ean13 = null;
		public String upc = null;
		public String attributes = null;

		public String availability_status = null;
		public String availability_display = null;
		public String price_display = null;
		public byte price_display_is_special = 0;
		public String reduction_display = null;
		public String old_price_display = null;
		public String total_display = null;
		public int quantity = 0;
		public int minimal_quantity = 0;
		public byte quantity_reducible = 0;
		public HashMap<String, ImageCore.Image> cover = null;
		public byte deletable = 0;

		public ArrayList<CustomizationCore.CustomizationField> text = null;
		public ArrayList<CustomizationCore.CustomizationField> picture = null;
		/**
		 * A line counts as customized when it has at least one text or picture field; isProduct is
		 * simply the negation.
		 */
		boolean isCustomization() {
			return (text!=null && text.size()>0) || (picture!=null && picture.size()>0);
		}
		public boolean isProduct() { return !isCustomization(); }
	}
}
