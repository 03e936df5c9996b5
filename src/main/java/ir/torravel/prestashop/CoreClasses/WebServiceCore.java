/*
 * Assembles what is needed to call the shop web service: the base URL, the action names, the
 * parameter keys, the shop-info response types and the form fields sent with every call.
 * getWebServiceUrl and createRequestFields read shared state from G (ws_url, urlIndex, ws_key,
 * DEBUG_MODE and the cookie), so their results depend on what G holds at the moment of the call. A
 * caller picks an Actions value, fills its own map using Parameters keys, and passes both to
 * createRequestFields. That method lays the caller's fields over the common ones.
 */
package ir.torravel.prestashop.CoreClasses;

import ir.torravel.prestashop.G;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WebServiceCore
{
	/**
	 * Sent as the "app_ver" field of every request that createRequestFields builds.
	 */
	static final String AppVer = "a-23-01-01";
	public static String getWebServiceUrl()
	{
		// An index of zero or below, or one above 4, matches none of the branches below and falls
		// through to the unchanged ws_url.
		if(G.urlIndex > 0)
		{
			String httpWs = G.ws_url.replace("https://", "http://").replace("://www.", "://");
			String httpsWs = httpWs.replace("http://", "https://");
			String httpWwwWs = httpWs.replace("http://", "http://www.");
			String httpsWwwWs = httpWs.replace("http://", "https://www.");
			if(G.urlIndex == 1)
				return G.ws_url.startsWith("https://") ? httpsWs : httpWs;
			else if(G.urlIndex == 2)
				return httpsWs;
			else if(G.urlIndex == 3)
				return G.ws_url.startsWith("https://") ? httpsWwwWs : httpWwwWs;
			else if(G.urlIndex == 4)
				return httpsWwwWs;
		}

		// Also reached when urlIndex is above 4.
		return G.ws_url;
	}
	/**
	 * Values sent as the "action" field. Each string must match an action name the server accepts,
	 * so changing one changes which server action is called.
	 */
	public static class Actions
	{
		public static final String AddAlert = "add_alert";
		public static final String GetAlerts = "get_alerts";
		public static final String RemoveAlert = "remove_alert";
		public static final String GetBestSalesProducts = "get_best_sales_products";
		public static final String GetCart = "get_cart";
		public static final String AddMessageToOrder = "add_message_to_order";
		public static final String AddToCart = "add_to_cart";
		public static final String DeleteFromCart = "delete_from_cart";
		public static final String GetCategories = "get_categories";
		public static final String GetCartSummary = "get_cart_summary";
		public static final String EmptyCart = "empty_cart";
		public static final String GetProductsByCategory = "get_products_by_category";
		public static final String SetAddresses = "set_addresses";
		public static final String GetAddresses = "get_addresses";
		public static final String GetProductById = "get_product_by_id";
		public static final String GetOrderDetail = "get_order_detail";
		public static final String Authentication = "authentication";
		public static final String GetCustomerCartRules = "get_customer_cart_rules";
		public static final String AddDiscount = "add_discount";
		public static final String GetPaymentMethods = "get_payment_methods";
		public static final String GetCustomerOrders = "get_customer_orders";
		public static final String RegisterCustomer = "register_customer";
		public static final String UpdateCustomer = "update_customer";
		public static final String SetLocation = "set_location";
		public static final String GetHomePage = "get_home_page";
		public static final String GetVersionInfo = "get_version_info";
		public static final String GetProductsByManufacturer = "get_products_by_manufacturer";
		public static final String GetSpecialProducts = "get_special_products";
		public static final String GetNewProducts = "get_new_products";
		public static final String GetContact = "get_contact";
		public static final String AddContact = "add_contact";
		public static final String GetProductsByTag = "get_products_by_tag";
		public static final String GetPrepayment = "get_prepayment";
		public static final String CancelPrepayment = "cancel_prepayment";
		public static final String PayPrepayment = "pay_prepayment";
		public static final String GetInvoiceKeyuppsavedcarts = "get_invoice_keyuppsavedcarts";
		public static final String DeleteDiscount = "delete_discount";
		public static final String GetCustomerAddresses = "get_customer_addresses";
		public static final String AddWishProduct = "add_wish_product";
		public static final String GetWishProducts = "get_wish_products";
		public static final String RemoveWishProduct = "remove_wish_product";
		public static final String SendVerificationCode = "send_verification_code";
		public static final String VerifyCode = "verify_code";
		public static final String LogJsonDecodeError = "log_json_decode_error";
		public static final String UpdatePassword = "update_password";
		public static final String DeleteAddress = "delete_address";
		public static final String InternalPayment = "internal_payment";
		public static final String GetProductComments = "get_product_comments";
		public static final String AddProductComments = "add_product_comments";
		public static final String GetDomain = "get_domain";
		public static final String RegisterAddress = "register_address";
		public static final String CheckFreeOrder = "check_free_order";
		public static final String CheckOrderExists = "check_order_exists";
		public static final String GetKfaSupportThread = "get_kfasupport_threads";
		public static final String AddKeyupsavedcarts = "add_keyuppsavedcarts";
		public static final String LoadKeyuppsavedcarts = "load_keyuppsavedcarts";
		public static final String GetKeyuppsavedcarts = "get_keyuppsavedcarts";
		public static final String DeleteKeyuppsavedcarts = "delete_keyuppsavedcarts";
		public static final String VoteProductComments = "vote_product_comments";
		public static final String ReportProductComments = "report_product_comments";
		public static final String GetReferralbyphone = "get_referralbyphone";
		public static final String AddReferralbyphone = "add_referralbyphone";
		public static final String ResendReferralbyphone = "resend_referralbyphone";
		public static final String GetLoyalty = "get_loyalty";
		public static final String TransformLoyalty = "transform_loyalty";
		public static final String GetIprestapaymentOrders = "get_iprestapayment_orders";
		public static final String RemoveProductFromKeyuppsavedcarts = "remove_product_from_keyuppsavedcarts";
		public static final String GetShopInfo= "get_shop_info";
		public static final String Reorder = "reorder";
		public static final String Search = "search";
	}
	/**
	 * Form field keys for requests. Some keys are repeated under different names: EMAIL and
	 * Identity.EMAIL are both "email", and PASSWORD and Identity.PASSWORD are both "passwd". A
	 * caller that passes either key therefore replaces the cookie value that createRequestFields
	 * puts in.
	 */
	public static class Parameters
	{
		/**
		 * Keys for the customer identity fields used when registering or updating a customer.
		 */
		public static class Identity
		{
			public static final String ID_GENDER = "id_gender";
			public static final String FIRST_NAME = "firstname";
			public static final String LAST_NAME = "lastname";
			public static final String EMAIL = "email";
			public static final String PASSWORD = "passwd";
			public static final String OPTIN = "optin";
			public static final String NEWSLETTER = "newsletter";
			public static final String SPONSOR_CODE = "sponsor_code";
			public static final String MOBILE = "mobile";
			public static final String DUAL_FIELD_REGISTRATION = "dual_field_registration";
		}
		public static class Product
		{
			public static final String QUERY = "search_query";
			/**
			 * The page number is sent under the short key "p".
			 */
			public static final String PAGE = "p";
			public static final String ORDER = "order";
		}
		public static class DeliveryTime
		{
			public static final String VALUE = "selected_delivery_time_value";
			public static final String START = "selected_delivery_time_start";
			public static final String END = "selected_delivery_time_end";
		}
		public static class Address
		{
			public static final String ID_ADDRESS = "id_address";
			public static final String ALIAS = "alias";
			public static final String ADDRESS1 = "address1";
			public static final String CITY = "city";
			public static final String ID_STATE = "id_state";
			public static final String ID_COUNTRY = "id_country";
			public static final String ID_STATE_PRESTACART = "id_state_prestacart";
			public static final String ID_CITY_PRESTACART = "id_city_prestacart";
			public static final String POSTCODE = "postcode";
			public static final String DNI = "dni";
			public static final String OTHER = "other";
			public static final String PHONE = "phone";
			public static final String PHONE_MOBILE = "phone_mobile";
			public static final String REGISTER_ADDRESS = "register_address";
		}

		public static class ProductComments
		{
			public static final String ID_PRODUCT_COMMENT = "id_product_comment";
			public static final String CRITERION = "criterion";
			public static final String VALUE = "value";
			public static final String TITLE = "title";
			public static final String CONTENT = "content";
			public static final String CUSTOMER_NAME = "customer_name";
		}

		public static final String SAME = "same";
		public static final String ID_KEYUPPSAVEDCARTS = "id_keyuppsavedcarts";
		public static final String DEVICE_LANGUAGE = "device_language";
		public static final String IS_FIRST_USE = "is_first_use";
		public static final String ID_PRODUCT_ATTRIBUTE = "id_product_attribute";
		public static final String ID_PRODUCT = "id_product";
		public static final String ID_MANUFACTURER = "id_manufacturer";
		public static final String ID_CATEGORY = "id_category";
		public static final String QUANTITY = "qty";
		/**
		 * The language and currency keys carry a "user_" prefix on the wire, so they differ from
		 * the constant names. These keys and the other package-private ones below are filled in by
		 * createRequestFields.
		 */
		static final String ID_CURRENCY = "user_id_currency";
		static final String ID_LANG = "user_id_lang";
		public static final String ID_CART = "id_cart";
		public static final String ID_CARRIER = "id_carrier";
		public static final String ID_ADDRESS_DELIVERY = "id_address_delivery";
		public static final String ID_ADDRESS_INVOICE = "id_address_invoice";
		public static final String VERIFICATION_CODE = "verification_code";
		static final String ID_GUEST = "id_guest";
		public static final String NEW_CUSTOMER = "new_customer";
		public static final String RECOVER_PASSWORD = "recover_password";
		public static final String ID_CONTACT = "id_contact";
		public static final String EMAIL = "email";
		public static final String MESSAGE = "message";
		/**
		 * The wire key is the same as the constant name in lowercase, but the value is written
		 * without spaces around the "=".
		 */
		public static final String GET_REGISTRATION_SETTINGS="get_registration_settings";
		public static final String BACK_TO_APP_ACTION = "back_to_app_action";
		public static final String TAG = "tag";
		public static final String NEW_PASSWORD = "new_passwd";
		public static final String PASSWORD = "passwd";
		public static final String AUTO_LOGIN = "auto_login";
		public static final String SELECTED_FILTERS = "selected_filters";
		public static final String GIFT = "gift";
		public static final String GIFT_MESSAGE = "gift_message";
		public static final String ALLOW_SEPARATED_PACKAGE = "allow_separated_package";
		public static final String EMAIL_OR_MOBILE = "email_or_mobile";
		public static final String VERSION_NAME = "version_name";
		public static final String RECYCLABLE = "recyclable";
		public static final String DELIVERY_OPTION = "delivery_option";
		public static final String CAN_IGNORE_VERIFICATION = "can_ignore_verification";
		public static final String FIREBASE_ID = "firebase_id";
		static final String NEW_GUEST = "new_guest";
		static final String ZIP = "zip";
		static final String JSON_PRETTY_PRINT = "json_pretty_print";
		static final String DEBUG_MODE = "mode_dev";
		public static final String ID_ORDER = "id_order";
		public static final String FORCE_MINIMAL_QUANTITY = "force_minimal_quantity";
		public static final String ID_ADDRESS = "id_address";
		public static final String LATITUDE = "lat";
		public static final String LONGITUDE = "lng";
	}
	/**
	 * Response to the get_shop_info action. data stays null until it is assigned, so code that
	 * reads it must handle null.
	 */
	public static class GetShopInfoResponse extends ResponseCore
	{
		public GetShopInfoData data = null;
	}

	/**
	 * Groups the shop-wide settings for layouts, menus, fabs, the ribbon, configuration,
	 * localization, locale choice, version info and welcome. Each object field starts as null, and
	 * each byte field starts as 0.
	 */
	public static class GetShopInfoData extends DataCore
	{
		public ArrayList<LayoutCore.Fab> fabs = null;
		public ArrayList<LayoutCore.Menu> menus = null;
		public ArrayList<LayoutCore.Layout> layouts = null;
		public BottomRibbonCore.BottomRibbonSettings ribbon = null;
		public ConfigurationCore.Configuration configuration = null;
		public LocalizationCore.Localization localization = null;
		public ChooseLocaleCore.ChooseLocale choose_locale = null;
		public VersionInfoCore.VersionInfo version_info = null;
		public WelcomeCore.Welcome welcome = null;
		public byte show_fabs = 0;
		public byte force_login = 0;
	}
	/**
	 * Builds a new map on each call. Fixed fields go in first, then the debug and zip options,
	 * then values from the cookie, and the caller's fields last. Because the caller's fields come
	 * last, any key in fields replaces an earlier value: passing "action" replaces apiAction, and
	 * passing "id_cart" replaces the cookie's cart. A null fields map sends only the common
	 * fields.
	 */
	public static HashMap<String, String> createRequestFields(String apiAction, HashMap<String, String> fields, boolean addZipOption)
	{
		HashMap<String, String> requestFields = new HashMap<>();
		// The service key from G goes with every request.
		requestFields.put("key", G.ws_key);
		requestFields.put(Parameters.VERSION_NAME, ToolsCore.getVersionName());
		requestFields.put("app_ver", AppVer);
		requestFields.put("action", apiAction);

		// In debug mode the server is asked for pretty-printed JSON and for its dev mode, both as
		// "1".
		if(G.DEBUG_MODE)
		{
			requestFields.put(Parameters.JSON_PRETTY_PRINT, "1");
			requestFields.put(Parameters.DEBUG_MODE, "1");
		}

		// "zip" is added only when asked for. When addZipOption is false, no zip key is sent at
		// all, rather than a "0".
		if(addZipOption)
			requestFields.put(Parameters.ZIP, "1");
		// auto_login and new_guest are always sent as "1", whatever the cookie holds.
		requestFields.put(Parameters.AUTO_LOGIN, "1");
		requestFields.put(Parameters.NEW_GUEST, "1");
		// The cookie is dereferenced without a check, so G.getCookie() must return an object here.
		CookieCore.Cookie cookie = G.getCookie();
		// id_cart is always sent, even when it is 0. The literal "id_cart" is the same key as
		// Parameters.ID_CART.
		requestFields.put("id_cart", String.valueOf(cookie.id_cart));

		// Language and currency are sent only when positive. A value of 0 or less leaves the key
		// out entirely, unlike the guest id below.
		if(cookie.id_lang > 0)
			requestFields.put(Parameters.ID_LANG, String.valueOf(cookie.id_lang));

		if(cookie.id_currency > 0)
			requestFields.put(Parameters.ID_CURRENCY, String.valueOf(cookie.id_currency));

		// The guest id is always present: the cookie value when positive, otherwise "0". For
		// example, an id_guest of -1 is sent as "0".
		if(cookie.id_guest > 0)
			requestFields.put(Parameters.ID_GUEST, String.valueOf(cookie.id_guest));
		else
			requestFields.put(Parameters.ID_GUEST, "0");

		// Email and password are sent only when they are non-null and non-empty.
		if(!ToolsCore.isNullOrEmpty(cookie.email))
			requestFields.put(Parameters.EMAIL, cookie.email);

		if(!ToolsCore.isNullOrEmpty(cookie.password) )
			requestFields.put(Parameters.PASSWORD, cookie.password);

		// The caller's fields are merged last, entry by entry, so their values win over every
		// common field above.
		if(fields != null)
			for(Map.Entry<String, String> entry : fields.entrySet())
				requestFields.put(entry.getKey(), entry.getValue());

		return requestFields;
	}

}
