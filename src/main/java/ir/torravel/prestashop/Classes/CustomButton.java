/*
 * Compound button built on a LinearLayout that holds, in order, an image, an icon-font glyph and a
 * label, and draws its own background, shadow and touch ripple. When XML attributes are present,
 * the constructor reads them, creates the three children and applies the text. init is guarded, so
 * the calls from the constructor, onFinishInflate and setText build the children only once. A
 * button created in code without attributes gets its children on the first setText call.
 * setImageButton decides whether the image or the glyph is shown, and swapIconPosition reverses
 * the child order.
 */
package ir.torravel.prestashop.Classes;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class CustomButton extends LinearLayout implements View.OnClickListener {
    /**
     * Computed once when the class loads; used for the glyph's side margins and the label's side
     * padding.
     */
    private static final int twoDp = ToolsCore.dpToPx(2);

    private boolean inflated = false;
    private int imageResourceId = 0;
    private float textSize = 0;
    private boolean imageButton = false;
    private TextView iconView;
    private TextView textView;
    private ImageView imageView;
    /**
     * Set by removeRipple so that the posted setRippleEffect leaves the foreground empty.
     */
    private boolean rippleRemoved = false;

    //region CONSTRUCTOR

    public CustomButton(Context context) {
        super(context);
        processAttributes(context, null);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributes(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        processAttributes(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        processAttributes(context, attrs);
    }

    //endregion

    //region ATTRIBUTES

    private void processAttributes(Context context, AttributeSet attrs) {
        // With no attributes only the default text size is stored; the children are created later.
        if (attrs == null) {
            textSize = context.getResources().getDimension(R.dimen.medium);
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CustomButton);
        // Indices into R.styleable.CustomButton
        String icon = a.getString(5);
        String text = a.getString(4);
        imageButton = a.getBoolean(7, false);
        int orientation = a.getBoolean(9, false) ? VERTICAL : HORIZONTAL;
        boolean smallTextSize = a.getBoolean(8, false);
        imageResourceId = a.getResourceId(6, 0);
        // getDimension returns pixels, which is why init applies this value with COMPLEX_UNIT_PX.
        textSize = a.getDimension(0, getContext().getResources().getDimension(R.dimen.medium));
        setGravity(a.getInt(1, Gravity.CENTER));
        setMinimumWidth((int) a.getDimension(2, ToolsCore.dpToPx(35)));
        setMinimumHeight((int) a.getDimension(3, ToolsCore.dpToPx(35)));
        a.recycle();

        // init must run before setText and the text size change below, because both use the child
        // views.
        init();
        setText(text, icon);
        if (smallTextSize)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
        setOrientation(orientation);

    }

    //endregion

    //region INITIALIZE

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private void init() {
        if (inflated)
            return;
        inflated = true;
        setClipChildren(false);
        imageView = new ImageView(getContext());
        ActionBar.LayoutParams imageViewLayoutParams = new ActionBar.LayoutParams(
                ToolsCore.dpToPx(24), ToolsCore.dpToPx(24));
        imageView.setLayoutParams(imageViewLayoutParams);
        // Shown only in the layout editor preview; at runtime setImageButton decides its
        // visibility.
        imageView.setVisibility(this.isInEditMode() ? VISIBLE : GONE);
        imageView.setBackgroundColor(Color.TRANSPARENT);

        iconView = new TextView(getContext());
        LayoutParams iconViewLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconViewLayoutParams.setMargins(twoDp, 0, twoDp, 0);
        iconView.setLayoutParams(iconViewLayoutParams);
        iconView.setClickable(false);
        iconView.setGravity(Gravity.CENTER);
        iconView.setBackgroundColor(Color.TRANSPARENT);
        // Outside the layout editor the glyph gets the icon font at 20sp; the preview keeps the
        // default typeface.
        if (!this.isInEditMode()) {
            iconView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.appsys3_fontello));
            iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        textView = new TextView(getContext());
        LayoutParams textViewLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textViewLayoutParams);
        textView.setClickable(false);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setPaddingRelative(twoDp, 0, twoDp, 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        if (!this.isInEditMode()) {
            textView.setTypeface(ResourcesCompat.getFont(getContext(), G.getApplicationFont(getContext())));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        // Posted, so the ripple is applied after the current message, by which time removeRipple
        // may already have been called.
        post(this::setRippleEffect);
        addView(imageView);
        addView(iconView);
        addView(textView);
        // Applies the image-or-glyph choice read from the attributes, which is false for buttons
        // built in code.
        setImageButton(imageButton);
    }

    private void setRippleEffect() {
        setClickable(true);
        setFocusable(true);
        // The button stays clickable and focusable even when the ripple has been removed.
        if (rippleRemoved)
            return;
        // View.setForeground is available only from API 23, so older devices get no ripple.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            setForeground(getContext().getDrawable(outValue.resourceId));
        }
    }

    //endregion

    //region SETTERS

    public void setImageButton(boolean isImageButton) {
        imageButton = isImageButton;
        if (isImageButton) {
            iconView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
            // A resource id of 0 clears the background, which setImage relies on before loading a
            // remote image.
            imageView.setBackgroundResource(imageResourceId);
        } else {
            iconView.setVisibility(VISIBLE);
            imageView.setVisibility(GONE);
        }
    }

    /**
     * An empty URL leaves the button unchanged.
     */
    public void setImage(String imgUrl, String attr) {
        if (ToolsCore.isNullOrEmpty(imgUrl))
            return;
        imageResourceId = 0;
        setImageButton(true);
        ImageClass.loadCustomIcon(imgUrl, imageView, attr);
    }

    public void setBackgroundLikeCardView() {
        // White fill, 3dp corners and a black shadow with the small preset, with no stroke.
        setBackground("#FFFFFF", null, ToolsCore.dpToPx(3), "#000000", null, false);
    }

    public void setBackgroundLikeDisabledCardView(String color) {
        if (ToolsCore.isNullOrEmpty(color))
            color = "#EEEEEE";
        setBackground(color, null, ToolsCore.dpToPx(3), "#888888", null, false);
    }

    /**
     * cornerRadius -1 means half the measured height, e.g. 40px high gives a 20px radius. Before
     * measurement the height is 0, so no rounding is applied. largeShadow selects the larger shadow
     * settings.
     */
    public void setBackground(String color1, String color2, int cornerRadius, String shadowColor, String strokeColor, boolean largeShadow) {
        GradientDrawable drawable;
        if (!ToolsCore.isNullOrEmpty(color2)) {
            // The gradient runs from color1 to color2 in reading direction, right to left for RTL
            // layouts.
            GradientDrawable.Orientation gradientScheme = G.isRtl() ? GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.LEFT_RIGHT;
            drawable = new GradientDrawable(gradientScheme, new int[]{ToolsCore.fromHtml(color1), ToolsCore.fromHtml(color2)});
        } else {
            drawable = new GradientDrawable();
            drawable.setColor(ToolsCore.fromHtml(color1));
        }

        if (cornerRadius == -1)
            cornerRadius = getMeasuredHeight() / 2;
        if (cornerRadius > 0)
            drawable.setCornerRadius(cornerRadius);
        // The stroke is always 1dp wide.
        if (!ToolsCore.isNullOrEmpty(strokeColor)) {
            drawable.setStroke(ToolsCore.dpToPx(1), ToolsCore.fromHtml(strokeColor));
        }
        // Without a shadow color the plain drawable is used; otherwise GraphicHelper wraps it with
        // one of two fixed shadow presets chosen by largeShadow.
        if (ToolsCore.isNullOrEmpty(shadowColor)) {
            setBackground(drawable);
        } else {
            if (largeShadow) {
                setClipChildren(false);
                setBackground(GraphicHelper.createShadows(drawable, ToolsCore.fromHtml(shadowColor), 8, cornerRadius, 1, 2, 4, 4, true));
            } else {
                setClipChildren(false);
                setBackground(GraphicHelper.createShadows(drawable, ToolsCore.fromHtml(shadowColor), 5, cornerRadius, 4, 1, 1, 2, true));
            }

        }
    }

    public void setText(CharSequence text, String icon) {
        if (!inflated)
            init();
        // The glyph is hidden for image buttons even when an icon is given.
        if (!ToolsCore.isNullOrEmpty(icon) && !imageButton) {
            iconView.setText(icon);
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setVisibility(GONE);
        }

        // An empty label is hidden so it adds no padding next to the glyph.
        if (text == null || text.length() == 0) {
            textView.setVisibility(GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(VISIBLE);
        }
    }

    public void removeRipple() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            setForeground(null);
        rippleRemoved = true;
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(String text) {
        // Passing a null icon hides any glyph set earlier.
        setText(text, null);
    }

    public void setTextColor(Integer color) {
        textView.setTextColor(color);
        iconView.setTextColor(color);
    }

    public void setIconSize(float size) {
        // The single-argument setTextSize treats the value as sp.
        iconView.setTextSize(size);
    }

    public void setTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
    }

    public void setFontBold() {
        // Keeps the current typeface family and only adds the bold style.
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
    }

    public void setMinLines(int lines) {
        iconView.setMinLines(lines);
        textView.setMinLines(lines);
    }

    //endregion

    //region GETTERS

    public String getIcon() {
        // Returns the glyph text even while the glyph is hidden.
        return iconView.getText().toString();
    }

    //endregion

    //region CALLBACKS

    @Override
    public void onClick(View view) {
        // Forwards a click received as a listener to this button's own click handling.
        performClick();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passed on to the children so they show their disabled state too.
        super.setEnabled(enabled);
        imageView.setEnabled(enabled);
        textView.setEnabled(enabled);
        iconView.setEnabled(enabled);
    }

    //endregion

    boolean swapped = false;

    /**
     * Reverses the children once, so image, glyph, label becomes label, glyph, image; later calls
     * do nothing and the swap cannot be undone.
     */
    public void swapIconPosition() {
        if (swapped)
            return;
        swapped = true;
        ArrayList<View> addList = new ArrayList<>();

        for (int i = 0; i < this.getChildCount(); i++)
            addList.add(this.getChildAt(i));
        this.removeAllViews();
        for (int i = addList.size() - 1; i >= 0; i--)
            this.addView(addList.get(i));
    }

}
