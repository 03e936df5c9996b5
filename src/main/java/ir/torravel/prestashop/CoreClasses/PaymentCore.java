/*
 * Response shapes for a payment-methods request: a ResponseCore subclass carrying a DataCore
 * subclass that lists payment options alongside text fields and a numeric payment_type.
 */
package ir.torravel.prestashop.CoreClasses;

import java.util.ArrayList;

public class PaymentCore {
    public static class GetPaymentMethodsResponse extends ResponseCore{
        public GetPaymentMethodsData data=null;
    }

    public static class GetPaymentMethodsData extends DataCore{
        public ArrayList<Payment> payments=null;
        public String payment_top=null;
        public String title_5=null;
        public String static_top_5=null;
        public String static_bottom_5=null;
        public int payment_type=0;
    }

    public static class Payment {
        public String button;
        public String description;
        public String module;
        public String url=null;
        public String text=null;
        public String img=null;
        /**
         * free and is_internal are byte flags that default to 0.
         */
        public byte free=0;
        public byte is_internal=0;
    }
}
