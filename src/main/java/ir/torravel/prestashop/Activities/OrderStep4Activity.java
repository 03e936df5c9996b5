/*
 * Runs the shipping step of checkout from the static address-step response: it lists carriers as
 * cards with radio buttons, shows delivery-time choices for the chosen carrier (a flat list, or
 * groups in a horizontal RecyclerView), offers recyclable packaging, gift wrap and terms
 * acceptance, then posts the choices as a "get_cart_summary" request. The static response must be
 * assigned before the activity starts, and it is restored from the saved bundle when it is
 * missing. Server replies come back through requestCompleted. A reply with flag 2 opens
 * OrderStep5Activity and any other reply opens OrderStep45Activity, each handed its data through a
 * static field. Picking a map location for a carrier sends "set_location" and updates that
 * carrier's price in place.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlacePicker;

import ir.torravel.prestashop.Adapters.DeliveryTimeGroupsAdapter;
import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.OrderStepActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Interfaces.IDeliverytimeOptionClickListener;
import ir.torravel.prestashop.Modules.KfaDeliveryTime;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.CarrierCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implements IDeliverytimeOptionClickListener so that clicks inside the grouped delivery-time
 * list, whose adapter is built with this activity, update the group and option state held in the
 * static response.
 */
public class OrderStep4Activity extends OrderStepActivity implements IDeliverytimeOptionClickListener {

