/*
 * Draws five stars from one shared path and fills each by clipping to the share of the rating it
 * covers, from the side set by gravity. The star size comes from the view's width and height.
 * Drawing and touch both use it, so a finger's x is divided by the star size plus the separation
 * to find the star touched. A touch sets a flag that switches every colour to its pressed variant
 * until the finger lifts or the gesture is cancelled. Every setter triggers a redraw.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A row of five stars, filled up to the rating, that a touch sets to whole stars. With gravity
 * Left the stars start at the left and fill rightwards; with Right they start at the right and
 * fill leftwards. While a finger is down the pressed colours are used.
 */
public class SimpleRatingBar extends View {

    public enum Gravity {
        Left,
        Right
    }

    private static final int NUMBER_OF_STARS = 5;

    /**
     * Paints both the star background and the rating fill, switching colour between the two.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Rebuilt for each star in onDraw, so it only ever holds the star being drawn.
     */
    private final Path starPath = new Path();
    /**
     * The size used for measuring; the size actually drawn comes from starSize.
     */
    private final float defaultStarSize;

    private int starBackgroundColor = Color.rgb(0xE0, 0xE0, 0xE0);
    private int fillColor = Color.rgb(0xFF, 0xB3, 0x00);
    private int borderColor = Color.rgb(0x9E, 0x9E, 0x9E);
    /**
     * The pressed colours start equal to the normal ones, so pressing changes nothing until they
     * are set.
     */
    private int pressedStarBackgroundColor = starBackgroundColor;
    private int pressedFillColor = fillColor;
    private int pressedBorderColor = borderColor;
    private float starBorderWidth;
    private float starCornerRadius = 0;
    private int starsSeparation;
    private boolean drawBorderEnabled = true;
    private Gravity gravity = Gravity.Left;
    private float rating = 0;
    private boolean touching = false;

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        defaultStarSize = 24 * density;
        starBorderWidth = density;
        starsSeparation = (int) (2 * density);
        fillPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    //region RATING

    public float getRating() {
        return rating;
    }

    /**
     * Kept between 0 and 5.
     */
    public void setRating(float rating) {
        // Fractions are kept; only touch rounds to whole stars. A value of 7 gives 5, and -1 gives
        // 0.
        this.rating = Math.max(0, Math.min(rating, NUMBER_OF_STARS));
        invalidate();
    }

    //endregion

    //region LOOK

    public void setStarBackgroundColor(int color) {
        starBackgroundColor = color;
        invalidate();
    }

