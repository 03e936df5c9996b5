/*
 * Draws a horizontal range picker and turns drags into a selected minimum and maximum. Values map
 * linearly to x positions between the track ends, which are inset by the thumb radius so both
 * thumbs fit inside the padding. A touch down picks the nearer thumb. Each move then converts x
 * back to a value, snaps it to a step and passes it through the public setters, which clamp it
 * against the other thumb and redraw. Measuring, the track position and the label baselines share
 * one vertical stack: value text, gap, thumb, gap, labels.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A track between an absolute minimum and maximum with two thumbs that are dragged to pick a
 * range. The selected values snap to whole steps from the minimum, and each thumb shows its value
 * above it. The min and max labels sit under the ends of the track.
 */
public class RangeSeekBar extends View {
    /**
     * Which thumb a drag moves. NONE while no finger is down, which also turns off the filled look
     * in drawThumb.
     */
    private static final int NONE = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Thumb radius in px. It also insets the track ends and sets the height of the thumb row.
     */
    private final float thumbRadius;
    /**
     * Vertical space between value text, thumbs and labels, and the least space kept between the
     * two value texts.
     */
    private final float gap;

    private int activeColor = Color.rgb(0x21, 0x96, 0xF3);
    private int inactiveColor = Color.rgb(0xBD, 0xBD, 0xBD);
    private int textAboveThumbsColor = Color.rgb(0x21, 0x21, 0x21);
    private String minLabel = "";
    private String maxLabel = "";

