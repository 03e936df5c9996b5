/*
 * Holds price-reduction data for a product or one of its combinations. SpecificPrice parses its
 * from and to strings once through ToolsCore.fromPhpDate and caches the result. hasActiveCountDown
 * needs an end date that has not yet passed, and a start date that is either missing or already
 * passed.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.ToolsCore;

import java.util.Date;

/**
 * Specific Price
 * Quantity Discount
 */
public class SpecificPriceCore {
	public class QuantityDiscount {
		public int id_product_attribute = 0;
		public String quantity_display = null;
		public String display = null;
		public String save = null;
	}
	
	public class SpecificPrice {
		public int id_product = 0;
		public int id_product_attribute = 0;
		String from = null;
		String to = null;
		private Date _From = null;
		private Date _To = null;
		Date getFrom() {
			// A null parse result is not cached, so parsing repeats on every call.
			if (_From==null) {_From = ToolsCore.fromPhpDate(from); }
			return _From;
		}
		public Date getTo() {
			if (_To==null) {_To = ToolsCore.fromPhpDate(to); }
			return _To;
		}
		boolean isStarted() {
			Date now = new Date();
			return getFrom()!=null && getFrom().compareTo(now)<0;
		}
		boolean isEnded() {
			Date now = new Date();
			return getTo()!=null && getTo().compareTo(now)<0;
		}
		public boolean hasActiveCountDown() {
			Date from = getFrom();
			Date to = getTo();
			if (from== null && to==null) {
				return false;
			}
			// A missing start counts as started, but a missing end gives false. Without an end
			// date there is nothing to count down to.
			boolean start = (from== null) || isStarted();
			boolean end = (to!=null) && !isEnded();
			return start&&end;
		}
	}
}