    public void setFillColor(int color) {
        fillColor = color;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setPressedStarBackgroundColor(int color) {
        pressedStarBackgroundColor = color;
        invalidate();
    }

    public void setPressedFillColor(int color) {
        pressedFillColor = color;
        invalidate();
    }

    public void setPressedBorderColor(int color) {
        pressedBorderColor = color;
        invalidate();
    }

    public void setStarBorderWidth(float width) {
        starBorderWidth = width;
        invalidate();
    }

    public void setStarCornerRadius(float radius) {
        starCornerRadius = radius;
        invalidate();
    }

    public void setStarsSeparation(int separation) {
        starsSeparation = separation;
        // The separation changes the measured width, so layout is requested too.
        requestLayout();
        invalidate();
    }

    public void setDrawBorderEnabled(boolean enabled) {
        drawBorderEnabled = enabled;
        invalidate();
    }

    public void setGravity(Gravity gravity) {
        this.gravity = gravity;
        invalidate();
    }

    //endregion

    //region DRAWING

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With density 2 the width is 5 * 48 + 4 * 4 = 256 px and the height 48, plus padding.
        int width = (int) (NUMBER_OF_STARS * defaultStarSize + (NUMBER_OF_STARS - 1) * starsSeparation)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) defaultStarSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * The largest star size that fits five stars and their separations in the view.
     */
    private float starSize() {
        // Example: a 160 px width with no padding and separation 4 gives (160 - 16) / 5 = 28.8,
        // and a height of 24 then limits the size to 24.
        float byWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - (NUMBER_OF_STARS - 1) * starsSeparation)
                / (float) NUMBER_OF_STARS;
        float byHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Zero means there is no room, and onDraw and setRatingAt then do nothing.
        return Math.max(0, Math.min(byWidth, byHeight));
    }

    /**
     * Left edge of the star at index i, counted from the side the stars start on.
     */
    private float starLeft(int i, float size) {
        float offset = i * (size + starsSeparation);
        if (gravity == Gravity.Right)
            return getWidth() - getPaddingRight() - offset - size;
        return getPaddingLeft() + offset;
    }

    private void buildStarPath(float left, float top, float size) {
        starPath.reset();
        float cx = left + size / 2;
        float cy = top + size / 2;
        float outer = size / 2;
        // The inner points at 40% of the outer radius form the star's notches.
        float inner = outer * 0.4f;
        // Ten points, outer and inner in turn, starting at the top tip.
        for (int p = 0; p < 10; p++) {
            // Steps of 36 degrees from -90, so p = 0 points straight up.
            double angle = Math.PI / 5 * p - Math.PI / 2;
            float r = p % 2 == 0 ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            // The shift down by a tenth of the radius centres the shape in its square: the top tip
            // sits 0.1 radius below the top and the lower tips about 0.09 above the bottom.
            float y = cy + outer * 0.1f + (float) (r * Math.sin(angle));
            if (p == 0)
                starPath.moveTo(x, y);
            else
                starPath.lineTo(x, y);
        }
        starPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = starSize();
        if (size <= 0)
            return;
        // Centres the row vertically when the view is taller than a star.
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        // A large radius would round the star into a blob, so it is capped at a tenth of the size.
        CornerPathEffect corners = starCornerRadius > 0 ? new CornerPathEffect(Math.min(starCornerRadius, size / 10)) : null;
        // A null effect clears any rounding left on the paints from an earlier draw with a radius.
        fillPaint.setPathEffect(corners);
        borderPaint.setPathEffect(corners);
        borderPaint.setStrokeWidth(starBorderWidth);
        borderPaint.setColor(touching ? pressedBorderColor : borderColor);
        int background = touching ? pressedStarBackgroundColor : starBackgroundColor;
        int fill = touching ? pressedFillColor : fillColor;

        for (int i = 0; i < NUMBER_OF_STARS; i++) {
            float left = starLeft(i, size);
            buildStarPath(left, top, size);
            // The background is drawn first so the fill and border go over it.
            fillPaint.setColor(background);
            canvas.drawPath(starPath, fillPaint);

            // The part of this star that the rating covers: 3.4 fills stars 0-2 and 40% of star 3.
            float part = Math.max(0, Math.min(1, rating - i));
            if (part > 0) {
                // The clip is saved and restored so it limits only this fill, not the border or
                // later stars.
                canvas.save();
                // With Right the clip is anchored at the star's right edge, so a part of 0.4 shows
                // the right 40% and the fill grows leftwards.
                if (gravity == Gravity.Right)
                    canvas.clipRect(left + size * (1 - part), top, left + size, top + size);
                else
                    canvas.clipRect(left, top, left + size * part, top + size);
                fillPaint.setColor(fill);
                canvas.drawPath(starPath, fillPaint);
                canvas.restore();
            }
            // The border is drawn last and unclipped, outlining the whole star over both colours.
            if (drawBorderEnabled && starBorderWidth > 0)
                canvas.drawPath(starPath, borderPaint);
        }
    }

    //endregion

    //region TOUCH

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                ViewParent parent = getParent();
                // Keeps a scrolling parent from taking over a horizontal drag across the stars.
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);
                // A plain tap sets the rating from its down point.
                setRatingAt(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                setRatingAt(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                setRatingAt(event.getX());
                touching = false;
                invalidate();
                // Reports the finished gesture as a click to listeners and accessibility.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel keeps the rating reached so far and only clears the pressed colours.
                touching = false;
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
     * A touch on a star rates up to and including it; a touch before the first star rates 0.
     */
    private void setRatingAt(float x) {
        float size = starSize();
        if (size <= 0)
            return;
        // Measured from the side the stars start on, so with Right it runs from the right padding.
        float fromStart = gravity == Gravity.Right
                ? getWidth() - getPaddingRight() - x
                : x - getPaddingLeft();
        if (fromStart <= 0) {
            setRating(0);
            return;
        }
        // Each star spans its width plus one separation. With size 24 and separation 4, a touch 30
        // px in gives ceil(30 / 28) = 2, and a touch in the gap after the first star gives 1. A
        // touch past the fifth star is clamped to 5 by setRating.
        setRating((float) Math.ceil(fromStart / (size + starsSeparation)));
    }

    //endregion
}