    /**
     * Static, so it outlives the activity instance. Callers assign it before launching, onCreate
     * only decodes it from the bundle when it is null, and requestCompletedSetLocation patches its
     * carriers in place.
     */
    static AddressCore.SetAddressesResponse response;
    private static final int PLACE_PICKER_REQUEST = 1;
    private TextView labelHint;
    private LinearLayout carriersContainer;
    private LinearLayout deliveryTimeContainer;
    private LinearLayout deliveryTimeOptionsContainer;
    private LinearLayout deliveryTimeGroupsContainer;
    private DeliveryTimeGroupsAdapter deliveryTimeGroupsAdapter;
    private CheckBox checkBoxRecyclable;
    private CheckBox checkBoxGift;
    private TextView labelGiftMessageLabel;
    private EditText textBoxGiftMessage;
    private CheckBox checkBoxCgv;
    private TextView labelReadTos;
    private TextView labelStaticTop4;
    private TextView labelStaticBottom4;
    private Button buttonAdvance;
    private CarrierCore.Carrier selectedCarrier;
    private KfaDeliveryTime.Option selectedDeliveryTimeOption;
    /**
     * Carrier radio buttons keyed by id_carrier. Each one sits in its own inflated card rather
     * than in a shared group, so radioButtonChecked unchecks the others by hand; carriers sharing
     * an id_carrier share one slot here.
     */
    private final SparseArray<RadioButton> radioButtons = new SparseArray<>();
    /**
     * Maps an option's value to its symbol TextView so that deliveryTimeOptionChecked can redraw
     * every glyph. Each non-grouped build replaces it; grouped mode does not fill it.
     */
    private HashMap<String, TextView> deliveryTimeRadioButtons = new HashMap<>();
    /**
     * Carrier cards keyed by carrier.key, so a set_location reply can find the card whose price
     * label must change.
     */
    private final HashMap<String, View> carrierLayouts = new HashMap<>();
    /**
     * Stays 0 until pickPlace records the carrier whose location is being picked.
     */
    private int id_carrier_location = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);

        if (G.isCustomApp()) {
            setContentView(R.layout.activity_order_step_4_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, getToolbarTitle(), "order_step_4");
        } else {
            setContentView(R.layout.activity_order_step_4);
        }

        // The static may still be set if the process survived, so the bundle copy is decoded only
        // when it is null, which is the case after the process was killed.
        if (savedInstanceState != null && response == null) {
            response = ToolsCore.jsonDecode(savedInstanceState.getString("response"), AddressCore.SetAddressesResponse.class);
        }
        if (savedInstanceState != null)
            id_carrier_location = savedInstanceState.getInt("id_carrier_location");

        // initViews must run after the restore above, because initDeliveryTimeOptions reads
        // response; it returns early when response is still null, and processResponse then reports
        // the failure.
        initViews();
        processResponse();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Terms HTML longer than 100000 characters is dropped before encoding to keep the saved
        // state small. The field is cleared on the shared static object itself, so displayCgv
        // reads the emptied text afterwards.
        if (response.data.cgv_display.length() > 100000)
            response.data.cgv_display = "";
        outState.putString("response", ToolsCore.jsonEncode(response));
        outState.putInt("id_carrier_location", id_carrier_location);
    }

    /**
     * Prefers the server's title_4 and falls back to the translated "Shipping" when the response,
     * its data or the title is missing. The custom-layout branch in onCreate calls it before the
     * restore, which is why processResponse sets the title again.
     */
    private String getToolbarTitle() {
        if (response != null && response.data != null && !ToolsCore.isNullOrEmpty(response.data.title_4))
            return response.data.title_4;

        return Tr.trans("Shipping");
    }

    private void initViews() {
        labelHint = findViewById(R.id.orderStep4LabelHint);
        labelReadTos = findViewById(R.id.orderStep4LabelReadTos);
        labelStaticTop4 = findViewById(R.id.orderStep4LabelStaticTop4);
        labelStaticBottom4 = findViewById(R.id.orderStep4LabelStaticBottom4);
        carriersContainer = findViewById(R.id.orderStep4CarriersContainer);
        initDeliveryTimeOptions();
        checkBoxRecyclable = findViewById(R.id.orderStep4CheckBoxRecyclable);
        checkBoxGift = findViewById(R.id.orderStep4CheckBoxGift);
        labelGiftMessageLabel = findViewById(R.id.orderStep4LabelGiftMessageLabel);
        textBoxGiftMessage = findViewById(R.id.orderStep4TextBoxGiftMessage);
        checkBoxCgv = findViewById(R.id.orderStep4CheckBoxCgv);

        buttonAdvance = findViewById(R.id.orderStep4ButtonAdvance);
        buttonAdvance.setOnClickListener(v -> gotoNextStep());

        Typeface typeface = LayoutBuilder.getFont(this);
        checkBoxRecyclable.setTypeface(typeface);
        checkBoxGift.setTypeface(typeface);
        checkBoxCgv.setTypeface(typeface);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for PLACE_PICKER_REQUEST is handled; a cancelled picker does
        // nothing.
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {
            // The place result does not carry the carrier. pickPlace stores it in
            // id_carrier_location, which is saved in the bundle.
            Place place = PlacePicker.getPlace(this, data);
            setLocation(id_carrier_location, place.getLatLng().latitude, place.getLatLng().longitude);
        }
    }

    /**
     * Builds the whole screen from response and must run once, after initViews. A null response
     * reports a failed operation and closes the activity.
     */
    private void processResponse() {
        setToolbarTitle(getToolbarTitle());

        if (response == null) {
            ToolsCore.operationFailed();
            finish();
            return;
        }

        displayStatics();

        if (response.data.virtual_cart == 1) {
            labelHint.setText(Tr.trans("No carrier is needed for this order."));
            labelHint.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_bg));
            labelHint.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));
            carriersContainer.setVisibility(View.GONE);
            checkBoxRecyclable.setVisibility(View.GONE);
            hideGift();
            // A virtual cart uses carrier id -1, the same id gotoNextStep falls back to, so
            // delivery-time lookups for it use the -1 entries.
            createDeliveryTimes(-1);
        } else {
            labelHint.setVisibility(View.GONE);
            // createCarriers may already have triggered createDeliveryTimes through the
            // preselected radio button's click. The call two lines down rebuilds the list again;
            // resetDeliveryTimeOption clears the earlier views first, so no duplicates appear. It
            // uses id 0 when no carrier was preselected.
            createCarriers();
            createOptions();
            createDeliveryTimes(selectedCarrier == null ? 0 : selectedCarrier.id_carrier);
        }

        if (response.data.can_display_cgv == 1)
            createCgv();
        else {
            checkBoxCgv.setVisibility(View.GONE);
            labelReadTos.setVisibility(View.GONE);
        }

        buttonAdvance.setText(response.data.cart_advance_4);
        LayoutHelper.layoutAdvanceButton(buttonAdvance, true);
        // Runs after carriers and delivery times exist, so the advance button reflects any
        // preselected carrier.
        checkButtonAdvanceState();
        initPreInvoiceButton(response.data);
    }

    /**
     * Each static label is hidden when its text is null or only whitespace; otherwise
     * LayoutBuilder fills it.
     */
    private void displayStatics() {
        if (ToolsCore.isNullOrWhiteSpace(response.data.static_top_4))
            labelStaticTop4.setVisibility(View.GONE);
        else
            LayoutBuilder.initStaticLabel(this, labelStaticTop4, response.data.static_top_4);

        if (ToolsCore.isNullOrWhiteSpace(response.data.static_bottom_4))
            labelStaticBottom4.setVisibility(View.GONE);
        else
            LayoutBuilder.initStaticLabel(this, labelStaticBottom4, response.data.static_bottom_4);
    }

    private void hideGift() {
        checkBoxGift.setVisibility(View.GONE);
        labelGiftMessageLabel.setVisibility(View.GONE);
        textBoxGiftMessage.setVisibility(View.GONE);
    }

    /**
     * Inflates one card per carrier without attaching it, fills it, and then adds it to
     * carriersContainer. The radio button that is preselected is the only carrier's when there is
     * exactly one, and otherwise the last carrier with is_selected == 1. With carriers A(0), B(1)
     * and C(1), C ends up selected.
     */
    private void createCarriers() {
        if (response.data.display_choose_carrier_heading == 1) {
            TextView textView = carriersContainer.findViewById(R.id.orderStep4ChooseCarrierTextView);
            LayoutBuilder.initHeadingLabel(textView, Tr.trans("Choose a shipping method:"));
            textView.setVisibility(View.VISIBLE);
        }

        boolean singleCarrier = response.data.carriers.size() == 1;
        RadioButton selectedRadioButton = null;
        for (CarrierCore.Carrier carrier : response.data.carriers) {
            CardView cardView;
            cardView = (CardView) getLayoutInflater().inflate(R.layout.carrier, carriersContainer, false);
            LayoutHelper.layoutCardViewStatic(cardView);
            LayoutHelper.layoutSeparatorStatic(cardView.findViewById(R.id.carrierSeparator));

            TextView labelName = cardView.findViewById(R.id.carrierLabelName);
            LayoutBuilder.initDefaultLabel(labelName, carrier.name);
            labelName.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            labelName.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.heading_fg));

            RadioButton radioButton = cardView.findViewById(R.id.carrierRadioButton);
            if (singleCarrier || carrier.is_selected == 1)
                selectedRadioButton = radioButton;

            radioButton.setText(carrier.details);
            radioButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            // The tag carries the carrier model so that radioButtonChecked can read it back from
            // the button alone.
            radioButton.setTag(carrier);
            radioButtons.put(carrier.id_carrier, radioButton);
            radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                    radioButtonChecked((RadioButton)buttonView);
            });
            // A tap on the card is forwarded to the radio button. The card's own sound is off, so
            // a tap plays only the radio button's click sound instead of two.
            cardView.setOnClickListener(v -> radioButton.performClick());
            cardView.setSoundEffectsEnabled(false);

            carriersContainer.addView(cardView);
            TextView labelPrice = cardView.findViewById(R.id.carrierLabelPrice);
            // The carrier's shipping_display is preferred, and total_shipping_display is used when
            // it is empty; requestCompletedSetLocation applies the same rule.
            if (ToolsCore.isNullOrEmpty(carrier.shipping_display))
                labelPrice.setText(carrier.total_shipping_display);
            else
                labelPrice.setText(carrier.shipping_display);
            LayoutBuilder.initDefaultLabel(labelPrice);

            ImageView imageView = cardView.findViewById(R.id.carrierImageView);
            if (!ToolsCore.isNullOrEmpty(carrier.img))
                ImageClass.loadImage(this, carrier.img, imageView, R.mipmap.default_carrier_icon, R.mipmap.default_carrier_icon);
            else
                imageView.setImageResource(R.mipmap.default_carrier_icon);

            CustomButton buttonPickLocation = cardView.findViewById(R.id.carrierButtonPickLocation);
            // Only carriers with need_location == 1 show the pick-location button, which opens the
            // place picker for that carrier's id.
            if (carrier.need_location == 1) {
                buttonPickLocation.setText(carrier.pick_location_text);
                LayoutBuilder.setDefaultButtonShape(buttonPickLocation, true);
                buttonPickLocation.setOnClickListener(v -> pickPlace(carrier.id_carrier));
                buttonPickLocation.setVisibility(View.VISIBLE);
            } else
                buttonPickLocation.setVisibility(View.GONE);

            carrierLayouts.put(carrier.key, cardView);
        }

        // The click is made after every card is registered in radioButtons, so the resulting
        // radioButtonChecked can uncheck all the others. If nothing qualified, no carrier is
        // selected and selectedCarrier stays null.
        if (selectedRadioButton != null)
            selectedRadioButton.performClick();
    }

    /**
     * Unchecks every registered button except the one whose key equals the checked carrier's id.
     * The setChecked(false) calls fire the listeners with isChecked false, which the listener
     * ignores, so there is no recursion.
     */
    private void radioButtonChecked(RadioButton checkedRadioButton) {
        CarrierCore.Carrier carrier = (CarrierCore.Carrier)checkedRadioButton.getTag();

        for (int i = 0; i < radioButtons.size(); i++) {
            int key = radioButtons.keyAt(i);
            RadioButton radioButton = radioButtons.get(key);
            if (key != carrier.id_carrier) {
                radioButton.setChecked(false);
            }
        }

        carrierChanged(carrier);
    }

    /**
     * The carrier is stored before delivery times are rebuilt. Rebuilding clears
     * selectedDeliveryTimeOption, so switching carriers drops any chosen time unless the new list
     * preselects one.
     */
    private void carrierChanged(CarrierCore.Carrier carrier) {
        selectedCarrier = carrier;
        createDeliveryTimes(carrier.id_carrier);
        checkButtonAdvanceState();
    }

    /**
     * The three containers are looked up even when there are no delivery-time settings, because
     * resetDeliveryTimeOption and the builders later use them unconditionally once delivery_time
     * exists.
     */
    private void initDeliveryTimeOptions() {
        deliveryTimeContainer = findViewById(R.id.orderStep4DeliveryTimeContainer);
        deliveryTimeOptionsContainer = deliveryTimeContainer.findViewById(R.id.orderStep4DeliveryTimeOptionsContainer);
        deliveryTimeGroupsContainer = deliveryTimeContainer.findViewById(R.id.orderStep4DeliveryTimeGroupsContainer);

        if (response == null || response.data.delivery_time == null)
            return;
        resetDeliveryTimeOption();

        TextView textView = deliveryTimeContainer.findViewById(R.id.orderStep4DeliveryTimeHeadingTextView);
        // A display_heading of 0 hides the heading; any other value shows the translated "choose
        // delivery time" text.
        if (response.data.delivery_time.display_heading == 0) {
            textView.setVisibility(View.GONE);
            return;
        }

        LayoutBuilder.initHeadingLabel(textView, response.data.delivery_time.translate(KfaDeliveryTime.CHOOSE_DELIVERY_TIME));
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the previous carrier's delivery-time views and selection and hides the section until
     * a builder shows it again. In grouped mode the first child of the groups container is kept
     * and only a second child, if any, is removed, and the RecyclerView adapter is detached.
     */
    private void resetDeliveryTimeOption() {
        selectedDeliveryTimeOption = null;
        deliveryTimeContainer.setVisibility(View.GONE);

        if (response.data.delivery_time.is_grouping_enabled == 1) {
            if (deliveryTimeGroupsContainer.getChildCount() > 1)
                deliveryTimeGroupsContainer.removeViewAt(1);
            RecyclerView recyclerView = findViewById(R.id.orderStep4DeliveryTimeGroupsRecyclerView);
            recyclerView.setAdapter(null);
        } else
            deliveryTimeOptionsContainer.removeAllViews();
    }

    /**
     * Does nothing when the response has no delivery-time settings. Otherwise it resets and then
     * picks the grouped or flat builder from is_grouping_enabled.
     */
    private void createDeliveryTimes(int id_carrier) {
        if (response.data.delivery_time == null)
            return;

        resetDeliveryTimeOption();

        if (response.data.delivery_time.is_grouping_enabled == 1)
            createDeliveryTimeGrouped(id_carrier);
        else
            createDeliveryTimeNonGrouped(id_carrier);
    }

    /**
     * Returns true only when the per-carrier required map has an entry for this id that equals 1.
     * A missing map, a missing key such as -1 for a virtual cart, or a null value all give false.
     */
    private boolean isDeliveryTimeOptionRequired(int id_carrier) {
        boolean required = false;
        if (response.data.delivery_time != null) {
            if (response.data.delivery_time.required != null) {
                Byte r = null;
                if (response.data.delivery_time.required.containsKey(id_carrier))
                    r = response.data.delivery_time.required.get(id_carrier);
                if (r != null && r == 1)
                    required = true;
            }
        }

        return required;
    }

    /**
     * Returns the per-carrier approximate text, or null when the map or the key is missing.
     */
    private String getDeliveryTimeOptionApproximate(int id_carrier) {
        String approximate = null;
        if (response.data.delivery_time != null) {
            if (response.data.delivery_time.approximate != null && response.data.delivery_time.approximate.containsKey(id_carrier))
                approximate = response.data.delivery_time.approximate.get(id_carrier);
        }
        return approximate;
    }

    /**
     * Inflates one view per option into parentLayout. Disabled options get the disabled colours,
     * no click handler, and are never preselected. The option chosen afterwards is the last
     * enabled one with selected == 1, or the only one when selectSingle is set. With options [X
     * disabled selected=1, Y enabled selected=0] and selectSingle false, nothing is preselected.
     */
    private void createDeliveryTimeOptions(ArrayList<KfaDeliveryTime.Option> options, int layout_id, boolean selectSingle, ViewGroup parentLayout) {
        TextView textViewSelected = null;
        for (KfaDeliveryTime.Option option : options) {
            ViewGroup optionContainer = (ViewGroup)getLayoutInflater().inflate(layout_id, parentLayout, false);

            TextView textViewSymbol = optionContainer.findViewById(R.id.deliveryTimeOptionSymbol);
            // The first glyph marks a selected option and the second an unselected one;
            // deliveryTimeOptionChecked uses the same pair.
            textViewSymbol.setText(option.selected == 1 ? "\uf192" : "\uf10c");
            textViewSymbol.setTag(option);

            TextView textViewTime = optionContainer.findViewById(R.id.deliveryTimeOptionTime);
            textViewTime.setText(option.time_display);

            TextView textViewDate = optionContainer.findViewById(R.id.deliveryTimeOptionDate);
            textViewDate.setText(option.date_display);

            TextView textViewDescription = optionContainer.findViewById(R.id.deliveryTimeOptionDescription);
            if (ToolsCore.isNullOrEmpty(option.description))
                textViewDescription.setVisibility(View.GONE);
            else
                textViewDescription.setText(option.description);

            String fg;
            String bg;
            if (option.disabled == 1) {
                fg = response.data.delivery_time.disabled_fg;
                bg = response.data.delivery_time.disabled_bg;
                optionContainer.setEnabled(false);
            } else {
                fg = response.data.delivery_time.fg;
                bg = response.data.delivery_time.bg;
                optionContainer.setOnClickListener(v -> deliveryTimeOptionChecked(textViewSymbol));
                if (selectSingle || option.selected == 1)
                    textViewSelected = textViewSymbol;
            }

            // Card colours are applied only when the inflated root is a CardView; the text colours
            // below apply to every layout.
            if (optionContainer instanceof CardView)
                LayoutHelper.layoutCardViewStatic((CardView)optionContainer, fg, bg);

            textViewSymbol.setTextColor(ToolsCore.fromHtml(fg));
            textViewTime.setTextColor(ToolsCore.fromHtml(fg));
            textViewDate.setTextColor(ToolsCore.fromHtml(fg));
            textViewDescription.setTextColor(ToolsCore.fromHtml(fg));

            deliveryTimeRadioButtons.put(option.value, textViewSymbol);

            parentLayout.addView(optionContainer);
        }

        // Selecting after the loop lets deliveryTimeOptionChecked redraw the glyphs of all the
        // options just registered.
        if (textViewSelected != null)
            deliveryTimeOptionChecked(textViewSelected);
    }

    /**
     * Reads this carrier's option list. When it is empty, a required carrier shows the "no
     * delivery time" message in the required colours; otherwise the approximate text is shown if
     * there is one. If neither applies, the section stays hidden, because resetDeliveryTimeOption
     * has already hidden it.
     */
    private void createDeliveryTimeNonGrouped(int id_carrier) {
        ArrayList<KfaDeliveryTime.Option> options = null;
        if (response.data.delivery_time.options != null && response.data.delivery_time.options.containsKey(id_carrier))
            options = response.data.delivery_time.options.get(id_carrier);

        TextView textView = deliveryTimeContainer.findViewById(R.id.orderStep4DeliveryTimeMessageTextView);
        if (options == null || options.size() == 0) {
            if (isDeliveryTimeOptionRequired(id_carrier)) {
                textView.setText(response.data.delivery_time.translate(KfaDeliveryTime.NO_DELIVERY_TIME));
                textView.setTextColor(ToolsCore.fromHtml(response.data.delivery_time.required_fg));
                textView.setBackground(LayoutBuilder.createShape(response.data.delivery_time.required_bg));
                textView.setVisibility(View.VISIBLE);
                deliveryTimeContainer.setVisibility(View.VISIBLE);
            } else {
                String approximate = getDeliveryTimeOptionApproximate(id_carrier);
                if (approximate != null) {
                    textView.setText(approximate);
                    textView.setTextColor(ToolsCore.fromHtml(response.data.delivery_time.approximate_fg));
                    textView.setBackground(LayoutBuilder.createShape(response.data.delivery_time.approximate_bg));
                    textView.setVisibility(View.VISIBLE);
                    deliveryTimeContainer.setVisibility(View.VISIBLE);
                }
            }

            return;
        }

        textView.setVisibility(View.GONE);
        // This counts the options of this carrier. It is true only when the carrier has exactly
        // one option.
        boolean selectSingle = options.size() == 1;

        // use_compact_layout == 1 switches to the compact option layout; any other value keeps the
        // full one.
        int layout_id = R.layout.delivery_time_option;
        if (response.data.delivery_time.use_compact_layout == 1)
            layout_id = R.layout.delivery_time_option_compact;

        // A fresh map, so that glyph updates never reach the views of the previous carrier, which
        // resetDeliveryTimeOption has already removed.
        deliveryTimeRadioButtons = new HashMap<>();
        createDeliveryTimeOptions(options, layout_id, selectSingle, deliveryTimeOptionsContainer);
        deliveryTimeContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Handles empty groups the same way as the flat list. Otherwise the groups are ordered by
     * string key, which is lexicographic, so "10" comes before "9". Null groups are skipped.
     * indexActive is the position, among the kept groups, of the last one with active == 1, and it
     * is 0 if none is active. With keys "b", "a" and "c" and only c active, the order is a, b, c
     * and indexActive is 2.
     */
    private void createDeliveryTimeGrouped(int id_carrier) {
        HashMap<String, KfaDeliveryTime.Group> groups = null;
        if (response.data.delivery_time.groups != null && response.data.delivery_time.groups.containsKey(id_carrier))
            groups = response.data.delivery_time.groups.get(id_carrier);

        TextView textView = deliveryTimeContainer.findViewById(R.id.orderStep4DeliveryTimeMessageTextView);
        if (groups == null || groups.size() == 0) {

            if (isDeliveryTimeOptionRequired(id_carrier)) {
                textView.setText(response.data.delivery_time.translate(KfaDeliveryTime.NO_DELIVERY_TIME));
                textView.setTextColor(ToolsCore.fromHtml(response.data.delivery_time.required_fg));
                textView.setBackground(LayoutBuilder.createShape(response.data.delivery_time.required_bg));

                textView.setVisibility(View.VISIBLE);
                deliveryTimeContainer.setVisibility(View.VISIBLE);
            } else {
                String approximate = getDeliveryTimeOptionApproximate(id_carrier);
                if (approximate != null) {
                    textView.setText(approximate);
                    textView.setTextColor(ToolsCore.fromHtml(response.data.delivery_time.approximate_fg));
                    textView.setBackground(LayoutBuilder.createShape(response.data.delivery_time.approximate_bg));
                    textView.setVisibility(View.VISIBLE);
                    deliveryTimeContainer.setVisibility(View.VISIBLE);
                }
            }

            return;
        }

        textView.setVisibility(View.GONE);

        List<String> groupKeys = new ArrayList<>(groups.keySet());
        Collections.sort(groupKeys);

        ArrayList<KfaDeliveryTime.Group> sortedGroups = new ArrayList<>();
        int indexActive = 0;
        for (String key : groupKeys) {
            KfaDeliveryTime.Group group = groups.get(key);
            if (group == null)
                continue;

            if (group.active == 1)
                indexActive = sortedGroups.size();

            sortedGroups.add(group);
        }

        // The adapter gets the groups container and the delivery-time settings along with the
        // sorted list; clicks come back through onDeliverytimeOptionClick.
        deliveryTimeGroupsAdapter = new DeliveryTimeGroupsAdapter(this, sortedGroups, deliveryTimeGroupsContainer, response.data.delivery_time);
        RecyclerView recyclerView = findViewById(R.id.orderStep4DeliveryTimeGroupsRecyclerView);
        recyclerView.setBackgroundColor(ToolsCore.fromHtml(response.data.delivery_time.group_bg_color));
        recyclerView.setAdapter(deliveryTimeGroupsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Scrolls so that the active group is visible when the list first appears.
        recyclerView.scrollToPosition(indexActive);
        deliveryTimeContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the option from the symbol's tag and redraws every registered glyph, marking only the
     * entries whose key equals that option's value. It then records the option and refreshes the
     * advance button. The option models' selected fields are not changed here.
     */
    private void deliveryTimeOptionChecked(TextView textView) {
        KfaDeliveryTime.Option option = (KfaDeliveryTime.Option)textView.getTag();

        for (Map.Entry<String, TextView> item : deliveryTimeRadioButtons.entrySet()) {
            boolean selected = item.getKey().equals(option.value);
            TextView optionTextView = item.getValue();
            optionTextView.setText(selected ? "\uf192" : "\uf10c");
        }

        deliveryTimeOptionChanged(option);
        checkButtonAdvanceState();
    }

    private void deliveryTimeOptionChanged(KfaDeliveryTime.Option option) {
        selectedDeliveryTimeOption = option;
    }

    /**
     * Each checkbox is shown only when the server allows it. Its initial state comes from the
     * response.
     */
    private void createOptions() {
        if (response.data.recyclable_pack_allowed == 1) {
            checkBoxRecyclable.setText(Tr.trans("I would like to receive my order in recycled packaging."));
            checkBoxRecyclable.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            checkBoxRecyclable.setChecked(response.data.recyclable == 1);
        }
        else
            checkBoxRecyclable.setVisibility(View.GONE);

        if (response.data.gift_allowed == 1) {
            String label = Tr.trans("I would like my order to be gift wrapped.");
            if (!ToolsCore.isNullOrEmpty(response.data.gift_price_display))
                label += " " + response.data.gift_price_display;
            checkBoxGift.setText(label);
            checkBoxGift.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            // setChecked runs before the listener is attached, so giftChanged is called once
            // explicitly to match the message field to the initial state.
            checkBoxGift.setChecked(response.data.gift == 1);
            giftChanged();
            checkBoxGift.setOnCheckedChangeListener((buttonView, isChecked) -> giftChanged());
            LayoutBuilder.initDefaultLabel(labelGiftMessageLabel, Tr.trans("If you'd like, you can add a note to the gift:"));
            textBoxGiftMessage.setText(response.data.gift_message);
        }
        else
            hideGift();
    }

    /**
     * The carrier id is stored before the picker starts, so onActivityResult knows which carrier
     * the place belongs to. If Play Services is unavailable or needs repair, the exception is only
     * logged and no picker opens.
     */
    private void pickPlace(int id_carrier) {
        id_carrier_location = id_carrier;
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        try {
            startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Showing or hiding the message field also decides whether gotoNextStep sends gift_message,
     * since only a visible field is sent.
     */
    private void giftChanged() {
        if (checkBoxGift.isChecked()) {
            labelGiftMessageLabel.setVisibility(View.VISIBLE);
            textBoxGiftMessage.setVisibility(View.VISIBLE);
        } else {
            labelGiftMessageLabel.setVisibility(View.GONE);
            textBoxGiftMessage.setVisibility(View.GONE);
        }
    }

    /**
     * The checkbox starts from the cookie's checkedTOS, and each change is written back to the
     * cookie, so acceptance carries over to later visits.
     */
    private void createCgv() {
        checkBoxCgv.setText(Tr.trans("I agree to the terms of service and will adhere to them unconditionally."));
        checkBoxCgv.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        checkBoxCgv.setChecked(G.getCookie().user_preferences.checkedTOS);
        checkBoxCgv.setOnCheckedChangeListener((buttonView, isChecked) -> {
            CookieCore.Cookie cookie = G.getCookie();
            cookie.user_preferences.checkedTOS = checkBoxCgv.isChecked();
            cookie.write();
        });

        SpannableString spannableString = new SpannableString(Tr.trans("(Read the Terms of Service)"));
        // Underlines the whole "Read the Terms of Service" text so that it reads as a link;
        // tapping it opens the terms dialog.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        labelReadTos.setText(spannableString);
        labelReadTos.setOnClickListener(view -> displayCgv());
    }

    private void displayCgv() {
        // Android N and later use the fromHtml overload with FROM_HTML_MODE_LEGACY; older versions
        // use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            ToolsCore.showDialogOk(this, Html.fromHtml(response.data.cgv_display, Html.FROM_HTML_MODE_LEGACY));
        else
            ToolsCore.showDialogOk(this, Html.fromHtml(response.data.cgv_display));
    }

    /**
     * Active when the cart is virtual or a carrier is selected; a missing delivery time does not
     * affect it, because gotoNextStep checks that instead.
     */
    private void checkButtonAdvanceState() {
        boolean active = response.data.virtual_cart != 0 || selectedCarrier != null;
        LayoutHelper.layoutAdvanceButton(buttonAdvance, active);
    }

    /**
     * Checks run in this order: terms acceptance, a required delivery time, then any error on the
     * carrier. The first failure shows its warning and sends nothing. Carrier id -1 stands for a
     * virtual cart or no selection, and the required lookup for it gives false.
     */
    private void gotoNextStep() {

        if (response.data.can_display_cgv == 1 && !checkBoxCgv.isChecked()) {
            ToolsCore.displayWarning(response.data.cgv_warning);
            return;
        }

        int id_carrier = -1;
        if (response.data.virtual_cart == 0 && selectedCarrier != null)
            id_carrier = selectedCarrier.id_carrier;

        if (response.data.delivery_time != null) {
            if (isDeliveryTimeOptionRequired(id_carrier) && selectedDeliveryTimeOption == null) {
                ToolsCore.displayWarning(response.data.delivery_time.warning);
                return;
            }
        }

        HashMap<String, String> extraParams = new HashMap<>();
        extraParams.put("back_to_app_action", G.app_id);

        // The carrier error may have been set by a set_location reply, which copies it into the
        // shared carrier model.
        if (selectedCarrier != null) {
            if (!ToolsCore.isNullOrEmpty(selectedCarrier.error)) {
                ToolsCore.displayWarning(selectedCarrier.error);
                return;
            }

            extraParams.put("delivery_option", selectedCarrier.key);
        }

        if (selectedDeliveryTimeOption != null) {
            extraParams.put("selected_delivery_time_value", selectedDeliveryTimeOption.value);
            extraParams.put("selected_delivery_time_start", selectedDeliveryTimeOption.date_start);
            extraParams.put("selected_delivery_time_end", selectedDeliveryTimeOption.date_end);
        }

        // Only visible controls are sent, so options the server disabled, or a hidden gift
        // message, leave their parameters out.
        if (checkBoxRecyclable.getVisibility() ==  View.VISIBLE)
            extraParams.put("recyclable", checkBoxRecyclable.isChecked() ? "1" : "0");

        if (checkBoxGift.getVisibility() ==  View.VISIBLE)
            extraParams.put("gift", checkBoxGift.isChecked() ? "1" : "0");

        if (textBoxGiftMessage.getVisibility() ==  View.VISIBLE)
            extraParams.put("gift_message", textBoxGiftMessage.getText().toString());

        // The reply arrives in requestCompleted under the action "get_cart_summary".
        activeToken = NetworkClass.sendRequestSimple(this, "get_cart_summary", extraParams);
    }

    /**
     * Sends the picked coordinates for the carrier; the reply is handled by
     * requestCompletedSetLocation.
     */
    private void setLocation(int id_carrier, double latitude, double longitude) {
        HashMap<String, String> extraParams = new HashMap<>();
        extraParams.put("id_carrier", String.valueOf(id_carrier));
        extraParams.put("lat", String.valueOf(latitude));
        extraParams.put("lng", String.valueOf(longitude));
        activeToken = NetworkClass.sendRequestSimple(this, "set_location", extraParams);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        if (!super.requestCompleted(success, token, action, response))
            return false;

        switch (action) {
            case "get_cart_summary":
                requestCompletedGetCartSummary(response);
                break;
            case "set_location":
                requestCompletedSetLocation(response);
                break;
        }

        return true;
    }

    /**
     * The reply is first decoded as a plain ResponseCore only to read hasError and flag. The same
     * string is then decoded again as the specific type for the chosen next step.
     */
    private void requestCompletedGetCartSummary(String responseString) {
        ResponseCore response = ToolsCore.jsonDecode(responseString, ResponseCore.class);
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else if (response.flag == 2)
            processOrderStep5(responseString);
        else
            processOrderStep45(responseString);
    }

    /**
     * After the null and error checks on both levels, the cart data and the selected carrier's key
     * are handed to OrderStep45Activity through its static fields before it starts.
     */
    private void processOrderStep45(String responseString) {
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(responseString, OrderCore.GetCartResponse.class);
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else if (response.data == null)
            ToolsCore.operationFailed();
        else if (response.data.hasError)
            ToolsCore.displayErrors(this, response.data.errors);
        else {
            OrderStep45Activity.response = response;
            OrderStep45Activity.carrierKey = selectedCarrier == null ? null : selectedCarrier.key;
            startActivity(new Intent(this, OrderStep45Activity.class));
        }
    }

    /**
     * Hands the payment methods to OrderStep5Activity through its static field after the same null
     * and error checks.
     */
    private void processOrderStep5(String responseString) {
        PaymentCore.GetPaymentMethodsResponse response = ToolsCore.jsonDecode(responseString, PaymentCore.GetPaymentMethodsResponse.class);
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else if (response.data == null)
            ToolsCore.operationFailed();
        else if (response.data.hasError)
            ToolsCore.displayErrors(this, response.data.errors);
        else {
            OrderStep5Activity.response = response;
            startActivity(new Intent(this, OrderStep5Activity.class));
        }
    }

    /**
     * The local response hides the static field, hence the class-qualified name below. Only the
     * first returned carrier is used. Its error, prices and details are copied into the carrier
     * with the same key in the static response, where gotoNextStep will see the error. On screen
     * only that card's price label changes, chosen by the same shipping_display-first rule.
     */
    private void requestCompletedSetLocation(String responseString) {
        AddressCore.SetAddressesResponse response = ToolsCore.jsonDecode(responseString, AddressCore.SetAddressesResponse.class);
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else if (response.data == null || response.data.carriers == null || response.data.carriers.size() == 0)
            ToolsCore.operationFailed();
        else if (response.data.hasError)
            ToolsCore.displayErrors(this, response.data.errors);
        else {
            CarrierCore.Carrier carrier = response.data.carriers.get(0);
            for (CarrierCore.Carrier c : OrderStep4Activity.response.data.carriers) {
                if (c.key.equals(carrier.key)) {
                    c.error = carrier.error;
                    c.shipping_display = carrier.shipping_display;
                    c.total_shipping_display = carrier.total_shipping_display;
                    c.details = carrier.details;
                    break;
                }
            }

            String shippingPrice;
            if (!ToolsCore.isNullOrEmpty(carrier.shipping_display))
                shippingPrice = carrier.shipping_display;
            else
                shippingPrice = carrier.total_shipping_display;

            View carrierView = carrierLayouts.get(carrier.key);
            if (carrierView != null) {
                TextView labelPrice = carrierView.findViewById(R.id.carrierLabelPrice);
                labelPrice.setText(shippingPrice);
            }
        }
    }

    @Override
    public void onDeliverytimeOptionClick(KfaDeliveryTime.Group group, KfaDeliveryTime.Option option) {
        HashMap<String, KfaDeliveryTime.Group> groups = response.data.delivery_time.groups.get(group.id_carrier);
        if (groups == null)
            return;

        for(String key : groups.keySet()) {
            KfaDeliveryTime.Group targetGroup = groups.get(key);
            if (targetGroup == null)
                continue;

            if (key.equals(group.key)) {
                targetGroup.active = 1;

                for (int i = 0; i < targetGroup.options.size(); i++) {
                    KfaDeliveryTime.Option targetOption = targetGroup.options.get(i);
                    if (targetOption.value.equals(option.value)) {
                        targetOption.selected = 1;
                        // Only the matching option updates the current selection and the advance
                        // button; groups that are not clicked never change
                        // selectedDeliveryTimeOption.
                        deliveryTimeOptionChanged(targetOption);
                        checkButtonAdvanceState();
                    } else
                        targetOption.selected = 0;
                }
            } else {
                targetGroup.active = 0;

                for (int i = 0; i < targetGroup.options.size(); i++)
                    targetGroup.options.get(i).selected = 0;
            }

            List<String> keys = response.data.delivery_time.group_keys.get(group.id_carrier);
            int index = Objects.requireNonNull(keys).indexOf(key);
            deliveryTimeGroupsAdapter.notifyItemChanged(index);
        }
    }
}