    /**
     * The setters keep the selection inside absoluteMinValue..absoluteMaxValue, with
     * selectedMinValue not above selectedMaxValue.
     */
    private float absoluteMinValue = 0;
    private float absoluteMaxValue = 100;
    private float step = 1;
    private float selectedMinValue = 0;
    private float selectedMaxValue = 100;
    private int pressedThumb = NONE;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        gap = 4 * density;
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(3 * density);
        thumbPaint.setStrokeWidth(2 * density);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(textSize);
        labelPaint.setColor(Color.rgb(0x61, 0x61, 0x61));
        setFocusable(true);
        setClickable(true);
    }

    //region VALUES

    /**
     * Sets the whole range and selects all of it. A step of 0 or less counts as 1.
     */
    public void setRangeValues(float min, float max, int step) {
        absoluteMinValue = min;
        // A max below min collapses the range to the single value min, and valueToX then puts
        // everything at the track start.
        absoluteMaxValue = Math.max(min, max);
        this.step = step > 0 ? step : 1;
        selectedMinValue = absoluteMinValue;
        selectedMaxValue = absoluteMaxValue;
        invalidate();
    }

    /**
     * Kept inside the range and at or below the selected maximum.
     */
    public void setSelectedMinValue(float value) {
        // There is no snapping here, so a value set from code keeps its fraction; only drags snap.
        // With max selected at 60, 75 gives 60.
        selectedMinValue = Math.max(absoluteMinValue, Math.min(value, selectedMaxValue));
        invalidate();
    }

    /**
     * Kept inside the range and at or above the selected minimum.
     */
    public void setSelectedMaxValue(float value) {
        selectedMaxValue = Math.min(absoluteMaxValue, Math.max(value, selectedMinValue));
        invalidate();
    }

    /**
     * Values come back boxed as Float inside Number.
     */
    public Number getSelectedMinValue() {
        return selectedMinValue;
    }

    public Number getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public Number getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public Number getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    /**
     * Clamps to the range and rounds to the nearest step from the minimum. The ends always stay
     * reachable: with min 0, max 25 and step 10, a value of 24 gives 25.
     */
    private float snap(float value) {
        if (value <= absoluteMinValue)
            return absoluteMinValue;
        if (value >= absoluteMaxValue)
            return absoluteMaxValue;
        // Rounds to the nearest multiple of step counted from min: with min 5 and step 10, a value
        // of 19 gives 5 + round(1.4) * 10 = 15.
        float snapped = absoluteMinValue + Math.round((value - absoluteMinValue) / step) * step;
        // The max wins when it is nearer than the snapped step. With min 0, max 25 and step 10, a
        // value of 22 stays 20 because 3 is not less than 2.
        if (absoluteMaxValue - value < Math.abs(snapped - value))
            return absoluteMaxValue;
        return Math.min(snapped, absoluteMaxValue);
    }

    //endregion

    //region LOOK

    public void setMinLabel(String label) {
        // Null becomes an empty string so onDraw can draw it without a check.
        minLabel = label == null ? "" : label;
        invalidate();
    }

    public void setMaxLabel(String label) {
        maxLabel = label == null ? "" : label;
        invalidate();
    }

    public void setTextAboveThumbsColor(int color) {
        textAboveThumbsColor = color;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        labelPaint.setTypeface(typeface);
        // A new font changes the text heights that onMeasure and trackY use, so layout is
        // requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    //endregion

    //region DRAWING

    private float textHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }

    private float trackY() {
        // The track runs through the thumb centres, one gap below the value text.
        return getPaddingTop() + textHeight(textPaint) + gap + thumbRadius;
    }

    private float trackStart() {
        // Inset by the radius so a thumb at the end is drawn fully inside the padding.
        return getPaddingLeft() + thumbRadius;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float valueToX(float value) {
        float range = absoluteMaxValue - absoluteMinValue;
        // A linear map: with min 0, max 100 and a track from 20 to 220 px, a value of 25 lands at
        // 70.
        float fraction = range <= 0 ? 0 : (value - absoluteMinValue) / range;
        return trackStart() + fraction * (trackEnd() - trackStart());
    }

    private float xToValue(float x) {
        float width = trackEnd() - trackStart();
        // The inverse of valueToX. An x outside the track gives a value outside the range, which
        // snap then clamps.
        float fraction = width <= 0 ? 0 : (x - trackStart()) / width;
        return absoluteMinValue + fraction * (absoluteMaxValue - absoluteMinValue);
    }

    private String format(float value) {
        // Whole values print without a decimal: 25.0 shows as 25, and 2.5 as 2.5.
        if (value == (long) value)
            return String.valueOf((long) value);
        return String.valueOf(value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With density 2 and no padding the preferred width is 400 px. The height stacks value
        // text, gap, thumb diameter, gap and label text.
        int width = (int) (200 * density) + getPaddingLeft() + getPaddingRight();
        int height = (int) (getPaddingTop() + textHeight(textPaint) + gap + 2 * thumbRadius + gap
                + textHeight(labelPaint) + getPaddingBottom());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = trackY();
        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);

        // The grey full track is drawn first, then the active part between the thumbs on top of
        // it.
        trackPaint.setColor(inactiveColor);
        canvas.drawLine(trackStart(), y, trackEnd(), y, trackPaint);
        trackPaint.setColor(activeColor);
        canvas.drawLine(minX, y, maxX, y, trackPaint);

        drawThumb(canvas, minX, y, pressedThumb == MIN_THUMB);
        drawThumb(canvas, maxX, y, pressedThumb == MAX_THUMB);

        // Values above the thumbs; when they would overlap they are pushed apart around the
        // middle of the two.
        textPaint.setColor(textAboveThumbsColor);
        String minText = format(selectedMinValue);
        String maxText = format(selectedMaxValue);
        float minHalf = textPaint.measureText(minText) / 2;
        float maxHalf = textPaint.measureText(maxText) / 2;
        float minTextX = minX;
        float maxTextX = maxX;
        // Example with a gap of 8: thumbs at 100 and 110 with half-widths of 10 give (100 + 10 +
        // 8) - (110 - 10) = 18, so the texts move to 91 and 119.
        float overlap = (minTextX + minHalf + gap) - (maxTextX - maxHalf);
        if (overlap > 0 && selectedMaxValue != selectedMinValue) {
            minTextX -= overlap / 2;
            maxTextX += overlap / 2;
        }
        // Subtracting the negative ascent puts the top of the text at the top padding.
        float textBaseline = getPaddingTop() - textPaint.getFontMetrics().ascent;
        canvas.drawText(minText, minTextX, textBaseline, textPaint);
        // Equal values would draw the same text twice in one spot, so only the minimum is shown.
        if (selectedMaxValue != selectedMinValue)
            canvas.drawText(maxText, maxTextX, textBaseline, textPaint);

        float labelBaseline = y + thumbRadius + gap - labelPaint.getFontMetrics().ascent;
        // The alignment is set before each label so each one hugs its own end of the view.
        labelPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(minLabel, getPaddingLeft(), labelBaseline, labelPaint);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(maxLabel, getWidth() - getPaddingRight(), labelBaseline, labelPaint);
    }

    /**
     * A white thumb with a coloured ring, filled with the colour while it is dragged.
     */
    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(pressed ? activeColor : Color.WHITE);
        // The radius is reduced by half the stroke so the ring's outer edge lands on thumbRadius,
        // the space reserved around the track.
        canvas.drawCircle(x, y, thumbRadius - thumbPaint.getStrokeWidth() / 2, thumbPaint);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setColor(activeColor);
        canvas.drawCircle(x, y, thumbRadius - thumbPaint.getStrokeWidth() / 2, thumbPaint);
    }

    //endregion

    //region TOUCH

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = nearestThumb(x);
                // Stops a scrolling parent from taking over the gesture once a thumb is grabbed.
                ViewParent parent = getParent();
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);
                // Moves the chosen thumb to the touch point at once, so a tap also sets a value.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
                moveThumb(x);
                pressedThumb = NONE;
                invalidate();
                // Reports a click to listeners and accessibility once a drag ends.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = NONE;
                // A cancelled gesture keeps the last applied value and only clears the pressed
                // look.
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The thumb closer to x; when both sit on the same spot, the one that can move that way.
     */
    private int nearestThumb(float x) {
        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);
        float toMin = Math.abs(x - minX);
        float toMax = Math.abs(x - maxX);
        // When both thumbs share a spot, a touch left of it takes the min thumb so it can move
        // down; otherwise the max thumb is taken. A touch exactly midway between two thumbs also
        // goes to max.
        if (toMin == toMax)
            return x < minX ? MIN_THUMB : MAX_THUMB;
        return toMin < toMax ? MIN_THUMB : MAX_THUMB;
    }

    private void moveThumb(float x) {
        // The setter clamps against the other thumb, so a dragged thumb stops on the other one
        // instead of passing it.
        if (pressedThumb == MIN_THUMB)
            setSelectedMinValue(snap(xToValue(x)));
        else if (pressedThumb == MAX_THUMB)
            setSelectedMaxValue(snap(xToValue(x)));
    }

    //endregion
}
